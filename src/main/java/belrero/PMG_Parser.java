/*
 * Builds an XML syntax tree for one sentence with a chart that has one cell more than the sentence
 * has tokens, using grammar rows read line by line from readers held by PMG_GrammarLoader. Loading
 * keeps only the tree fragments and lexicon rows whose words occur in the sentence, along with
 * every phaseship row and every left-edge row. Each pass does three things: it predicts argument
 * slots from the subcat of heads in the current cell, scans the next token into pending
 * candidates, and merges each candidate into chart nodes, filing each result at the cell index
 * that xutils.getWordsNumber gives. Many helpers return their result through shared fields:
 * setActiveNode fills active_node, setComplete fills complete and setWaitingNode fills
 * predicted_node, so callers clear these fields before the call or read them right after it.
 * ma_buffers runs in step with chart, so entry j of a cell's buffer list belongs to entry j of the
 * same cell.
 */
package belrero;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This tool builds syntactic trees in XML given: 1) a PMG grammar loaded by
 * PMG_GrammarLoader; 2) a sentence.
 */
public class PMG_Parser {

// *** VARIABLES AND INITIALIZATION ***
    public Document parse = null;
    /**
     * Source of the readers consumed during loading; each load reads its reader until readLine
     * returns null.
     */
    PMG_GrammarLoader grammar = null;
    XmlUtils xutils = new XmlUtils();
    /**
     * Result of setActiveNode. Every caller sets it to null first, because setActiveNode assigns
     * it in several branches only while it is still null.
     */
    Element active_node = null;
    Element right_most_head = null;
    /**
     * Set by merge when a complete chart tree is placed in front of a VP candidate.
     */
    Element moved_node = null;
    /**
     * Slot found by setWaitingNode and then detached by move.
     */
    Element predicted_node = null;
    /**
     * First pending candidate of the latest completion pass. Together with first_chart_node it
     * feeds merge_last_resource when no pair merges.
     */
    Element last_resource_pending = null;
    /**
     * Starts as the dummy NP. During complete it is overwritten by each chart node visited for the
     * first pending candidate, so it ends as the last of those, at most the tenth.
     */
    Element first_chart_node = null;
    /**
     * Tree-fragment rows from ttrees: column 0 holds space-separated words and column 1 the
     * fragment's XML.
     */
    List tt_found = new ArrayList();
    /**
     * Rows of token, lemma, cat, subcat, role and agree, from both the corpus lexicon and the
     * lexicon. removePoSDuplicated and getPoS read the first six columns, so every row needs at
     * least six.
     */
    List pos_found = new ArrayList();
    /**
     * Phaseship rows: column 0 is a category and column 1 the category of the parent phrase built
     * over it.
     */
    List ps_found = new ArrayList();
    /**
     * Left-edge rows. Only column 0 is used, and it is compared with at most the first two
     * characters of a cat.
     */
    List lp_found = new ArrayList();
    /**
     * Candidates for the token at the current position. scan fills it and complete drains it from
     * the front.
     */
    List pending = new ArrayList();
    String[] p_default = {"<node cat=\"VP\">", "<node cat=\"NP\">"};
    String[] intransitive = {"<node cat=\"NP\" role=\"arg.subj\">"};
    String[] transitive = {"<node cat=\"NP\" role=\"arg.subj\">", "<node cat=\"NP\" role=\"arg.obj\">"};
    /**
     * chart[k] holds the trees that complete filed at index k; cell 0 starts with the dummy NP and
     * VP.
     */
    List[] chart = null; // id word -- configuration
    /**
     * ma_buffers[k].get(j) is the buffer list of chart[k].get(j). Every add or remove on one list
     * is paired with the same operation on the other.
     */
    List[] ma_buffers = null;
    List[] r_buffers = null;
    /**
     * Index of the cell being predicted and completed. It equals the pass number because it is
     * advanced at the end of each pass.
     */
    int chart_position = 0;
    int size_chart = 0;
    int size_sentence = 0;
    /**
     * Word count of the fragment that getTTrees checked last; only that method reads it.
     */
    int size_tt_sel = 0;
    /**
     * Cached after loading and removePoSDuplicated. getParentPhases and isPhaseEdge loop up to
     * these counts rather than the current list sizes.
     */
    int size_ps_found = 0;
    int size_lp_found = 0;
    int size_phases = 0;
    int count_XP = 0;
    /**
     * Number of merge attempts in one parse, printed at the end when tracing is on.
     */
    int counter = 0;
    /**
     * Output of setComplete; callers read it right after each call.
     */
    boolean complete = false;
    /**
     * True by default, so the two-argument constructor prints its loading trace.
     */
    boolean tracing = true;

// *** MAIN FUNCTIONS ***
    public PMG_Parser(PMG_GrammarLoader gr, String sentence, boolean trace) {

        // The sentence is loaded and parsed in one step; the finished tree ends up in the field
        // parse.
        tracing = trace;
        grammar = gr;
        // Splitting happens on each single whitespace character, so "a  b" with two spaces gives
        // "a", "" and "b", and the empty token gets a chart cell of its own.
        String tokens[] = getTokens(sentence);
        // Cell 0 holds the start state and cell k holds trees filed after k words. Three tokens
        // give cells 0 to 3 and passes 0 to 2.
        size_chart = tokens.length + 1;
        size_sentence = size_chart - 1;
        chart = new List[size_chart];
        ma_buffers = new List[size_chart];
        r_buffers = new List[size_chart];

        // Each cell gets lists of its own, so adds to one cell never touch another.
        for (int i = 0; i < size_chart; i++) {
            chart[i] = new ArrayList();
            ma_buffers[i] = new ArrayList();
            r_buffers[i] = new ArrayList();
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }

        DOMImplementation impl = builder.getDOMImplementation();
        parse = impl.createDocument(null, "node", null); // similar as the root
        // root receives content only at the end, when the first surviving tree of the last cell is
        // copied into it.
        Element root = parse.getDocumentElement();
        // Every chart node is created by or imported into parse, so all trees share one owner
        // document and can be appended to root directly.
        Node dummy_NP = parse.createElement("node");
        ((Element) dummy_NP).setAttribute("cat", "NP");
        Node dummy_VP = parse.createElement("node");
        ((Element) dummy_VP).setAttribute("cat", "VP");

        // Seeds merge_last_resource in case the first pass merges nothing.
        first_chart_node = (Element) dummy_NP;

// *** LOADING ***
        try {
            // The loads run in this order inside one try block, so an IOException skips every load
            // after the failing one. The cached sizes below then reflect whatever was read.
            getPotentialCorpusTTrees(sentence);
            getPotentialCorpusPoS(sentence);
            getPotentialPoS(sentence);
            getPhases();
            getPotentialPhaseships();
            getPotentialLeftEdges();
        } catch (IOException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Duplicates must be removed before parsing, because getPoS builds one candidate for each
        // matching row.
        removePoSDuplicated();
        size_ps_found = ps_found.size();
        size_lp_found = lp_found.size();

// add dummy node
        chart[0].add(dummy_NP);
        // chart_position is 0 here, so each dummy gets an empty buffer at the same index it has in
        // cell 0.
        ma_buffers[chart_position].add(new ArrayList());
        chart[0].add(dummy_VP);
        ma_buffers[chart_position].add(new ArrayList());

// *** CHART PARSING ***
        for (int i = 0; i < size_chart - 1; i++) {
            if (tracing) {
                System.out.println("\n\n========= PASS " + i + " =========");
            }
            // predict walks chart[i], which is chart[chart_position] because both advance
            // together. scan then fills pending for tokens[i], and complete merges pending into
            // the same cell.
            predict(chart[i]);
            scan(tokens, i);
            complete();
            chart_position++;
        }

        if (tracing) {
            System.out.println("\n\n****** END " + counter + " merges! ******");
        }

// *** CLOSING TREE ***
        if (!chart[size_sentence].isEmpty()) {
            // An empty last cell leaves root as an empty node element. close may remove every
            // entry of the last cell, hence the second emptiness check.
            close();
            if (!chart[size_sentence].isEmpty()) {
                // Only entry 0 is copied: its attributes are cloned onto root.
                Element el = (Element) chart[size_sentence].get(0);
                NamedNodeMap at = el.getAttributes();
                for (int i = 0; i < at.getLength(); i++) {
                    root.setAttributeNode((Attr) at.item(i).cloneNode(true));
                }
                NodeList nl = el.getChildNodes();
                // i is decremented and incremented, so it stays 0. Each appendChild moves item(0)
                // out of el, the live list shrinks by one, and the loop ends when el has no
                // children left.
                for (int i = 0; i < nl.getLength(); i--, i++) {
                    root.appendChild(nl.item(0));
                }
            }
        }
    }

    /**
     * Loads grammar rows for text once and builds no chart, so parse can later be called on
     * sentences drawn from text.
     */
    public PMG_Parser(PMG_GrammarLoader gr, String text) {

        grammar = gr;
        tt_found = new ArrayList();
        pos_found = new ArrayList();
        ps_found = new ArrayList();
        lp_found = new ArrayList();
        size_tt_sel = 0;
        size_phases = 0;
        count_XP = 0;

// *** LOADING ***
        try {
            // Rows are filtered by their occurrence in text. A later sentence therefore finds only
            // the fragments and lexicon entries present in text, and its other words get a guessed
            // PoS.
            getPotentialCorpusTTrees(text);
            getPotentialCorpusPoS(text);
            getPotentialPoS(text);
            getPhases();
            getPotentialPhaseships();
            getPotentialLeftEdges();
        } catch (IOException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }

        removePoSDuplicated();
        size_ps_found = ps_found.size();
        size_lp_found = lp_found.size();
    }

    public void parse(String sentence, boolean trace) {

// *** INITIALIZATION ***
        parse = null;
        // Per-sentence state is reset here; tt_found, pos_found, ps_found and lp_found keep what
        // the constructor loaded.
        active_node = null;
        right_most_head = null;
        moved_node = null;
        predicted_node = null;
        last_resource_pending = null;
        // Cleared here and set to the new dummy NP below, before any pass runs.
        first_chart_node = null;
        pending = new ArrayList();
        chart = null;
        ma_buffers = null;
        r_buffers = null;
        chart_position = 0;
        size_chart = 0;
        size_sentence = 0;
        counter = 0;
        complete = false;

        tracing = trace;
        // Tokenizing and chart sizing work the same way as in the three-argument constructor.
        String tokens[] = getTokens(sentence);
        size_chart = tokens.length + 1;
        size_sentence = size_chart - 1;
        chart = new List[size_chart];
        ma_buffers = new List[size_chart];
        r_buffers = new List[size_chart];

        for (int i = 0; i < size_chart; i++) {
            chart[i] = new ArrayList();
            ma_buffers[i] = new ArrayList();
            r_buffers[i] = new ArrayList();
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }

        DOMImplementation impl = builder.getDOMImplementation();
        // A new Document is created on each call, so nodes from an earlier parse belong to the old
        // document.
        parse = impl.createDocument(null, "node", null); // similar as the root
        Element root = parse.getDocumentElement();
        Node dummy_NP = parse.createElement("node");
        ((Element) dummy_NP).setAttribute("cat", "NP");
        Node dummy_VP = parse.createElement("node");
        ((Element) dummy_VP).setAttribute("cat", "VP");

        first_chart_node = (Element) dummy_NP;

// add dummy node
        chart[0].add(dummy_NP);
        ma_buffers[chart_position].add(new ArrayList());
        chart[0].add(dummy_VP);
        ma_buffers[chart_position].add(new ArrayList());

// *** CHART PARSING ***
        for (int i = 0; i < size_chart - 1; i++) {
            if (tracing) {
                System.out.println("\n\n========= PASS " + i + " =========");
            }
            // Same pass order as the constructor: predict, scan, complete, then advance
            // chart_position.
            predict(chart[i]);
            scan(tokens, i);
            complete();
            chart_position++;
        }
        if (tracing) {
            System.out.println("\n\n****** END " + counter + " merges! ******");
        }

// *** CLOSING TREE ***
        if (!chart[size_sentence].isEmpty()) {
            close();
            if (!chart[size_sentence].isEmpty()) {
                Element el = (Element) chart[size_sentence].get(0);
                NamedNodeMap at = el.getAttributes();
                for (int i = 0; i < at.getLength(); i++) {
                    root.setAttributeNode((Attr) at.item(i).cloneNode(true));
                }
                NodeList nl = el.getChildNodes();
                // Same draining loop as in the constructor: i stays 0 while el's children move
                // into root one by one.
                for (int i = 0; i < nl.getLength(); i--, i++) {
                    root.appendChild(nl.item(0));
                }
            }
        }
    }

    private String[] guessPoS(String word) {

        // Index 0 becomes the cat and index 1 the agree value of the guessed word node.
        String[] guessedPos = new String[2];
        // matches requires the whole word to fit the pattern, so "42" and also an empty token take
        // this first branch.
        if (word.matches("\\d*")) {
            guessedPos[0] = "A.num.card";
            guessedPos[1] = "m.p";
        } else if (word.matches("(\\d|[^\\w])*")) {
            // Reached by digits mixed with non-word characters, such as "3,5", or by a lone ",".
            guessedPos[0] = "A.num.card";
            guessedPos[1] = "m.s";
        } else {
            // Any word containing a letter or an underscore falls here.
            guessedPos[0] = "N.comm.count.inanim";
            guessedPos[1] = "m.s";
        }
        return guessedPos;
    }

    private void predict(List chart_nodes) {
        if (tracing) {
            System.out.println("PREDICT at chart position:" + chart_position);
        }
        // size is fixed before the loop, so hypotheses appended to this same list during the loop
        // are not predicted again in this pass.
        int size = chart_nodes.size();
        String subcat = "";
        for (int n = 0; n < size; n++) {
            Node node = (Node) chart_nodes.get(n);
            if (tracing) {
                System.out.println("original node:" + xutils.getStringXML(node, true));
            }
            // setActiveNode assigns only while active_node is null, so it is cleared for each
            // node.
            active_node = null;
            setActiveNode((Element) node); // find the right most head
            // getHead returns the last child with role head, or null. A node whose active node has
            // no head adds no hypotheses.
            Node head = getHead(active_node);
            if (tracing) {
                System.out.println("active node:" + xutils.getStringXML(active_node, true));
            }
            if (tracing) {
                System.out.println("head:" + xutils.getStringXML(head, true));
            }
            if (head != null) {
                // An absent subcat, or any value not listed below, adds nothing. Except under
                // default, the original node stays in the chart next to its new hypotheses.
                if (((Element) head).hasAttribute("subcat")) {
                    subcat = ((Element) head).getAttribute("subcat");
                } else {
                    subcat = "";
                }
                if (tracing) {
                    System.out.println("subcat: " + subcat);
                }

// default
                if (subcat.equals("default")) {
                    // default replaces the node. Its first child is removed in place, and the node
                    // and its buffer leave both lists at n. n and size are then decremented, so
                    // the next original node, which now sits at n, is not skipped, and the loop
                    // still stops before the appended hypotheses.
                    node.removeChild(node.getFirstChild()); // remove the last head
                    chart[chart_position].remove(n); // remove the old node from chart
                    ma_buffers[chart_position].remove(n);
                    n--;
                    size--;
                    // Each clone is the shortened node plus an NP or a VP slot appended last. An
                    // empty slot like this becomes the active node of later merges.
                    Node new_node_1 = node.cloneNode(true);
                    Node new_node_NP = parse.createElement("node");
                    ((Element) new_node_NP).setAttribute("cat", "NP");
                    new_node_1.appendChild(new_node_NP); // new NP+VP hypotheses
                    chart[chart_position].add(new_node_1);
                    ma_buffers[chart_position].add(new ArrayList()); // new a-buffer for the new nodes
                    Node new_node_2 = node.cloneNode(true);
                    Node new_node_VP = parse.createElement("node");
                    ((Element) new_node_VP).setAttribute("cat", "VP");
                    new_node_2.appendChild(new_node_VP);
                    chart[chart_position].add(new_node_2);
                    ma_buffers[chart_position].add(new ArrayList());
// other subcat: intransitive
                } else if (subcat.equals("intransitive")) {
                    // Roles are checked on the original's active node, while the new slots are
                    // appended to the top of the clone.
                    if (!hasChildRole(active_node, "arg.subj")) {
                        Node new_node_1 = node.cloneNode(true);
                        Node new_node_NP = parse.createElement("node");
                        ((Element) new_node_NP).setAttribute("cat", "NP");
                        ((Element) new_node_NP).setAttribute("role", "arg.subj");
                        new_node_1.appendChild(new_node_NP); // new NP hypotheses
                        chart[chart_position].add(new_node_1);
                        ma_buffers[chart_position].add(new ArrayList());
                    }
// other subcat: transitive
                } else if (subcat.equals("transitive")) {
                    // One clone is always added; if both roles are already present, it carries no
                    // new slot.
                    Node new_node = node.cloneNode(true);
// add NP SUBJ
                    if (!hasChildRole(active_node, "arg.subj")) {
                        Node new_node_NP_S = parse.createElement("node");
                        ((Element) new_node_NP_S).setAttribute("cat", "NP");
                        ((Element) new_node_NP_S).setAttribute("role", "arg.subj");
                        new_node.appendChild(new_node_NP_S);
                    }
// add NP OBJ
                    if (!hasChildRole(active_node, "arg.obj")) {
                        Node new_node_NP_O = parse.createElement("node");
                        ((Element) new_node_NP_O).setAttribute("cat", "NP");
                        ((Element) new_node_NP_O).setAttribute("role", "arg.obj");
                        new_node.appendChild(new_node_NP_O);
                    }
                    chart[chart_position].add(new_node);
                    ma_buffers[chart_position].add(new ArrayList());
// other subcat: copula
                } else if (subcat.equals("copula")) {
                    // copula yields two hypotheses that differ only in the cat of the arg.predobj
                    // slot: AP here and NP below.
                    Node new_node = node.cloneNode(true);
// add NP SUBJ
                    if (!hasChildRole(active_node, "arg.subj")) {
                        Node new_node_NP_S = parse.createElement("node");
                        ((Element) new_node_NP_S).setAttribute("cat", "NP");
                        ((Element) new_node_NP_S).setAttribute("role", "arg.subj");
                        new_node.appendChild(new_node_NP_S);
                    }
// add AP OBJ
                    Node new_node_NP_O = parse.createElement("node");
                    ((Element) new_node_NP_O).setAttribute("cat", "AP");
                    ((Element) new_node_NP_O).setAttribute("role", "arg.predobj");
                    new_node.appendChild(new_node_NP_O);
                    chart[chart_position].add(new_node);
                    ma_buffers[chart_position].add(new ArrayList());
// NP OBJ
                    Node new_node_bis = node.cloneNode(true);
// add NP SUBJ
                    if (!hasChildRole(active_node, "arg.subj")) {
                        Node new_node_NP_S_bis = parse.createElement("node");
                        ((Element) new_node_NP_S_bis).setAttribute("cat", "NP");
                        ((Element) new_node_NP_S_bis).setAttribute("role", "arg.subj");
                        new_node_bis.appendChild(new_node_NP_S_bis);
                    }
// add NP OBJ
                    Node new_node_NP_O_bis = parse.createElement("node");
                    ((Element) new_node_NP_O_bis).setAttribute("cat", "NP");
                    ((Element) new_node_NP_O_bis).setAttribute("role", "arg.predobj");
                    new_node_bis.appendChild(new_node_NP_O_bis);
                    chart[chart_position].add(new_node_bis);
                    ma_buffers[chart_position].add(new ArrayList());
// other subcat: ditransitive
                } else if (subcat.equals("ditransitive")) {
                    // The arg.obj and arg.indobj slots are always added, whether or not they
                    // already exist; only arg.subj is checked first.
                    Node new_node = node.cloneNode(true);
// add NP SUBJ
                    if (!hasChildRole(active_node, "arg.subj")) {
                        Node new_node_NP_S = parse.createElement("node");
                        ((Element) new_node_NP_S).setAttribute("cat", "NP");
                        ((Element) new_node_NP_S).setAttribute("role", "arg.subj");
                        new_node.appendChild(new_node_NP_S);
                    }
// add NP OBJ
                    Node new_node_NP_O = parse.createElement("node");
                    ((Element) new_node_NP_O).setAttribute("cat", "NP");
                    ((Element) new_node_NP_O).setAttribute("role", "arg.obj");
                    new_node.appendChild(new_node_NP_O);

// add NP IND
                    Node new_node_NP_I = parse.createElement("node");
                    ((Element) new_node_NP_I).setAttribute("cat", "NP");
                    ((Element) new_node_NP_I).setAttribute("role", "arg.indobj");
                    new_node.appendChild(new_node_NP_I);
                    chart[chart_position].add(new_node);
                    ma_buffers[chart_position].add(new ArrayList());
// other subcat: passive
                } else if (subcat.equals("passive")) {
                    // passive yields two hypotheses: one with an arg.indobj slot, and one with
                    // only the subject slot when the subject is missing.
                    Node new_node = node.cloneNode(true);
// add NP SUBJ
                    if (!hasChildRole(active_node, "arg.subj")) {
                        Node new_node_NP_S = parse.createElement("node");
                        ((Element) new_node_NP_S).setAttribute("cat", "NP");
                        ((Element) new_node_NP_S).setAttribute("role", "arg.subj");
                        new_node.appendChild(new_node_NP_S);
                    }
// add NP IND
                    Node new_node_NP_I = parse.createElement("node");
                    ((Element) new_node_NP_I).setAttribute("cat", "NP");
                    ((Element) new_node_NP_I).setAttribute("role", "arg.indobj");
                    new_node.appendChild(new_node_NP_I);
                    chart[chart_position].add(new_node);
                    ma_buffers[chart_position].add(new ArrayList());
// without IND
                    Node new_node_bis = node.cloneNode(true);
// add NP SUBJ
                    if (!hasChildRole(active_node, "arg.subj")) {
                        Node new_node_NP_S_bis = parse.createElement("node");
                        ((Element) new_node_NP_S_bis).setAttribute("cat", "NP");
                        ((Element) new_node_NP_S_bis).setAttribute("role", "arg.subj");
                        new_node_bis.appendChild(new_node_NP_S_bis);
                    }
                    chart[chart_position].add(new_node_bis);
                    ma_buffers[chart_position].add(new ArrayList());
                }
            }
        }
    }

    private void scan(String tokens[], int i) {

        if (tracing) {
            System.out.println("SCANNING '" + tokens[i] + "'...");
        }
        // Fragments are added before PoS candidates, so a matching fragment becomes the first
        // pending node and therefore last_resource_pending.
        pending.clear();
        pending.addAll(getTTrees(tokens, i));
        pending.addAll(getPoS(tokens[i], i));
    }

    private void complete() {
        if (tracing) {
            System.out.println("COMPLETING...");
        }
        // Only the first 100 pending nodes and the first 10 chart nodes are combined. With 150
        // candidates, 50 stay in pending until the next scan clears them.
        int size_pending = pending.size();
        int size_selectedchart = chart[chart_position].size();
// don't allow combinatory explosion
        if (size_pending > 100) {
            if (tracing) {
                System.out.println("!!! size_pending=" + size_pending);
            }
            size_pending = 100;
        }
        if (size_selectedchart > 10) {
            if (tracing) {
                System.out.println("!!! size_chart=" + size_selectedchart);
            }
            size_selectedchart = 10;
        }
        boolean at_least_one_merge = false;
        for (int i = 0; i < size_pending; i++) {
            // Removing from the front takes candidates in scan order.
            Element pending_node = (Element) pending.remove(0);
            // Saved only for the first candidate. With no pending nodes, the values from an
            // earlier pass remain.
            if (i == 0) {
                last_resource_pending = pending_node;
            }

            for (int j = 0; j < size_selectedchart; j++) {
                Element chart_node = (Element) chart[chart_position].get(j);
                // This is the buffer list paired with the chart node at the same index.
                List ma_buffer = (List) ma_buffers[chart_position].get(j);
                if (i == 0) {
                    first_chart_node = chart_node; // save what you find for re-merging
                }

                if (tracing) {
                    System.out.println("\nCOMPLETE at chart#" + chart_position + " (pending: " + i + " chart:" + j + ")");
                }

                if (tracing) {
                    System.out.println("chart_node:\n" + xutils.getStringXML(chart_node, true) + "\npending_node:\n"
                            + xutils.getStringXML(pending_node, true) + " ma_buffer size: " + ma_buffer.size());
                }

// manually MOVE
                if (!ma_buffer.isEmpty()) {
                    // move handles each non-null buffered node and edits chart_node in place
                    // before the merge. This repeats for every pending candidate.
                    int size = ma_buffer.size();
                    if (tracing) {
                        System.out.println("Size of ma_buffer: " + size);
                    }
                    for (int w = 0; w < size; w++) {
                        Element move_node = (Element) ma_buffer.get(w);
                        if (move_node != null) {
                            if (tracing) {
                                System.out.println("ATTEMPT TO RE-MERGE: move_node:\n" + xutils.getStringXML(move_node, true) + " \nwith chart_node:\n" + xutils.getStringXML(chart_node, true) + "\n");
                            }
                            move(chart_node, move_node);
                        }
                    }
                }
// end manually merge

// merge
                Node merged_node = merge(chart_node, pending_node);
                if (merged_node != null) {
                    at_least_one_merge = true;
                    moved_node = null;
                    // The cell index comes from xutils.getWordsNumber on the merged tree. A later
                    // pass works on that cell when chart_position reaches it.
                    int position = xutils.getWordsNumber(merged_node);
                    if (tracing) {
                        System.out.println("MERGE SUCCESSFUL! (inserted at chart #" + position + ")\n"
                                + xutils.getStringXML(merged_node, true) + "\n-----\n");
                    }
                    // The chart and its buffer list get their entries together, which keeps their
                    // indices aligned.
                    chart[position].add(merged_node.cloneNode(true)); // other links: R-buffer could be added when splitting adjuncted nodes
                    ma_buffer.add(moved_node); // save the new A-buffer, even when empty (it will be replaced?)
                    // The same buffer list object goes into the new cell, not a copy. The source
                    // entry and the merged entry therefore share it, and an add through one shows
                    // in the other.
                    ma_buffers[position].add(ma_buffer);
                } else if (tracing) {
                    System.out.println("MERGE failed!");
                }
            }
        }
        // merge_last_resource runs only when none of the up to 100 by 10 pairs produced a tree.
        if (!at_least_one_merge) {
            merge_last_resource();
        }

    }

    private void close() {
// close pendings
        if (tracing) {
            System.out.println("CLOSING open phases...");
        }
        // Only the last cell is examined. The bound is re-read on every step because entries are
        // removed inside the loop.
        for (int i = 0; i < chart[chart.length - 1].size(); i++) {
            Element node = (Element) chart[chart.length - 1].get(i);
            List ma_buffer = (List) ma_buffers[chart.length - 1].get(i);
            int size_buffer = ma_buffer.size();

            if (tracing) {
                System.out.println("Attempt to close: " + xutils.getStringXML(node, true) + " buffer size: " + size_buffer);
            }

            setComplete(node); // THE WHOLE TREE MUST BE COMPLETE
            // A complete node is kept whether or not its buffer holds nodes.
            if (complete) {
                if (tracing) {
                    System.out.println("This node is COMPLETE!");
                }
                if (size_buffer == 0) {
                } else {
                    if (tracing) {
                        System.out.println("... but A-buffer is not empty: " + xutils.getStringXML((Node) ma_buffer.get(0), true));
                    }
                }
            } else {
                // Buffers are judged by size, so a buffer holding only null still counts as
                // non-empty and keeps an incomplete node.
                if (size_buffer == 0) {
                    chart[chart.length - 1].remove(i); // delete phrases without visible open arguments?
                    ma_buffers[chart.length - 1].remove(i);
                    // i is stepped back so that the entry which slid into slot i is examined next.
                    i--;
                    if (tracing) {
                        System.out.println("This node is NOT 0COMPLETE! Missing argument at: " + xutils.getStringXML(node, true));
                    }
                } else { // try to merge
                    // Each non-null buffered node goes through move on the kept node. The node
                    // stays in the cell without a new completeness check.
                    for (int j = 0; j < size_buffer; j++) {
                        Element moved = (Element) ma_buffer.get(j);  // you have to completed at least the first one, even if you are missing something else
                        if (moved != null) {
                            if (tracing) {
                                System.out.println("Moved element: " + xutils.getStringXML(moved, true));
                            }
                            move(node, moved);
                        }
                    }
                }
            }
        }
    }

    /**
     * This returns the first element child, or the node itself when it has no element child.
     */
    private Node getFirstNode(Node nedge) {

        Node n = nedge;
        if (nedge.hasChildNodes()) {
            for (Node kid = nedge.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                if (kid.getNodeType() == Node.ELEMENT_NODE) {
                    n = kid;
                    break;
                }
            }
        }
        return n;
    }

    private List getParentPhases(Element n) {
// get the edge
// check if a phase sering begins with this word for backward expectation
        List parent_phases = new ArrayList();
        List parent_phases_st = new ArrayList();
        String cat = n.getAttribute("cat");
        String parent_st = "";
// remove the agreement
        if (cat.contains("+")) {
            // Text from the first + on is dropped, so "X+Y" is matched as "X".
            String[] cat_split = cat.split("\\+");
            cat = cat_split[0];
        }
        // One candidate parent is built for each phaseship row whose column 0 equals cat; an empty
        // cat matches nothing.
        for (int i = 0; i < size_ps_found; i++) {
            String[] selected_ps = (String[]) ps_found.get(i);
            if (cat.length() > 0 && cat.equals(selected_ps[0])) {
                Element n_cloned = (Element) n.cloneNode(true);
                Element parent = parse.createElement("node");
                parent.setAttribute("cat", selected_ps[1]);
                // The role comes from the cat. "P.loc" gives "adj.loc", and "C.subord.temp" gives
                // "adj.temp" after its 9-character prefix. A cat containing "C.rel" or "C.coord"
                // gets a fixed role. The tests use contains, and the first one that fits wins.
                if (cat.contains("P.")) {
                    parent.setAttribute("role", "adj." + cat.substring(2, cat.length()));
                } else if (cat.contains("C.rel")) {
                    parent.setAttribute("role", "adj.rel.restr");
                } else if (cat.contains("C.subord.")) {
                    parent.setAttribute("role", "adj." + cat.substring(9, cat.length()));
                } else if (cat.contains("C.coord")) {
                    parent.setAttribute("role", "adj.coord");
                }
                // A head word overrides any adjunct role, so the parent itself is marked head.
                if (isHead(n)) {
                    parent.setAttribute("role", "head");
                }
                if (n_cloned.hasAttribute("agree")) {
                    parent.setAttribute("agree", n_cloned.getAttribute("agree"));
                }
                parent.appendChild(n_cloned);
                // Parents are serialized without indentation and compared as text, so two rows
                // with the same parent cat yield one candidate.
                parent_st = xutils.getStringXML(parent, false);
                if (!parent_phases_st.contains(parent_st)) {
                    if (tracing) {
                        System.out.println("- parent phase: " + xutils.getStringXML(parent, true));
                    }
                    parent_phases_st.add(parent_st);
                    parent_phases.add(parent); // get phrases for unary phases
                }
            }
        }
        return parent_phases;
    }

    private boolean isFinite(String cat_n) {
        // These are substring tests: "V.part.past", or any cat containing "inf", counts as
        // non-finite, and everything else as finite.
        boolean finite = true;
        if (cat_n.contains("inf") || cat_n.contains("part") || cat_n.contains("V.imp")) {
            finite = false;
        }
        return finite;
    }

    private Node merge(Element chart_el, Element pending_el) {
        // Counts every attempt, whether or not it succeeds.
        counter++;
        Node node_merged = null;
        // active_node is the slot of the chart tree that receives material. After cloning, the
        // slot is located again inside the clone.
        active_node = null;
        setActiveNode(chart_el); // find the latest head of chart_el
        if (tracing) {
            System.out.println("Active node: " + xutils.getStringXML(active_node, true));
        }
        String chart_active_cat = active_node.getAttribute("cat");
        String pending_cat = pending_el.getAttribute("cat");
        // The pending node must start with an element child. Candidates from getParentPhases start
        // with the word they wrap.
        String pending_child_cat = ((Element) pending_el.getFirstChild()).getAttribute("cat");
        boolean pending_edge = isPhaseEdge(pending_el);
        // chart_ishead looks at the children of the active node, while pending_ishead looks at the
        // pending node's own children.
        boolean chart_ishead = hasChildRole(active_node, "head");
        boolean pending_ishead = hasChildRole(pending_el, "head");
        boolean special = false;

// hypotheses check NE = INT=NP
        if ((pending_cat.equals("INT") || pending_cat.contains("NE")) && chart_active_cat.equals("NP")) {
            // An INT candidate, or one whose cat contains NE, may fill an NP slot. The slot is
            // compared as INT, and special later puts pending_cat on the top of the result.
            chart_active_cat = "INT";
            special = true;
        }

        // When the categories match, the case taken depends on which side already has a head.
        if (chart_active_cat.equals(pending_cat)) {
// copy chart node and fill adjuncts
            if (chart_ishead && !pending_ishead) { // [XP X [XP F/X]]
                // The chart side has a head and the pending side does not. If the pending node is
                // a phase edge it is attached whole; otherwise only its first element child is
                // attached, and only if parametricConstraint allows it.
                Node cloned_node = chart_el.cloneNode(true);
                // The slot is located again inside the clone, so the original chart node is left
                // unchanged.
                active_node = null;
                setActiveNode((Element) cloned_node);
                if (pending_edge) { // it is an edge!
                    if (tracing) {
                        System.out.println("1. [XP X [XP F]]");
                    }
                    active_node.appendChild(pending_el);
                } else if (parametricConstraint(pending_child_cat, chart_ishead)) { // extract head from non edges
                    if (tracing) {
                        System.out.println("2. [XP X F]");
                    }
                    Node cloned_pending = pending_el.cloneNode(true);
                    // Only the wrapped first element is attached; the phrase that getParentPhases
                    // built around it is dropped.
                    active_node.appendChild(getFirstNode(cloned_pending));
                }
                // setRole runs on the slot whichever branch was taken, and the clone is returned
                // as the result.
                setRole(active_node);
                if (special) {
                    ((Element) cloned_node).setAttribute("cat", pending_cat);
                } //it was NP, it was transformed as INT. NP is always lower. Transform it back to NE
                node_merged = cloned_node;
// copy pending node and fill the chart node
            } else if (chart_ishead && pending_ishead) {// [XP X X] not allowed in Minimalism (Bare Phrase Structures) with two HEADS expressed
                // Two expressed heads give no result, so node_merged stays null.
                if (tracing) {
                    System.out.println("*[XP X X]");
                }
            } else { // [XP (F/X) F]
                if (tracing) {
                    System.out.println("3. [XP (F) F]");
                }
                // Children of the pending clone that agree with the slot move into it, and the
                // slot takes the agree value of the last child moved.
                Node cloned_pending_el = pending_el.cloneNode(true);
                NodeList cloned_pending_children = cloned_pending_el.getChildNodes();
                Node cloned_node = chart_el.cloneNode(true);
                active_node = null;
                setActiveNode((Element) cloned_node);
                // On agreement the child moves out of cloned_pending_el. The live list then
                // shrinks, so i is held and item(i) is the next child.
                for (int i = 0; i < cloned_pending_children.getLength(); i++) {
                    Element cloned_pending_child = (Element) cloned_pending_children.item(i);
                    if (agree(active_node, cloned_pending_child)) {
                        active_node.appendChild(cloned_pending_child);
                        active_node.setAttribute("agree", cloned_pending_child.getAttribute("agree"));
                        i--;
                    } else if (tracing) {
                        System.out.println("4. [FAILED agree]");
                    }
                }
                setRole(active_node);
                if (special) {
                    ((Element) cloned_node).setAttribute("cat", pending_cat);
                } //it was NP, it was transformed as INT. NP is always lower. Transform it back to NE
                // The clone is returned even when no child agreed.
                node_merged = cloned_node;
            }

        } else {
            setComplete(chart_el); // check if the chart node was complete
            // The categories differ. A complete chart node followed by a VP becomes the VP's first
            // argument; it is marked arg.subj only when it agrees with the VP's first element
            // child.
            if (complete && pending_cat.equals("VP")) { // [[XP] YP]
                if (tracing) {
                    System.out.println("5. [[XP] YP]");
                }
                Node cloned_node = pending_el.cloneNode(true);
                Element cloned_node_chart = (Element) chart_el.cloneNode(true);
                // getFirstNode gives the pending VP's first element child, so the chart tree lands
                // right before that child, which becomes its next sibling.
                cloned_node.insertBefore(cloned_node_chart, getFirstNode(cloned_node));
                if (agree(cloned_node_chart.getNextSibling(), cloned_node_chart)) { // check agreement between XP and YP
                    cloned_node_chart.setAttribute("role", "arg.subj");
                } // merge if exist agreement condition
                moved_node = cloned_node_chart;
                // The result is returned whether or not agreement held; agreement only adds the
                // arg.subj role.
                node_merged = cloned_node;
            } else { //in case a phrase is not complete, if chart was complete, fill the edge
                if (tracing) {
                    System.out.println("FAILED: (ex 6. [XP [YP]]) ... but maybe because of a missing subcat feature... trying recovery:");
                }
                // active_node still holds the slot found at the start, because setComplete leaves
                // it alone. If that slot is complete and the candidate is an NP edge, the
                // candidate is attached as arg.obj.
                setComplete(active_node); // check if the PSA node was complete
                if (complete && pending_cat.equals("NP") && pending_edge) {
                    Element cloned_node_chart = (Element) chart_el.cloneNode(true);
                    active_node = null;
                    setActiveNode(cloned_node_chart);
                    Element cloned_node_pending = (Element) pending_el.cloneNode(true);
                    cloned_node_pending.setAttribute("role", "arg.obj");
                    active_node.appendChild(cloned_node_pending);
                    setRole(active_node);
                    node_merged = cloned_node_chart;
                    if (tracing) {
                        System.out.println("6. [XP [YP]]) (recovered)");
                    }
                }
            }
        }
        // null tells complete that this pair produced no tree.
        return node_merged;
    }

// when all the rest fails (to use after subcat frame recovery)
    public void merge_last_resource() {

        if (tracing) {
            System.out.println("\n\n\n=== attempt to buiild something with === \n"
                    + "Pending:" + xutils.getStringXML(last_resource_pending, true)
                    + "\n First_chart" + xutils.getStringXML(first_chart_node, true));
        } // use the saved nodes
        // The saved pending node is attached, whatever its category, to the slot of the saved
        // chart node, with no agreement or category check.
        if (last_resource_pending != null) {
            Element cloned_node_chart = (Element) first_chart_node.cloneNode(true);
            active_node = null;
            setActiveNode(cloned_node_chart);
            Element cloned_node_pending = (Element) last_resource_pending.cloneNode(true);
            active_node.appendChild(cloned_node_pending);
            setRole(active_node);
            // The tree is filed like a normal merge. Its buffer holds a single null, so the buffer
            // list stays in step with the chart.
            int position = xutils.getWordsNumber(cloned_node_chart);
            if (tracing) {
                System.out.println("MERGE SUCCESSFUL! (inserted at chart #" + position + ")\n"
                        + xutils.getStringXML(cloned_node_chart, true) + "\n-----\n");
            }
            chart[position].add(cloned_node_chart);
            List ma_buffer = new ArrayList();
            ma_buffer.add(null);
            ma_buffers[position].add(ma_buffer);
        }
    }

    public boolean parametricConstraint(String cat_second, boolean first_isheaded) {
        boolean ok = true;
        if (first_isheaded) {
            // Only a headed chart side rejects a pending word whose cat contains aux, asp or mod:
            // "V.aux" is refused there and "V.fin" is accepted.
            if (cat_second.contains("aux") || cat_second.contains("asp") || cat_second.contains("mod")) {
                ok = false;
            }
        }
        if (tracing) {
            System.out.println("parametric check: cat_second=" + cat_second + "first_ishead=" + first_isheaded);
        }
        return ok;
    }

    private List getTTrees(String tokens[], int i) {
        int size_tt = tt_found.size();
        List tt_list = new ArrayList();

        for (int n = 0; n < size_tt; n++) {
            Boolean found = true;
            String[] tt_selected = (String[]) tt_found.get(n);
            // Fragment words are split on single spaces and matched case-insensitively against the
            // tokens from position i on.
            String[] tt_found_split = tt_selected[0].split(" ");
            size_tt_sel = tt_found_split.length;
            // A fragment that runs past the sentence does not match.
            if (i + size_tt_sel > tokens.length) {
                continue;
            }

            for (int m = 0; m < size_tt_sel; m++) {
                if (tracing) {
                    System.out.println(tt_found_split[m] + "=" + tokens[m + i]);
                }
                if (!tt_found_split[m].equalsIgnoreCase(tokens[m + i])) {
                    found = false;
                    break;
                }
            }
            if (found) {
                if (tracing) {
                    System.out.println("+ TT: " + tt_selected[0]);
                }
                // parseXML builds a separate document, so the fragment is imported into parse
                // before it can join chart trees.
                Node nt = parse.importNode(parseXML(tt_selected[1]), true);
                tt_list.add(nt);
            }
        }
        return tt_list;
    }

    // escape text inserted into the generated XML markup
    private static String escapeXML(String s) {
        // & is replaced first, so the entities added after it are not escaped twice: "a<b" becomes
        // "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Node createPoSNode(String token, String lemma, String cat, String subcat, String role, String agree, int position) {

        // Empty optional values are left out of the tag. A non-empty value becomes an attribute
        // with a leading space, so agree m.s becomes agree="m.s".
        if (!agree.equals("")) {
            agree = " agree=\"" + agree + "\"";
        }
        if (!role.equals("")) {
            role = " role=\"" + role + "\"";
        }
        if (!subcat.equals("")) {
            subcat = " subcat=\"" + subcat + "\"";
        }
        // Only lemma and token pass through escapeXML; cat, subcat, agree and role are inserted as
        // given. entity records the token index.
        String pos = "<word cat=\"" + cat + "\"" + subcat + agree + role + " lemma=\"" + escapeXML(lemma) + "\" entity=\"" + Integer.toString(position) + "\">" + escapeXML(token) + "</word>";
        Node node = parse.importNode(parseXML(pos), true);
        return node;
    }

    private List getPoS(String word, int position) {

        List n_pos = new ArrayList();
        Node pos = null;
        int size = pos_found.size();
        for (int i = 0; i < size; i++) {
            String[] pos_sel = (String[]) pos_found.get(i);// create a tag

            // Rows match the word case-insensitively, and the row's own spelling, not the word,
            // becomes the token text.
            if (word.equalsIgnoreCase(pos_sel[0])) {
                pos = this.createPoSNode(pos_sel[0], pos_sel[1], pos_sel[2], pos_sel[3], pos_sel[4], pos_sel[5], position);
                if (tracing) {
                    System.out.println("+ POS: [" + pos_sel[0] + "-" + pos_sel[1] + "-" + pos_sel[2] + "-" + pos_sel[3] + "-" + pos_sel[4] + "-" + pos_sel[5] + "]");
                }
                List phase_nodes = getParentPhases((Element) pos); // first attempt to find possible UNARY PHASES
                // Only parent phrases are returned, never the bare word, so a row whose cat has no
                // phaseship contributes nothing.
                n_pos.addAll(phase_nodes);
            }
        }

        // The guess also runs when rows matched but none had a phaseship, because only the size of
        // n_pos is tested.
        if (n_pos.size() == 0) { // default PoS
// use some rules
            String[] guessedPoS = this.guessPoS(word);
            n_pos.addAll(getParentPhases((Element) (this.createPoSNode(word, word, guessedPoS[0], "", "", guessedPoS[1], position)))); // here is created a simple PoS node without features
            if (tracing) {
                System.out.println("+ POS: [" + word + "-" + word + "-" + guessedPoS[0] + "-  -  -" + guessedPoS[1] + "]");
            }
        }
        return n_pos;
    }

    private void getPotentialPhaseships() throws IOException {

// LOAD PHASESHIPS
        String[] selected_ps;
        // Every line is kept, split on tabs, with no filtering by sentence.
        for (String line_content = grammar.phaseships.readLine(); line_content != null; line_content = grammar.phaseships.readLine()) {
            selected_ps = line_content.split("\t");
            ps_found.add(selected_ps); // you could re-order it if you want
        }
    }

    private void getPhases() throws IOException {
        // Lines of phases are read and discarded, which only advances the reader to its end.
        for (String line_content = grammar.phases.readLine(); line_content != null; line_content = grammar.phases.readLine()) {
        }
    }

    private void getPotentialLeftEdges() throws IOException {
// LOAD LEFT EDGES
        String[] selected_ps;
        // Every line is kept, split on tabs, with no filtering by sentence.
        for (String line_content = grammar.phaseedges.readLine(); line_content != null; line_content = grammar.phaseedges.readLine()) {
            selected_ps = line_content.split("\t");
            lp_found.add(selected_ps);
        }
    }

    private void getPotentialCorpusTTrees(String sentence) throws IOException {

        String clean_sentence = XmlUtils.removeMarks(sentence);
        for (String line_content = grammar.ttrees.readLine(); line_content != null; line_content = grammar.ttrees.readLine()) {
            String[] selected_tt = line_content.split("\t");
            // A row is kept when its first column is non-empty and occurs anywhere in the
            // lowercased sentence plus a trailing space, even inside a longer word. getTTrees
            // later checks the match token by token.
            if (!selected_tt[0].toLowerCase().equals("")
                    && (clean_sentence.toLowerCase() + " ").contains(selected_tt[0].toLowerCase())) {
                tt_found.add(selected_tt);
                if (tracing) {
                    System.out.println("FOUND TTs: " + selected_tt[0] + " " + selected_tt[1]);
                }
            }
        }
    }

    private void getPotentialCorpusPoS(String sentence) throws IOException {

        String[] selected_pos;
        for (String line_content = grammar.corpus_lexicon.readLine(); line_content != null; line_content = grammar.corpus_lexicon.readLine()) {
            selected_pos = line_content.split("\t");
            // This is a whole-word test that ignores case: " the dog " contains " dog ", but a
            // sentence ending in "dog." is not matched by a row for "dog".
            if ((" " + sentence.toLowerCase() + " ").contains(" " + selected_pos[0].toLowerCase() + " ")) {
                pos_found.add(selected_pos);
            }
        }
    }

    private void getPotentialPoS(String sentence) throws IOException {
        String[] selected_pos;
        for (String line_content = grammar.lexicon.readLine(); line_content != null; line_content = grammar.lexicon.readLine()) {
            selected_pos = line_content.split("\t");
            // Same whole-word test as for the corpus lexicon, but case-sensitive.
            if ((" " + sentence + " ").contains(" " + selected_pos[0] + " ")) {
                String lemma = selected_pos[1];
                String agree = "";
                String role = "";
                String cat = "";
                // A cat column of the form X:Y splits into cat X and agree Y. Without a colon, the
                // whole column is the cat and agree stays empty.
                String[] cat_array = selected_pos[2].split(":");
                if (cat_array.length > 1) {
                    agree = cat_array[1];
                    cat = cat_array[0];
                } else {
                    cat = selected_pos[2];
                }

                // A cat is a head when it starts with V or v and contains none of aux, asp or mod,
                // or when it starts with N or n; the N.pro test also accepts cats that contain
                // N.pro further in. cat must not be empty, since substring(0, 1) needs one
                // character.
                if ((cat.substring(0, 1).equalsIgnoreCase("V") // mark HEAD Vs that are not AUX or MOD
                        && !cat.toLowerCase().contains("aux") && !cat.toLowerCase().contains("asp") && !cat.toLowerCase().contains("mod"))
                        || cat.substring(0, 1).equalsIgnoreCase("N") || cat.contains("N.pro")) { // all Ns or pro-Ns are heads
                    role = "head";
                }

                // The lexicon's own subcat is not carried over: column 3 is always empty here, so
                // only corpus rows give words a subcat.
                String[] final_pos = {selected_pos[0], lemma, cat, "", role, agree, ""};

                pos_found.add(final_pos); // keep all attributes
            }
        }
    }

    public static String[] getTokens(String l) {
        // Leading whitespace gives an empty first token, while split drops trailing empty strings.
        return l.split("\\s");
    }

    public Element parseXML(String in) { // read a XML from a string and build the correspondent DOM document
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // This feature makes any DOCTYPE declaration in the input a parse error.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The string is read through a character reader, so no byte decoding is involved.
        Reader reader = new CharArrayReader(in.toCharArray());
        Document doc = null;
        try {
            doc = builder.parse(new InputSource(reader));
        } catch (SAXException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PMG_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The caller gets the root of a new document and must import it into parse before linking
        // it with chart nodes.
        return doc.getDocumentElement();
    }

    public String getParseXML(Document d) throws TransformerConfigurationException, TransformerException {

        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        // Indentation is turned on, at three spaces per level through the indent-amount output
        // property.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
        DOMSource source = new DOMSource(d);
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        transformer.transform(source, result);
        return sw.toString();
    }

    private boolean hasFeature(Node n, String feature, String value) {

        boolean result = false;
        // n must be an Element. An absent attribute never matches, not even an empty value.
        if (((Element) n).hasAttribute(feature)) {
            if (((Element) n).getAttribute(feature).equals(value)) {
                result = true;
            }
        }
        return result;
    }

    private boolean isHead(Node n) {
        return hasFeature(n, "role", "head");
    }

    private boolean hasChildRole(Element node, String role) {

        boolean hasrole = false;
        if (node.hasChildNodes()) {
            // Only direct element children are checked, and the first match ends the scan.
            for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                if (kid.getNodeType() == Node.ELEMENT_NODE) {
                    if (hasFeature(kid, "role", role)) {
                        hasrole = true;
                        break;
                    }
                }
            }
        }
        return hasrole;
    }

    private Node getHead(Node n) {

        Node head = null;
        if (n != null) {
            if (n.hasChildNodes()) {
                // There is no break, so with two head children the later one is returned.
                for (Node kid = n.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                    if (kid.getNodeType() == Node.ELEMENT_NODE) {
                        if (hasFeature(kid, "role", "head")) {
                            head = kid;
                        }
                    }
                }
            }
        }
        return head;
    }

    /**
     * The first two characters of the first element child's cat are compared with the first column
     * of the left-edge rows. For example, "D.def" is checked as "D.", and a one-character cat is
     * used whole.
     */
    private boolean isPhaseEdge(Node nedge) {
        boolean edge = false;
        String cat = "";
        // For a node with no element children, the node's own cat is tested.
        Node node_nedge = getFirstNode(nedge);
        if (((Element) node_nedge).hasAttribute("cat")) {
            String c = ((Element) node_nedge).getAttribute("cat");
            if (c.length() > 1) {
                cat = ((Element) node_nedge).getAttribute("cat").substring(0, 2);
            } else {
                cat = ((Element) node_nedge).getAttribute("cat");
            }
        }
        for (int i = 0; i < size_lp_found; i++) {
            String[] selected_lp = (String[]) lp_found.get(i);
            if (cat.equals(selected_lp[0])) {
                if (tracing) {
                    System.out.println(selected_lp[0] + " id an edge!");
                }
                edge = true;
                break;
            }
        }
        return edge;
    }

    /**
     * complete is left true only when this node and every node element below it are complete.
     * Callers must read the field right after the call.
     */
    private void setComplete(Node node) {
// check the current node recursively
        complete = false;
        // A node with no head child, such as an empty prediction slot, starts as incomplete, so
        // any open slot makes the whole tree incomplete.
        Node head = getHead(node);
        if (head != null) {
            if (!((Element) head).hasAttribute("subcat")) {
                complete = true;
            } else {
                // A head with a subcat counts as complete only if checkThematicSelection finds
                // every role that subcat requires.
                if (checkThematicSelection(node, ((Element) head).getAttribute("subcat"))) {
                    complete = true;
                }
            }
        }
        NodeList children = node.getChildNodes();
        int size = children.getLength();
        for (int i = 0; i < size; i++) {
            if (children.item(i).getNodeName().equals("node")) {
                // Only children named node are visited; word children count through their parent's
                // head. The current value is saved because the recursive call overwrites complete.
                boolean node_complete = complete;
                setComplete(children.item(i));
                complete = complete && node_complete;
            }
        }
    }

    private boolean checkThematicSelection(Node node, String subcat) {

        boolean theta_complete = false;
        boolean subj = false;
        boolean obj = false;
        boolean indobj = false;
        boolean predobj = false;

        // Each branch climbs from node to its parent while the current node itself has role head,
        // collecting roles from the children of each visited node. A subcat not listed here, such
        // as default or passive, never completes.
        if (subcat.equals("intransitive")) { // with just a SUBJ
            while (node != null) {
                if (!subj && hasChildRole((Element) node, "arg.subj")) {
                    subj = true;
                }
                if (hasFeature(node, "role", "head")) {
                    node = node.getParentNode();
                } else {
                    node = null;
                }
            }
            if (subj) {
                theta_complete = true;
            }
        } // with a SUBJ and OBJ
        else if (subcat.equals("transitive")) {
            while (node != null) {
                if (!subj && hasChildRole((Element) node, "arg.subj")) {
                    subj = true;
                }
                if (!obj && hasChildRole((Element) node, "arg.obj")) {
                    obj = true;
                }
                if (hasFeature(node, "role", "head")) {
                    node = node.getParentNode();
                } else {
                    node = null;
                }
            }
            if (subj && obj) {
                theta_complete = true;
            }
        } // with a SUJB IND OBJ
        else if (subcat.equals("ditransitive")) {
            while (node != null) {
                if (!subj && hasChildRole((Element) node, "arg.subj")) {
                    subj = true;
                }
                if (!obj && hasChildRole((Element) node, "arg.obj")) {
                    obj = true;
                }
                if (!indobj && hasChildRole((Element) node, "arg.indobj")) {
                    indobj = true;
                }
                if (hasFeature(node, "role", "head")) {
                    node = node.getParentNode();
                } else {
                    node = null;
                }
            }
            if (subj && obj && indobj) {
                theta_complete = true;
            }
        } // with a SUBJ and PREDOBJ
        else if (subcat.equals("copula")) {
            while (node != null) {

                if (!subj && hasChildRole((Element) node, "arg.subj")) {
                    subj = true;
                }
                if (!obj && hasChildRole((Element) node, "arg.predobj")) {
                    predobj = true;
                }
                if (hasFeature(node, "role", "head")) {
                    node = node.getParentNode();
                } else {
                    node = null;
                }
            }
            if (subj && predobj) {
                theta_complete = true;
            }
        }
        if (tracing) {
            System.out.println("Thematic completion is set to: " + theta_complete);
        }
        return theta_complete;
    }

    private boolean agree(Node n, Node m) {

        if (tracing) {
            System.out.println("CHECK AGREE between: " + xutils.getStringXML(n, true) + "\n"
                    + xutils.getStringXML(m, true));
        }
        // Agreement holds by default and is tested only when both nodes carry an agree attribute.
        boolean agr = true;
        if (((Element) n).hasAttribute("agree") && ((Element) m).hasAttribute("agree")) {
            // n is judged by its head child when it has one, and by itself otherwise.
            Node head_n = getHead(n);
            if (head_n == null) {
                head_n = n;
            }
            String agr_n = ((Element) head_n).getAttribute("agree");
            String cat_n = ((Element) head_n).getAttribute("cat");
            String role_n = ((Element) head_n).getAttribute("role"); // this could be empty
            String agr_m = ((Element) m).getAttribute("agree");
            String cat_m = ((Element) m).getAttribute("cat");

// if S-O,construction constraint only on second
            if (role_n.equals("head") && isFinite(cat_n) && cat_m.equals("NP")) { // V-S agreement
                if (tracing) {
                    System.out.println("AGREE V-S: " + agr_n + " - " + agr_m);
                }
                // With a finite head on the n side and an NP on the m side, s against p in either
                // direction fails, and so does a 1 or 2 present in agr_m but absent from agr_n.
                if (agr_n.contains("p") && agr_m.contains("s") || agr_n.contains("s") && agr_m.contains("p")) {
                    agr = false;
                } else if (agr_m.contains("2") && !agr_n.contains("2") || agr_m.contains("1") && !agr_n.contains("1")) {
                    agr = false;
                }
            } else if (role_n.equals("head") && cat_n.equals("V.part.past") && cat_m.equals("NP")) { // V.past O agreement
                if (tracing) {
                    System.out.println("AGREE O-V.p.past: " + agr_n + " - " + agr_m);
                }
                // For a past-participle head against an NP, the letters s and p, and the letters m
                // and f, must not clash between the two values.
                if (agr_n.contains("p") && agr_m.contains("s") || agr_n.contains("s") && agr_m.contains("p")) {
                    agr = false;
                } else if (agr_n.contains("m") && agr_m.contains("f") || agr_n.contains("f") && agr_m.contains("m")) {
                    agr = false;
                }
            } /*  if S-V constraint only on first  */ else if (!(agr_n.equals("")) && !(agr_m.equals("")) && !(agr_n.equals("n")) && !(agr_m.equals("n")) && !(agr_n.equals(agr_m))) {
                // Two non-empty values that differ and are not n pass only if they share m or f,
                // or share s or p. "m.s" with "f.s" passes on s, while "m.s" with "f.p" fails.
                agr = false;
                if (agr_n.contains("m") && agr_m.contains("m") || agr_n.contains("f") && agr_m.contains("f")) {
                    agr = true;
                }
                if (agr_n.contains("s") && agr_m.contains("s") || agr_n.contains("p") && agr_m.contains("p")) {
                    agr = true;
                }
                if (tracing) {
                    System.out.println("AGREE NP, aux/mod/asp-V: " + agr_n + " - " + agr_m);
                }
            } else {
                if (tracing) {
                    System.out.println("AGREE DEFAULT: " + agr_n + " - " + agr_m);
                }
            }
        } else {
            if (tracing) {
                System.out.println("NO AGREEMENT CONSTRAINTS!");
            }
        }
        return agr;
    }

    private void setActiveNode(Element n) { // find the right most head, if any
        // The caller must clear active_node first. Children are scanned from the last one. For a
        // node shaped [word(head), node NP] the slot has no head child, so active_node becomes the
        // slot, the recursion keeps it, and the head word then stops the scan.
        if (n.hasChildNodes()) {
            for (Node kid = n.getLastChild(); kid != null; kid = kid.getPreviousSibling()) {
                if (kid.getNodeName().equals("word")) { // if the child is a TERMINAL
                    if (isHead((Element) kid)) {
                        if (active_node == null) {//Il cane RODE
                            right_most_head = (Element) kid;
                            active_node = n;
                        }
                        break;
                    } else {
                        if (active_node == null) {
                            active_node = n;//"the barking DOG" (a phrase with no head)
                        }
                    }
                } else {
                    if (kid.getNodeName().equals("node")) {
                        // A child phrase with its own head is entered only when nothing has been
                        // chosen yet, and the scan stops there.
                        if (hasChildRole((Element) kid, "head")) { // look only for a node with a head
                            if (active_node == null) {
                                active_node = (Element) kid;
                                setActiveNode((Element) kid);
                                break;
                            }
                        } else {
                            // A child phrase without a head always replaces the current choice and
                            // is entered, and the scan goes on leftward.
                            active_node = (Element) kid;
                            setActiveNode((Element) kid);
                        }
                    }
                }
            }
        } else {
            // A leaf, such as the dummy NP of cell 0, is its own active node.
            active_node = n;
        }
    }

    private void removePoSDuplicated() {
        if (tracing) {
            System.out.println("pos size before: " + pos_found.size());
        }
        for (int i = 0; i < pos_found.size(); i++) {
            String[] pos_sel = (String[]) pos_found.get(i);
            // Rows are compared on their first six columns joined with no separator, ignoring
            // case, and the first copy is kept.
            String s = pos_sel[0] + pos_sel[1] + pos_sel[2] + pos_sel[3] + pos_sel[4] + pos_sel[5];
            for (int j = i + 1; j < pos_found.size(); j++) {
                pos_sel = (String[]) pos_found.get(j);
                String s_bis = pos_sel[0] + pos_sel[1] + pos_sel[2] + pos_sel[3] + pos_sel[4] + pos_sel[5];
                if (s.equalsIgnoreCase(s_bis)) {
                    pos_found.remove(j);
                    j--;// don't move the index
                }
            }
        }
        if (tracing) {
            System.out.println("pos size after: " + pos_found.size());
        }
    }

    private void move(Node node, Node moved) {
        setWaitingNode(node); //set the predicted node and parent
        // The slot must have a parent, because it is detached from the tree. The moved node
        // receives only the slot's role here.
        predicted_node.getParentNode().removeChild(predicted_node);
        ((Element) moved).setAttribute("role", predicted_node.getAttribute("role")); // set the role of a moved node as that of the original node (it could be arg.subj or arg.obj, etc..)
    }

    private void setRole(Element node) {
        if (tracing) {
            System.out.println("##### attempt to set a role for node: " + xutils.getStringXML(node, true));
        }
        boolean genitive = false;
        // Runs only for nodes with no role or an adjunct role.
        if (!node.hasAttribute("role") || node.getAttribute("role").contains("adj")) {
            NodeList nl = node.getChildNodes();
            int size = nl.getLength();
            for (int i = 0; i < size; i++) {
                // Every child must be an Element for this cast.
                Element n = (Element) nl.item(i);
                String cat = n.getAttribute("cat");
                String lemma = "";
                if (n.hasAttribute("lemma")) {
                    lemma = n.getAttribute("lemma");
                }

                // The genitive check is a substring test on lemma and stays true for later
                // children. A lemma containing "di" followed by a child whose cat contains "pers"
                // turns the node into adj.subj and sets its first child's cat to P.genitive.
                if (lemma != null && lemma.contains("di")) {
                    genitive = true;
                }
                if (genitive && cat.contains("pers")) {
                    node.setAttribute("role", "adj.subj");
                    ((Element) node.getFirstChild()).setAttribute("cat", "P.genitive");
                }
            }
        }
        if (tracing) {
            System.out.println("##### gen: "+genitive);
            System.out.println("##### role for node: "+xutils.getStringXML(node, true));
        }
    }


    private void setWaitingNode(Node node) {
        NodeList nl = node.getChildNodes();
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            Element kid = (Element) nl.item(i);
            if (kid.getNodeName().equals("node")) {
                // Under DOM, getNodeValue is null for any Element, so the first child named node
                // is taken and the recursive branch is not reached. When there is no such child,
                // predicted_node keeps its earlier value.
                if (kid.getNodeValue() == null) {
                    predicted_node = kid;
                    break;
                } else {
                    setWaitingNode(kid);
                }
            }
        }
    }
}
