/*
 * Tests Main by swapping standard input and output, running Main.main in this JVM and checking the
 * printed text. assertParsed, which ParserTest also uses, parses the XML out of that text. It
 * compares the tree's lower-cased words, in document order, with the sentence, and, when a subject
 * is given, compares the words of the first arg.subj node with it.
 */
package belrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainTest {

    /** Runs Main.main with this standard input and returns what it prints. */
    static String main(String in, String... args) throws Exception {
        // The real streams are saved first and restored in finally, so a failing run still leaves
        // later tests with the normal console.
        PrintStream out = System.out;
        InputStream stdin = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream(in.getBytes("UTF-8")));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setIn(stdin);
        }
        return buf.toString("UTF-8");
    }

    /** Asserts that the printed tree holds the sentence's words in order, and the subject if given. */
    static void assertParsed(String printed, String sentence, String subject) throws Exception {
        // Prompts and sentence lines come before the tree, so the XML is taken from its
        // declaration to the end.
        String xml = printed.substring(printed.indexOf("<?xml"));
        Element tree = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        // Lower-casing both sides makes only the word sequence count, not capitals.
        assertEquals(sentence.toLowerCase(), words(tree));
        if (subject == null) {
            return;
        }
        NodeList nodes = tree.getElementsByTagName("node");
        String subj = null;
        // Stops at the first arg.subj node in document order; if there is none, subj stays null
        // and the check below fails.
        for (int i = 0; i < nodes.getLength() && subj == null; i++) {
            if (((Element) nodes.item(i)).getAttribute("role").equals("arg.subj")) {
                subj = words((Element) nodes.item(i));
            }
        }
        assertEquals(subject.toLowerCase(), subj);
    }

    private static String words(Element tree) {
        NodeList words = tree.getElementsByTagName("word");
        String s = "";
        for (int i = 0; i < words.getLength(); i++) {
            s += (i > 0 ? " " : "") + words.item(i).getTextContent().toLowerCase();
        }
        return s;
    }

    private static String normalized(String printed) {
        // Takes the line right after the label, and throws if the label is missing.
        return printed.split("Normalized sentence:\n")[1].split("\n")[0];
    }

    @Test
    public void parsesTheSentenceAfterP() throws Exception {
        String out = main("", "-p", "Il cane mangia la mela");
        assertTrue(out.contains("Original sentence:\nIl cane mangia la mela\n"));
        assertParsed(out, "Il cane mangia la mela", "Il cane");
    }

    @Test
    public void readsTheSentenceFromStandardInput() throws Exception {
        String out = main("La ragazza legge un libro\n");
        assertTrue(out.startsWith("Inserisci la frase da analizzare:"));
        assertParsed(out, "La ragazza legge un libro", "La ragazza");
        out = main("Il bambino dorme\n", "-p");
        assertTrue(out.startsWith("Inserisci la frase da analizzare:"));
        assertParsed(out, "Il bambino dorme", "Il bambino");
    }

    @Test
    public void aSingleSentenceArgumentPrintsNothingAndMoreThanTwoPrintUsage() throws Exception {
        // showXML, once set by another test, stays set in this JVM: the single argument runs alone.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes", "belrero.Main", "Il cane mangia la mela").redirectErrorStream(true).start();
        // Stderr is merged into this stream, so the empty string means nothing was printed on
        // either.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, p.waitFor());
        assertEquals("", out);
        assertTrue(main("", "a", "b", "c").startsWith("Usage: \njava -jar liv2lis.jar"));
    }

    @Test
    public void skeletonKeyAndWordCount() {
        assertEquals("Ilcnmnglml", Main.skeletonKey("Il cane mangia la mela"));
        assertEquals(5, Main.getNWords(" Il cane mangia la mela "));
    }

    @Test
    public void normalization() throws Exception {
        // e' and perche' become è and perchè, l'amico splits after the apostrophe, the comma and
        // exclamation mark go, and 3.5 stays whole.
        assertEquals("Il cane è l' amico di Luca perchè mangia 3.5 mele",
                normalized(main("", "-p", "Il cane e' l'amico di Luca, perche' mangia 3.5 mele!")));
    }

    @Test
    public void guessesUnknownNounsAndNumbers() throws Exception {
        // The final full stop and question mark are absent from the expected words.
        assertParsed(main("", "-p", "Il cane mangia la pizza."), "Il cane mangia la pizza", "Il cane");
        assertParsed(main("", "-p", "I ragazzi mangiano 3 mele?"), "I ragazzi mangiano 3 mele", "I ragazzi");
    }

    @Test
    public void aSubjectAgreesWithItsVerbAndACopulaTakesItsPredicate() throws Exception {
        String out = main("", "-p", "I ragazzi mangia la mela");
        assertParsed(out, "I ragazzi mangia la mela", null);
        // A plural subject with a singular verb must leave no node with the subject role.
        assertFalse(out.contains("arg.subj"));
        out = main("", "-p", "Luca è un ragazzo");
        assertParsed(out, "Luca è un ragazzo", "Luca");
        // The copula's complement gets arg.predobj, and arg.obj appears nowhere.
        assertTrue(out.contains("role=\"arg.predobj\"") && !out.contains("arg.obj"));
    }

    @Test
    public void combinesCorpusFragments() throws Exception {
        // "mangia la mela" is a fragment; the new subject comes first and keeps its role.
        assertParsed(main("", "-p", "La ragazza mangia la mela"), "La ragazza mangia la mela", "La ragazza");
        // The last word starts the fragment "mangia la mela", which runs past the sentence.
        assertParsed(main("", "-p", "Luca mangia la mela e Maria mangia"), "Luca mangia la mela e Maria mangia", null);
    }
}
