package belrero;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*
    Opens the grammar resource files, resolved relative to this class,
    as UTF-8 readers.
 */
public class PMG_GrammarLoader {

    BufferedReader phaseedges;
    BufferedReader phaseships;
    BufferedReader phases;
    BufferedReader corpus_lexicon;
    BufferedReader lexicon;

    BufferedReader ttrees;

    /**
     * Callers pass names in the order pe, ps, pha, clex, lex, tt; the opening order below differs.
     * Names without a leading "/" resolve inside the belrero package on the classpath.
     */
    public PMG_GrammarLoader(String pe, String ps, String pha, String clex, String lex, String tt)
            throws IOException, ClassNotFoundException {
        // getResourceAsStream returns null for a missing resource. The reader constructor then
        // throws NullPointerException rather than IOException.
        phaseedges = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(pe), "UTF-8"));

        phaseships = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(ps), "UTF-8"));

        corpus_lexicon = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(clex), "UTF-8"));

        lexicon = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(lex), "UTF-8"));

        ttrees = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(tt), "UTF-8"));

        phases = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(pha), "UTF-8"));
    }
}
