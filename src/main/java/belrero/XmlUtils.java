package belrero;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers shared by the grammar extractor and the parser: serialization, the word text of a
 * tree, and the pruning steps that cut a tree-bank sentence into terminal trees.
 */
public class XmlUtils {

    /**
     * The words collected by setText, each followed by one space.
     */
    public String text = "";

    private static final String marks = "\\p{Punct}+";

    public String getParseXML(Document d) {
        return transform(d, true, false);
    }

    /**
     * Without the XML declaration; indent false gives one line with nothing between tags.
     */
    public String getStringXML(Node node, boolean indent) {
        return transform(node, indent, true);
    }

    private String transform(Node node, boolean indent, boolean omitDeclaration) {
        StringWriter sw = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (omitDeclaration) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            if (indent) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
            }
            transformer.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException ex) {
            Logger.getLogger(XmlUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return sw.toString();
    }

    public void clearText() {
        text = "";
    }

    public void setText(Element node) {
        NodeList words = node.getElementsByTagName("word");
        for (int i = 0; i < words.getLength(); i++) {
            text += words.item(i).getTextContent() + " ";
        }
    }

    /**
     * The first element named name at or below node, depth-first, or null.
     */
    public Node findNextNode(Node node, String name) {
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
            return node;
        }
        for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            Node found = findNextNode(kid, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Node findNode(Node node, String name) {
        return findNextNode(node, name);
    }

    /**
     * Drops the words that are only punctuation, and the nodes that this leaves with no element
     * child.
     */
    public void removeMarks(Element node) {
        NodeList words = node.getElementsByTagName("word");
        for (int i = words.getLength() - 1; i >= 0; i--) {
            Node word = words.item(i);
            if (word.getTextContent().trim().matches(marks)) {
                Node parent = word.getParentNode();
                parent.removeChild(word);
                removeEmptyAncestors(parent, node);
            }
        }
    }

    /**
     * Drops the space-separated tokens that are only punctuation.
     */
    public static String removeMarks(String sentence) {
        String[] tokens = sentence.split(" ");
        String s = "";
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].matches(marks)) {
                s += (s.equals("") ? "" : " ") + tokens[i];
            }
        }
        return s;
    }

    /**
     * The outermost "node" element above the node: the sentence tree.
     */
    private Node getTreeRoot(Node node) {
        Node root = node;
        for (Node up = node.getParentNode(); up != null && up.getNodeName().equals("node"); up = up.getParentNode()) {
            root = up;
        }
        return root;
    }

    public boolean isLastLeaf(Node word) {
        NodeList words = ((Element) getTreeRoot(word)).getElementsByTagName("word");
        return words.item(words.getLength() - 1) == word;
    }

    public boolean isRecursive(Node node) {
        return ((Element) node).getElementsByTagName("node").getLength() > 0;
    }

    /**
     * Removes the "node" elements below the tree, keeping its own word children.
     */
    public Node removeNonTerminals(Node node) {
        removeChildren(node, "node");
        return node;
    }

    /**
     * Removes the word and its sibling words, then each ancestor left with no element child, up to
     * the sentence tree, which stays.
     */
    public void removeTerminals(Node word) {
        Node root = getTreeRoot(word);
        Node parent = word.getParentNode();
        removeChildren(parent, "word");
        removeEmptyAncestors(parent, root);
    }

    private void removeChildren(Node parent, String name) {
        Node kid = parent.getFirstChild();
        while (kid != null) {
            Node next = kid.getNextSibling();
            if (kid.getNodeName().equals(name)) {
                parent.removeChild(kid);
            }
            kid = next;
        }
    }

    /**
     * Removes the node, then each ancestor, while it has no element child, stopping at top.
     */
    private void removeEmptyAncestors(Node node, Node top) {
        while (node != top && !hasElementChild(node)) {
            Node up = node.getParentNode();
            up.removeChild(node);
            node = up;
        }
    }

    private boolean hasElementChild(Node node) {
        for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (kid.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    public int getWordsNumber(Node node) {
        int n = node.getNodeName().equals("word") ? 1 : 0;
        return n + ((Element) node).getElementsByTagName("word").getLength();
    }

    public void writeFile(String path, String text) {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            out.write(text);
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(XmlUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
