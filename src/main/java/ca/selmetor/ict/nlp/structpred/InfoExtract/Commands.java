/*
 * Static command entry points for an information-extraction toolkit: converting and editing Brat
 * annotation directories, training and running sequence taggers and aspect taggers built from an
 * NERConfig, scoring tagged spans, searching feature vectors for nearest neighbours, cleaning text
 * that arrives on standard input, and converting word-vector and lexicon files. Each command
 * stands alone and is driven entirely by its arguments. The only shared field is the root logger.
 * Commands that tag always build the NERConfig and call loadWeights before using its tagger, and
 * file-writing commands create their output directory first when it is missing. Text is usually
 * read through FileEnum and written as UTF-8 through ItWriter.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.Collections.BrownClusterMap;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.FrequencyMapper;
import ca.selmetor.ict.nlp.structpred.Common.Collections.HuffmanTree;
import ca.selmetor.ict.nlp.structpred.Common.Collections.KBestCollector;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairSndComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Collections.StringNormalizer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.BratDoc;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileUtility;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.IOnlineLearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Pegasos;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.ExpTable;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PassAggressTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PerceptronTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.SentenceSplitter;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.SimpleTokenizer;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.Token;
import ca.selmetor.ict.nlp.structpred.Common.Util.FeatUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;
import ca.selmetor.ict.nlp.structpred.Common.Util.ListEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.MsgLenProtocol;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;
import ca.selmetor.ict.nlp.structpred.Deep.Word2Vec;
import ca.selmetor.ict.nlp.structpred.Deep.Word2VecMap;
import ca.selmetor.ict.nlp.structpred.Deep.Word2VecMaps;
import ca.selmetor.ict.nlp.structpred.entitylink.DictionaryEntry;
import ca.selmetor.ict.nlp.structpred.entitylink.MiniDictionary;
import ca.selmetor.ict.nlp.tokenizer.AbstractTokenizer;
import ca.selmetor.ict.nlp.tokenizer.TextDocument;
import ca.selmetor.ict.nlp.tokenizer.TokenizedDocument;
import ca.selmetor.ict.nlp.tokenizer.Tokenizer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Every member is static, so the class is never instantiated; each public method takes plain
 * strings and numbers, which lets it be called as a standalone command.
 */
public class Commands {

    /**
     * Root logger; it is used only for the load and tag timings in TagAndPlankFixNoUser, while the
     * other commands report on standard output or standard error.
     */
    public static final Logger
	log = Logger.getRootLogger();
    
    // Manipulate and process Brat dirs, between labels
    // and other tasks.
    // -----------------------------------

    public static void CountSpans(String sBratDir)
    {
        // Adds one for each pair that sentAnnotatedSpans yields across every document in the
        // directory, then prints only the grand total.
        int iSpans = 0;
        for (BratDoc b : BratDoc.listBratDocs(sBratDir)) {
            for (Pair<Integer, SpanLabel<String>> pil : b.sentAnnotatedSpans()) {
                ++iSpans;
            }
        }
        System.out.println(iSpans);
    }

    /**
     * Load a CoNLL formatted data file (BIO labelling)
     * and convert it to BratDir format
     * plus labelled entities and / or other spans
     * @param sInFile
     * @param sBratDir
     * @throws IOException
     */
    public static void CoNLL2Brat (String sInFile, String sBratDir)
	    throws IOException
    {
        // Build brat directory
	    Counter<String> counter = new Counter<String>();
        // mkdirs also creates any missing parent directories, so a nested output path works
        // without preparation.
        File bratDir = new File(sBratDir);
        if (!bratDir.exists()) {
            bratDir.mkdirs();
        }

        FileEnum fe = new FileEnum(sInFile, "UTF8");

        int iNum = 0;
        // The CRF++-style reader is given "%EOS%" as its marker, and each list it yields becomes
        // one Brat document whose entries are that document's sentence derivations.
        for (List<Derivation> ld : Derivation.ReadDocFromCRFpp(fe, "%EOS%")) {
            // Output files are numbered in read order and zero-padded to four digits, e.g. the
            // eighth document (iNum 7) becomes 0007.txt.
            File file = new File(sBratDir, String.format("%04d.txt", iNum));
            List<List<SpanLabel<String>>> labels = new ArrayList<List<SpanLabel<String>>>();
            List<String> seqs = new ArrayList<String>();

            for (Derivation d : ld) {
                // XXX: work only with BIO taggings
                d = d.convertBIO2SemiMarkov();
                // Spans are built with "O" as the outside label, and the sentence text is the
                // input tokens joined by single spaces, so span offsets refer to that spacing.
                labels.add(d.toSpanLabelList("O"));
                seqs.add(TokUtils.appendTokens(d.input().inSeq(), " "));
                for (Operation op : d.ops()) {
                    // Only operations that are not no-ops and whose target is not "O" are counted,
                    // so the printed table totals the real labels across all documents.
                    if (!op.isNoOp() && !op.tgt().equals("O"))
                        counter.increment(op.tgt());
                }
            }
            BratDoc bd = new BratDoc(file.getPath(), seqs, labels);
            bd.saveAs(file, true);
            ++iNum;
        }
        System.out.println(counter.prettyPrint());
    }

    // Manipulate files (typically in-place and via pipe)
    // -------------------------------------------------
    public static void UTF8Repair()
	    throws UnsupportedEncodingException {
        // Reads standard input as windows-1252 and writes UTF-8, so every line is re-encoded even
        // when the cleanup below leaves it unchanged.
        PrintStream out = ItWriter.encoded(System.out, "UTF8");
        PrintStream err = ItWriter.encoded(System.err, "UTF8");
        for (String sLine : new FileEnum("STDIN", "windows-1252")) {
            String sOrig = sLine;
            // The pattern matches a literal backslash followed by t, so escaped tabs are removed
            // before unescaping and cannot turn into real tab characters that would shift the
            // fields.
            sLine = sLine.replaceAll("\\\\t", "");
            sLine = StringEscapeUtils.unescapeJava(sLine);
            // Removes every carriage return and line feed; the pattern also matches the empty
            // string, but replacing empty with empty changes nothing.
            sLine = sLine.replaceAll("\r*\n*", "");
            // A non-empty line whose first tab field is empty, e.g. "\tfoo", goes only to the
            // error stream as deleted; an empty line is still written to the output.
            if (!sLine.isEmpty() && sLine.split("\t", -1)[0].isEmpty()) {
                err.println("[deleted] "+sOrig);
            } else {
                out.println(sLine);
                // A line that is kept but altered is reported on the error stream with both its
                // old and new forms.
                if (!sLine.equals(sOrig)) {
                    err.println("[changed] `" + sOrig + "' to '"+sLine+"'");
                }
            }
        }
    }

    /**
     * Replaces the placeholder words NUMBER and URL on standard input with a literal number and a
     * literal URL, writing UTF-8 to standard output.
     */
    public static void RenormalizeForArk()
	    throws UnsupportedEncodingException {
        String sLine;
        PrintStream out = ItWriter.encoded(System.out, "UTF8");
        for (String sLine0 : new FileEnum("STDIN", "UTF8")) {
            sLine = sLine0;
            // The \b anchors restrict the match to whole words, so "NUMBER" becomes "000" while
            // "NUMBERS" is left unchanged.
            sLine = sLine.replaceAll("\\bNUMBER\\b", "000");
            sLine = sLine.replaceAll("\\bURL\\b", "http://www.url.com");
            out.println(sLine);
        }
        out.close();
    }

    /**
     * Transfers tags from one tokenization to another: field 0 holds space-separated tokens, field
     * 1 their tags, field 3 the target tokens, and the output is one tag per target token.
     */
    public static void CheckArkTok()
	    throws UnsupportedEncodingException {
        PrintStream out = ItWriter.encoded(System.out, "UTF8");
        PrintStream err = ItWriter.encoded(System.err, "UTF8");
        for (String sLine : new FileEnum("STDIN", "UTF8")) {
            // Each line needs at least four tab fields, otherwise reading rgsToks[3] throws
            // ArrayIndexOutOfBoundsException.
            String[] rgsToks = sLine.split("\t");
            // When both token strings are identical, the tags from field 1 are printed unchanged
            // and no alignment is done.
            if (rgsToks[0].equals(rgsToks[3])) {
                out.println(rgsToks[1]);
                continue;
            }

            List<String> arkToks = Arrays.asList(TokUtils.whiteSpaceTokenize(rgsToks[0]));
            List<String> srcToks = Arrays.asList(TokUtils.whiteSpaceTokenize(rgsToks[3]));
            List<String> arkTags = Arrays.asList(TokUtils.whiteSpaceTokenize(rgsToks[1]));
            List<String> srcTags = new ArrayList<String>();

            int i = 0, j = 0;
            String buf = "", tag = "";
            List<String> tagBuf = new ArrayList<String>();
            List<String> tokBuf = new ArrayList<String>();

            // Alignment concatenates tagged tokens into buf until it spells the current target
            // token; the tags of all tokens merged into one target token are reduced to one with
            // tagFight.
            while (i < srcToks.size() && j < arkToks.size()) {
                buf += arkToks.get(j);
                tagBuf.add(arkTags.get(j));
                tokBuf.add(arkToks.get(j));
                tag = tagFight(tag, arkTags.get(j), buf);
                if (buf.equals(srcToks.get(i))) {
                    srcTags.add(tag);
                    ++i;
                    ++j;
                    // When more than one tagged token had to be merged to match a target token,
                    // the merge and the tag it chose are logged.
                    if (tagBuf.size() > 1) {
                        err.println("[Resolved] "+"|"+TokUtils.appendTokens(tokBuf, " ") +"|||"
                                + TokUtils.appendTokens(tagBuf, " ")+"| as "+tag);
                    }
                    buf = "";
                    tag = "";
                    tagBuf.clear();
                    tokBuf.clear();
                } else {
                    // While buf is still a prefix of the target token, the next tagged token is
                    // consumed; otherwise the target token gets "," and the tokens already held in
                    // buf are dropped.
                    if (srcToks.get(i).startsWith(buf)) {
                        ++j;
                    } else {
                        // Here j is not advanced, so the current tagged token is retried against
                        // the next target token. Example: targets [ab, c] and tagged [a, bc]: "a"
                        // is a prefix and j moves on, "abc" fails so "ab" gets ",", then "bc"
                        // fails against "c", and the output is ", ,".
                        err.println("[Replace] "+srcToks.get(i)+ "-> ,");
                        srcTags.add(",");
                        buf = "";
                        tag = "";
                        tagBuf.clear();
                        tokBuf.clear();
                        ++i;
                    }
                }
            }
            // The loop stops as soon as either token list runs out, and this check, active only
            // with assertions enabled, requires exactly one tag per target token.
            assert (srcToks.size() == srcTags.size());
            out.println(TokUtils.appendTokens(srcTags, " "));
        }
        out.close();
        err.close();
    }


    /**
     * Returns whichever tag appears later in the priority string; an empty prev always yields
     * next, and ties yield next. Example: prev N (index 19) and next V (index 22) gives V.
     */
    private static String tagFight(String prev, String next, String buf) {
	    if (prev.isEmpty()) {
	        return next;
        }
        String priority = ",G~E&$U@#DOPTXY!RAZN^SVLM";
        // indexOf does a substring search, so a tag absent from the string gets -1, which loses to
        // every listed tag once assertions are disabled.
        int iPrev = priority.indexOf(prev);
        int iNext = priority.indexOf(next);
        assert(iPrev >= 0) : "Error, could not find "+prev;
        assert(iNext >= 0) : "Error, could not find "+next;
        if (iPrev > iNext)
            return prev;
        else
            return next;
    }

    // Configuration operations
    // --------------------------------------------------

    public static void PrintDefaultConfig(String sOutFile) {
        // Writes the built-in default NERConfig to sOutFile, giving a starting point that the
        // training commands can read back.
        NERConfig.saveDefault(sOutFile);
    }

    // Tagging operations
    // --------------------------------------------------

    public static void TrainClassifier(String sConfigFile, int iCurFold, int iMaxFolds, String sModelOut)
            throws IOException {

        // Builds the classifier from the config file and trains on fold iCurFold out of iMaxFolds,
        // saving the model under sModelOut.
        BOWClassifier classifier = new BOWClassifier(sConfigFile);
        classifier.crossFoldTrain(iCurFold, iMaxFolds, sModelOut);

    }


    /**
     * Prints each fixed sample twice, once with newline preservation on and once off, so CRLF and
     * LF handling can be compared by eye, first as token text and then as token types.
     */
    public static void TokenizationStub() {
        for (boolean preserve_nl : Arrays.asList(true, false)) {
            System.out.println("===");
            System.out.println("preserve_nl="+preserve_nl);
            SimpleTokenizer toker = new SimpleTokenizer(preserve_nl);

            System.out.println("===");
            System.out.println(TokUtils.appendTokens(toker.tokenize("This is a test."), " "));
            System.out.println(TokUtils.appendTokens(toker.tokenize("This is\r\n a test.\r\n\r\n"), " "));
            System.out.println(TokUtils.appendTokens(toker.tokenize("This is\n a test.\n\n"), " "));

            System.out.println("===");
            System.out.println(TokUtils.appendTokens(Token.types(toker.tokenize("This is a test.")), " "));
            System.out.println(TokUtils.appendTokens(Token.types(toker.tokenize("This is\r\n a test.\r\n\r\n")), " "));
            System.out.println(TokUtils.appendTokens(Token.types(toker.tokenize("This is\n a test.\n\n\n\n\n\n\n\n")), " "));
        }
    }

    /**
     * Round trip through the derivation format: each sentence is printed with its terms and
     * categories, converted to a Derivation and back, and the results are written to sOutFile, so
     * comparing that file with the input shows what the conversion loses.
     */
    public static void TestAspectReadWrite(String sTrainFile, String sOutFile) {
        List<AspectSentence> sents = AspectSentence.ReadFromXML(sTrainFile);

        SimpleTokenizer toker = new SimpleTokenizer();
        NERConfig config = NERConfig.Default();
        // One bridge, built from the shared tokenizer and the default config, serves both
        // directions of the conversion for every sentence.
        AspectSentence.DerivationBridge bridge = new AspectSentence.DerivationBridge(toker, config);

        System.err.printf("Read %s sentences.%n", sents.size());

        List<AspectSentence> processed = new ArrayList<AspectSentence>();
        for (AspectSentence s : sents) {
            System.out.println(s.getText());
            System.out.println(TokUtils.appendTokens(toker.tokenize(s.getText()), " "));
            for (AspectTerm t : s.getTerms()) {
                System.out.println("\t" + t);
            }
            for (AspectCategory c : s.getCategories()) {
                System.out.println("\t" + c);
            }
            Derivation d = bridge.toDerivation(s);
            AspectSentence ps = bridge.toAspectSentence(s.getId(), s.getText(), d);
            processed.add(ps);
        }

        AspectSentence.WriteToXML(processed, sOutFile);
    }

    /**
     * Reports sentence, term-token and term-type counts on standard error, then lists the ten most
     * frequent term types.
     */
    public static void AspectStats(String sTrainFile) {
        List<AspectSentence> sents = AspectSentence.ReadFromXML(sTrainFile);
        System.err.println("Sentences: "+sents.size());

        Counter<String> termCounter = new Counter<String>();
        int iNumTermTokens = 0;
        for (AspectSentence s : sents) {
            for (AspectTerm t : s.getTerms()) {
                // Terms are lowercased before counting, so "Pizza" and "pizza" count as one type.
                termCounter.increment(t.getTerm().toLowerCase());
                ++iNumTermTokens;
            }
        }
        System.err.println("Term tokens: "+iNumTermTokens);
        System.err.println("Term types: "+termCounter.numTypes());

        // The counter is pruned to its ten most frequent entries first, and only those are sorted
        // by count, highest first, using the reversed second-field comparator.
        termCounter.pruneToTopK(10);
        List<Pair<String, Integer>> sorted = new ArrayList<Pair<String, Integer>>();
        for (String t : termCounter.keySet()) {
            sorted.add(Pair.of(t, termCounter.count(t)));
        }
        Collections.sort(sorted, Collections.reverseOrder(new PairSndComparer <String, Integer>() ));
        for (Pair<String, Integer> psi : sorted) {
            System.err.println(psi.fst+" : "+psi.snd);
        }
    }

    /**
     * Converts every XML sentence to a gold Derivation and trains the tagger held by the config
     * with the learner named in config.alg, saving weights under sModelOut.
     */
    public static void TrainAspectTagger(String sTrainFile, String sNERConfig, String sModelOut) throws IOException {
        List<AspectSentence> sents = AspectSentence.ReadFromXML(sTrainFile);
        System.err.printf("Read %s sentences.%n", sents.size());

        NERConfig config = new NERConfig(sNERConfig);

        SimpleTokenizer toker = new SimpleTokenizer();
        AspectSentence.DerivationBridge bridge = new AspectSentence.DerivationBridge(toker, config);

        List<Derivation> lTrain = new ArrayList<Derivation>();
        for (AspectSentence s : sents) {
            lTrain.add(bridge.toDerivation(s));
        }

        // Train the tagger
        DPTagger tagger = config.tagger;
        System.err.printf("%s training with %s iterations%n", config.alg, config.iPercepIt);

        IEvaluator eval = new AccEvaluator();
        Pair<Integer, Double> pid = null;

        if (config.alg == NERConfig.Alg.percep) {
            IOnlineLearner lrn = new Perceptron(config.iInitWvSize);
            // The training list is passed as both the training and the evaluation set, so the
            // reported best accuracy is measured on the training sentences.
            pid = PerceptronTrainer.train(tagger, lrn, lTrain, lTrain, config.iPercepIt, eval, sModelOut);
        } else if (config.alg == NERConfig.Alg.mira) {
            // MIRA and Pegasos both take config.dLambda and run through the passive-aggressive
            // trainer; only the perceptron uses PerceptronTrainer.
            IOnlineLearner lrn = new Mira(config.iInitWvSize, config.dLambda, 1e-8);
            pid = PassAggressTrainer.train(tagger, lrn, lTrain, lTrain, config.iPercepIt, eval, sModelOut);
        } else if (config.alg == NERConfig.Alg.pegasos) {
            IOnlineLearner lrn = new Pegasos(config.iInitWvSize, config.dLambda);
            pid = PassAggressTrainer.train(tagger, lrn, lTrain, lTrain, config.iPercepIt, eval, sModelOut);
        }

        // Remove the serialized object file
        (new File (sModelOut+".obj")).delete();
        System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
    }

    /**
     * Tags every sentence of an XML file with a trained model and writes the predicted terms back
     * out as XML.
     */
    public static void AspectTag(String sNERConfig, String sModelFile, String sTestFile, String sOutFile) throws IOException {
        List<AspectSentence> sents = AspectSentence.ReadFromXML(sTestFile);
        System.err.printf("Read %s sentences.%n", sents.size());

        // Load the tagger
        NERConfig config = new NERConfig(sNERConfig);
        // Weights must be loaded into the config before its tagger is read, since the tagger used
        // below is the one held by the config.
        config.loadWeights(sModelFile);
        DPTagger tagger = config.tagger;

        // Test it
        SimpleTokenizer toker = new SimpleTokenizer();
        AspectSentence.DerivationBridge bridge = new AspectSentence.DerivationBridge(toker, config);

        List<AspectSentence> toRet = new ArrayList<AspectSentence>();
        for (AspectSentence s : sents) {
            // The gold conversion is used only for its input; tag() predicts from that input
            // alone, so any terms already in the test file do not affect the output.
            Derivation orig = bridge.toDerivation(s);
            Derivation out = tagger.tag(orig.input());
            toRet.add(bridge.toAspectSentence(s.getId(), s.getText(), out));
        }

        AspectSentence.WriteToXML(toRet, sOutFile);
    }

    /**
     * Prints each sentence whose term set differs between gold and response, marking every term,
     * then reports sentence-level exact-match accuracy.
     */
    public static void AspectErrors(String sGoldFile, String sRespFile) throws IOException {
        SimpleTokenizer toker = new SimpleTokenizer();
	    List<AspectSentence> lGold = AspectSentence.ReadFromXML(sGoldFile);
	    List<AspectSentence> lResp = AspectSentence.ReadFromXML(sRespFile);
		PrintStream out = ItWriter.encoded(System.out, "UTF8");

		int iTried = 0, iRight = 0;
        // XXX: currently ignoring categories
		for (Pair<AspectSentence, AspectSentence> paa : PairEnum.of(lGold, lResp)) {
		    String sText = paa.fst.getText();
            // TreeSets use AspectTerm's own ordering, so duplicate terms collapse and set equality
            // depends on that ordering rather than on list order.
            Set<AspectTerm> gold = new TreeSet<AspectTerm>(paa.fst.getTerms());
            Set<AspectTerm> resp = new TreeSet<AspectTerm>(paa.snd.getTerms());

            if (!gold.equals(resp)) {
                out.println(sText);
                out.println(TokUtils.appendTokens(toker.tokenize(sText), " "));
                Set<AspectTerm> all = new TreeSet<AspectTerm>(gold);
                all.addAll(resp);
                // Each term in the union is marked [correct] when in both sets, [prec] when found
                // only in the response and [rec] when found only in gold; a term drawn from the
                // union is always in at least one set.
                for (AspectTerm t : all) {
                    out.print("\t");
                    if (resp.contains(t) && gold.contains(t)) {
                        out.println(t.printNoPolarity() + " [correct]");
                    } else if (resp.contains(t) && !gold.contains(t)) {
                        out.println(t.printNoPolarity() + " [prec]");
                    } else if (!resp.contains(t) && gold.contains(t)) {
                        out.println(t.printNoPolarity() + " [rec]");
                    } else {
                        System.err.println("Error!");
                        System.exit(1);
                    }
                }
                out.println();
            } else {
                ++iRight;
            }
            ++iTried;
        }
        // Example: 45 exact matches out of 60 prints 75.00%; with no sentences the double division
        // gives NaN.
        System.err.printf("Sentence-level accuracy: %s / %s = %1.2f%%%n", iRight, iTried, 100.0 * iRight / iTried);
    }

    // Tagging operations (IE)
    // --------------------------------------------------
    /**
     * Train a sequence tagger using a config file.
     * @param sConfigFile
     * @param iCurFold
     * @param iMaxFolds
     * @param sModelOut
     * @throws Exception
     */
    public static void TrainTagger (
            String sConfigFile,
            int iCurFold,
            int iMaxFolds,
            String sModelOut)
	    throws Exception {

        // Reads the sequence-tagger config and trains on fold iCurFold of iMaxFolds, saving the
        // model under sModelOut.
        NERConfig nerConfig = new NERConfig(sConfigFile);
        nerConfig.crossFoldTrain(iCurFold, iMaxFolds, sModelOut);

    }

    /**
     * Use a tagger to make predictions on a
     * directory of files, using a specific config.
     * @param sConfigFile
     * @param sModelFile
     * @param sInDir
     * @param sOutDir
     * @throws IOException
     */
    public static void RunTagger(
            String sConfigFile,
            String sModelFile, 
            String sInDir,
            String sOutDir)
	    throws IOException {

        // Loads the model into the config, then passes every .txt file in sInDir and the output
        // directory to the config's evaluate method.
        NERConfig conf = new NERConfig(sConfigFile);
        conf.loadWeights(sModelFile);
        List<File> inFiles = FileUtility.listDirectory(new File(sInDir), ".txt");
        File outDir = new File(sOutDir);
        if (!outDir.exists())
            outDir.mkdirs();
        conf.evaluate(inFiles, outDir);
    }

    
    /**
     * Use the tagger and fix some artifacts
     * of our dataset
     * @param sConfigFile
     * @param sModelFile
     * @param sInDir
     * @param sOutDir
     * @throws IOException
     */
    public static void TagAndPlankFix(
            String sConfigFile,
            String sModelFile, 
            String sInDir,
            String sOutDir)
	    throws IOException {
        
    	// Tags each .txt file, then rewrites labels around @USER tokens before saving the Brat
    	// document under the same file name.
    	NERConfig conf = new NERConfig(sConfigFile);
        conf.loadWeights(sModelFile);
        List<File> inFiles = FileUtility.listDirectory(new File(sInDir), ".txt");
        File outDir = new File(sOutDir);
        if (!outDir.exists())
            outDir.mkdirs();
        for (File file : inFiles) {
            BratDoc doc = conf.evaluate(file);
            // The first pattern is matched against span text and the second against the label, so
            // this removes every label, of any type, whose span contains @USER as a whole
            // space-separated token, e.g. a PER span "@USER Smith".
            doc.deleteLabelsMatching("(^|.* )@USER($| .*)", ".*");
            // Then every @USER is labelled PER, so after the deletion above each @USER carries
            // exactly this label.
            doc.addLabelsMatching("@USER", "PER");
            doc.saveAs(new File(outDir, file.getName()), true);
        }
    }

    /**
     * Use the tagger, but don't fix the artifacts.
     * @param sConfigFile
     * @param sModelFile
     * @param sInDir
     * @param sOutDir
     * @throws IOException
     */
    public static void TagAndPlankFixNoUser(
            String sConfigFile,
            String sModelFile, 
            String sInDir,
            String sOutDir)
	    throws IOException {

        // Times model loading and tagging separately; the millisecond difference divided by 1000.0
        // is logged in seconds, e.g. 2350 ms gives 2.35.
        long start = System.currentTimeMillis();

        NERConfig conf = new NERConfig(sConfigFile);
        conf.loadWeights(sModelFile);

        long end = System.currentTimeMillis();
        log.info("Time to load models: "+(end - start) / 1000.0);
        start = end;


        // Unlike TagAndPlankFix, documents are saved exactly as tagged, with no @USER label
        // rewriting.
        List<File> inFiles = FileUtility.listDirectory(new File(sInDir), ".txt");
        File outDir = new File(sOutDir);
        if (!outDir.exists())
            outDir.mkdirs();
        for (File file : inFiles) {
            BratDoc doc = conf.evaluate(file);
            doc.saveAs(new File(outDir, file.getName()), true);
        }

        end = System.currentTimeMillis();
        log.info("Time to tag: " + (end - start) / 1000.0);

    }

    /**
     * Used to prepare Plank data:
     * map numbers to NUMBER tokens
     * and delete MISC labels.
     * @param sInDir
     * @param sOutDir
     * @throws IOException
     */
    public static void PlankifyBrat(
            String sInDir, 
            String sOutDir) 
	    throws IOException {

        // Writes a copy of every Brat document in sInDir with its MISC labels removed and
        // number-like tokens replaced.
        File outDir = new File(sOutDir);
        if (!outDir.exists())
            outDir.mkdirs();

        for (BratDoc doc : BratDoc.listBratDocs(sInDir)) {
            // Any span text matches ".*", so this removes every MISC label regardless of its
            // words.
            doc.deleteLabelsMatching(".*", "MISC");
            // The first alternative covers a digit followed by one or more digits, commas, hyphens
            // or periods (the range from comma to period), e.g. 12, 3.5 or 1,000; the second
            // covers single digits 0, 1, 3 and 5 to 9 only.
            doc.replaceToken("[0-9][0-9,-.][0-9,-.]*|[0135-9]", "NUMBER");
            doc.saveAs(new File(outDir, new File(doc.getTxtFile()).getName()), true);
        }
    }

    /**
     * Delete the PER labels on @USER tokens.
     * @param sInDir
     * @param sOutDir
     * @throws IOException
     */
    public static void StripUserFromBrat(
            String sInDir,
            String sOutDir)
	    throws IOException {

        // Writes a copy of every Brat document with PER labels on the exact span text @USER
        // removed; the file name is kept.
        File outDir = new File(sOutDir);
        if (!outDir.exists())
            outDir.mkdirs();
        for (BratDoc doc : BratDoc.listBratDocs(sInDir)) {
            doc.deleteLabelsMatching("@USER", "PER");
            doc.saveAs(new File(outDir, new File(doc.getTxtFile()).getName()), true);
        }
    }

    // Training utilities
    // --------------------------------------------------
    /**
     * Train a dictionary NER by just cutting entities up into 
     * multiple dictionaries by label.
     * @param sBratDir
     * @param sOutDir
     * @throws IOException
     */
	public static void TrainDictionaryNER(
			String sBratDir,
			String sOutDir)
	    throws IOException {

        int iMinFreq = 0;
        // The mapper records every label seen for each distinct span text across all documents.
        FrequencyMapper<String, String> freqmap = new FrequencyMapper<String, String>();
        for (BratDoc doc : BratDoc.listBratDocs(sBratDir)) {
            for (List<SpanLabel<String>> labels : doc.getSpans()) {
                for (SpanLabel<String> label : labels) {
                    freqmap.put(label.src(), label.label());
                }
            }
        }

        File outDir = new File(sOutDir);
        if (!outDir.exists())
            outDir.mkdirs();

        // The built map gives each span text one label, so each text is written once, to the file
        // for that label.
        Map<String, String> labels = freqmap.buildMap(0);
        Map<String, PrintWriter> outs = new HashMap<String, PrintWriter>();
        for (Map.Entry<String, String> pss : labels.entrySet()) {
            String sWord = pss.getKey();
            String sLabel = pss.getValue();
            // Writers are opened lazily, one per label, each in a file named exactly after the
            // label string, and all are closed at the end.
            PrintWriter out = outs.get(sLabel);
            if (out == null) {
                out = ItWriter.getStream(new File(outDir, sLabel).getPath(), "UTF8");
                outs.put(sLabel, out);
            }
            out.println(sWord);
        }
        for (PrintWriter out : outs.values()) {
            out.close();
        }
    }

    // Evaluation of tagged spans
    // --------------------------------------------------

    public static void EvaluateBratFiles(String sGoldDir, String sRespDir) throws IOException {
        // Passes a null output file, so the evaluation runs without its result being written to a
        // file.
        EvaluateBratFiles0(sGoldDir, sRespDir, null);
    }
    
    
    /**
     * Computes the evaluation summary over matching gold and response Brat directories and writes
     * it to sOutFile only when a file name is given.
     */
    public static void EvaluateBratFiles0(String sGoldDir, String sRespDir, String sOutFile) 
	    throws IOException {

        String result = BratDoc.EvaluateBratFiles(sGoldDir, sRespDir);
        if (sOutFile != null) {
            PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
            out.println(result);
            out.flush();
            out.close();
        }
    }


    /**
     * Prints micro-averaged counts and scores for each entity type, one line per type in
     * alphabetical order.
     */
    public static void EvaluateBratFilesByType(String sGoldDir, String sRespDir) throws IOException {
        Map<String, PrecRec> precRecs = BratDoc.EvaluateBratFilesByType(sGoldDir, sRespDir);

        // Compute max entity name length
        int iMaxLen = 0;
        for (String type : precRecs.keySet()) {
            // Example: types LOC and PERSON give iMaxLen 6, so every name is padded to 7
            // characters and the scores line up in one column.
            if (type.length() > iMaxLen)
                iMaxLen = type.length();
        }

        // Print entity names, records, scores, sorted
        for (String type : new TreeSet<String>(precRecs.keySet())) {
            PrecRec pr = precRecs.get(type);
            System.out.printf("%s => %s %s%n",
                    WordUtils.padRight(type, iMaxLen + 1),
                    pr.microRecord(), pr.microScore());
        }
    }

    // Output methods
    // --------------------------------------------------
    public static void BratToListFields(String sBratDir, String sOutDir) throws IOException {
        // Two passes over the directory: the first gathers every label so that each output file
        // lists the same keys in the same sorted order, including keys with no spans.
        File outDir = new File(sOutDir);
        if (!outDir.exists())
            outDir.mkdirs();
        
        // Find keys
        Set<String> keys = Generics.newTreeSet();
        for (BratDoc doc : BratDoc.listBratDocs(sBratDir)) {
            for (List<SpanLabel<String>> sentSpans : doc.getSpans()) {
                for (SpanLabel<String> span : sentSpans) {
                    keys.add(span.label());
                }
            }
        }

        System.err.println("Found keys: "+keys);

        // Print files
        for (BratDoc doc : BratDoc.listBratDocs(sBratDir)) {
            Map<String, List<String>> fields = Generics.newTreeMap();
            for (String key : keys) {
                fields.put(key, new ArrayList<String>());
            }
            Map<String, Set<String>> dupes = Generics.newTreeMap();
            for (String key : keys) {
                dupes.put(key, new TreeSet<String>());
            }

            for (List<SpanLabel<String>> sentSpans : doc.getSpans()) {
                for (SpanLabel<String> span : sentSpans) {
                    // Deduplicate ignoring case
                    if (!dupes.get(span.label()).contains(span.src().toLowerCase())) {
                        fields.get(span.label()).add(span.src());
                        dupes.get(span.label()).add(span.src().toLowerCase());
                    }
                }
            }

            PrintWriter out = ItWriter.getStream(new File(sOutDir, new File(doc.getTxtFile()).getName()).getAbsolutePath(), "UTF8");
            for (String key : keys) {
                List<String> list = fields.get(key);
                if (list.isEmpty()) {
                    out.println(key+" : [Empty]");
                } else {
                    // Values are sorted case-sensitively and joined with " ||| "; a key with no
                    // values prints as [Empty].
                    Collections.sort(list);
                    out.println(key+" : "+TokUtils.appendTokens(list, " ||| "));
                }
            }
            // The document's sentence lines follow the key list, so each output file pairs the
            // extracted fields with the text they came from.
            for (String line : doc.getSeqs()) {
                out.println(line);
            }
            out.close();
        }

    }

    // Integration with other programs
    // --------------------------------------------------
    public static void NERClient(
            String sInDir,
            int iPort,
            int iMaxFiles)
    {
        // Sends each file's trimmed text to a tagging server on localhost and prints every
        // newline-separated line of each reply.
        String sHost = "localhost";
        try {
            Socket socket = new Socket(sHost, iPort);
            MsgLenProtocol proto = new MsgLenProtocol(socket);

            int iNumFiles = 0;
            for (String sFile : BratDoc.listTxtFiles(sInDir)) {
                System.out.println(sFile);
                String sContents = FileEnum.readFile(new File(sInDir, sFile).getPath()).trim();
                // MsgLenProtocol exchanges one message per file, so each send is followed by its
                // receive before the next file is read.
                proto.send(sContents);

                String sTags = proto.receive();
                for (String sTag : TokUtils.newlineTokenize(sTags)) {
                    System.out.println(sTag);
                }

                // The file count is increased and checked only after a file's reply has been
                // printed.
                if (++iNumFiles > iMaxFiles) {
                    break;
                }
            }
            proto.close();
            socket.close();
        } catch (UnknownHostException e1) {
            // Either connection failure prints a message and ends the JVM with status 1.
            System.err.println("Don't know about host: " + sHost);
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Couldn't get I/O for the connection to: " + sHost+":"+iPort);
            System.exit(1);
        }
    }
    
    // Low-level vector methods
    // -------------------------------------------------
    public static void DecodeFeatures(String sFeatFile, String sModelFile)
	    throws UnsupportedEncodingException {

        // Turns lines of "label, tab, integer features" into readable form using the feature names
        // stored with a model.
        Vocabulary<String> fvoc = new Vocabulary<String>();
        // The weights object is not kept; the constructor is called for its effect on fvoc, which
        // toReadable then uses to map feature ids to names.
        new SimpleWeights(sModelFile, fvoc);

        PrintStream out = ItWriter.encoded(System.out, "UTF8");

        for (String sLine : new FileEnum(sFeatFile, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            IntFeatures f = new IntFeatures(rgsToks[1]);
			out.println(rgsToks[0] + "\t" + f.toReadable(fvoc));
        }
    }
   
    /**
     * Writes one line per annotated span: a context string and the span's unit-length weighted
     * feature vector, both taken from the loaded model.
     */
    public static void PrintEntityVectors(
            String sNerConfig,
            String sModel,
            String sBratDir,
            String sOutFile,
            String ... lsFiltList)
	    throws IOException {
        // The trailing arguments are parsed as integers and handed to FeatUtils.filterOut, which
        // takes them out of each vector before normalization.
        List<Integer> filt = new ArrayList<Integer>();
        for (String si : lsFiltList) {
            filt.add(Integer.parseInt(si));
        }

        NERConfig conf = new NERConfig(sNerConfig);
        conf.loadWeights(sModel);

        PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
        for (BratDoc doc : BratDoc.listBratDocs(sBratDir)) {
            for (Pair<Integer, SpanLabel<String>> pil : doc.sentAnnotatedSpanList()) {
                List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(doc.getSeqs().get(pil.fst)));
                // The vector is built for the span in the context of its whole sentence, with "O"
                // as the outside label.
                IFeatures f = conf.getWeightedFeatureVector(doc.getSeqs().get(pil.fst), pil.snd, "O");
                f = FeatUtils.filterOut(f, filt);
                // Normalize to unit length
                f = f.scalarMultiply(1.0 / Math.sqrt(f.squaredNorm()));
                String sf = FeatUtils.printFeatures(f, "%1.4e");
                // Context is two tokens on each side of the span, with "%EOS%" passed as padding,
                // e.g. "0003.txt:2:.. in the [New York:LOC] last week ..".
                out.printf("%s:%s:.. %s %s [%s:%s] %s %s ..\t%s%n", (new File(doc.getTxtFile())).getName(),
                        pil.fst,
                        FeatUtils.padList(pil.snd.left() - 2, toks, "%EOS%"),
                        FeatUtils.padList(pil.snd.left() - 1, toks, "%EOS%"),
                        pil.snd.src(),
                        pil.snd.label(),
                        FeatUtils.padList(pil.snd.right() + 1, toks, "%EOS%"),
                        FeatUtils.padList(pil.snd.right() + 2, toks, "%EOS%"),
                        sf.toString());
            }
        }
        out.close();
    }


    /**
     * For each target phrase and vector, rescans every sentence of every document, keeping the k
     * best scored spans overall, so the cost grows with targets times corpus size.
     */
    public static void FindKNearestPhrases(
            String sTargets,
            String sBratDir,
            String sNERConfig,
            String sNERModel,
            int k,
            String sOutFile,
            String ... lsFiltList)
	    throws IOException {

        List<Integer> filt = new ArrayList<Integer>();
        for (String si : lsFiltList) {
            filt.add(Integer.parseInt(si));
        }

        NERConfig conf = new NERConfig(sNERConfig);
        conf.loadWeights(sNERModel);

        PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
        int iDoc = 0;
        for (String sLine : new FileEnum(sTargets, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            String sPhrase = rgsToks[0];
            // Each target line is "phrase, tab, features", and a fresh global k-best is built for
            // each one.
            IFeatures fv = new IntFeatures(rgsToks[1]);
            // find top k phrases
            KBestCollector<String, Double> globalTopK = new KBestCollector<String, Double>(k);

            // Resetting the document count per target makes the dots show progress through the
            // current scan, one per 100 documents.
            iDoc = 0;
            for (BratDoc doc : BratDoc.listBratDocs(sBratDir)) {
                for (int iSent=0; iSent < doc.getSeqs().size(); ++iSent) {
                    List<Pair<SpanLabel<String>, Double>> localTopK =
                            conf.getTopKMatches(doc.getSeqs().get(iSent), fv, k, filt);
                    for (Pair<SpanLabel<String>, Double> psd : localTopK) {
                        // Display span label nicely
                        List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(doc.getSeqs().get(iSent)));
                        SpanLabel<String> sl = psd.fst;
                        globalTopK.add(String.format("%s:%s:.. %s %s [%s:%s] %s %s ..",
                                new File(doc.getTxtFile()).getName(),
                                iSent,
                                FeatUtils.padList(sl.left() - 2, toks, "%EOS%"),
                                FeatUtils.padList(sl.left() - 1, toks, "%EOS%"),
                                sl.src(),
                                sl.label(),
                                FeatUtils.padList(sl.right() + 1, toks, "%EOS%"),
                                FeatUtils.padList(sl.right() + 2, toks, "%EOS%")
                        ), psd.snd);
                    }
                }
                ++iDoc;
                if (iDoc % 100 == 0) {
                    System.err.print(".");
                    System.err.flush();
                }
            }
            System.err.println();

            out.println(sPhrase);
            for (Pair<String, Double> psd : globalTopK.getTopK()) {
                out.println("\t"+psd.fst+"\t"+psd.snd);
            }
            out.flush();

        }
        out.close();
    }

    /**
     * Loads all reference vectors into memory once, then scores each target by dot product against
     * every reference and keeps the k highest.
     */
    public static void FindKNnearestEntities(
            String sTargets,
            String sRefs,
            int k,
            String sOutFile)
	    throws IOException {

        System.err.print("Loading references into memory... ");
        System.err.flush();
        List<Pair<String, IFeatures>> lpsf = new ArrayList<Pair<String, IFeatures>>();
        for (String sLine : new FileEnum(sRefs, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            String sPhrase = rgsToks[0];
            IFeatures fv = new IntFeatures(rgsToks[1]);
            lpsf.add(Pair.of(sPhrase, fv));
        }
        System.err.println("Done");


        PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
        int iSearched = 0;
        for (String sLine : new FileEnum(sTargets, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            String sPhrase = rgsToks[0];
            IFeatures fv = new IntFeatures(rgsToks[1]);
            KBestCollector<String, Double> topk = new KBestCollector<String, Double>(k);
            for (Pair<String, IFeatures> pif : lpsf) {
                // For unit-length vectors, such as those written by PrintEntityVectors, the dot
                // product equals their cosine similarity.
                double dScore = FeatUtils.dot(fv, pif.snd);
                topk.add(pif.fst, dScore);
            }
            out.println(sPhrase);
            for (Pair<String, Double> psd : topk.getTopK()) {
                out.println("\t"+psd.fst+"\t"+psd.snd);
            }
            // A dot goes to standard error after every 100 targets.
            ++iSearched;
            if (iSearched % 100 == 0) {
                System.err.print(".");
            }
        }
        System.err.println();
        out.close();
    }




    /**
     * Works on files where each entry line is followed by tab-indented neighbour lines; entry
     * lines are tagged [Rec], [Prec] or [Fine] by set membership, and the neighbour lines are
     * copied unchanged.
     */
    public static void AccuracyAnnotateKNs(
            String sGoldIn,
            String sRespIn,
            String sGoldOut,
            String sRespOut) throws IOException {

        // XXX: may save much memory if neighbors are not re-loaded
        // e.g. output [Err] instead.
        // Load gold entities
        Set<String> goldEntities = new HashSet<String>();
        for (String sLine : new FileEnum(sGoldIn, "UTF8")) {
            if (sLine.startsWith("\t")) {
                continue;
            }
            // Only the first tab field of an entry line is used as the entity key, so both files
            // must write entity names the same way.
            goldEntities.add(sLine.split("\t")[0]);
        }

        // Load response
        Set<String> respEntities = new HashSet<String>();
        for (String sLine : new FileEnum(sRespIn, "UTF8")) {
            if (sLine.startsWith("\t")) {
                continue;
            }
            respEntities.add(sLine.split("\t")[0]);
        }

        // Annotate gold file: look for recall errors
        PrintWriter out = ItWriter.getStream(sGoldOut, "UTF8");
        for (String sLine : new FileEnum(sGoldIn, "UTF8")) {
            if (sLine.startsWith("\t")) {
                out.println(sLine);
                continue;
            }

            String sEnt = sLine.split("\t")[0];
            String sAcc = "[Rec]";
            // A gold entry missing from the response is a recall error; below, a response entry
            // missing from gold is a precision error.
            if (respEntities.contains(sEnt)) {
                sAcc = "[Fine]";
            }
            out.println(sAcc+"\t"+sLine);
        }
        out.close();

        // Annotate response file: look for precision errors
        out = ItWriter.getStream(sRespOut, "UTF8");
        for (String sLine : new FileEnum(sRespIn,"UTF8")) {
            if (sLine.startsWith("\t")) {
                out.println(sLine);
                continue;
            }
            String sEnt = sLine.split("\t")[0];
            String sAcc = "[Prec]";
            if (goldEntities.contains(sEnt)) {
                sAcc = "[Fine]";
            }
            out.println(sAcc+"\t"+sLine);
        }
        out.close();
    }

    /**
     * Writes an HTML index and one page per sampled document tuple, showing each directory's
     * labels row by row for comparison; settings come from a config file.
     */
    public static void VisualizeBrats(String sConfig)
	    throws IOException {
        ConfigUtil conf = ConfigUtil.LoadFromFile(new FileEnum(sConfig, "UTF8"));
        int seed = conf.getInt("seed", 1);
        int begin = conf.getInt("begin", 0);
        int num_sample = conf.getInt("num_sample", 100);
        List<String> dirs = conf.getStringList("dir", null, true);
        String out_dir = conf.getString("out_dir", null, true);
        conf.doneCollectingOptions();

        Random rnd = new Random(seed);

        File fOut = new File(out_dir);
        if (!fOut.exists())
            fOut.mkdirs();

        // Load file iterators, in order
        List<String> lsDirs = new ArrayList<String>();
        List<Iterable<BratDoc>> lDocIts = new ArrayList<Iterable<BratDoc>>();
        Map<String, String> dirToName = new HashMap<String, String>();
        for (String dir : dirs) {
            // Each "dir" value is "name:path"; the name is the text before the first colon, and
            // anything after a second colon is dropped.
            String[] rgsToks = dir.split(":");
            String sName = rgsToks[0];
            String sDir = rgsToks[1];
            lsDirs.add(sDir);
            lDocIts.add(BratDoc.listBratDocs(sDir));
            dirToName.put(sDir, sName);
        }

        // List of properly aligned docs
        // - randomly sample
        // - ensure that at least one shows differences on some row
        // - sort and print 100
        List<List<BratDoc>> docTuples = new ArrayList<List<BratDoc>>();
        for (List<BratDoc> tuple : ListEnum.of(lDocIts)) {
            docTuples.add(tuple);
        }
        // The seeded shuffle makes the sample repeatable: the same seed and inputs always choose
        // the same tuples.
        Collections.shuffle(docTuples, rnd);

        List<List<BratDoc>> prunedTuples = new ArrayList<List<BratDoc>>();
        for (List<BratDoc> tuple : docTuples) {
            boolean allEqual = true;
            // The last directory's document is the reference; a tuple is kept only when some
            // earlier document differs from it in the spans of at least one sentence.
            BratDoc fin = tuple.get(tuple.size() - 1);
            for (BratDoc d : tuple.subList(0, tuple.size() - 1)) {
                // The loop bound comes from the reference, so each document in the tuple needs at
                // least as many span rows as the reference has sentences.
                for (int i = 0; allEqual && i < fin.getSeqs().size(); ++i) {
                    if (!d.getSpans().get(i).equals(fin.getSpans().get(i))) {
                        allEqual = false;
                    }
                }
            }
            if (!allEqual) {
                prunedTuples.add(tuple);
            }
        }
        docTuples = prunedTuples;
        // Needs at least begin plus num_sample differing tuples; otherwise subList throws
        // IndexOutOfBoundsException.
        docTuples = docTuples.subList(begin, begin + num_sample);
        // After sampling, tuples are ordered by the first document's file name, so the index and
        // the page links follow file-name order.
        Collections.sort(docTuples, new Comparator<List<BratDoc>>() {
            @Override
            public int compare(List<BratDoc> o1, List<BratDoc> o2) {
                String s1 = new File(o1.get(0).getTxtFile()).getName();
                String s2 = new File(o2.get(0).getTxtFile()).getName();
                return s1.compareTo(s2);
            }
        });

        // Build html file names
        List<String> htmlNames = new ArrayList<String>();
        for (List<BratDoc> tuple : docTuples) {
            // Assume all txt files have the same name
            String sName = WordUtils.changeExtension(new File(tuple.get(0).getTxtFile()).getName(), "html");
            htmlNames.add(sName);
        }
        PrintWriter out = ItWriter.getStream(new File(fOut, "index.html").getPath(), "UTF8");
        out.println("<html>");
        out.println("<head>");
        out.println("</head>");
        out.println("<body>");
        for (int i=0; i < htmlNames.size(); ++i) {
            String name = htmlNames.get(i);
            // The index shows only the first sentence of each tuple's first document next to its
            // link.
            String tweet = docTuples.get(i).get(0).getSeqs().get(0);
            out.printf("<a href=\"%s\">%s</a>\t%s%n", name, name, tweet);
            out.println("<br>");
        }
        out.println("</body>");
        out.println("</html>");
        out.close();

        int iIndex = 0;
        for (List<BratDoc> tuple : docTuples) {
            String sName = htmlNames.get(iIndex);
            int iLen = tuple.get(0).getSeqs().size();
            PrintWriter out1 = ItWriter.getStream(new File(fOut, sName).getPath(), "UTF8");
            out1.println("<html>");
            out1.println("<head>");
            out1.println("<style>");
            out1.println("table, tr {");
            out1.println("\tborder: 1px solid black;");
            out1.println("}");
            out1.println("td {");
            out1.println("\ttext-align: center;");
            out1.println("}");
            out1.println("</style>");
            out1.println("</head>");
            out1.println("<body>");
            out1.println("<h3>" + sName + "</h3>");
            for (int i = 0; i < iLen; ++i) {
                out1.println("<table>");
                for (BratDoc doc : tuple) {
                    File f = new File(doc.getTxtFile());
                    // The row label is looked up by the parent path string, so it is found only
                    // when that string equals the path given in the config; otherwise the cell
                    // shows null.
                    out1.print("<tr><td>" + dirToName.get(f.getParent()) + "</td>");
                    out1.println(SpanLabel.toHTML(Arrays.asList(TokUtils.whiteSpaceTokenize(doc.getSeqs().get(i))), doc.getSpans().get(i)));
                    out1.println("</tr>");
                }
                // The last row shows the first document's tokens, one per cell, under the labelled
                // rows.
                out1.println("<tr><td></td>");
                for (String s : TokUtils.whiteSpaceTokenize(tuple.get(0).getSeqs().get(i))) {
                    out1.print("<td>" + s + "</td>");
                }
                out1.println("</tr>");
                out1.println("</table>");
                if (i < iLen - 1) {
                    out1.println("<p>");
                }
            }

            // Example for three pages: page 0 shows plain First and Prev and links Next to page 1
            // and Last to page 2; page 2 links First and Prev and shows plain Next and Last.
            if (iIndex - 1 >= 0) {
                out1.printf("<a href=\"%s\">First</a> ", htmlNames.get(0));
            } else {
                out1.printf("First ");
            }
            if (iIndex - 1 >= 0) {
                out1.printf("<a href=\"%s\">Prev</a> ", htmlNames.get(iIndex - 1));
            } else {
                out1.printf("Prev ");
            }
            if (iIndex + 1 < htmlNames.size()) {
                out1.printf("<a href=\"%s\">Next</a> ", htmlNames.get(iIndex + 1));
            } else {
                out1.printf("Next ");
            }
            if (iIndex + 1 < htmlNames.size()) {
                out1.printf("<a href=\"%s\">Last</a> ", htmlNames.get(htmlNames.size() - 1));
            } else {
                out1.printf("Last ");
            }


            out1.println();
            out1.println("</body>");
            out1.println("</html>");
            out1.close();
            iIndex += 1;
        }
    }

    public static void ScoreWordInContext(String sNerConfig, String sLine, int iStart, int iEnd)
	    throws IOException {
        NERConfig conf = new NERConfig(sNerConfig);
        // Scores every operation the tagger dictionary allows for the token range, printing its
        // emission features and score.
        Input in = conf.buildInput(sLine);
        // The range is inclusive of iEnd, hence the +1 for subList: iStart 2 and iEnd 3 select
        // tokens 2 and 3.
        for (Operation tag : conf.tagger.dictionary().getOps(in.inSeq().subList(iStart, iEnd  +1))) {
            IFeatures f = conf.tagger.tfex().extractEmFeats(in, iStart, iEnd, tag);
            System.out.println(f.toReadable(conf.fvoc));
            double score = conf.tagger.weights().score(f);
            System.out.println(tag.tgt() + " : " + score);
        }
    }

    public static void FindMaxFiller(String sNerConfig, String sTag, String sFileName) 
	    throws IOException {
        NERConfig conf = new NERConfig(sNerConfig);
        int iMaxFillerSize = 3;

        List<String> lines = new ArrayList<String>();
        for (String sLine : new FileEnum(sFileName, "UTF8")) {
            lines.add(sLine);
        }

        // Scores are sorted ascending and then reversed, so the five printed locations have the
        // highest scores.
        List<Pair<String, Double>> scoredLocs = conf.findMaxTag(lines, sTag, 3);
        Collections.sort(scoredLocs, new PairSndComparer<String, Double>());
        Collections.reverse(scoredLocs);
        for (int i=0; i < 5 && i  < scoredLocs.size(); ++i) {
            System.out.println(scoredLocs.get(i).fst + " : " + scoredLocs.get(i).snd);
        }
    }
    public static void PrintDateSentences(String sBratDir) 
	    throws IOException {

        PrintStream out = ItWriter.encoded(System.out, "UTF8");
        for (BratDoc doc : BratDoc.listBratDocs(sBratDir)){
            // Each sentence is paired with its spans by position, and only spans labelled exactly
            // "date", case-sensitive, are collected.
            for (Pair<String, List<SpanLabel<String>>> pStrLabels : PairEnum.of(doc.getSeqs(), doc.getSpans())) {
                String seq = pStrLabels.fst;
                List<SpanLabel<String>> labels = pStrLabels.snd;
                List<String> dates = new ArrayList<String>();
                for (SpanLabel<String> sl : labels) {
                    if (sl.label().equals("date")) {
                        dates.add(sl.src());
                    }
                }
                if (dates.size() > 0) {
                    // Sentences with no date span are skipped; the rest print as the sentence
                    // followed by each date text, tab-separated.
                    out.println(seq+"\t"+TokUtils.appendTokens(dates, "\t"));
                }
            }
        }
    }

    public static void MergeFilesAtFirstLine(String sMainDir, String sMergeDir, String sOutDir) 
	    throws IOException {
        File fInDir = new File (sMainDir);
        File fMergeDir = new File (sMergeDir);
        File fOutDir = new File (sOutDir);

        if (!fOutDir.exists()) {
            fOutDir.mkdirs();
        }

        // For each file in the main directory, copies it to the output directory with its first
        // line replaced by the first line of the same-named file in the merge directory.
        for (File f : FileUtility.listDirectory(fInDir, "txt")) {
            File fMerge = new File(fMergeDir, f.getName());
            File fOut = new File (fOutDir, f.getName());
            // This existence check runs only with assertions enabled.
            assert (fMerge.exists());
            PrintWriter out = ItWriter.getStream(fOut.getPath(), "UTF8");
            int i = 0;
            String sMerge = FileEnum.firstLine(fMerge.getPath());
            for (String sLine : new FileEnum(f.getPath())) {
                // An empty main file has no lines, so its output is empty and the merge line is
                // not written.
                if (i == 0) {
                    out.println(sMerge);
                } else {
                    out.println(sLine);
                }
                ++i;
            }
            out.close();
        }

    }

    public static void DateTest(String sInFile) 
    	    throws ParseException {
        int iLine = 0;
        // Month names are parsed in the JVM's default locale, so "Jan" must be valid there for the
        // reference date to parse.
        DateFormat format = new SimpleDateFormat("dd MMM yyyy");
        DateFinder dates = new DateFinder(format.parse("01 Jan 2009"));
        // Each test line is tokens, a tab, then the expected date strings; the test passes when
        // the set of found span texts equals the expected set.
        for (String sLine : new FileEnum(sInFile, "UTF8")) {
            List<String> parts = Arrays.asList(sLine.split("\t"));
            List<String> times = parts.subList(1, parts.size());
            List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(parts.get(0)));
            List<SpanLabel<Date>> labels = dates.findAll(toks);
            Set<String> gold = new HashSet<String>(times);
            Set<String> resp = new HashSet<String>();
            for (SpanLabel<Date> l : labels) {
                resp.add(l.src());
            }
            if (!gold.equals(resp)) {
                // Failing cases print their zero-based line index with the expected and found
                // sets.
                System.out.printf("Test case %s failed; %s != %s%n", iLine, gold, resp);
            }
            ++iLine;
        }
    }


    public static void PrintCountryWords() throws IOException {
        PrintStream out = ItWriter.encoded(System.out, "UTF8");
        // Prints every country word known to CountryMapper, one per line, in UTF-8.
        CountryMapper countryMapper = new CountryMapper();
        for (String s : countryMapper.countryWords()) {
            out.println(s);
        }
    }

    public static void TokenizeByLine(String sInput, String sOutput, boolean bIgnoreSingleNL) throws IOException {
        int PRINT_ON = 1000000;
        SentenceSplitter ss = new SentenceSplitter(bIgnoreSingleNL);
        SimpleTokenizer toker = new SimpleTokenizer(true, false, true);
        PrintWriter out = ItWriter.getStream(sOutput, "UTF8");
        int iRead = 0;
        for (String sLine : new FileEnum(sInput, "UTF8")) {
            // Each input line is tokenized and split into sentences, and each sentence is printed
            // on its own line using the token text as it appears in the original line.
            List<List<Token>> lines = ss.split(toker.tokenize(sLine));
            for (List<Token> toks : lines) {
                out.println(TokUtils.appendTokens(Token.unnormalizedTokens(sLine, toks), " "));
            }
            ++iRead;
            // A dot is printed per million lines, and the closing newline only when at least one
            // dot was printed.
            if (iRead % PRINT_ON == 0) {
                System.err.print(".");
            }
        }
        if (iRead >= PRINT_ON) {
            System.err.println();
        }
        out.close();
    }

    public static void LinkString(String sDict, String sQuery) throws IOException {

        MiniDictionary dict  = new MiniDictionary();
        // Loads the dictionary, looks up the query, and prints the match with the highest
        // probability, or "No match".
        dict.loadingDictionary(sDict, false);

        List<DictionaryEntry> matches = dict.searchDictionary(sQuery);
        if (matches.isEmpty()) {
            System.out.println("No match");
        } else {
            System.out.println(DictionaryEntry.getMaxProb(matches));
        }
    }
    /**
     * Tokenize all .txt files of a directory with the Tokenizer API.
     * @param inputName
     * @param tokeConfFileName
     * @param outDirName
     * @throws IOException
     */
    public static void TokenAll(String inputName, String tokeConfFileName, String outDirName)
		throws IOException {

        // The input must exist and the tokenizer config must be a valid file; otherwise a usage
        // line is printed and nothing is tokenized.
        if (FileUtility.isFileExist(inputName)
                &&FileUtility.isValidFile(tokeConfFileName)) {

            File outDir = null;
            // A usable output name sends results to files, but then it must be an existing
            // directory; any other output name prints results to standard output instead.
            boolean writeToFile = FileUtility.isFileNameValid(outDirName);
            if (writeToFile) {
            	if (!FileUtility.isValidDirectory(outDirName)) {
            		System.err.println("TokenAll parameters: input-dir toke-conf-name output-dir ");
            		return;
            	}else {
            		outDir = new File(outDirName);
            	}
            }
            Tokenizer tokenizer = AbstractTokenizer.initTokenizer(tokeConfFileName);
            ConfigUtil util = tokenizer.getConfigUtil();
            List<File> inputdocs = FileUtility.listDirectory(new File(inputName), ".txt");
            TextDocument indoc;
            TokenizedDocument outdoc;
            String text;
            int ratio = util.getInt("file_process_ratio",1);
            int count = 0;
            for (File doc : inputdocs) {
                count ++;
                // With file_process_ratio above 1 only every ratio-th file is tokenized, counting
                // from 1, e.g. ratio 3 processes files 3, 6 and 9.
                if (ratio >1 && count%ratio!=0) {
                    continue;
                }else {
                    text = FileEnum.readFile(doc.getAbsolutePath());

                    indoc = new TextDocument(doc.getName(), text);
                    outdoc = tokenizer.tokenize(indoc);

                    if (writeToFile) {
                        ItWriter.write(outdoc.getTokenizedSentence(), 
                                    (new File(outDir, outdoc.getFileName())).getPath());
                    }else {
                        System.out.println(outdoc.toString());
                    }
                }
            }
            // The tokenizer is closed only after every file has been processed.
            tokenizer.close();
        }else {
            System.err.println("TokenAll parameters: input-dir toke-conf-name output-dir ");
            return;
        }
    }
    public static void CollectSymbols() {
        DateFormatSymbols dfs = new DateFormatSymbols();
        // getMonths returns thirteen entries for the Gregorian calendar, the last one empty, so an
        // empty line ends the output.
        for (String s : dfs.getMonths()) {
            System.out.println(s);
        }
    }

    public static void CountryMapperToStringNormalizer(String sOutFile) throws IOException {
        CountryMapper mapper = new CountryMapper();
        PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
        // Writes one "key, tab, country" line for each expansion of each country word; the file is
        // closed before StringNormalizer reads it back, so every line is present when it loads.
        for (String country : mapper.countryWords) {
            for (String key : mapper.expandCountry(country)) {
                out.println(key + "\t" + country);
            }
        }
        out.close();
        StringNormalizer normer = new StringNormalizer(sOutFile);
        String sTest = "Canucks";
        // A single sample normalization is printed to standard error as a check on the new file.
        System.err.println(sTest + " -> " + normer.normalize(sTest));
    }

    public static void MapToWordList(String sInFile, String sOutFile) throws IOException {
        TreeSet<String> set = new TreeSet<String>();
        PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
        for (String sLine : new FileEnum(sInFile, "UTF8")) {
            // Every tab field of every line goes into one TreeSet, so the output lists each
            // distinct field once in natural string order.
            String[] sTokenArr = sLine.split("\t");
            for (String sToken: sTokenArr) {
                set.add(sToken);
            }
        }

        for (String sToken : set) {
            out.println(sToken);
        }

        out.close();
    }

    public static void PrintNorm(String sWeightFile) {
        // Quick report of norm of weight vector.
        Vocabulary<String> voc = new Vocabulary<String>();
        // Loads the weight file and prints the value of squaredNorm, which is the square of the
        // vector's length.
        SimpleWeights wv = new SimpleWeights(sWeightFile, voc);
        System.out.println(wv.squaredNorm());
    }

    /**
     * Two passes over sInDir: the first learns the usual casing of each word, the second recases
     * all-caps lines and sentence-initial words into sOutDir.
     */
    public static void CheapTrueCase(String sInDir, String sOutDir)
	    throws IOException {
        File outDir = new File(sOutDir);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        FrequencyMapper<String, String> freqMapper = new FrequencyMapper<String, String>();
        for (String sFile : new File(sInDir).list()) {
            String sInFile = new File(sInDir, sFile).getAbsolutePath();

            for (String sLine : new FileEnum(sInFile)) {
                // All-caps lines give no casing evidence and are skipped, and so is each line's
                // first token, whose capital may only mark the start of a sentence.
                if (!sLine.equals(sLine.toUpperCase())) {
                    boolean bFirst = true;
                    for (String sWord : TokUtils.whiteSpaceTokenize(sLine)) {
                        if (bFirst ) {
                            bFirst = false;
                        } else {
                            // Casings are keyed by the upper-case form, so "Apple" and "apple" are
                            // both evidence for the key APPLE.
                            freqMapper.put(sWord.toUpperCase(), sWord);
                        }
                    }
                }
            }
        }

        Map<String, String> map = freqMapper.buildMap();

        for (String sFile : new File(sInDir).list()) {
            String sInFile = new File(sInDir, sFile).getAbsolutePath();
            String sOutFile = new File(sOutDir, sFile).getAbsolutePath();
            PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
            for (String sLine : new FileEnum(sInFile)) {
                StringBuilder sb = new StringBuilder();
                boolean bFixAll = sLine.equals(sLine.toUpperCase());
                boolean bFirst = true;
                for (String sWord : TokUtils.whiteSpaceTokenize(sLine)) {
                    String sCased = sWord;
                    // In mixed-case lines only the leading words up to the first word containing a
                    // letter are recased; in all-caps lines every word is.
                    if (bFirst || bFixAll) {
                        // The first token with a letter ends the sentence start
                        if (sWord.matches(".*[a-zA-Z].*")) {
                            bFirst = false;
                        }
                        sCased = map.get(sWord.toUpperCase());
                        if (sCased == null) {
                            // Unknown word: lowercase it if it is all caps
                            if (sWord.matches("^[A-Z]*$")) {
                                sCased = sWord.toLowerCase();
                            } else {
                                sCased = sWord;
                            }
                        }
                    }
                    // Words are rejoined with single spaces, so the line's original spacing is not
                    // kept.
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(sCased);
                }
                out.println(sb.toString());
            }
            out.close();
        }
    }

    public static void VocabDecode(String sVoc, String sDocs) {
        // Load vocab
        Map<String, String> map = new HashMap<String, String>();
        for (String sLine : new FileEnum(sVoc, "UTF8")) {
            // Each vocabulary line is "word, tab, id", and the map goes from id back to word, so a
            // later line with the same id replaces an earlier one.
            map.put(sLine.split("\t")[1], sLine.split("\t")[0]);
        }
        for (String sLine : new FileEnum(sDocs)) {
            List<String> toPrint = new ArrayList<String>();
            // Document words are split on single spaces and each is replaced by its vocabulary
            // word.
            for (String sWord : sLine.split(" ")) {
                toPrint.add(map.get(sWord));
            }
            System.out.println(TokUtils.appendTokens(toPrint, " "));
        }
    }

    /**
     * Copies the file character by character, breaking a line whenever it would hold a thousandth
     * space, so each output line has at most 1000 space-separated pieces.
     */
    public static void SplitLongLines(String sInFile, String sOutFile)
	    throws IOException {

        int iMaxSentLen = 1000;
        Reader in = FileEnum.open(sInFile, "UTF8");
        try {
            PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
            StringBuilder sb = new StringBuilder();
            int iNumSpaces = 0;
            char c = 0;
            // read() returns -1 at end of stream, which becomes '\uffff' as a char
            while ((c = (char)in.read()) != '\uffff') {
                if (c == ' ') {
                    // At 999 buffered spaces the next space is not written; it ends the line
                    // instead. Newlines are copied as ordinary characters and do not reset the
                    // count.
                    if (iNumSpaces < iMaxSentLen - 1) {
                        ++iNumSpaces;
                        sb.append(c);
                    } else {
                        out.println(sb.toString());
                        iNumSpaces = 0;
                        sb.setLength(0);
                    }
                } else {
                    sb.append(c);
                }
            }
            // Whatever text follows the last break is written as the final line, even when it is
            // empty.
            out.println(sb.toString());
            out.close();
        } catch (IOException e) {
            throw e;
        } finally {
            // The reader is closed on both normal and exceptional exits.
            in.close();
        }
    }

    public static void HuffmanCode(String sInFile, int iMinFreq, String sOutFile)
	    throws IOException {

        // Load file
        Counter<String> counter = new Counter<String>();
        // Counts every whitespace-separated token, drops those below iMinFreq, builds a Huffman
        // tree from the counts, and writes each leaf's string form.
        for (String sLine : new FileEnum(sInFile, "UTF8")) {
            for (String sWord : TokUtils.whiteSpaceTokenize(sLine)) {
                counter.increment(sWord);
            }
        }
        // Totals are shown in thousands with integer division, e.g. 12345 tokens prints as 12k.
        System.err.printf("%sk tokens and %sk types%n", counter.total() / 1000, counter.numTypes() / 1000);
        counter.pruneByFreq(iMinFreq);
        System.err.printf("%sk tokens and %sk types after pruning%n", counter.total() / 1000, counter.numTypes() / 1000);

        // Build tree
        HuffmanTree tree = new HuffmanTree(counter);

        // Output it
        PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
        for (HuffmanTree.Leaf l : tree.leaves()) {
            out.println(l);
        }
        out.close();
    }

    public static void ExpTableStub() {
        // Times the exact logistic function against the ExpTable lookup over the same 20 million
        // Gaussian values with standard deviation 10, so the two totals can be compared for
        // accuracy.
        int iNumReps = 20* 1000000;
        int iMaxExp = 6;
        ExpTable tab = new ExpTable(iMaxExp, 1000);

        double [] reps = new double[iNumReps];
        Random rand = new Random(1);
        long iStart = System.currentTimeMillis();
        double total = 0;
        // The samples are generated once, before timing, so neither timed loop includes
        // random-number generation.
        for (int i=0; i < iNumReps; ++i) {
            reps[i] = rand.nextGaussian() * 10.0;
        }
        long iEnd = System.currentTimeMillis();
        System.out.println("loading reps took "+(iEnd - iStart));

        iStart = System.currentTimeMillis();
        total = 0;
        for (int i=0; i < iNumReps; ++i) {
            double d = reps[i];
            double s = 1 / (1 + Math.exp(-d));
            total += s;
        }
        iEnd = System.currentTimeMillis();
        System.out.println(total+" took "+(iEnd - iStart));

        rand = new Random(1);
        iStart = System.currentTimeMillis();
        total = 0;
        for (int i=0; i < iNumReps; ++i) {
            double d = reps[i];
            double s = tab.sig(d);
            total += s;
        }
        iEnd = System.currentTimeMillis();
        System.out.println(total+" took "+(iEnd - iStart));
    }

    
    public static void ConvertW2VFile(String ... args) 
	    throws IOException {

        // Options: in and out paths, which are required, inForm (default txt), outForm (default
        // tp), norm to normalize vectors, and help.
        ConfigUtil conf = ConfigUtil.LoadFromArgs(args);
        String sFileIn = conf.getString("in", null, true);
        Word2Vec.Format fIn = conf.getEnum("inForm", Word2Vec.Format.txt);
        String sFileOut = conf.getString("out", null, true);
        Word2Vec.Format fOut = conf.getEnum("outForm", Word2Vec.Format.tp);
        boolean bNormalize = conf.getBoolean("norm");
        boolean bHelp = conf.getBoolean("help");
        conf.doneCollectingOptions(bHelp);


        Word2VecMap w2v = null;
        System.out.println("Loading vectors");
        long start = System.currentTimeMillis();
        // C binary input cannot be loaded and exits with status 1, though C binary output is
        // supported; any other format not matched below is read as text.
        if (fIn == Word2Vec.Format.cbin) {
            System.out.println("Error: cannot load C-format binary vectors");
            System.exit(1);
        } else if (fIn == Word2Vec.Format.jbin) {
            w2v = Word2VecMaps.loadJavaBinVectors(sFileIn);
        } else if (fIn == Word2Vec.Format.tp) {
            w2v = Word2VecMaps.loadPackedVectors(sFileIn);
        } else {
            w2v = Word2VecMaps.loadTxtVectors(sFileIn);
        }
        long end = System.currentTimeMillis();
        // Timings divide milliseconds by 1000 as long values, so seconds are truncated, e.g. 1500
        // ms prints 1.
        System.out.printf("Loaded %s dim %s vectors in %s secs%n", w2v.voc().size(), w2v.getDimension(), (end - start) / 1000);

        // Normalization happens after loading and before saving, so it applies whichever output
        // format is chosen.
        if (bNormalize) {
            w2v.normalizeVectors();
        }

        start = System.currentTimeMillis();
        System.out.println("Saving vectors");
        if (fOut == Word2Vec.Format.cbin) {
            w2v.saveCBinVectors(sFileOut);
        } else if (fOut == Word2Vec.Format.jbin) {
            w2v.saveJavaBinVectors(sFileOut);
        } else if (fOut == Word2Vec.Format.tp) {
            w2v.savePackedVectors(sFileOut);
        } else {
            w2v.saveTxtVectors(sFileOut);
        }
        end = System.currentTimeMillis();
        System.out.printf("Saved in %s secs%n", (end - start) / 1000);
    }

    public static void FilterDataFiles(
            String sTxtFile,
            String sBrownPaths,
            String sWord2Vec,
            int iDim)
	    throws IOException {
        // Collects the distinct words of sTxtFile and writes their Brown paths and vectors to
        // pruned.paths and pruned.vec in the working directory.
        BrownClusterMap brown = new BrownClusterMap(sBrownPaths);
        Word2VecMap w2v = Word2VecMaps.loadPackedVectors(sWord2Vec);

        Set<String> words = new TreeSet<String>();
        for (String sLine : new FileEnum(sTxtFile, "UTF8")) {
            for (String sWord : TokUtils.whiteSpaceTokenize(sLine)) {
                words.add(sWord);
            }
        }

        // Output Brown paths
        PrintWriter out = ItWriter.getStream("pruned.paths", "UTF8");
        for (String sWord : words) {
            BitSet bits = brown.getBits(sWord);
            // Each path line is word, bit string, then a fixed count of 1; the string covers
            // bits.length() bits, which stops at the highest set bit.
            out.println(sWord + "\t" + brown.bitstr(bits, bits.length()) + "\t" + 1);
        }
        out.close();

        // output vectors
        out = ItWriter.getStream("pruned.vec", "UTF8");
        // The header gives the word count and dimension, matching the text vector layout of one
        // word followed by its values per line.
        out.printf("%d %d%n", words.size(), iDim);

        for (String sWord : words) {
            float[] vec = w2v.getWordVector(sWord);
            // copyOf truncates a longer vector to iDim values or pads a shorter one with zeros, so
            // every line has exactly iDim values.
            vec = Arrays.copyOf(vec, iDim);
            double [] dvec = new double[iDim];
            for (int i =0; i < iDim; ++i) {
                dvec[i] = vec[i];
            }

            out.println(sWord +" " + TokUtils.appendTokens(dvec, " ", 0, "%1.6f"));
        }
        out.close();
    }

    // Build gazetteer files from other semantic lexicons
    public static void BuildGazetteer(String sOutFile, String ... fileList) throws IOException {
        // Each input file is one category, named by its base name without extension; every
        // tokenized line maps to the set of categories that contain it.
        SimpleTokenizer toker = new SimpleTokenizer(false, true, false);
        Map<String, Set<String>> wordmap = new TreeMap<String, Set<String>>();
        for (String sFile : fileList) {
            String sName = new File(WordUtils.stripExtension(sFile)).getName();
            System.err.println(sName);
            for (String sLine: new FileEnum(sFile, "UTF8")) {
                String sTok = TokUtils.appendTokens(toker.tokenize(sLine), " ");
                // Lines that tokenize to nothing are skipped, and the same phrase in several files
                // collects all of their categories.
                if (!sTok.isEmpty()) {
                    Set<String> cats = wordmap.get(sTok);
                    if (cats == null) {
                        cats = new TreeSet<String>();
                        wordmap.put(sTok, cats);
                    }
                    cats.add(sName);
                }
            }
        }

        // Output merged word map
        PrintWriter out = ItWriter.getStream(sOutFile, "UTF8");
        for (String sTok : wordmap.keySet()) {
            Set<String> cats = wordmap.get(sTok);
            // TreeMap and TreeSet sort the output, e.g. "new york" listed in cities and states
            // prints as "new york", a tab, then "cities states".
            out.println(sTok +"\t" + TokUtils.appendTokens(cats, " "));
        }
        out.close();
    }
}
