package belrero;

import org.junit.Test;

public class ParserTest {

    @Test
    public void oneParserParsesEachSentenceOfItsText() throws Exception {
        PMG_GrammarLoader loader = new PMG_GrammarLoader("resources/phaseedges.txt",
                "resources/corpus-phase_ships.txt", "resources/corpus-phases.txt",
                "resources/corpus-lex.txt", "resources/lex_v05-utf8.txt", "resources/corpus-t_trees.txt");
        PMG_Parser parser = new PMG_Parser(loader, "Il gatto legge il giornale Maria vede la luna");
        parser.parse("Il gatto legge il giornale", false);
        MainTest.assertParsed(parser.getParseXML(parser.parse), "Il gatto legge il giornale", "Il gatto");
        parser.parse("Maria vede la luna", false);
        MainTest.assertParsed(parser.getParseXML(parser.parse), "Maria vede la luna", "Maria");
    }
}
