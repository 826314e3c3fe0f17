/*
 * Reads one Italian sentence from the arguments or standard input, normalizes its spelling and
 * punctuation with clean_string, parses it with PMG_Parser against grammar tables loaded from
 * classpath resources, and may print the original, normalized and XML tree forms. main only sets
 * the static fields input, showXML and tracing and then calls run, which reads them, so input must
 * be assigned before run.
 */
package belrero;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    private static String sentence = "";
    /**
     * Raw text from the arguments or standard input; null when standard input ends before a line,
     * which run treats as nothing to do.
     */
    private static String input = "";

    private static final String replace = "";
    private static final String removedchars = "[;:.',-?!\"aeiouèéòàùìx ]";
    /**
     * When false, run still parses but prints nothing.
     */
    private static boolean showXML = false;
    /**
     * Passed to PMG_Parser; every branch of main that assigns it sets false.
     */
    private static boolean tracing = false;//default

    private static XmlUtils xutils = new XmlUtils();

    private static String help
            = "Usage: \n"
            + "java -jar liv2lis.jar [-p] \"italian sentence to be translated\"\n"
            + "java -jar liv2lis.jar [-prof]\n\tit runs the corpus profiler (the corpus, both \"ITA\" and \"LIS\" directories, must be placed in the directory \"C:\\corpus\\\")\n"
            + "java -jar liv2lis.jar [-penn]\n\t \"italian sentence to be translated\"it converts the XML output in the PENN format\n";

    public static void main(String[] args) throws IOException, CharConversionException, UnsupportedEncodingException {

        BufferedReader br
                = new BufferedReader(new InputStreamReader(System.in));

        if (args.length == 0) {
            System.out.println("Inserisci la frase da analizzare:");
            input = br.readLine();
            showXML = true;
            run();
        } else if (args.length == 1) {
            // A lone -p behaves like no arguments: prompt, read one line, print.
            if (args[0].equals("-p")) {
                System.out.println("Inserisci la frase da analizzare:");
                input = br.readLine();
                showXML = true;
                tracing = false;
                run();
            } else {
                // Any other single argument is parsed as the sentence, but showXML stays false, so
                // nothing is printed.
                input = args[0];
                run();
            }
        } else if (args.length == 2) {
            // Two arguments are used only when the first is -p; otherwise main ends without
            // output.
            if (args[0].equals("-p")) {
                input = args[1];
                showXML = true;
                tracing = false;
                run();
            }

        } else {
            System.out.println(help);
        }

    }

    public static void run() {

        if (input == null) { // standard input ended before a line
            return;
        }
        String line = input.trim();
        Main.sentence = line;

        //get grammar from resources
        PMG_GrammarLoader grammar = null;
        try {
            // The names are relative, so the loader resolves them inside the belrero package; the
            // order is pe, ps, pha, clex, lex, tt.
            grammar = new PMG_GrammarLoader("resources/phaseedges.txt",
                                            "resources/corpus-phase_ships.txt",
                                            "resources/corpus-phases.txt",
                                            "resources/corpus-lex.txt",
                                            "resources/lex_v05-utf8.txt",
                                            "resources/corpus-t_trees.txt");
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }

        PMG_Parser mp = new PMG_Parser(grammar, clean_string(sentence), tracing);

        String s_parse = xutils.getParseXML(mp.parse);

        if (showXML != false) {

            System.out.println("***** PMG-Parser results (tracing ON: option \'-p\' specified)***** \n");
            System.out.println("Original sentence:\n" + sentence);
            // clean_string is deterministic, so this reprints exactly the text the parser was
            // given.
            System.out.println("Normalized sentence:\n" + clean_string(sentence));
            System.out.println("Syntactic tree:\n" + s_parse);
        }
    }

    private static String clean_string(String s) {

        // A vowel plus apostrophe becomes an accented vowel before the elision rule below runs, so
        // "perche'" becomes "perchè"; uppercase E' maps to lowercase è.
        s = s.replace("e'", "è");
        s = s.replace("E'", "è");

        s = s.replace("a'", "à");
        s = s.replace("o'", "ò");
        s = s.replace("i'", "ì");
        s = s.replace("u'", "ù");
        s = s.replace("\u0092", "\'");
        s = s.replace("\u0093", "\"");
        s = s.replace("\u0094", "\"");
        s = s.replace("\u2019", "\'");
        s = s.replace("\u201C", "\"");
        s = s.replace("\u201D", "\"");

        // Splits elisions after the listed consonants: "l'amico" becomes "l' amico" and "c'è"
        // becomes "c' è".
        s = s.replaceAll("([LdtlCcnvs])'([AEIOUaeiouè])", "$1\' $2");
        // A quote matches both this rule and the next, so it ends up spaced on both sides.
        s = s.replaceAll("([\\[\\(\"])", "$1 ");
        s = s.replaceAll("([\\]\\)\"])", " $1");
        // A mark followed by a digit, a lowercase letter or a parenthesis is left in place, so
        // "3.5" stays one token. Otherwise the mark becomes " mark " and the character after it
        // stays.
        s = s.replaceAll("([%!?,\\-;:.])(?=[^(0-9)(a-z)])", " $1 ");
    /*
         *Tokenization in general.
         */
        s = s.replaceAll("([%!?,\\-;:.])$", " $1");
        // Drops each listed mark that is preceded by a space, together with that space: "Ciao,
        // mondo." becomes "Ciao ,  mondo ." above, then "Ciao  mondo" here, and one space after
        // the collapse below; % is not in this class and stays as a token.
        s = s.replaceAll(" [!?,\\-;:.]", "");

    /*
         * Restores the apostrophe of elided forms left without it
         * ("l", "dell", "dall", "nell", "sull", "c"):
         * "dall autore" -> "dall' autore".
         */
        s = s.replaceAll(" l ", " l' ");
        s = s.replaceAll(" dell ", " dell' ");
        s = s.replaceAll(" dall ", " dall' ");
        s = s.replaceAll(" nell ", " nell' ");

        // An elided word at the very end has no trailing space, so no pattern here matches it and
        // it is left unchanged.
        s = s.replaceAll("^l ", "l' ");
        s = s.replaceAll("^L ", "L' ");

        s = s.replaceAll("^C ", "C' ");
        s = s.replaceAll("^c ", "c' ");
        s = s.replaceAll(" c ", " c' ");

        s = s.replaceAll("^dell ", "dell' ");
        s = s.replaceAll("^Dell ", "Dell' ");

        s = s.replaceAll("^dall ", "dall' ");
        s = s.replaceAll("^Dall ", "Dall' ");

        s = s.replaceAll("^nell ", "nell' ");
        s = s.replaceAll("^Nell ", "Nell' ");

        s = s.replaceAll("^sull ", "sull' ");
        s = s.replaceAll("^Sull ", "Sull' ");

        s = s.replaceAll(" sull ", " sull' ");

        // The quote rules above leave a sentence-initial quote preceded by a space; this removes
        // that space.
        s = s.replaceAll("^ \"", "\"");
        // Undoes the o' to ò rule for "po'": "un po'" became "un pò" above and is restored here.
        s = s.replace(" pò",  " po'");

        // Each replace is a single non-overlapping pass: runs of two to four spaces end as one,
        // while five spaces end as two.
        s = s.replace("   ", " ");
        s = s.replace("  ", " ");
        s = s.replaceAll("\n ", "\n");
        s = s.replaceAll(" \n", "\n");
        return s;
    }

    /**
     * Returns the sentence with all the characters matched by
     * removedchars stripped out.
     *
     * @param l
     * @return
     */
    public static String skeletonKey(String l) {
        // Uppercase vowels are not in the class and survive; for example "la casa" becomes "lcs".
        return l.replaceAll(removedchars, replace);
    }

    /**
     * Counts the whitespace-separated tokens in an Italian sentence.
     *
     * @param l
     * @return
     */
    public static int getNWords(String l) {
        // Runs of whitespace count as one separator, and an empty string counts 0.
        return l.trim().isEmpty() ? 0 : l.trim().split("\\s+").length;
    }

}
