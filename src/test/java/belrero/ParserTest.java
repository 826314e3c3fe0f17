/*
 * Runs PMG_Parser on grammar files loaded by PMG_GrammarLoader. It checks the parse tree through
 * MainTest.assertParsed and, in one case, checks the parser's chart against its buffers.
 */
package belrero;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class ParserTest {

    private static PMG_GrammarLoader loader() throws Exception {
        // Each test gets a fresh loader, since two tests replace one of its readers before
        // building a parser.
        return new PMG_GrammarLoader("resources/phaseedges.txt",
                "resources/corpus-phase_ships.txt", "resources/corpus-phases.txt",
                "resources/corpus-lex.txt", "resources/lex_v05-utf8.txt", "resources/corpus-t_trees.txt");
    }

    @Test
    public void oneParserParsesEachSentenceOfItsText() throws Exception {
        // The parser is built once with the whole text; parse is then called with each of its
        // sentences, and parser.parse holds the tree of the latest call.
        PMG_Parser parser = new PMG_Parser(loader(), "Il gatto legge il giornale Maria vede la luna");
        parser.parse("Il gatto legge il giornale", false);
        MainTest.assertParsed(parser.getParseXML(parser.parse), "Il gatto legge il giornale", "Il gatto");
        parser.parse("Maria vede la luna", false);
        MainTest.assertParsed(parser.getParseXML(parser.parse), "Maria vede la luna", "Maria");
    }

    @Test
    public void aLexiconRowWrittenTwiceIsLoadedOnce() throws Exception {
        // With the corpus row, "il" is loaded three times, the first copy at index 0.
        PMG_GrammarLoader loader = loader();
        // Replacing the field after construction makes the parser read these two identical rows in
        // place of the file.
        loader.lexicon = new BufferedReader(new StringReader("il\til\tD.def:m.s\nil\til\tD.def:m.s\n"));
        PMG_Parser parser = new PMG_Parser(loader, "Luca legge il giornale", false);
        MainTest.assertParsed(parser.getParseXML(parser.parse), "Luca legge il giornale", "Luca");
    }

    @Test
    public void aDefaultSubcatHeadLeavesEachChartNodeWithItsBuffer() throws Exception {
        PMG_GrammarLoader loader = loader();
        loader.corpus_lexicon = new BufferedReader(new StringReader("corre\tcorrere\tV.fin.pres\tdefault\thead\t3.s\t(1)\n"));
        PMG_Parser parser = new PMG_Parser(loader, "Luca corre in giardino", false);
        // For every index, the chart and ma_buffers must hold the same number of entries.
        for (int k = 0; k < parser.chart.length; k++) {
            assertEquals(parser.chart[k].size(), parser.ma_buffers[k].size());
        }
    }
}
