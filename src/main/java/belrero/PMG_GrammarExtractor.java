/*
 * Builds grammar tables from a directory of XML corpus files, feeding each file's root into one
 * shared PMG_Grammar, whose tables keep accumulating across files. It then prints summary counts
 * and writes the tables as text files under the resources tree. reorder must run before getTTrees,
 * because getTTrees only returns the string that reorder builds.
 */
package belrero;

import java.io.File;
import java.io.FilenameFilter;

public class PMG_GrammarExtractor {
	
	
	static XmlUtils xutils = new XmlUtils();
	
	static String lexicon = "src/main/resources/belrero/resources/corpus-lex.txt";
	static String phases = "src/main/resources/belrero/resources/corpus-phases.txt";
	static String phases_freq = "src/main/resources/belrero/resources/corpus-phases-freq.txt";
	static String phases_ships = "src/main/resources/belrero/resources/corpus-phase_ships.txt";
	static String phases_left_corners = "src/main/resources/belrero/resources/corpus-left_corners.txt";
	static String terminal_trees = "src/main/resources/belrero/resources/corpus-t_trees.txt";
	static String rooted_trees = "src/main/resources/belrero/resources/corpus-r_trees.txt";	
	static String node_cats = "src/main/resources/belrero/resources/corpus-node_cats.txt";
	static String word_cats = "src/main/resources/belrero/resources/corpus-word_cats.txt";
	
	/**
	 * Replaced only when exactly one argument is given.
	 */
	static String dir = "C:\\Users\\user\\Documents\\works\\corpora\\TG\\corpus tagged\\corpus-ITA-LIS-v1.1\\ita\\";
	static int nwords = 0;
	static int nsentences=0;		
	static int files = 0;
	
	public static void main(String[] args){
		
		if (args.length == 1){
			dir=args[0];
		}
		//reading corpus xml files counting words:
		FilenameFilter filter = new FilenameFilter(){
			// Case-sensitive: a name ending in ".XML" is skipped.
			public boolean accept(File dir, String name){
				return name.endsWith(".xml");
			}
		};
		
		//get the corpus directory
		File dir_ita = new File(dir); 
		//filters for xml files only
		String[] files_ita = dir_ita.list(filter); 
		
		PMG_Grammar mg = new PMG_Grammar();
		
		// File.list returns null when the path is not a readable directory; then no file is read,
		// the counts stay zero and empty tables are still written.
		if (files_ita != null) {

		      for (int i=0; i<files_ita.length; i++) {
		    	  XMLReader reader_liv = new XMLReader(new File(dir_ita, files_ita[i]).getPath());	
		    	  mg.setGrammar(reader_liv.getRoot());
		    	  // setGrammar resets nsentences and ntotwords for each file, so the totals must
		    	  // be added up here after every call.
		    	  nsentences+=mg.nsentences;
		    	  nwords+=mg.ntotwords;
		    	  files++;
		      }
		}
		
		//create the lexicon
		 String lex = mg.getLex();
		
		String pha = mg.getPhases();
		
		// Keeps only terminal-tree keys with more than one space-separated token and appends them
		// to a string that is never cleared, so a second call would duplicate the output.
		mg.reorder(mg.terminal_trees);
		String ttrees = mg.getTTrees();
		
		System.out.println("Number of files processed: "+files);
		System.out.println("Number of sentences processed: "+nsentences);
		System.out.println("Number of tokens processed: "+nwords);
                System.out.println("Number of lexical items: "+mg.lex.size());
		xutils.writeFile(lexicon, lex);
		
		System.out.println("Number of complex phases: "+mg.phases.size());
		xutils.writeFile(phases, pha);
		
		System.out.println("Number of phaseships: "+mg.phase_ships.size());
		xutils.writeFile(phases_ships,mg.getPhase_ships());
		
		System.out.println("Number of phase left edges: "+mg.phase_left_corners.size());
		xutils.writeFile(phases_left_corners,mg.getPhase_left_corners());
		
		System.out.println("Number of Node Categories: "+mg.node_cats.size());
		xutils.writeFile(node_cats,mg.getNode_cats());
		
		System.out.println("Number of Word Categories: "+mg.word_cats.size());
		xutils.writeFile(word_cats,mg.getWord_cats());
		
		System.out.println("Number of terminal trees: "+mg.terminal_trees.size());
		xutils.writeFile(terminal_trees,ttrees);
	}
	
}
