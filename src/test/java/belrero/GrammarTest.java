/*
 * Tests the grammar extractor on a small tree bank and on the corpus folder, and tests PMG_Grammar
 * on a hand-built tree. extract points the extractor's static output paths into a fresh folder,
 * resets its static counters, runs main with standard output captured and returns the printed
 * text. The tests then check that text and the output files, which they read back by their index
 * in FILES.
 */
package belrero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GrammarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Index i is the file whose path extract sets at step i, so lines(out, 0) reads the lexicon
     * and lines(out, 6) reads the terminal trees.
     */
    private static final String FILES[] = {"corpus-lex.txt", "corpus-phases.txt", "corpus-phase_ships.txt",
        "corpus-left_corners.txt", "corpus-node_cats.txt", "corpus-word_cats.txt", "corpus-t_trees.txt"};

    /**
     * One sentence of seven words and a final full stop, eight tokens in all; the object NP holds
     * a nested PP.
     */
    private static final String SENTENCE = "<corpus>\n <expression>\n  <node cat=\"VP\">\n"
            + "   <node cat=\"NP\" role=\"arg.subj\"><word cat=\"D.def\" lemma=\"il\" agree=\"f.s\">La</word>"
            + "<word cat=\"N.comm.count.anim\" lemma=\"ragazza\" role=\"head\" agree=\"f.s\">ragazza</word></node>\n"
            + "   <word cat=\"V.fin.pres\" lemma=\"leggere\" subcat=\"transitive\" role=\"head\" agree=\"3.s\">legge</word>\n"
            + "   <node cat=\"NP\" role=\"arg.obj\"><word cat=\"D.def\" lemma=\"il\" agree=\"m.s\">il</word>"
            + "<word cat=\"N.comm.count.inanim\" lemma=\"libro\" role=\"head\" agree=\"m.s\">libro</word>\n"
            + "    <node cat=\"PP\" role=\"adj.gen\"><word cat=\"P.gen\" lemma=\"di\">di</word>"
            + "<word cat=\"N.prop\" lemma=\"Luca\" role=\"head\" agree=\"m.s\">Luca</word></node></node>\n"
            + "   <word cat=\"PUNCT\" lemma=\".\">.</word>\n  </node>\n </expression>\n</corpus>\n";

    private File write(String text) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "ita.xml").toPath(), text.getBytes("UTF-8"));
        return dir;
    }

    /** Runs the extractor on the folder, writing into out; returns what it prints. */
    private String extract(File dir, File out) throws Exception {
        PMG_GrammarExtractor.lexicon = new File(out, FILES[0]).getPath();
        PMG_GrammarExtractor.phases = new File(out, FILES[1]).getPath();
        PMG_GrammarExtractor.phases_ships = new File(out, FILES[2]).getPath();
        PMG_GrammarExtractor.phases_left_corners = new File(out, FILES[3]).getPath();
        PMG_GrammarExtractor.node_cats = new File(out, FILES[4]).getPath();
        PMG_GrammarExtractor.word_cats = new File(out, FILES[5]).getPath();
        PMG_GrammarExtractor.terminal_trees = new File(out, FILES[6]).getPath();
        // The counters are static, so they are zeroed here for the printed totals to cover this
        // run only, not an earlier test's in the same JVM.
        PMG_GrammarExtractor.files = 0;
        PMG_GrammarExtractor.nsentences = 0;
        PMG_GrammarExtractor.nwords = 0;
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The finally puts the real stdout back even if main throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            PMG_GrammarExtractor.main(new String[]{dir.getPath()});
        } finally {
            System.setOut(stdout);
        }
        return buf.toString("UTF-8");
    }

    private List<String> lines(File out, int file) throws Exception {
        return Files.readAllLines(new File(out, FILES[file]).toPath());
    }

    @Test
    public void extractorWritesTheGrammarFiles() throws Exception {
        File out = tmp.newFolder();
        String printed = extract(write(SENTENCE), out);
        // The full stop counts among the eight tokens and lexical items, though no terminal tree
        // keeps it.
        assertTrue(printed.contains("Number of files processed: 1\nNumber of sentences processed: 1\n"
                + "Number of tokens processed: 8\nNumber of lexical items: 8\n"));
        assertTrue(printed.contains("Number of terminal trees: 6"));
        assertTrue(lines(out, 0).contains("legge\tleggere\tV.fin.pres\ttransitive\thead\t3.s\t(1)"));
        List<String> ttrees = lines(out, 6);
        // Each key is the tree's words, each followed by one space; the first key is the whole
        // sentence without its full stop.
        assertTrue(ttrees.get(0).startsWith("La ragazza legge il libro di Luca \t<node cat=\"VP\"><node cat=\"NP\" role=\"arg.subj\">"));
        String keys[] = new String[ttrees.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ttrees.get(i).split("\t")[0];
        }
        // Expected order: the sentence, the predicate without the subject, the object with its PP,
        // the subject, the PP, and the object again without the PP.
        assertArrayEquals(new String[]{"La ragazza legge il libro di Luca ", "legge il libro di Luca ",
            "il libro di Luca ", "La ragazza ", "di Luca ", "il libro "}, keys);
    }

    @Test
    public void committedResourcesAreTheExtractorsOutputOfTheCorpus() throws Exception {
        File out = tmp.newFolder();
        // corpus resolves against the working directory; each file's name is the message of its
        // assertion if that assertion fails.
        extract(new File("corpus"), out);
        for (int i = 0; i < FILES.length; i++) {
            assertEquals(FILES[i], Files.readString(new File("src/main/resources/belrero/resources", FILES[i]).toPath()),
                    Files.readString(new File(out, FILES[i]).toPath()));
        }
    }

    @Test
    public void extractionRules() throws Exception {
        File out = tmp.newFolder();
        extract(write(SENTENCE), out);
        // A child with no role gets none, whatever its sibling before it had.
        assertTrue(lines(out, 2).contains("PUNCT\tVP\t\t(1)"));
        String ttrees = String.join("\n", lines(out, 6));
        assertFalse(ttrees.contains(">.<"));
        // The nested object also gives its flat copy, without the PP.
        assertTrue(ttrees.contains("\nil libro \t<node cat=\"NP\" role=\"arg.obj\"><word agree=\"m.s\" cat=\"D.def\" lemma=\"il\">il</word>"
                + "<word agree=\"m.s\" cat=\"N.comm.count.inanim\" lemma=\"libro\" role=\"head\">libro</word></node>"));
    }

    @Test
    public void simplePhasesHaveDepthTwoCategoriesAndRoles() throws Exception {
        // Checks that categories keep two dot-separated parts (NP.def.sing becomes NP.def,
        // V.fin.pres becomes V.fin), that ADV's one-space role is left out, and that the childless
        // END.scope gives a line of its own. With every count at one, the lines come out in key
        // order.
        File dir = write("<node cat=\"VP\"><node cat=\"NP.def.sing\" role=\"arg.subj\">"
                + "<word cat=\"N.comm.count\" role=\"head\">cane</word></node>"
                + "<word cat=\"V.fin.pres\" role=\"head\">dorme</word><word cat=\"ADV\" role=\" \">ora</word>"
                + "<node cat=\"END.scope\"/></node>");
        PMG_Grammar grammar = new PMG_Grammar(new XMLReader(new File(dir, "ita.xml").getPath()).getRoot());
        assertEquals(Arrays.asList("END.scope\t(1)", "NP.def\tN.comm:head\t(1)", "VP\tNP.def:arg.subj\tV.fin:head\tADV\t(1)"),
                Arrays.asList(grammar.getSimplePhases().split("\n")));
    }
}
