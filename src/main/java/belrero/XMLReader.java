/*
 * Parses one XML file into a DOM and keeps its root element. It then prunes whitespace-only text
 * nodes at every depth, so callers walking the children see only elements and real text. If
 * reading or parsing fails, the exception is logged and getRoot returns null.
 */
package belrero;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads one XML file as UTF-8, leaving out the text nodes that hold only whitespace.
 */
public class XMLReader {

    Element root = null;

    public XMLReader(String path) {
        try {
            InputStreamReader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
            in.close();
            removeBlanks(root);
        } catch (Exception ex) {
            Logger.getLogger(XMLReader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void removeBlanks(Node node) {
        Node kid = node.getFirstChild();
        while (kid != null) {
            // The next sibling is taken before any removal, because removeChild detaches kid and
            // its getNextSibling would then be null, ending the loop early.
            Node next = kid.getNextSibling();
            if (kid.getNodeType() == Node.TEXT_NODE && kid.getNodeValue().trim().equals("")) {
                node.removeChild(kid);
            } else {
                removeBlanks(kid);
            }
            kid = next;
        }
    }

    public Element getRoot() {
        return root;
    }
}
