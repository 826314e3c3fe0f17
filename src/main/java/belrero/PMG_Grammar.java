package belrero;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects frequency tables from an annotated tree-bank. "node" elements are phrases and "word"
 * elements are leaves, each with a "cat" attribute and optional lemma, subcat, role and agree. One
 * instance accumulates across setGrammar calls.
 */
public class PMG_Grammar {

    //maps features of lexical items in their frequency in the corpus
    //key: word, lemma, cat, subcat, role, agree separated by tabs
    Hashtable<String, Integer> lex = new Hashtable<String, Integer>();

    //maps phase into the corresponding frequencies
    //key: node cat followed by the cats of its children, separated by tabs
    Hashtable<String, Integer> phases = new Hashtable<String, Integer>();

    //maps child-father-role triples into their frequency in a tree
    Hashtable<String, Integer> phase_ships = new Hashtable<String, Integer>();

    //maps first word children of specific node categories into their frequency
    //key: word cat and father cat separated by a tab
    Hashtable<String, Integer> phase_left_corners = new Hashtable<String, Integer>();

    //maps a leaf-sequence to a terminal trees
    Hashtable<String, String> terminal_trees = new Hashtable<String, String>();

    //maps a sequence of neighbouring nodes to a rooted tree
    Hashtable<String, String> rooted_trees = new Hashtable<String, String>();

    //maps node onto their frequency. Used to calculate the prevalence for each cat
    Hashtable<String, Integer> node_cats = new Hashtable<String, Integer>();

    //maps word onto their frequency. Used to calculate the prevalence for each cat
    Hashtable<String, Integer> word_cats = new Hashtable<String, Integer>();

    //maps categories into arrays of phases containing that category as node
    Hashtable<String, List> phase_types = new Hashtable<String, List>();

    //maps simple phases (depth 2) into their frequency in the corpus
    Hashtable<String, Integer> phases_simple = new Hashtable<String, Integer>();
    Compare cp = new Compare();
    String string_terminal_trees = "";
    /**
     * Depth used for the phases_simple keys.
     */
    int subcat_depth = 2;
    //counters
    int nsentences = 0;
    int ntotwords = 0;
    int newwords = 0;
    int newphases = 0;
    int nswords = 0;
    int nsphases = 0;
    int nttrees = 0;
    int newttrees = 0;
    //sorting arrays
    Object lexArray[];
    Object phasesArray[];
    XmlUtils xutils = new XmlUtils();
    boolean ttrees_extraction_completed = false;

    public PMG_Grammar() {
    }

    /**
     * Fills only lex, phases and phases_simple; the other tables stay empty and the counters are
     * not reset.
     */
    public PMG_Grammar(Node node) {
        setWords(node);
        setPhases(node);
        getPhaseSimple(node, this.subcat_depth);
    }

    /**
     * Walks every "expression" of the document. nsentences and ntotwords describe this call only,
     * so callers sum them per document, while the tables keep growing.
     */
    public void setGrammar(Node node) {
        Node sentence;
        int i, size;
        //extracts the tree-bank
        NodeList expressions = ((Element) node).getElementsByTagName("expression");
        size = expressions.getLength();

        //start reading sentence by sentence
        nsentences = size;
        this.ntotwords = 0;
        for (i = 0; i < size; i++) {
            // Per-sentence counters feed the contribution percentages printed below.
            this.newwords = 0;
            this.newphases = 0;
            this.newttrees = 0;
            this.nswords = 0;
            this.nsphases = 0;
            this.nttrees = 0;
            sentence = xutils.findNextNode(expressions.item(i), "node");
            setWords(sentence); //lex
            setPhases(sentence); //phases
            setCats(sentence); //node_cats;word_cats
            setPhase_ships(sentence); //phase_ships
            setPhase_left_corners(sentence); //phase_left_corners
            // setTTrees removes branches from the tree, so every counting pass must run before it.
            // removeMarks and setFirstTree come first so the first tree is stored whole.
            xutils.removeMarks((Element) sentence);
            //the first tree is also added into the terminal_trees
            setFirstTree(sentence);
            setTTrees(sentence); //terminal_trees
            this.ntotwords += this.nswords;
            System.out.println("Sentence " + (i + 1)
                    + " (" + nswords + " words, " + nsphases + " phases) contributed with "
                    + newwords + " new words and with " + newphases + " new phases:"
                    + "\nlexical contribution = " + (100 * newwords) / nswords + "%; grammar contribution = " + (100 * newphases) / nsphases + "%.\n");
        }
    }

    /**
     * Stores the whole sentence tree keyed by its word text. A text already seen keeps its first
     * tree.
     */
    public void setFirstTree(Node node) {
        String sttree = xutils.getStringXML(node, false);
        xutils.clearText();
        xutils.setText((Element) node);
        String sttree_words = xutils.text;
        this.nttrees++;
        if (!terminal_trees.containsKey(sttree_words)) {
            terminal_trees.put(sttree_words, sttree);
            this.newttrees++;
        }
    }

    /**
     * Takes the leftmost word and, unless it is the last leaf, stores its parent subtree keyed by
     * that subtree's text. It then removes that branch and repeats on the shrunken tree, so
     * recursion depth grows with the number of words.
     */
    public void setTTrees(Node node) {
        //find in depth all terminal leaves
        Node first_word = xutils.findNode(node, "word");
        if (first_word != null && !xutils.isLastLeaf(first_word)) {
            //node should be a node and not a word
            Node ttree = first_word.getParentNode();
            String sttree = xutils.getStringXML(ttree, false);
            xutils.clearText();
            xutils.setText((Element) ttree);
            String sttree_words = xutils.text;
            this.nttrees++;
            if (!terminal_trees.containsKey(sttree_words)) {
                terminal_trees.put(sttree_words, sttree);
                this.newttrees++;
            }
            /*
             * A recursive tree also contributes its simplified non-recursive copy.
             */
            if (xutils.isRecursive(ttree)) {
                // Works on a clone so removing non-terminals leaves ttree intact for the branch
                // removal below.
                Node cloned_ttree = ttree.cloneNode(true);
                Node non_recursive_ttree = xutils.removeNonTerminals(cloned_ttree);
                setTTrees(non_recursive_ttree);
            }
            //remove the branch containing the first word from the tree
            xutils.removeTerminals(first_word);
            setTTrees(node);
        }
    }

    private void setCats(Node node) {
        String cat = ((Element) node).getAttribute("cat");
        String nodename = node.getNodeName();
        //counts the category of the node or of the word
        if (nodename.equals("node")) {
            if (node_cats.containsKey(cat)) {
                node_cats.put(cat, node_cats.get(cat) + 1);
            } else {
                node_cats.put(cat, 1);
            }
        } else if (nodename.equals("word")) {
            if (word_cats.containsKey(cat)) {
                word_cats.put(cat, word_cats.get(cat) + 1);
            } else {
                word_cats.put(cat, 1);
            }
        }

        NodeList children = node.getChildNodes();

        int i;
        for (i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
                setCats(children.item(i));
            }
        }
    }

    /*
     * What counts in the definition of phase-left-corner is the
     * existence of a <word> as child of a <node> with the first
     * of its children.	
     */
    private void setPhase_left_corners(Node node) {
        //***** extracts the category pairs from the trees
        String father = ((Element) node).getAttribute("cat");
        // Only the very first DOM child is checked, and a pair is counted only when that child is
        // a "word" element. Key: "word cat\tfather cat".
        if (node.hasChildNodes()) {
            Node left_edge = node.getFirstChild();
            String s = "";
            if (left_edge.getNodeName().equals("word")) {
                s = ((Element) left_edge).getAttribute("cat");
                if (phase_left_corners.containsKey(s + "\t" + father)) {
                    phase_left_corners.put(s + "\t" + father, phase_left_corners.get(s + "\t" + father) + 1);
                } else {
                    phase_left_corners.put(s + "\t" + father, 1);
                }
            }
        }
        NodeList children = node.getChildNodes();
        int i;
        for (i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
                setPhase_left_corners(children.item(i));
            }
        }
    }

    /*
     * Maps all the nodes to their father nodes;
     * it uses ORDER OF VISIT = depthFirst (BASE=root).
     */
    private void setPhase_ships(Node node) {
        //***** extracts the category triples from the trees
        String father = ((Element) node).getAttribute("cat");
        NodeList children = node.getChildNodes();
        int i;

        // Key is "child cat\tfather cat\trole". The root is never counted as a child.
        for (i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
                String s = "";
                String role = "";
                if (children.item(i).getNodeType() != Node.TEXT_NODE) {
                    s = ((Element) children.item(i)).getAttribute("cat");
                    //collect the role information
                    if (((Element) children.item(i)).hasAttribute("role")) {
                        role = ((Element) children.item(i)).getAttribute("role");
                    }
                    if (phase_ships.containsKey(s + "\t" + father + "\t" + role)) {
                        phase_ships.put(s + "\t" + father + "\t" + role, phase_ships.get(s + "\t" + father + "\t" + role) + 1);
                    } else {
                        phase_ships.put(s + "\t" + father + "\t" + role, 1);
                    }
                    setPhase_ships(children.item(i));
                }
            }
        }
    }

    private void setWords(Node node) {

        // nswords counts every token; newwords counts only keys not seen in any earlier sentence.
        if (node.getNodeName().equals("word")) {
            String s = getWordString(node);
            this.nswords++;
            if (lex.containsKey(s)) {
                lex.put(s, lex.get(s) + 1);
            } else {
                lex.put(s, 1);
                this.newwords++;
            }
        }
        NodeList children = node.getChildNodes();

        int i;
        for (i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
                setWords(children.item(i));
            }
        }
    }

    private void setPhases(Node node) {

        if (node.getNodeName().equals("node")) {
            String s = getPhaseString(node); //extracts the phase_string
            this.nsphases++;
            if (phases.containsKey(s)) {
                phases.put(s, phases.get(s) + 1);
            } else {
                phases.put(s, 1);
                this.newphases++;
            }
        }
        NodeList children = node.getChildNodes();

        int i;
        for (i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
                setPhases(children.item(i));
            }
        }
    }

    private void getPhaseSimple(Node node, int depth) {
        if (node.getNodeName().equals("node")) { //phases must start by a node
            String s = getPhaseSimpleString(node, depth);
            if (phases_simple.containsKey(s)) {
                phases_simple.put(s, phases_simple.get(s) + 1);
            } else {
                phases_simple.put(s, 1);
            }
        }
        NodeList children = node.getChildNodes();

        int i;
        for (i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
                getPhaseSimple(children.item(i), depth);
            }
        }
    }

    /**
     * Always six tab-separated fields, empty where an attribute is missing. <word lemma="casa"
     * cat="N">Casa</word> gives "casa\tcasa\tN\t\t\t". getTextContent includes the text of
     * descendants.
     */
    public String getWordString(Node node) {
        String s = "";
        //set word
        //remember that getTextContent is valic for xml and xhtml documents
        s = node.getTextContent().toLowerCase();

        //set lemma
        if (((Element) node).hasAttribute("lemma")) {
            s += "\t" + ((Element) node).getAttribute("lemma");
        } else {
            s += "\t";
        }

        //set cat
        s += "\t" + ((Element) node).getAttribute("cat");

        //set subcat
        if (((Element) node).hasAttribute("subcat")) {
            s += "\t" + ((Element) node).getAttribute("subcat");
        } else {
            s += "\t";
        }

        //set role
        if (((Element) node).hasAttribute("role")) {
            s += "\t" + ((Element) node).getAttribute("role");
        } else {
            s += "\t";
        }

        //set agree
        if (((Element) node).hasAttribute("agree")) {
            s += "\t" + ((Element) node).getAttribute("agree");
        } else {
            s += "\t";
        }

        return s;
    }

    /**
     * A node "S" with children "NP" and "VP" gives "S\tNP\tVP"; non-element children are skipped.
     */
    public String getPhaseString(Node node) {
        String s = "";
        s = ((Element) node).getAttribute("cat");
        //string formed by the cat of the node followed by the cats of its children

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
                s += "\t" + ((Element) children.item(i)).getAttribute("cat");
            }
        }
        return s;
    }

    /**
     * Categories are cut to depth segments, and children whose first segment is "END" are skipped.
     * A role that is neither empty nor a single space is appended after ":", giving keys like
     * "S\tNP:subj\tVP".
     */
    private String getPhaseSimpleString(Node node, int depth) {
        String s = "";

        s = getSubCatDepth(((Element) node).getAttribute("cat"), depth);

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            //avoids role_scope node=END
            if (children.item(i).getNodeType() == Element.ELEMENT_NODE
                    && !getSubCatDepth(((Element) children.item(i)).getAttribute("cat"), 1).equals("END")) {
                s += "\t" + getSubCatDepth(((Element) children.item(i)).getAttribute("cat"), depth);
                if (((Element) children.item(i)).hasAttribute("role")
                        && !((Element) children.item(i)).getAttribute("role").equals(" ")
                        && !((Element) children.item(i)).getAttribute("role").equals("")) {
                    s += ":" + ((Element) children.item(i)).getAttribute("role");
                }
            }
        }
        return s;
    }

    /**
     * Keeps the first depth dot-separated segments: "N.prop.sing" at depth 2 gives "N.prop". A cat
     * with depth or fewer segments is returned unchanged.
     */
    private String getSubCatDepth(String s, int depth) {
        String sf = "";
        String[] sp;
        sp = s.split("\\.");
        if (sp.length > depth) {
            for (int i = 0; i < depth; i++) {
                if (i > 0) {
                    sf += ".";
                }
                sf += sp[i];
            }
        } else {
            sf = s;
        }
        return sf;
    }

    public String getLex() {
        return stringArray(lex);
    }

    public String getSimplePhases() {
        return stringArray(phases_simple);
    }

    public String getPhases() {
        return stringArrayOnlyKeys(phases);
    }

    public String getPhase_left_corners() {
        return stringArray(phase_left_corners);
    }

    public String getPhase_ships() {
        return stringArray(phase_ships);
    }

    public String getWord_cats() {
        return stringArray(word_cats);
    }

    public String getNode_cats() {
        return stringArray(node_cats);
    }

    public String getTTrees() {
        return string_terminal_trees;
    }

    /**
     * Keeps only keys with more than one space-separated token, ordered by cp over entries whose
     * value is that token count. Each key is printed with its value from ht. Output is appended to
     * string_terminal_trees, so a second call repeats the lines.
     */
    public void reorder(Hashtable ht) {

        Hashtable newht = new Hashtable();
        Enumeration e = ht.keys();
        //ciclo di frammentazione dei simboli separati da spazi
        while (e.hasMoreElements()) {

            //mantiene solo frammenti costituiti da più di un simbolo
            String key = (String) e.nextElement();
            String[] count = key.split(" ");
            int size = count.length;
            if (size > 1) {
                newht.put(key, size);
            }
        }
        //ciclo di ordinamento per numero di elementi
        phasesArray = newht.entrySet().toArray();
        Arrays.sort(phasesArray, cp);
        for (int i = 0; i < phasesArray.length; i++) {
            String key = (String) ((Map.Entry) phasesArray[i]).getKey();
            // Values are read as Strings; terminal_trees holds Strings.
            String value = (String) ht.get(key);
            string_terminal_trees += key + "\t" + value + "\n";
        }
        string_terminal_trees = string_terminal_trees.replaceAll("$\n", "");
    }

    /**
     * Counts space-separated tokens in the text before the first tab.
     */
    public int count_tokens(String s) {
        String[] st = s.split("\t");
        String[] tokens = st[0].split(" ");
        return tokens.length;
    }

    /**
     * Overwrites the shared phasesArray. Each line is "key\t(count)".
     */
    public String stringArray(Hashtable ht) {
        String s_lex = "";
        phasesArray = ht.entrySet().toArray();
        Arrays.sort(phasesArray, cp);
        for (int i = 0; i < phasesArray.length; i++) {
            s_lex += ((Map.Entry) phasesArray[i]).getKey() + "\t(" + ((Map.Entry) phasesArray[i]).getValue() + ")\n";
        }
        return s_lex.replaceAll("$\n", "");
    }

    /**
     * Like stringArray but writes keys only, leaving frequencies out.
     */
    public String stringArrayOnlyKeys(Hashtable ht) {
        String s_lex = "";
        phasesArray = ht.entrySet().toArray();
        Arrays.sort(phasesArray, cp);
        for (int i = 0; i < phasesArray.length; i++) {
            s_lex += ((Map.Entry) phasesArray[i]).getKey() + "\n";
        }
        return s_lex.replaceAll("$\n", "");
    }

    public void orderArray(Object[] phasesArray) {
        Arrays.sort(phasesArray, cp);
    }

    /**
     * Uses Hashtable enumeration order, puts a tab before the value and keeps the trailing
     * newline.
     */
    public String stringArrayUnordered(Hashtable ht) {
        String s_lex = "";
        phasesArray = ht.entrySet().toArray();
        for (int i = 0; i < phasesArray.length; i++) {
            s_lex += ((Map.Entry) phasesArray[i]).getKey() + "\t" + ((Map.Entry) phasesArray[i]).getValue() + "\n";
        }
        return s_lex;
    }
}
