package belrero;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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
        InputStream instream
                = getClass().getResourceAsStream(pe);
        phaseedges = new BufferedReader(new InputStreamReader(instream, "UTF-8"));

        InputStream instream2
                = getClass().getResourceAsStream(ps);
        phaseships = new BufferedReader(new InputStreamReader(instream2, "UTF-8"));

        InputStream instream3
                = getClass().getResourceAsStream(clex);
        corpus_lexicon = new BufferedReader(new InputStreamReader(instream3, "UTF-8"));

        InputStream instream4
                = getClass().getResourceAsStream(lex);
        lexicon = new BufferedReader(new InputStreamReader(instream4, "UTF-8"));

        InputStream instream10
                = getClass().getResourceAsStream(tt);
        ttrees = new BufferedReader(new InputStreamReader(instream10, "UTF-8"));

        InputStream instream11
                = getClass().getResourceAsStream(pha);
        phases = new BufferedReader(new InputStreamReader(instream11, "UTF-8"));
    }
}
