/*
 * Collects static command routines, each a standalone batch job that reads corpus files through
 * FileEnum or DepTree.ReadFromMST, writes its main result to standard output and sends progress,
 * warnings and accuracy figures to standard error. The jobs cover conversion between bracketed
 * trees, word_tag lines and column files; corpus statistics; split-head grammar extraction with
 * split-merge EM; dependency parser training and testing; tagger training with perceptron or MIRA
 * learners; and error analysis. The methods share no state. FlattenBllip reuses
 * Treebank2SingleLine through a scratch file, and DepTrainTest hands off to DependencyParser. Jobs
 * that zip several inputs with PairEnum expect them aligned sentence by sentence.
 */
package ca.selmetor.ict.nlp.structpred.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.PerceptronWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.SimpleWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrHashFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.IDepParser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.PairFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.ProjDepParser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.SOProjDepParser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.TripleFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.VineCalculator;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.GramSkel;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.Grammar;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.GrammarProdScorer;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.HGConverter;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.IProdScorer;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.InOutSummary;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.Parser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.SplitInsideOutside;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.SplitProd;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PassAggressTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PerceptronTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PosTagExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SparseDataTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Holds no fields; every method is static and independent, so each can be called on its own with
 * file paths and numeric settings.
 */
public class Commands {

	/**
	 * Reflows bracketed trees spread over many lines into one tree per output line. It tracks
	 * bracket depth across lines and writes the buffer only when depth returns to zero. Each run
	 * of whitespace becomes a single space, a space before ')' is dropped, and every outermost '('
	 * gets the label TOP. For example, the input '( (NP John)' followed by a line ')' comes out as
	 * '(TOP (NP John))'.
	 */
	public static void Treebank2SingleLine(String sFileIn, String sFileOut)
	{
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileOut));
			
			// Nesting depth carried across input lines, so a tree is flushed only once its
			// outermost bracket closes, on whatever line that happens.
			int iDeep = 0;
			// Set by any whitespace character and cleared when the next non-space character
			// decides whether a single separating space is emitted.
			boolean bSkippedSpace = false;
			StringBuffer sb = new StringBuffer();
			
			for (String sLine : new FileEnum(sFileIn)) {
				for (char c : sLine.toCharArray()) {
					if (Character.isWhitespace(c)) {
						bSkippedSpace = true;
						continue;
					}
					else if (bSkippedSpace) {
						if (c != ')') // make sure there is no space before a close bracket
							sb.append(" ");
						bSkippedSpace = false;
					}

					sb.append(c);
					if (c == '(') {
						// Depth zero means this bracket opens a new tree, so the root label is
						// written right after it; inner brackets keep their own labels.
						if (iDeep == 0) {
							sb.append("TOP");
						}
						iDeep++;
					}
					
					if (c == ')') {
						// An extra ')' at depth zero is only reported; depth stays at zero, so the
						// check below then writes out whatever the buffer holds.
						if (iDeep > 0)
							iDeep--;
						else
							System.err.println("Mismatching brackets in tree");
						// Back at depth zero the tree is complete, so it is written and the buffer
						// restarted. Text still in the buffer when input ends with brackets
						// unclosed is never written.
						if (iDeep == 0) {
							pw.println(sb.toString());
							sb = new StringBuffer();
						}
					}
				}
			}
		} catch (IOException e) {
			// An I/O failure is printed and not rethrown; the finally block still closes any
			// writer that was opened.
			e.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}
	}
	
	/**
	 * Prints the terminal words of each one-line tree, separated by single spaces, one sentence
	 * per line, with all labels dropped.
	 */
	public static void Tree2Snt(String sFileIn)
	{
		for (String sLine : new FileEnum(sFileIn)) {
			Tree t = new Tree(sLine);
			boolean bFirst = true;
			for (Terminal term : t.terminals()) {
				if  (bFirst)
					bFirst = false;
				else
					System.out.print(" ");
				System.out.print(term.lex());
			}
			System.out.println();
		}
	}
	
	/**
	 * Prints each terminal as word_label, so a terminal dog under NN becomes dog_NN; this is the
	 * space-separated tagged format that the tag-file routines below read.
	 */
	public static void Tree2PosTrain(String sFileIn)
	{
		for (String sLine : new FileEnum(sFileIn)) {
			Tree t = new Tree(sLine);
			boolean bFirst = true;
			for (Terminal term : t.terminals()) {
				if  (bFirst)
					bFirst = false;
				else
					System.out.print(" ");
				System.out.format("%s_%s", term.lex(), term.label());
			}
			System.out.println();
		}
	}
	
	/**
	 * Pairs the gold and response files line by line, splits each line on single spaces and counts
	 * matching tokens position by position. Three matches out of four tokens print 'Tagging
	 * accuracy 3/4=75.0'. With no tokens at all, the double division prints NaN.
	 */
	public static void CheckTaggerAccuracy(String sGoldFile, String sRespFile) {
		int iTried = 0;
		int iRight = 0;
		for (Pair<String,String> pss : new PairEnum<String,String>(new FileEnum(sGoldFile), new FileEnum(sRespFile))) {
			String sGold = pss.fst;
			String sResp = pss.snd;
			
			String [] sGoldToks = sGold.split(" ");
			String [] sRespToks = sResp.split(" ");
			// Checked only when assertions are enabled; otherwise the token pairing goes ahead on
			// whatever lengths the lines have.
			assert sGoldToks.length == sRespToks.length;
			
			for (Pair<String,String> pww : new PairEnum<String,String>(Arrays.asList(sGoldToks), Arrays.asList(sRespToks))) {
				if (pww.fst.equals(pww.snd))
					iRight++;
				iTried++;
			}
		}
		System.out.format("Tagging accuracy %s/%s=%s%n", iRight, iTried, 100.0*iRight/iTried);
	}
	
	/**
	 * Walks a word_POS tag file and a column-format dependency file in step, taking one non-blank
	 * dependency line per tag-file token. It overwrites the fourth column with the tag-file POS
	 * and prints the first ten columns. Each disagreement and the share of dependency tags that
	 * already matched go to standard error.
	 */
	public static void ReplaceDepTags(String sDepFile, String sTagFile) {
		// A single iterator is used so the dependency file advances only when a tag-file token
		// asks for its next line.
		Iterator<String> itDep = new FileEnum(sDepFile).iterator();
		
		int iTried = 0;
		int iRight = 0;
		
		for (String sLine : new FileEnum(sTagFile)) {
			for (String sWord : sLine.split(" ")) {
				String [] rgsParts = sWord.split("_");
				String sLex = rgsParts[0];
				String sPos = rgsParts[1];
				// Each dependency line needs at least ten tab-separated fields, since fields 0
				// through 9 are printed back.
				String sDepLine = itDep.next();
				// keep the sentence separators of the dependency file
				while (sDepLine.isEmpty()) {
					// Blank lines are echoed only when a following token pulls them, so a blank
					// line after the last sentence is not reproduced.
					System.out.println();
					sDepLine = itDep.next();
				}
				String [] rgsDepParts = sDepLine.split("\t");
				// the swapped parenthesis have slightly different tokenization
				assert rgsDepParts[1].equals(sLex) || sLex.startsWith("-") && sLex.endsWith("-");			
				
				// iTried counts tokens; iRight counts those where the dependency file's column 3
				// already equals the new tag, checked before it is overwritten.
				iTried++;
				// count the accuracy
				if (rgsDepParts[3].equals(sPos))
					iRight++;
				else
					System.err.format("%s vs %s%n", rgsDepParts[3], sPos);
				
				// Overwriting index 3 replaces only the POS column; word, head and label fields
				// are printed as read.
				rgsDepParts[3] = sPos;
				boolean bFirst = true;
				for (int i = 0; i < 10; i++) {
					if (bFirst)
						bFirst = false;
					else
						System.out.print("\t");
					System.out.print(rgsDepParts[i]);
				}
				System.out.println();
			}
		}
		System.err.format("Tagging accuracy %s/%s=%s%n", iRight, iTried, 100.0*iRight/iTried);
	}
	
	/**
	 * Rewrites word_tag tokens. The bracket tags -LRB-/-LCB- become '(' and -RRB-/-RCB- become
	 * ')'. A word joined by an escaped slash to non-numeric text is split into its parts, each
	 * part keeps the token's tag, and an inserted '/_CC' token separates them.
	 */
	public static void FixTagFileTokenization(String sFileIn)
	{
		// Matches a backslash-slash followed, before an underscore, by at least one character that
		// is neither a digit nor a space. So buy\/sell_VB matches and prints as 'buy_VB /_CC
		// sell_VB', while 1\/2_CD does not match and stays one token.
		Pattern p = Pattern.compile("\\\\/[^ ]*[^0-9 ][^ ]*_");
		
		for (String sLine : new FileEnum(sFileIn)) {
			String [] rgsToks = sLine.split(" ");
			boolean bFirst = true;
			for (String sTok : rgsToks) {
				if (bFirst) 
					bFirst = false;
				else
					System.out.print(" ");
				
				// Only the first two underscore-separated parts are read, as word and tag.
				String [] rgsParts = sTok.split("_");
				String sWord = rgsParts[0];
				String sTag = rgsParts[1];
				
				// String.matches tests the whole tag, so only the exact forms -LRB-, -LCB-, -RRB-
				// and -RCB- are replaced.
				if (sTag.matches("-L[CR]B-"))
					sTag = "(";
				if (sTag.matches("-R[CR]B-"))
					sTag = ")";
				
				if (p.matcher(sTok).find()) {
					String [] rgsSubWords = sWord.split("\\\\/");
					// Reusing bFirst for the subwords is harmless once at least one subword
					// prints: the outer separator is already out, and bFirst ends false again for
					// the next token.
					bFirst = true;
					for (String sSubWord : rgsSubWords) {
						if (bFirst)
							bFirst = false;
						else
							System.out.print(" /_CC ");
						System.out.format("%s_%s", sSubWord, sTag);
					}
				}
				else
					System.out.format("%s_%s", sWord, sTag);
			}
			System.out.println();
		}
	}
	
	/**
	 * Converts word_tag lines into two tab-separated columns per token, with a blank line closing
	 * each sentence.
	 */
	public static void PosToPreMalt(String sFileIn)
	{
		for (String sLine : new FileEnum(sFileIn)) {
			String [] rgsToks = sLine.split(" ");
			for (String sWord : rgsToks) {
				String [] rgsParts = sWord.split("_");
				String sLex = rgsParts[0];
				String sPos = rgsParts[1];
				System.out.format("%s\t%s%n",  sLex, sPos);
			}
			System.out.println();
		}
	}
	
	/**
	 * Transposes column-format sentences into three tab-joined rows of words, tags and heads,
	 * taken from the first three columns and followed by a blank line. A sentence is emitted only
	 * when a blank line ends it, so a final sentence without a trailing blank line is not printed.
	 */
	public static void Malt2MST(String sFileIn)
	{
		List<String> lsWords = new ArrayList<String>();
		List<String> lsPos = new ArrayList<String>();
		List<String> lsHeads = new ArrayList<String>();
		
		for (String sLine : new FileEnum(sFileIn)) {
			if (sLine.isEmpty()) {
				System.out.println(TokUtils.appendTokens(lsWords, "\t"));
				System.out.println(TokUtils.appendTokens(lsPos, "\t"));
				System.out.println(TokUtils.appendTokens(lsHeads, "\t"));
				System.out.println();
				// Clearing after printing keeps each sentence's rows limited to its own tokens.
				lsWords.clear();
				lsPos.clear();
				lsHeads.clear();
			}
			else {
				String [] rgsToks = sLine.split("\t");
				lsWords.add(rgsToks[0]);
				lsPos.add(rgsToks[1]);
				lsHeads.add(rgsToks[2]);
			}
		}
	}
	
	/**
	 * Builds two distance histograms over ordered pairs of distinct word positions, skipping the
	 * root at index 0. One covers every pair; the other covers pairs where the first word heads
	 * the second. A three-word sentence has six ordered pairs with distances 1, 2, 1, 1, 2, 1,
	 * which adds four to distance 1 and two to distance 2 in cAll.
	 */
	public static void TreeCounting(String sFileIn)
	{
		int iPosCnt = 0;
		int iAllCnt = 0;
		Counter<Integer> cPos = new Counter<Integer>();
		Counter<Integer> cAll = new Counter<Integer>();
		
		for (DepTree dt : DepTree.ReadFromMST(sFileIn)) {
			for (int i = 1; i < dt.length(); i++) {
				for (int j = 1; j < dt.length(); j++) {
					if (j == i) continue;
					// Root attachments never count here, because i starts at 1.
					if (i == dt.head(j)) {
						cPos.increment(Math.abs(j-i));
						iPosCnt++;
						// Arcs longer than 100 positions are printed together with the tagged
						// sentence for inspection.
						if (Math.abs(j-i) > 100) 						
							System.out.format("%s\t%s\t%s\t%s%n", i==dt.head(j), i, j, dt.sentence().taggedSentence());						
					}
					cAll.increment(Math.abs(j-i));
					iAllCnt++;
				}
			}
		}
		
		// Prints the arc and pair totals, then each histogram in increasing distance with a
		// running cumulative percentage.
		System.out.format("%s\t%s%n", iPosCnt, iAllCnt);
		System.out.println();
		int iCulm = 0;
		// Cumulative example: counts {1:6, 2:3, 3:1} with total 10 print 60.00, 90.00 and 100.00
		// in the third column.
		for (Integer i : cPos.sortedKeySet()) {
			iCulm += cPos.count(i);
			System.out.format("%s\t%s\t%2.2f%n", i, cPos.count(i), 100.0*iCulm/iPosCnt);
		}
		
		System.out.println();
		iCulm = 0;
		for (Integer i : cAll.sortedKeySet()) {
			iCulm += cAll.count(i);
			System.out.format("%s\t%s\t%2.2f%n", i, cAll.count(i), 100.0*iCulm/iAllCnt);
		}
	}
	
	/**
	 * Counts ordered pairs of distinct non-root positions and the distinct tag_tag strings they
	 * form. It prints the number of types, the number of pair tokens and tokens per type. Six
	 * pairs over three distinct tag pairs print '3 6 2.0'; empty input divides zero by zero and
	 * prints NaN.
	 */
	public static void TokenCount(String sFileIn)
	{
		int iTokCnt = 0;
		Counter<String> cTypes = new Counter<String>();
		for (DepTree dt : DepTree.ReadFromMST(sFileIn)) {
			for (int i = 1; i < dt.length(); i++) {
				for (int j = 1; j < dt.length(); j++) {
					if (i == j) 
						continue;
						
					iTokCnt++;
					cTypes.increment(dt.sentence().tag(i)+"_"+dt.sentence().tag(j));
				}
			}
		}
		
		System.out.format("%s\t%s\t%s%n", cTypes.keySet().size(), iTokCnt, (double)iTokCnt/cTypes.keySet().size());
	}
	
	/**
	 * Reprints every tree from the MST file in DepTree's one-line form.
	 */
	public static void MST2Line(String sFileIn) 
	{
		for (DepTree dt : DepTree.ReadFromMST(sFileIn)) {
			System.out.println(dt.printOneLine());
		}
	}
	
	/**
	 * Hands the training and dev trees, each with its filter file, to DependencyParser.train
	 * together with the order and model path; evaluation and saving happen there.
	 */
	public static void DepTrainTest(String sTrainFile, String sTrainFilt, String sDevFile, String sDevFilt, 
			int iOrder, String sModelOut)
	{	
		DependencyParser dp = new DependencyParser();
		dp.train(DepTree.ReadFromMST(sTrainFile), new FileEnum(sTrainFilt), 
				DepTree.ReadFromMST(sDevFile), new FileEnum(sDevFilt), iOrder, sModelOut);
	}
	
	/**
	 * Keeps trees with at most iMaxLen words; length() counts the root position, hence the minus
	 * one. A blank line goes before each kept tree except the first, so the output has no leading
	 * or trailing separator.
	 */
	public static void SelectTrainingData(String sTrainFile, int iMaxLen) 
	{
		boolean bFirst=true;
		for (DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
			if (tree.length() - 1 <= iMaxLen) {
				if (bFirst)
					bFirst = false;
				else
					System.out.println();
				System.out.println(tree.printMST());
			}
		}
	}
	
	/**
	 * Estimates a second-order split-head grammar from the training trees and measures the head
	 * accuracy of its best parse on the dev trees. Each training tree becomes a split-head CFG and
	 * then a hypergraph whose productions are collected. normalize runs only after every tree has
	 * been counted, before GrammarProdScorer wraps the grammar.
	 */
	public static void TestFlatExtraction(String sTrainFile, String sDevFile) 
	{
		// Built without weights or features; only its tree conversion is used.
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		Grammar gram = new Grammar();
		for (DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
			Tree cfg = dparser.convertDepTreeToSplitHeadCFG(tree);
			HyperGraph<CfgEI> hg = HyperGraph.from(cfg);
			gram.collectProds(hg);
		}
		gram.normalize();
		
		int iTried = 0;
		int iRight = 0;
		
		GramSkel skeleton = GramSkel.secondOrder();
		Parser parser = new Parser(skeleton, new GrammarProdScorer(gram, skeleton));
		
		for (DepTree trGold : DepTree.ReadFromMST(sDevFile)) {
			// The empty string passed to countMatchingHeads is the value other routines pass when
			// no gold POS line exists.
			DepTree trResp = parser.max_parse(trGold.sentence());
			Point rsp = trGold.countMatchingHeads(trResp, "");
			iRight += rsp.fst;
			iTried += rsp.snd;
			// One dot per dev sentence on standard error marks progress.
			System.err.print(".");
		}
		double dAccuracy = (double)iRight/iTried;
		System.err.format("%nAccuracy is %1.4f%n", dAccuracy);
	}
	
	/**
	 * Counts split-head productions from the training trees with a first-order (iOrder 1) or
	 * second-order (iOrder 2) conversion and saves the raw counts without normalizing. Any other
	 * order collects nothing and saves an empty grammar.
	 */
	public static void SaveFlatGrammar(String sTrainFile, int iOrder, String sGramFile) 
	{
		Grammar gram = new Grammar();
		if (iOrder == 1) {
			ProjDepParser dparser = new ProjDepParser(null, null);
			for (DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
				Tree cfg = dparser.convertDepTreeToSplitHeadCFG(tree, false);
				HyperGraph<CfgEI> hg = HyperGraph.from(cfg);
				gram.collectProds(hg);
			}
		}
		else if (iOrder == 2) {
			SOProjDepParser dparser = new SOProjDepParser(null, null);
			for (DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
				Tree cfg = dparser.convertDepTreeToSplitHeadCFG(tree);
				HyperGraph<CfgEI> hg = HyperGraph.from(cfg);
				gram.collectProds(hg);
			}
		}
		gram.save(sGramFile);
	}
	
	/**
	 * Runs split-merge EM on a first-order split-head grammar, after first saving the unsplit
	 * counts. Each of seven rounds splits the grammar and runs 40 EM passes. Only rounds 5 and 6,
	 * counted from 0, then merge. Every round ends with 5 more passes and saves its final counts.
	 * That makes 315 EM passes, each re-reading and re-converting the training file, and produces
	 * <prefix>_noSplit.gram and <prefix>_0.gram through <prefix>_6.gram.
	 */
	public static void SplitMergeEM(String sTrainFile, String sDevFile, String sGramPref)
	{
		final int iEMIterations = 40;
		final int iPostMergeIterations = 5;
		final int iNumSplits = 7;
		final boolean bMaskPos = true;
		
		ProjDepParser dparser = new ProjDepParser(null, null);
		
		Grammar gram = new Grammar();
		for (HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {
			gram.collectProds(hg);			
		}
		// Saved before normalize, so the noSplit file holds raw counts.
		gram.save(String.format("%s_noSplit.gram", sGramPref));
		gram.normalize();
		
		// Prints the five highest-weighted splits for ~LT~X as a progress snapshot; the same
		// listing follows every round.
		for (List<Pair<String,Double>> lsdTopK : gram.topKSplits("~LT~X", 5)) {
			System.out.print("~LT~X -> ");
			for (Pair<String,Double> psd : lsdTopK) {
				System.out.print(psd);
			}
			System.out.println();
		}
		System.out.println("Done first pass through training set");
		
		/****************** Split and Merge ******************/
		for (int iSplit = 0; iSplit < iNumSplits; iSplit++) {
			System.out.println("Split " + iSplit);
			
			// Splitting first means each of the following EM passes fits the freshly split
			// grammar.
			gram.split();
			
			for (int iEM = 0; iEM < iEMIterations; iEM++) {
				// E-step: gram scores every training hypergraph through inside-outside while
				// expected counts accumulate in a blank copy with the same split structure. gram
				// is replaced only after the full pass, so no sentence is scored by a partly
				// updated grammar.
				Grammar gCounts = gram.blankCopy();
				double dTotalMass = 0;
			
				for (HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {
					SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
					InOutSummary ioSummary = sio.scoreEdges();
					// The summed inside probability is printed once per pass as a progress figure.
					dTotalMass += ioSummary.insideProb();
										
					for (SplitProd spCnt : ioSummary.edges()) {
						gCounts.collectProds(spCnt);
					}
				}
				System.out.format("%s : %1.1f%n", iEM, dTotalMass);
				// M-step: counts are normalized, then smoothed hierarchically, and only then
				// become the next grammar, the same order every grammar loader in this class uses.
				gCounts.normalize();
				gCounts.hierSmooth();
				gram = gCounts;
			}
			
			// True only for iSplit 5 and 6; merge gets its own fresh pass over the training
			// hypergraphs.
			if (iSplit > 4) {			
				gram.merge(dparser.read_SplitHeadHG_From_MST(sTrainFile, true));			
			}
		
			for (int iEM = 0; iEM < iPostMergeIterations; iEM++) {
				Grammar gCounts = gram.blankCopy();
				double dTotalMass = 0;
			
				for (HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {
					SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
					InOutSummary ioSummary = sio.scoreEdges();
					dTotalMass += ioSummary.insideProb();
										
					for (SplitProd spCnt : ioSummary.edges()) {
						gCounts.collectProds(spCnt);
					}
				}
				System.out.format("%s : %1.1f%n", iEM, dTotalMass);
				// Only the last post-merge pass saves, and it saves gCounts before normalizing,
				// that is, the expected counts.
				if (iEM == iPostMergeIterations-1)
					gCounts.save(String.format("%s_%s.gram", sGramPref, iSplit));
				gCounts.normalize();
				gCounts.hierSmooth();
				gram = gCounts;
			}
		
			for (List<Pair<String,Double>> lsdTopK : gram.topKSplits("~LT~X", 5)) {
				System.out.print("~LT~X -> ");
				for (Pair<String,Double> psd : lsdTopK) {
					System.out.print(psd);
				}
				System.out.println();
			}
		}
	}
	
	/**
	 * Prints iCnt empty lines; zero or a negative count prints nothing.
	 */
	public static void MakeDummy(int iCnt) 
	{
		for (int i = 0; i < iCnt; i++) {
			System.out.println();
		}
	}
	
	/**
	 * Loads a saved grammar, normalizes and smooths it, shows the top five splits for ~LT~NNP, and
	 * sums the inside probability of every training hypergraph.
	 */
	public static void TestSavedGrammar(String sTrainFile, String sGramFile) 
	{
		ProjDepParser dparser = new ProjDepParser(null, null);
				
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.normalize();
		gram.hierSmooth();
		System.out.println("Loaded grammar");
		
		String sNT = "~LT~NNP";
		for (List<Pair<String,Double>> lsdTopK : gram.topKSplits(sNT, 5)) {
			System.out.print(sNT + " -> ");
			for (Pair<String,Double> psd : lsdTopK) {
				System.out.printf("%s : %1.2f ", psd.fst, psd.snd);
			}
			System.out.println();								
		}
		
		int iSnt = 0;
		double dTotalMass = 0;
		// Hypergraphs are read here with the flag false, while the EM training above passes true.
		for (HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, false)) {
			SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
			InOutSummary ioSummary = sio.scoreEdges();
			dTotalMass += ioSummary.insideProb();
			// Double.isInfinite is true for either infinity; iSnt is the zero-based position of
			// the sentence in the file.
			if (Double.isInfinite(ioSummary.insideProb())) {
				System.out.printf("Hit -inf on %s%n", iSnt);
			}
			iSnt++;
		}
		System.out.format("%1.1f%n", dTotalMass);	
	}
	
	/**
	 * Parses dev sentences with a grammar-driven chart and keeps a pruned hypergraph. It rescores
	 * the edges directly from the grammar and takes the Viterbi parse. Head accuracy is printed as
	 * a percentage, followed by the elapsed milliseconds.
	 */
	public static void TestLevel0InOut(String sGramFile, int iOrder, String sDevFile) 
	{				
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.normalize();
		// flatHierSmooth is used here, while the other grammar loaders call hierSmooth.
		gram.flatHierSmooth();
		System.err.println("Grammar loaded");
		
		GramSkel skeleton;
		// Order 2 selects the second-order skeleton; every other value, not just 1, falls back to
		// first order.
		if (iOrder == 2)
			skeleton = GramSkel.secondOrder();
		else
			skeleton = GramSkel.firstOrder();
		
		IProdScorer scorer = new GrammarProdScorer(gram, skeleton);
		
		Parser parser = new Parser(skeleton, scorer);
		// Timing starts after loading and parser construction, so it covers the dev loop and the
		// accuracy printout.
		long start = System.currentTimeMillis();
		
		int iRight = 0;
		int iTried = 0;
		for (DepTree trGold : DepTree.ReadFromMST(sDevFile)) {
			HyperGraph<CfgEI> hg = parser.extractHypergraph(trGold.sentence(), 0.1);
			
			for (IHyperEdge<CfgEI> he : hg.edges()) {
				// Every edge score is replaced by the grammar's score for its signature before the
				// Viterbi search, so the final parse rests on grammar scores alone.
				he.info().changeScore(gram.score(he.sig()));
			}
			
			HyperGraph<CfgEI> hgVit = hg.viterbiParse();
			
			DepTree trResp = HGConverter.ShHgToDepTree(hgVit);
			Point p = trGold.countMatchingHeads(trResp, "");
			iRight += p.fst;
			iTried += p.snd;
		}
		System.err.format("Accuracy %s / %s = %2.4f%n", iRight, iTried, 100.0*iRight/iTried);
		long end = System.currentTimeMillis();
		System.err.println();
		System.err.println("Parsing took: " + (end-start));
	}
	
	/**
	 * Prints split tags for each training sentence whose every hypergraph edge has a production in
	 * the loaded grammar. A sentence with any unknown production is skipped with a warning. Blank
	 * lines separate the printed sentences.
	 */
	public static void SplitTagTrainingData(String sTrainFile, String sGramFile) {
		ProjDepParser dparser = new ProjDepParser(null, null);
			
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		
		gram.normalize();
		gram.hierSmooth();
		
		System.err.println("Loaded grammar");
		
		boolean bFirst = true;
		for (HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {
			
			boolean bSafe = true;
			for (IHyperEdge<CfgEI> he : hg.edges()) {
				if (gram.production(he) == null)
					bSafe = false;
			}
			
			if (bSafe) {
				if (bFirst) 
					bFirst = false;
				else
					System.out.println();
				SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
				sio.printSplitTags();	
			}
			else 
				System.err.println("Warning: skipped a sentence");
		}
	}
	
	/**
	 * Adds the Viterbi split tags of each tree as a new auxiliary tag column and reprints the tree
	 * in MST form. The optional simpleUnkSmooth(1.0) runs on the raw loaded counts, before
	 * normalize and hierSmooth. A tree with any edge lacking a production is skipped with a
	 * warning.
	 */
	public static void AugmentFromGrammar(String sMSTFile, String sGramFile, boolean doSmooth) {
		ProjDepParser dparser = new ProjDepParser(null, null);
			
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		
		if (doSmooth) {
			System.err.println("Smoothing before generating tags for " + sMSTFile);
			gram.simpleUnkSmooth(1.0);
		}
				
		gram.normalize();
		gram.hierSmooth();
				
		System.err.println("Loaded grammar");
		
		for (DepTree dt : DepTree.ReadFromMST(sMSTFile)) {
			HyperGraph<CfgEI> hg = HyperGraph.from(dparser.convertDepTreeToSplitHeadCFG(dt, true));
			
			boolean bSafe = true;
			for (IHyperEdge<CfgEI> he : hg.edges()) {
				if (gram.production(he) == null)
					bSafe = false;
			}
			
			if (bSafe) {
				SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
				List<String> lsTags = sio.vitSplitTags();
				// Only even-indexed entries are kept, so a list a, b, c, d gives the tags a and c;
				// a list of 2n entries fills the n slots exactly.
				String [] rgsTags = new String[lsTags.size()/2];
				for (int i = 0; i < lsTags.size(); i += 2) {
					rgsTags[i/2] = lsTags.get(i);
				}
				dt.addAuxTags(rgsTags);
				System.out.println(dt.printMST());
				System.out.println();
			}
			else 
				System.err.println("Warning: skipped a sentence");
		}
	}
	
	/**
	 * Measures how often the grammar's most likely split for a word and tag equals a recorded
	 * split. Each non-blank line holds two tab-separated fields, each split on '_'. The first
	 * field gives the word and tag; the second part of the second field is the gold split number.
	 */
	public static void TestDetermTagger(String sVitTags, String sGramFile) {	
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		System.err.println("Loaded grammar");
		
		// simpleUnkSmooth returns how many entries it removed; no normalize or hierSmooth runs
		// before maxSplit is used.
		int iRemoved = gram.simpleUnkSmooth(1.0);
		System.err.println("Finished smoothing, deleted " + iRemoved + " entries.");
		
		int iRight = 0;
		int iTried = 0;
		
		for (String sLine : new FileEnum(sVitTags)) {
			if (sLine.isEmpty()) 
				continue;
			String [] sTabToks = sLine.split("\t");
			String [] sInput = sTabToks[0].split("_");
			String [] sOutput = sTabToks[1].split("_");
			
			int iGold = Integer.parseInt(sOutput[1]);
			// The arguments follow SimpleSplitTag's order, tag then word, so sInput[1] is the tag
			// and sInput[0] the word. For the line dog_NN<TAB>NN_3 the guess is compared with 3.
			int iGuess = gram.maxSplit(sInput[1], sInput[0]);
			
			iTried++;
			if  (iGold == iGuess)
				iRight++;
		}
		System.err.printf("Accuracy = %s / %s = %1.4f%n", iRight, iTried, (double)iRight/iTried);
	}
	
	/**
	 * Tags every word with its most likely split under the grammar and prints tag_split tokens per
	 * sentence. The ROOT/ROOT pair is skipped so only real words are tagged.
	 */
	public static void SimpleSplitTag(String sTreeFile, String sGramFile) {
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		System.err.println("Loaded grammar");
		
		int iRemoved = gram.simpleUnkSmooth(1.0);
		System.err.println("Finished smoothing, deleted " + iRemoved + " entries.");
		
		for (DepTree dt : DepTree.ReadFromMST(sTreeFile)) {
			List<String> lsSplitTags = new ArrayList<String>();
			for (Pair<String,String> pss : new PairEnum<String,String>(Arrays.asList(dt.sentence().tags()), Arrays.asList(dt.sentence().words()))) {
				if (pss.fst.equals("ROOT") && pss.snd.equals("ROOT"))
					continue;
				
				int iGuess = gram.maxSplit(pss.fst, pss.snd);
				lsSplitTags.add(String.format("%s_%s", pss.fst, iGuess));
			}
			System.out.println(TokUtils.appendTokens(lsSplitTags, " "));
		}
	}
	
	/**
	 * Prints, in MST form, only the dev trees whose every second-order split-head production
	 * exists in the smoothed grammar, then the number kept on standard error.
	 */
	public static void CountMissingProds(String sDevSet, String sGramFile)
	{			
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.simpleUnkSmooth(1.0);
		System.err.println("Loaded grammar");
		
		int iSafe = 0;
		for (DepTree dt : DepTree.ReadFromMST(sDevSet)) {
			HyperGraph<CfgEI> hg = HyperGraph.from(dparser.convertDepTreeToSplitHeadCFG(dt));
			boolean bSafe = true;
			for (IHyperEdge<CfgEI> he : hg.edges()) {
				if (gram.production(he) == null)
					bSafe = false;
			}
			
			if (bSafe) {
				iSafe++;
				System.out.println(dt.printMST());
				System.out.println();
			}
		}
		System.err.println(iSafe);
	}
	
	/**
	 * Applies the same coverage test as CountMissingProds but prints the filter line aligned with
	 * each covered tree, so the filter file needs one line per tree in the same order.
	 */
	public static void CleanFilters(String sDevSet, String sFilt, String sGramFile)
	{			
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.simpleUnkSmooth(1.0);
		System.err.println("Loaded grammar");
		
		int iSafe = 0;
		for (Pair<DepTree,String> pds : PairEnum.of(DepTree.ReadFromMST(sDevSet), new FileEnum(sFilt))) {
			HyperGraph<CfgEI> hg = HyperGraph.from(dparser.convertDepTreeToSplitHeadCFG(pds.fst));
			boolean bSafe = true;
			for (IHyperEdge<CfgEI> he : hg.edges()) {
				if (gram.production(he) == null)
					bSafe = false;
			}
			
			if (bSafe) {
				iSafe++;
				System.out.println(pds.snd);
			}
		}
		System.err.println(iSafe);
	}
	
	/**
	 * Rebuilds space-separated sentences from the second tab column of a token-per-line file, with
	 * a blank line ending each sentence. Consecutive blank lines produce empty output lines. A
	 * last sentence without a trailing blank line is still flushed after the loop.
	 */
	public static void ConvertGoldTags(String sTagExpectationFile)
	{
		StringBuilder sb = new StringBuilder();
		for (String sLine : new FileEnum(sTagExpectationFile)) {
			
			if (sLine.isEmpty()) {
				System.out.println(sb.toString());
				sb = new StringBuilder();
				continue;
			}
			
			String [] rgsToks = sLine.split("\t");
			if (sb.length() != 0)
				sb.append(" ");
			sb.append(rgsToks[1]);
		}
		
		if (sb.length() != 0)
			System.out.println(sb.toString());
	}
	
	/**
	 * Dumps the normalized, smoothed grammar. For each signature in sorted order it prints the
	 * left, right and middle split counts, then every split triple whose value exceeds -20.0.
	 */
	public static void PrintGrammar(String sGramFile)
	{		
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.normalize();
		gram.hierSmooth();
		
		for (String sig : gram.sortedSigs()) {
			SplitProd sp = gram.production(sig);
			System.out.println(sp.sig());
			System.out.printf("%s %s %s%n", sp.leftCnt(), sp.rightCnt(), sp.midCnt());
			for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++) {
				for (int iRight = 0; iRight < sp.rightCnt(); iRight++) {
					for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
						if (sp.splits()[iLeft][iRight][iMid] > -20.0)
							System.out.printf("\t%s %s %s\t%1.4f%n", iLeft, iRight, iMid, sp.splits()[iLeft][iRight][iMid]);
					}
				}
			}
		}
	}
	
	/**
	 * Adds each aligned line of space-separated tags as a further auxiliary tag column and
	 * reprints the tree followed by a blank line.
	 */
	public static void AugmentMSTWithTags(String sMST, String sTags) {
		for (Pair<DepTree,String> pts : PairEnum.of(DepTree.ReadFromMST(sMST), new FileEnum(sTags))) {
			DepTree dt = pts.fst;
			String [] rgsTags = pts.snd.split(" ");
			dt.addAuxTags(rgsTags);
			System.out.println(dt.printMST());
			System.out.println();
		}
	}
	
	/**
	 * Reads and reprints each tree unchanged, a round trip through DepTree's MST reader and
	 * writer.
	 */
	public static void TestNewMSTRead(String sMST) {
		for (DepTree dt : DepTree.ReadFromMST(sMST)){
			System.out.println(dt.printMST());
			System.out.println();
		}
	}
	
	/**
	 * Converts each tree to a second-order split-head CFG, then to a hypergraph, then back to a
	 * dependency tree. The first tree whose round trip is not equal is printed with its converted
	 * form, and the loop stops; no output means every tree came back equal.
	 */
	public static void TestSecondOrderConversion(String sMST) {
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		for (DepTree dt : DepTree.ReadFromMST(sMST)){
			Tree t = dparser.convertDepTreeToSplitHeadCFG(dt);
			HyperGraph<CfgEI> hg = HyperGraph.from(t);
			DepTree dtNew = HGConverter.ShHgToDepTree(hg);
			if (!dt.equals(dtNew)) {
				System.out.println(dt.printMST());
				System.out.println(dtNew.printMST());
				break;
			}
		}
	}
	
	/**
	 * Prints one auxiliary tag layer, chosen by iTagIndex, for each tree.
	 */
	public static void GrabAltTags(String sMST, int iTagIndex) {
		for (DepTree dt : DepTree.ReadFromMST(sMST)) {
			System.out.println(TokUtils.appendTokens(dt.sentence().auxTags().get(iTagIndex), " ", 1));
		}
	}
	
	/**
	 * Attaches word cluster codes as three auxiliary tag layers: the first four characters, the
	 * first six, and the whole code. The map comes from a tab-separated file with the code in
	 * column 0 and the word in column 1; a word listed twice keeps its last code.
	 */
	public static void AugmentWithKooClusters(String sMST, String sKoo) {
		System.err.println("Loading map");
		Map<String,String> kooMap= new HashMap<String,String>();
		for (String sLine : new FileEnum(sKoo)) {
			String [] sToks = sLine.split("\t");
			kooMap.put(sToks[1], sToks[0]);
		}
		
		System.err.println("Done");
		
		for (DepTree dt : DepTree.ReadFromMST(sMST)) {
			// The arrays skip the root at index 0, so word i goes into slot i-1.
			String [] rgsTags4 = new String[dt.length()-1];
			String [] rgsTags6 = new String[dt.length()-1];
			String [] rgsTagsStar = new String[dt.length()-1];
			
			for (int i = 1; i < dt.length(); i++) {
				int index = i-1;
				String sWord = dt.sentence().word(i);
				String sCode = kooMap.get(sWord);
				// A failed lookup retries once with braces rewritten as -LCB-/-RCB- or escaped
				// slashes unescaped; only one rewrite applies per word.
				if (sCode == null) {
					if (sWord.equals("{"))
						sWord = "-LCB-";
					else if (sWord.equals("}"))
						sWord = "-RCB-";
					else if (sWord.contains("\\/")) {
						sWord = sWord.replace("\\/", "/");						
					}
						
					sCode = kooMap.get(sWord);
				}
				if (sCode != null) {
					// Math.min keeps short codes whole: the code 0110101110 gives 0110 and 011010,
					// while the code 01 gives 01 in all three layers.
					rgsTags4[index] = sCode.substring(0, Math.min(4, sCode.length()));
					rgsTags6[index] = sCode.substring(0, Math.min(6, sCode.length()));
					rgsTagsStar[index] = sCode;					
				}
				else {
					// Words still absent get UNK in all three layers.
					rgsTagsStar[index] = "UNK";
					rgsTags6[index] = "UNK";
					rgsTags4[index] = "UNK";					
				}
			}
			// Layers are added in the fixed order 4-prefix, 6-prefix, full code, which fixes their
			// indices in the aux tag list.
			dt.addAuxTags(rgsTags4);
			dt.addAuxTags(rgsTags6);
			dt.addAuxTags(rgsTagsStar);
			System.out.println(dt.printMST());
			System.out.println();
		}
	}
	
	/**
	 * Loads a saved dependency model and parses a test set. Each parsed tree is printed, and head
	 * accuracy and elapsed time go to standard error. The order picks the parser: 1 uses pair
	 * features with ProjDepParser, 2 uses triple features with SOProjDepParser, and any other
	 * order prints an error and returns.
	 */
	public static void LoadAndTestDep(String sModel, String sTestFile, String sTestFilters, 
			String sTestGoldPos, int iOrder)
	{
		FeatureFactory ff = new FeatureFactory();
		SimpleWV wv = new SimpleWV(sModel, ff);
		IDepParser dpAvg;
		if (iOrder == 1) {
			PairFeatureExtractor pf = new PairFeatureExtractor(ff);
			dpAvg = new ProjDepParser(wv, pf);
		}
		else if (iOrder == 2) {
			TripleFeatureExtractor tf = new TripleFeatureExtractor(new PairFeatureExtractor(ff), false);
			dpAvg = new SOProjDepParser(wv, tf);
		}
		else {
			System.err.printf("Order %s invald%n", iOrder);
			return;
		}
		
		long start = System.currentTimeMillis();		
		int iTried = 0;
		int iRight = 0;
		// Three files are zipped: the test trees, one filter line per tree, and one gold POS line
		// per tree.
		for (Pair<Pair<DepTree, String>, String> pptrGold : new PairEnum<Pair<DepTree,String>,String>(new PairEnum<DepTree,String>(DepTree.ReadFromMST(sTestFile), new FileEnum(sTestFilters)), 
				new FileEnum(sTestGoldPos))) 
		{
			DepTree trGold = pptrGold.fst.fst;
			String sFilt = pptrGold.fst.snd;
			
			String sGPos = "";
			// A non-empty gold POS line is prefixed with ROOT so its tokens line up with tree
			// positions that start at the root; an empty line becomes the empty string.
			if (!pptrGold.snd.isEmpty()) 
				sGPos = "ROOT " + pptrGold.snd;
			
			// The filter line is applied through sentence(sFilt) before parsing.
			DepTree trResp = dpAvg.parse(trGold.sentence(sFilt));			
			Point rsp = trGold.countMatchingHeads(trResp, sGPos);
			iRight += rsp.fst;
			iTried += rsp.snd;
			
			System.out.println(trResp.printMST());
			System.out.println();
		}
		
		double dAccuracy = (double)iRight/iTried;
		System.err.format("Accuracy = %s / %s = %1.4f%n", iRight, iTried, dAccuracy);
		long end = System.currentTimeMillis();
		System.err.println("Took: " + (end-start));
	}
	
	/**
	 * Builds a histogram of WordUtils.getWordShape over every word in the training trees and
	 * prints it in sorted key order.
	 */
	public static void TestWordShape(String sTrainFile) {
		Counter<String> cShapes = new Counter<String>();
		for (DepTree dt : DepTree.ReadFromMST(sTrainFile)) {
			for (String sWord : dt.sentence().words()) {
				cShapes.increment(WordUtils.getWordShape(sWord));
			}
		}
		
		for (String sShape : cShapes.sortedKeySet()) {
			System.out.printf("%s\t%s%n", sShape, cShapes.count(sShape));
		}
	}
	
	/**
	 * Drops the words from word_tag lines and keeps the tags, so 'the_DT dog_NN' prints 'DT NN'.
	 */
	public static void ExtractGoldPos(String sPos) {
		for (String sLine : new FileEnum(sPos)) {
			String [] sToks = sLine.split(" ");
			List<String> sTags = new ArrayList<String>();
			for (String sTok : sToks) {
				String [] sParts = sTok.split("_");
				sTags.add(sParts[1]);
			}
			System.out.println(TokUtils.appendTokens(sTags, " "));
		}
	}
	
	/**
	 * Trains a tagger on the first auxiliary tag layer of each tree. The last 2 percent of
	 * sentences are held out as dev data, and PerceptronTrainer saves the model.
	 */
	public static void TrainFromSingleSet(String sTrain, String sModelOut, int iOrder) 
			throws IOException 
	{	
		final int iPercepIt = 10;
		final int iBeam = 50;
		final int iMinFreq = 5;
		final int iDevPercent = 2;
		final int iFeatSize = 100000;

		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new StrStrFeaturesFactory(new Vocabulary<String>()));
		
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for (DepTree dt : DepTree.ReadFromMST(sTrain)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			// The root is stripped first, so each derivation pairs only real words with aux tag
			// layer 0.
			lAll.add(new Derivation(Arrays.asList(s.words()), s.auxTags().get(0), tfex.eos()));
		}
		
		// keep 2% for developement
		int iMaxTrain = lAll.size() - (lAll.size() * iDevPercent) / 100;		
		
		// Integer arithmetic floors the dev share: 1000 sentences give 20 dev and 980 train, while
		// 49 sentences give 98/100 = 0 dev. The new ArrayList copies detach both lists from lAll,
		// so dropping lAll releases its backing array.
		List<Derivation> lTrain = new ArrayList<Derivation>(lAll.subList(0, iMaxTrain));		
		List<Derivation> lDev = new ArrayList<Derivation>(lAll.subList(iMaxTrain, lAll.size()));
		
		System.err.printf("Divided %s train into %s train and %s dev%n", lAll.size(), lTrain.size(), lDev.size());
		// delete to free some memory
		lAll = null;
				
		// The tag dictionary is built from the training derivations only, with minimum frequency
		// 5.
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);		
		// Training starts from EmptyWeights with beam 50; the Perceptron handed to train is sized
		// for iFeatSize features.
		DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);
		Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, new Perceptron(iFeatSize), lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		// pid holds the best dev iteration and its accuracy.
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
	}
	
	/**
	 * Tags each tree's words with a saved tagger and prints the predicted tags per sentence. Token
	 * accuracy against the tree's tags() goes to standard error.
	 */
	public static void TagNewData(String sModel, String sNew) {
		DPTagger tagger = DPTagger.load(sModel);
		System.err.printf("Loaded tagger, Order = %s, Beam = %s%n", tagger.order(), tagger.beam());

		int iTried = 0;
		int iRight = 0;
		
		for (DepTree tGold : DepTree.ReadFromMST(sNew)) {
			
			Sentence sentGold = tGold.sentence();
			sentGold.stripRoot();
			Input inGold = new Input(Arrays.asList(sentGold.words()));
			Derivation dResp = tagger.tag(inGold);
			System.out.println(TokUtils.appendTokens(dResp.output(), " "));
			int iLen = sentGold.tags().length;
			iTried += iLen;
			
			// Right tokens are the length minus the Hamming loss: 20 tokens with 2 mismatches add
			// 18.
			int iWrong = ArrayUtils.hammingLoss(Arrays.asList(sentGold.tags()), dResp.output());
			iRight += (iLen-iWrong);
		}
		System.err.printf("%s / %s = %1.4f%n", iRight, iTried, (double)iRight/iTried);	
	}
	
	/**
	 * Runs 10-fold cross-validation for a tagger on each tree's tags(). Each fold either trains on
	 * its training part with a 2 percent dev set, or builds a baseline model when getBaseline is
	 * set. The fold's test part is then tagged and scored.
	 */
	public static void TenFoldTagAux(String sMst, String sModelOut, boolean getBaseline, int iOrder) 
			throws IOException
	{	
		final int iPercepIt = 10;
		final int iNumFolds = 10;
		final int iBeam = 50;
		final int iMinFreq = 5;
		final int iDevPercent = 2;
		final int iFeatureSize = 100000;

		// The vocabulary and extractor are shared by all folds, so feature ids keep accumulating
		// from fold to fold.
		Vocabulary<String> voc = new Vocabulary<String>();
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new StrStrFeaturesFactory(voc));
		
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for (DepTree dt : DepTree.ReadFromMST(sMst)) {
			Sentence s = dt.sentence();
			s.stripRoot();			
			lAll.add(new Derivation(Arrays.asList(s.words()), Arrays.asList(s.tags()), tfex.eos()));
		}

		int iTotalRight = 0;
		int iTotalTried = 0;
		double dAvgAccuracy = 0.0;
		
		for (int iFold = 0; iFold < iNumFolds; iFold++) {
			
			MakeFolds.Instance<Derivation> folds = MakeFolds.make(lAll, iFold, iNumFolds, iDevPercent);
			List<Derivation> lTrain = folds.lTrain;
			List<Derivation> lDev = folds.lDev;

			List<Derivation> lTest = folds.lTest;
			
			ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);		
			DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);
			
			if (getBaseline) {
				// Either branch writes sModelOut, which is reloaded below, so each fold overwrites
				// the previous fold's model file.
				PerceptronTrainer.buildBaseline(lTrain, sModelOut);
			}
			else {
				Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, new Perceptron(iFeatureSize), lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
				System.err.format("Fold %s: Best dev accuracy at iteration %s: %1.4f%n", iFold, pid.fst, pid.snd);
			}
			
			int iTried = 0;
			int iRight = 0;
								
			// Test tagging uses the weights saved in sModelOut, not the in-memory tagger, with the
			// same dictionary and beam.
			SimpleWeights wvBest = new SimpleWeights(sModelOut, voc);
			DPTagger dptAvg = new DPTagger(wvBest, tfex, td, iBeam, 1);
			for (Derivation dGold : lTest) {
				Derivation dResp = dptAvg.tag(dGold.input());
				System.out.println(TokUtils.appendTokens(dResp.output(), " "));
				Point rsp = dGold.countMatching(dResp);
				iRight += rsp.fst;
				iTried += rsp.snd;
			}
			
			double dAccuracy = (double)iRight/iTried;
			// With fold results of 90/100 and 40/50, the fold average is (0.90+0.80)/2 = 0.85,
			// while the token total gives 130/150 = 0.8667.
			dAvgAccuracy += dAccuracy;
			System.err.format("Fold %s: Test accuracy is %1.4f%n", iFold, dAccuracy);
			System.err.println();
			iTotalRight += iRight;
			iTotalTried += iTried;
		}
		// The first line averages over folds; the next line is the
		// micro-average over all tokens.
		System.err.format("Average accuracy is %1.4f%n", dAvgAccuracy/iNumFolds);
		System.err.format("Accuracy is %s / %S = %1.4f%n", iTotalRight, iTotalTried, (double)iTotalRight/iTotalTried);
	}
	
	public static void TrainTestTagger(String sTrainFile, String sDevFile, String sModelOut, int iOrder) 
			throws IOException
	{	
		final int iPercepIt = 10;
		final int iBeam = 50;
		final int iMinFreq = 5;
		final int iFeatSize = 100000;


		Vocabulary<String> voc = new Vocabulary<String>();
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new StrStrFeaturesFactory(voc));
		
		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		for (DepTree dt : DepTree.ReadFromMST(sTrainFile)) {
			lTrain.add(new Derivation(dt, tfex.eos()));
		}
		
		ArrayList<Derivation> lDev = new ArrayList<Derivation>();
		for (DepTree dt : DepTree.ReadFromMST(sDevFile)) {
			lDev.add(new Derivation(dt, tfex.eos()));
		}
				
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);		
		DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);
		
		Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, new Perceptron(iFeatSize), lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
	}

	public static void TestRegex() {
		Pattern pCap = Pattern.compile("[A-Z]");
		Pattern pDig = Pattern.compile("[0-9]");
		Pattern pHyp = Pattern.compile("-");
		
		Pattern pCapStart = Pattern.compile("^[A-Z].*");
		Pattern pAllCaps = Pattern.compile("^[A-Z]+$");

		String [] rgsTest = { "alien-Vs-Predator", "doctor-ninja", "Jive5", "54A", "AAAAAGH" };
		
		for (String sTest : rgsTest) {
			System.out.println(sTest);
			if (pCap.matcher(sTest).find())
				System.out.println("Cap matches");
			if (pDig.matcher(sTest).find())
				System.out.println("Dig matches");
			if (pHyp.matcher(sTest).find())
				System.out.println("Hyp matches");
			
			if (pCapStart.matcher(sTest).find())
				System.out.println("CapStart matches");
			if (pAllCaps.matcher(sTest).find())
				System.out.println("AllCaps matches");
		}
	}
	
	/**
	 * Trains a tagger with the learner named by sLearner, optionally on one cross-validation fold.
	 * When a fold test set exists, it tags that set and prints the fold's test accuracy.
	 */
	public static void TestPosTagger(String sTrainFile, String sDevFile, String sModelOut, 
			int iOrder, int iPercepIt, String sLearner, int iFold, int iNumFolds) 
			throws IOException
	{	
		final int iBeam = 50;
		final int iMinFreq = 5;
		
		// 1 << 21 is 2097152, the feature size used for hashing and for every learner.
		final int iNumFeats = 1 << 21;
		
		Vocabulary<String> voc = new Vocabulary<String>();
		ITagFeatureExtractor tfex;
		// Names starting with A select hashed features with no vocabulary; all others, including
		// PA, map feature strings through voc.
		if (sLearner.startsWith("A")) {
			tfex = new PosTagExtractor(iOrder, new StrHashFeaturesFactory(iNumFeats));
		}
		else {
			tfex = new PosTagExtractor(iOrder, new StrStrFeaturesFactory(voc));
		}
		
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
			lAll.add(d);
		}
		
		List<Derivation> lDev = new ArrayList<Derivation>();
		// The literal name empty means there is no dev file. Dev then becomes the first tenth of
		// all data as a subList view, so 1000 sentences give 100 dev.
		if (!sDevFile.equals("empty")) {		
			for (Derivation d : Derivation.ReadFromMST(new FileEnum(sDevFile), tfex.eos())) {
				lDev.add(d);
			}
		}
		else { // first 10% is dev, even if the rest of the set is also used in CV
			lDev = lAll.subList(0, lAll.size()/10);
		}
		
		List<Derivation> lTrain = lAll;
		List<Derivation> lTest = new ArrayList<Derivation>();
				
		// With iNumFolds above 0, MakeFolds with 0 dev percent gives this fold's train and test
		// parts. Zero or fewer folds trains on everything and skips testing.
		if (iNumFolds > 0) {	
			MakeFolds.Instance<Derivation> folds = MakeFolds.make(lAll, iFold, iNumFolds, 0);
			lTrain = folds.lTrain;
			// Without a dev file, dev is redrawn as the first 1/iNumFolds of the fold's training
			// list, so it is part of the training data.
			if (sDevFile.equals("empty"))
				lDev = lTrain.subList(0, lTrain.size()/iNumFolds);
			lTest = folds.lTest;
		}

		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);	
		
		Pair<Integer, Double> pid;
		DPTagger tagger; 
		// PA trains MIRA through PassAggressTrainer with the constants given; APercep and every
		// other name run the same perceptron setup.
		if (sLearner.equals("PA")) {
			tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);
			pid = PassAggressTrainer.train(tagger, new Mira(iNumFeats, 1000.0, 1e-8), lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		}
		else if (sLearner.equals("APercep")) {
			tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);
			pid = PerceptronTrainer.train(tagger, new Perceptron(iNumFeats), lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		}
		else {
			tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);
			pid = PerceptronTrainer.train(tagger, new Perceptron(iNumFeats), lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);		
		}
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);

		if (lTest.size() > 0) {
			int iTried = 0;
			int iRight = 0;
			
			IWeights wvBest;
			// Weights are reloaded to match the feature scheme chosen above: hashed learners load
			// without a vocabulary, the others with voc.
			if (sLearner.startsWith("A"))
				wvBest = new SimpleWeights(sModelOut);
			else 
				wvBest = new SimpleWeights(sModelOut, voc);
			
			// getAverage builds the test tagger from the reloaded weights.
			DPTagger dptAvg = tagger.getAverage(wvBest);
			for (Derivation dGold : lTest) {
				Derivation dResp = dptAvg.tag(dGold.input());
				System.out.println(TokUtils.appendTokens(dResp.output(), " "));
				Point rsp = dGold.countMatching(dResp);
				iRight += rsp.fst;
				iTried += rsp.snd;
			}
			
			double dAccuracy = (double)iRight/iTried;
			System.err.format("Fold %s: Test accuracy is %1.4f%n", iFold, dAccuracy);
			System.err.println();
		}
	}
	
	/**
	 * Compares two systems' parses of the same sentences against gold, and compares system 2's
	 * first aux tag layer with gold's. Each sentence prints its index, the gold length, the error
	 * counts of both systems and their difference in correct heads. It also prints system 2's tag
	 * Hamming loss and its mismatched gold/system 2 tag pairs. Totals follow.
	 */
	public static void ErrorAnalysis(String sGold, String sSys1, String sSys2) 
	{
		int i = 0;
		// total perfect tagging sentences, total sentences with unchanged parses, total difference
		// total tagging difference that resulted in an unchanged parse
		int iNumPerfTag = 0, iNumUnchanged = 0, iLossUnchanged = 0, iLossChangedSys1 = 0, iLossChangedSys2 = 0, iTotalTried = 0;
		int iSys1Whole = 0, iSys2Whole = 0;
		Counter<Pair<String,String>> confCounter = new Counter<Pair<String,String>>();
		Counter<Pair<String,String>> allCounter = new Counter<Pair<String,String>>();
		
		for (Pair<Pair<DepTree, DepTree>, DepTree> 
			treeTrip : PairEnum.of(PairEnum.of(DepTree.ReadFromMST(sSys1), DepTree.ReadFromMST(sSys2)), 
					DepTree.ReadFromMST(sGold))) 
		{
			DepTree trSys1 = treeTrip.fst.fst;
			DepTree trSys2 = treeTrip.fst.snd;
			DepTree trGold = treeTrip.snd;
			
			// Each Point holds correct heads in fst and heads scored in snd, so snd minus fst is
			// the error count.
			Point pRightTriedSys1 = trGold.countMatchingHeads(trSys1, "");
			Point pRightTriedSys2 = trGold.countMatchingHeads(trSys2, "");
			
			List<String> lGoldTags = trGold.sentence().auxTags().get(0);
			List<String> lRespTags = trSys2.sentence().auxTags().get(0);
			int iHamLoss = ArrayUtils.hammingLoss(lGoldTags, lRespTags);
			
			List<Pair<String,String>> lConfusion = new ArrayList<Pair<String,String>>();
			for (Pair<String,String> pss : PairEnum.of(lGoldTags, lRespTags)) {
				if (!pss.fst.equals(pss.snd)) {
					lConfusion.add(pss);
					confCounter.increment(pss);
				}
				allCounter.increment(pss);
			}
			System.out.printf("%s\t%s\tS1: %s\tS2: %s\tDf: %s\tS2 tag: %s\tconf: %s%n",
					i, trGold.length(), pRightTriedSys1.snd - pRightTriedSys1.fst, 
					pRightTriedSys2.snd - pRightTriedSys2.fst,
					pRightTriedSys1.fst - pRightTriedSys2.fst, iHamLoss, TokUtils.appendTokens(lConfusion, " "));
			// Checked only with assertions on: both systems should score the same number of heads
			// per sentence.
			assert pRightTriedSys1.snd == pRightTriedSys2.snd;
			
			if (iHamLoss == 0)
				iNumPerfTag++;
			// Unchanged means both systems got the same number of heads right, not necessarily the
			// same heads; their shared loss is counted once.
			if (pRightTriedSys1.fst - pRightTriedSys2.fst == 0) {
				iNumUnchanged++;
				iLossUnchanged += pRightTriedSys1.snd - pRightTriedSys1.fst;
			}
			else {
				iLossChangedSys1 += pRightTriedSys1.snd - pRightTriedSys1.fst;
				iLossChangedSys2 += pRightTriedSys2.snd - pRightTriedSys2.fst;
			}
			if (pRightTriedSys1.snd - pRightTriedSys1.fst == 0)
				iSys1Whole++;
			if (pRightTriedSys2.snd - pRightTriedSys2.fst == 0)
				iSys2Whole++;
			iTotalTried += pRightTriedSys1.snd;
			i++;
		}
		System.out.printf("%s / %s = %1.4f perfect tags%n", iNumPerfTag, i, (double)iNumPerfTag/i);
		System.out.printf("%s / %s = %1.4f parses unchanged%n", iNumUnchanged, i, (double)iNumUnchanged/i);
		System.out.printf("Loss due to unchanged: %s (%1.4f), sys1 changed: %s (%1.4f), " +
				"sys2 changed: %s (%1.4f)%n", iLossUnchanged, 
				(double)iLossUnchanged/iTotalTried, iLossChangedSys1, 
				(double)iLossChangedSys1/iTotalTried, iLossChangedSys2, 
				(double)iLossChangedSys2/iTotalTried);
		// Each system's accuracy is the total minus its losses. Take two 10-token sentences: in
		// one both systems get 8 right; in the other system 1 gets 9 and system 2 gets 7. The
		// losses are 2 unchanged, 1 and 3, giving (20-3)/20 = 0.85 and (20-5)/20 = 0.75.
		System.out.printf("Sys1 accuracy: %1.4f, whole sentence %1.4f%n", 
				(double)(iTotalTried - (iLossUnchanged+iLossChangedSys1))/iTotalTried, 
				(double)iSys1Whole/i);
		System.out.printf("Sys2 accuracy: %1.4f, whole sentence %1.4f%n", 
				(double)(iTotalTried - (iLossUnchanged+iLossChangedSys2))/iTotalTried, 
				(double)iSys2Whole/i);
		
		System.out.println();
		for (Pair<String,String> pss : confCounter.keySet()) {
			System.out.printf("%s\t%s%n", pss, confCounter.count(pss));
		}
		System.out.printf("Total number of tag confusion: %s%n", confCounter.total());
		System.out.printf("Total number of decisions: %s%n", iTotalTried);
		
		// allCounter counts all gold/system 2 tag pairs, so these lines report how many tokens had
		// both tags equal to ,_0 and to ,_1.
		Pair<String,String> pComma0 = Pair.of(",_0", ",_0");
		Pair<String,String> pComma1 = Pair.of(",_1", ",_1");
		System.out.printf("Comma stuff: %s - %s, %s - %s%n", pComma0, allCounter.count(pComma0), pComma1, allCounter.count(pComma1));
	}
	
	/**
	 * Turns a directory tree of bracketed files into plain sentences. For each directory named in
	 * rgsYears, it visits each non-hidden entry and each non-hidden file inside that. Each file is
	 * flattened into tmp.cfg in the working directory, and every tree's words are printed one
	 * sentence per line.
	 */
	public static void FlattenBllip(String sBllipRoot) {
		File fRoot = new File(sBllipRoot);
		String [] rgsYears = { "1987", "1988", "1989" };
		
		for (String sYear : rgsYears) {
			File fDir = new File(fRoot, sYear);
			// File.list returns null for anything that is not a directory, so every non-hidden
			// entry at these two levels has to be a directory.
			for (String sFile : fDir.list()) {
				if (sFile.startsWith("."))
					continue;
				File fDir2 = new File(fDir, sFile);
				for (String sFile2 : fDir2.list()) {
					if (sFile2.startsWith("."))
						continue;
					File file = new File(fDir2, sFile2);
					
					System.err.println(file.getAbsolutePath());
					// tmp.cfg is rewritten for each input file and read back before the next one.
					Treebank2SingleLine(file.getAbsolutePath(), "tmp.cfg");
					for (String sLine : new FileEnum("tmp.cfg")) {
						Tree t = new Tree(sLine);
						StringBuilder sb = new StringBuilder();
						for (Terminal term : t.terminals()) {
							if (sb.length() != 0)
								sb.append(" ");
							sb.append(term.lex());
						}
						System.out.println(sb.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Appends the WordUtils.getWordClass result to each space-separated word, as word_class.
	 */
	public static void TestWordClasses(String sFile) {
		for (String sLine : new FileEnum(sFile)) {
			StringBuilder sb = new StringBuilder();
			for (String sWord : sLine.split(" ")) {
				if (sb.length() != 0)
					sb.append(" ");
				sb.append(sWord);
				sb.append("_");
				sb.append(WordUtils.getWordClass(sWord));
			}
			System.out.println(sb);
		}
	}
	
	/**
	 * Computes the token accuracy of the response's first aux tag layer against gold's after
	 * stripping the root from both; the two files must hold the same sentences in the same order.
	 */
	public static void CheckJKAccuracy(String sResp, String sGold) {
		int iTried = 0;
		int iRight = 0;
		for (Pair<DepTree,DepTree> ptt : PairEnum.of(DepTree.ReadFromMST(sResp), DepTree.ReadFromMST(sGold))) {
			Sentence sentResp = ptt.fst.sentence();
			Sentence sentGold = ptt.snd.sentence();
			sentResp.stripRoot();
			sentGold.stripRoot();
			
			assert sentResp.length() == sentGold.length();
			iTried += sentResp.length();
			iRight += (sentResp.length() - ArrayUtils.hammingLoss(sentGold.auxTags().get(0), sentResp.auxTags().get(0)));
		}	
		System.out.printf("%s / %s = %1.4f%n", iRight, iTried, (double)iRight/iTried);
	}

	/**
	 * Prints the test part of each fold in turn, using 5 percent dev, so the output is all folds'
	 * test sets concatenated in fold order.
	 */
	public static void TestFolds(String sTrain, int iFolds) 
	{
		List<DepTree> ldt = new ArrayList<DepTree>();
		for (DepTree dt : DepTree.ReadFromMST(sTrain)) 
			ldt.add(dt);
		
		for (int i = 0; i < iFolds; i++) {
			MakeFolds.Instance<DepTree> folds = MakeFolds.make(ldt, i, iFolds, 5);
			for (DepTree dt : folds.lTest) {
				System.out.println(dt.printMST());
				System.out.println();
			}
		}		
	}
	
	public static void ReprintTrees(String sTrain) {
		for (DepTree dt : DepTree.ReadFromMST(sTrain)) {
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/**
	 * Replaces the code in column 0 of each line with a random string of iNumBits binary digits
	 * and keeps columns 1 and 2. The same seed and input give the same output; with iNumBits 4 a
	 * line gets a code such as 0110.
	 */
	public static void CreateRandomClusters(String sKooFile, int iNumBits, int iRandomSeed)
	{
		Random rand = new Random(iRandomSeed);
		for (String sLine : new FileEnum(sKooFile)) {
			String [] rgsToks = sLine.split("\t");
			StringBuilder sbCluster = new StringBuilder();
			for (int i = 0; i < iNumBits; i++) {
				if (rand.nextBoolean())
					sbCluster.append("0");
				else
					sbCluster.append("1");
			}
			System.out.printf("%s\t%s\t%s%n", sbCluster.toString(), rgsToks[1], rgsToks[2]);
		}
	}
	

	/**
	 * Writes each fold's test part to <prefix>_<fold>.txt; an I/O failure on one file is printed,
	 * and the remaining folds are still written.
	 */
	public static void PrintFolds(String sTrain, int iNumFolds, int iDevPercent, String sOutPrefix)
	{
		List<DepTree> lAll = new ArrayList<DepTree>();
		for (DepTree dt : DepTree.ReadFromMST(sTrain)) {
			lAll.add(dt);
		}
		
		for (int iFold = 0; iFold < iNumFolds; iFold++) {
			MakeFolds.Instance<DepTree> folds = MakeFolds.make(lAll, iFold, iNumFolds, iDevPercent);
			
			PrintWriter pw = null;
			try {
				pw = new PrintWriter(new FileWriter(String.format("%s_%s.txt", sOutPrefix, iFold)));
				for (DepTree dt : folds.lTest) {
					pw.println(dt.printMST());
					pw.println();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (pw != null)
					pw.close();
			}
		}
	}

	/**
	 * Finds test sentences whose exact space-joined word string also occurs in training.
	 * Duplicates collapse in the sets, and printing order follows HashSet iteration.
	 */
	public static void CheckTrainTestOverlap(String sTrain, String sTest) 
	{
		HashSet<String> trainSet = new HashSet<String>();
		for (DepTree dt : DepTree.ReadFromMST(sTrain)) {
			trainSet.add(TokUtils.appendTokens(dt.sentence().words(), " "));
		}
		HashSet<String> testSet = new HashSet<String>();
		for (DepTree dt : DepTree.ReadFromMST(sTest)) {
			testSet.add(TokUtils.appendTokens(dt.sentence().words(), " "));
		}
		
		HashSet<String> intersection = new HashSet<String>(testSet);
		intersection.retainAll(trainSet);
		for (String sLine: intersection) {
			System.out.println(sLine);
		}		
	}

	/**
	 * Builds an order-0 baseline tagger model from the training sentences, reloads it, and reports
	 * token accuracy on the test sentences.
	 */
	public static void TrainTestTagBaseline(String sTrain, String sTest, String sModelOut)
			throws IOException 
	{
		final int iBeam = 50;
		final int iMinFreq = 5;
		final int iOrder = 0; // baseline always uses order 0

		Vocabulary<String> voc = new Vocabulary<String>();
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new StrStrFeaturesFactory(voc));
		
		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		for (DepTree dt : DepTree.ReadFromMST(sTrain)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			lTrain.add(new Derivation(Arrays.asList(s.words()), Arrays.asList(s.tags()), tfex.eos()));
		}
		
		ArrayList<Derivation> lTest= new ArrayList<Derivation>();
		for (DepTree dt : DepTree.ReadFromMST(sTest)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			lTest.add(new Derivation(Arrays.asList(s.words()), Arrays.asList(s.tags()), tfex.eos()));
		}
				
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);		
		// buildBaseline writes the model to sModelOut, which is read back with voc just below.
		PerceptronTrainer.buildBaseline(lTrain, sModelOut);

		int iTried = 0;
		int iRight = 0;

		SimpleWeights wvBest = new SimpleWeights(sModelOut, voc);
		DPTagger dptAvg = new DPTagger(wvBest, tfex, td, iBeam, 1);
		for (Derivation dGold : lTest) {
			Derivation dResp = dptAvg.tag(dGold.input());
			Point rsp = dGold.countMatching(dResp);
			iRight += rsp.fst;
			iTried += rsp.snd;
		}

		double dAccuracy = (double)iRight/iTried;
		System.err.format("Test accuracy is %1.4f%n", dAccuracy);
	}

	/**
	 * Runs the same baseline check, but the training and test sentences come from one-line
	 * bracketed trees, with terminal words and labels used as words and gold tags.
	 */
	public static void TrainTestTagBaselineFromCFT(String sTrain, String sTest, String sModelOut)
			throws IOException 
	{
		final int iBeam = 50;
		final int iMinFreq = 5;
		final int iOrder = 0; // baseline always uses order 0

		Vocabulary<String> voc = new Vocabulary<String>();
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new StrStrFeaturesFactory(voc));
		
		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		for (String sLine : new FileEnum(sTrain)) {
			Tree tree = new Tree(sLine);
			List<String> lsWords = new ArrayList<String>();
			List<String> lsTags = new ArrayList<String>();
			for (Terminal t : tree.terminals()) {
				lsWords.add(t.lex());
				lsTags.add(t.label());
			}
			lTrain.add(new Derivation(lsWords, lsTags, tfex.eos()));
		}
		
		ArrayList<Derivation> lTest= new ArrayList<Derivation>();
		for (String sLine : new FileEnum(sTest)) {
			Tree tree = new Tree(sLine);
			List<String> lsWords = new ArrayList<String>();
			List<String> lsTags = new ArrayList<String>();
			for (Terminal t : tree.terminals()) {
				lsWords.add(t.lex());
				lsTags.add(t.label());
			}
			lTest.add(new Derivation(lsWords, lsTags, tfex.eos()));
		}
				
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);		
		PerceptronTrainer.buildBaseline(lTrain, sModelOut);

		int iTried = 0;
		int iRight = 0;

		SimpleWeights wvBest = new SimpleWeights(sModelOut, voc);
		DPTagger dptAvg = new DPTagger(wvBest, tfex, td, iBeam, 1);
		for (Derivation dGold : lTest) {
			Derivation dResp = dptAvg.tag(dGold.input());
			Point rsp = dGold.countMatching(dResp);
			iRight += rsp.fst;
			iTried += rsp.snd;
		}

		double dAccuracy = (double)iRight/iTried;
		System.err.format("Test accuracy is %1.4f%n", dAccuracy);
	}
	
	/**
	 * Prints the number of distinct tags after stripping roots, then the tags in sorted order on
	 * one line, each followed by a space.
	 */
	public static void CountTags(String sMst) {
		Set<String> tagSet = new TreeSet<String>();
		for (DepTree dt : DepTree.ReadFromMST(sMst)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			for (String sTag : s.tags()) {
				tagSet.add(sTag);
			}
		}
		
		System.out.println(tagSet.size());
		for (String sTag : tagSet) {
			System.out.printf("%s ", sTag);
		}
		System.out.println();
	}

	/**
	 * Replaces each tree's POS tags with the aligned space-separated line and reprints the tree.
	 */
	public static void ReplacePosTags(String sMst, String sPosFile)
	{
		for (Pair<DepTree,String> pds : PairEnum.of(DepTree.ReadFromMST(sMst), new FileEnum(sPosFile))) {
			DepTree dt = pds.fst;
			String [] rgsPos = pds.snd.split(" ");
			dt.sentence().setPos(rgsPos);
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/**
	 * Finds positions where a tree can be cut. Position i counts as a split when no token before i
	 * has its head after i and no token after i has its head before i. Candidates run from 3 to
	 * length()-3, so trees shorter than 6 positions contribute none. Each tree's split positions
	 * print on one line, empty when there are none, and per-tag split rates follow on standard
	 * error.
	 */
	public static void CountDepSplits(String sMst)
	{
		int iNumSplits = 0;
		int iAvgSplit = 0;
		int iNumSplitSents = 0;
		Counter<String> tagCounts = new Counter<String>();
		Counter<String> allCounts = new Counter<String>();
		for (DepTree dt : DepTree.ReadFromMST(sMst)) {

			HashSet<Integer> sentSplits = new HashSet<Integer>(); 
			for (int i = 3; i < dt.length() - 2; i++) {
				boolean bSplit = true;
				for (int j = 0; j < i; j++) {
					if (dt.head(j) > i)
						bSplit = false;
				}
				if (bSplit) {
					for (int j = i+1; j < dt.length(); j++) {
						if (dt.head(j) < i)
							bSplit = false;
					}
				}
				if (bSplit) {
					iNumSplits++;
					// Adds the distance to the nearer end: in a 10-position tree, i = 3 adds 3 and
					// i = 6 adds 4. The sum is divided by the split count at the end.
					iAvgSplit += Math.min(i, dt.length() - i);
					sentSplits.add(i);
				}
				// Counts the tag at every candidate position, split or not, so each printed ratio
				// is splits over candidate occurrences of that tag.
				allCounts.increment(dt.sentence().tag(i));
			}

			System.out.println(TokUtils.appendTokens(sentSplits, " "));
			
			if (!sentSplits.isEmpty()) {
				for (int iSplit : sentSplits) {
					tagCounts.increment(dt.sentence().tag(iSplit));
				}
				iNumSplitSents++;
			}
		}
		for (String sTag : tagCounts.keySet()) {
			System.err.printf("%s\t%s\t%s\t%1.4f%n", sTag, tagCounts.count(sTag), allCounts.count(sTag), 
					(double)tagCounts.count(sTag)/allCounts.count(sTag));
		}
		
		System.err.println(iNumSplitSents);
		System.err.println(iNumSplits);
		System.err.printf("%1.4f%n", (double)iAvgSplit/iNumSplits);
	}
	
	/**
	 * Builds a VineCalculator from the training data and adjusts it to the target recall. It
	 * prints the recall and filter results on a second file, then the thresholds.
	 */
	public static void TestVine(String sTrain, String sToFilter, double dTarget)
	{
		VineCalculator vc = new VineCalculator(sTrain);
		vc.adjustToRecall(dTarget);
		
		System.err.printf("Recall: %s\t Filtered: %s%n", vc.testRecall(sToFilter), vc.testFilter(sToFilter));
		vc.printThresholds();
	}

	/**
	 * Scores existing response trees against gold trees using an aligned gold POS file, prefixing
	 * non-empty POS lines with ROOT as LoadAndTestDep does. Accuracy is printed as a percentage
	 * with two decimals.
	 */
	public static void EvaluateTreePair(String sRespMST, String sGoldMST, String sGoldPOS)
	{
		int iTried = 0;
		int iRight = 0;
		
		for (Pair<Pair<DepTree,DepTree>,String> ptt : PairEnum.of(PairEnum.of(DepTree.ReadFromMST(sGoldMST), DepTree.ReadFromMST(sRespMST)),
				new FileEnum(sGoldPOS))) 
		{
			DepTree tGold = ptt.fst.fst;
			DepTree tResp = ptt.fst.snd;
			
			String sGPos = "";
			if (!ptt.snd.isEmpty()) 
				sGPos = "ROOT " + ptt.snd;
			
			Point rsp = tGold.countMatchingHeads(tResp, sGPos);
			iRight += rsp.fst;
			iTried += rsp.snd;
		}
		
		double dAccuracy = (double)iRight/iTried;
		System.err.format("Accuracy = %s / %s = %1.2f%n", iRight, iTried, 100*dAccuracy);
	}

	/**
	 * Reports the average number of gold-tree features per word, using pair features limited to
	 * the 1800 most frequent words.
	 */
	public static void CountFeatures(String sTrees)
	{
		final int iKeepTopWords = 1800;
		
		List<DepTree> treeSet = new ArrayList<DepTree>();
		for (DepTree t : DepTree.ReadFromMST(sTrees)) {
			treeSet.add(t);
		}
		PairFeatureExtractor pfex = new PairFeatureExtractor(new FeatureFactory());
		
		// buildValidWordlist returns how many words it pruned and runs before any features are
		// extracted.
		int iDeleted = pfex.buildValidWordlist(treeSet, iKeepTopWords);
		System.out.printf("Pruned %s valid words%n", iDeleted);
		
		// A fresh PerceptronWV is passed in; only feature extraction from gold trees is used here.
		IDepParser parser = new ProjDepParser(new PerceptronWV(), pfex);
		
		int iNumWords = 0;
		int iNumFeats = 0;
		for (DepTree trGold : treeSet) {
			HashRealFV fvGold = parser.extractFeatures(trGold);
			// The root is excluded from the word count; the ratio is the summed l1 of feature
			// vectors over words.
			iNumWords += (trGold.length() - 1);
			iNumFeats += fvGold.l1();
		}
		System.err.printf("%s / %s = %s", iNumFeats, iNumWords, (double)iNumFeats / iNumWords);
	}
	
	/**
	 * Tests the maximum number of characters and words in a corpus
	 * @param sFile input corpus
	 */
	public static void MaxCharLen(String sFile)
	{
		int iMaxChar = 0;
		int iMaxWord = 0;
		// Starts at Integer.MAX_VALUE, which is what prints as the minimum if the file has no
		// lines.
		int iMinWord = Integer.MAX_VALUE;
		
		Counter<Integer> countCounter = new Counter<Integer>();
		
		for (String sLine : new FileEnum(sFile)) {
			if (sLine.toCharArray().length > iMaxChar)
				iMaxChar =sLine.toCharArray().length; 
			
			// Splitting an empty line on a space yields one empty string, so a blank line counts
			// as one word.
			int iWordCnt = sLine.split(" ").length;
			if (iWordCnt > iMaxWord)
				iMaxWord = iWordCnt;
			if (iWordCnt < iMinWord)
				iMinWord = iWordCnt;
			countCounter.increment(iWordCnt);
		}
		
		System.out.printf("Char: %s\tWord max: %s \t Word min: %s%n", iMaxChar, iMaxWord, iMinWord);
		for (Integer cnt : countCounter.sortedKeySet()) {
			System.out.printf("%s\t%s%n", cnt, countCounter.count(cnt));
		}
	}

	/**
	 * Prints each tree's tags as one space-separated line after stripping the root.
	 */
	public static void ExtratPosString(String sMstFile)
	{
		for (DepTree dt : DepTree.ReadFromMST(sMstFile)) {
			dt.stripRoot();
			System.out.println(TokUtils.appendTokens(dt.sentence().tags(), " "));
		}
	}
	
	/**
	 * Prints String.hashCode, the sum of each char times 31 raised to its distance from the end:
	 * ab gives 97*31+98 = 3105.
	 */
	public static void PrintJavaHashcode(String s)
	{
		System.out.println(s.hashCode());
	}
	
	/**
	 * Integer.hashCode is the int value itself, so -5 prints -5.
	 */
	public static void PrintIntegerHashcode(int i)
	{
		System.out.println((new Integer(i)).hashCode());
	}
}
