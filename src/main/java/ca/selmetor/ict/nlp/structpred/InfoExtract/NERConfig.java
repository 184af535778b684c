/*
 * Reads a key-value options file, loads the lexical resources it names (word lists, mkcls maps,
 * word2vec vectors, Brown clusters, gazetteers, memorized POS tag lines) and assembles a
 * semi-Markov DPTagger from a feature extractor, a label dictionary and weights. buildInput turns
 * a raw line into an Input with span features and auxiliary token lists, and every tagging,
 * training and scoring method routes text through it, so that features match those seen in
 * training. crossFoldTrain gathers Brat documents, splits them into folds, trains the chosen
 * learner, reloads weights from the model path and tags the held-out fold. The constructor must
 * run before anything else, and the tagger's weights are swapped in place by loadWeights, which
 * affects every later call.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.Collections.BrownClusterMap;
import ca.selmetor.ict.nlp.structpred.Common.Collections.KBestCollector;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PhrasalMatcher;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Collections.WordMap;
import ca.selmetor.ict.nlp.structpred.Common.IO.BratDoc;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileUtility;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.SparseIntFeaturesBuilder;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.IOnlineLearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Pegasos;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AnotOTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.BasicSemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IDenseTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ISemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ISparseTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PassAggressTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PerceptronTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.TemplateSemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.BrownClusterTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.GazetteerTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.WordVecTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Util.FeatUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;
import ca.selmetor.ict.nlp.structpred.Deep.Word2VecMap;
import ca.selmetor.ict.nlp.structpred.Deep.Word2VecMaps;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class NERConfig {
    
    /**
     * The root logger is used, so the level set in the constructor changes logging for the whole
     * process.
     */
    static final Logger log = Logger.getRootLogger();
    
    /**
     * Matches a digit followed by one or more digits, commas, hyphens or dots (the class range
     * ',-.' covers those three), or a standalone single digit other than 2 or 4; e.g. "1,200" and
     * "7" match.
     */
    static final Pattern plank_number = Pattern.compile("\\b[0-9][0-9,-.][0-9,-.]*\\b|\\b[0135-9]\\b");
    static final Pattern plank_user = Pattern.compile("[@][a-zA-Z0-9_]+\\b");
    /**
     * Matches an optional mailto/news/http(s)/ftp(s) scheme, an optional "www", dotted host labels
     * ending in a 2–3 letter label, and an optional trailing path that ends on a word character.
     */
    static final Pattern plank_url = Pattern.compile("\\b(mailto[:]|(news|(ht|f)tp(s)?)[:][/][/])?(www)?([a-zA-Z0-9-]+[.])*[a-zA-Z0-9-]+[.][a-zA-Z]{2,3}(\\S*\\w+)?\\b");

    /**
     * Chooses the learner in crossFoldTrain: percep goes to PerceptronTrainer, while mira and
     * pegasos both go to PassAggressTrainer with dLambda.
     */
    public enum Alg { mira, pegasos, percep };

    private ConfigUtil config;
    /**
     * When non-null, getFileName resolves relative paths against this URL; only word lists, mkcls
     * files and weight files go through it, while word2vec, Brown, gazetteer and tag-dir paths are
     * used as given.
     */
    private URL filePrefix;
    
    
    public final String sWeights;
    /**
     * Training input directory and output directory for tagged files; crossFoldTrain writes output
     * only when sOutPrefix is set.
     */
    public String sInPrefix, sOutPrefix;
    
    
    /**
     * Entries have the form "dir:weight"; they cannot be combined with in_prefix, as the
     * constructor checks.
     */
    public final List<String> lsWeightedInDir;
    /**
     * Word list entries have the form "label:file"; only the first two colon-separated fields are
     * read.
     */
    public final List<String> lsWordList, lsMkcls, lsWord2Vec;
    /**
     * Format "clusterFile:prefix,prefix,...:window", parsed into brownMap, brownPrefixes and
     * brownWindow.
     */
    public final String sBrown;
    /**
     * iOrder is the semi-Markov order given to the basic extractor (findMaxTag needs 0);
     * iMaxPhrase bounds span length in the tagger; iInitWvSize sizes the learner's weight vector;
     * iPercepIt is the training iteration count.
     */
    public final int iOrder, iBeam, iMaxPhrase, iInitWvSize, iPercepIt;
    /**
     * Target labels other than "O", sorted in place by the constructor so their order doesn't
     * depend on the options file.
     */
    public final List<String> lsTgt;
    
    /**
     * Maps lowercased token phrases to the set of word-list labels that contain them.
     */
    public final PhrasalMatcher<Set<String>> wordlists;
    public final List<WordMap> mkclsMaps;
    public final List<Word2VecMap> word2vecMaps;
    public final BrownClusterMap brownMap;
    /**
     * -1 and an empty prefix list when no Brown option is given; brownMap is then null.
     */
    public final int brownWindow;
    public final List<Integer> brownPrefixes;
    
    /**
     * Shared by the features factory, loaded weights and the template extractor, so weights read
     * later through loadWeights index features the same way as extraction does.
     */
    public final Vocabulary<String> fvoc;
    public final DPTagger tagger;
    public final ISemiMarkovFeatureExtractor tfex;

    public final Alg alg;
    public final double dLambda;
    public final int iVerbose;
    public final boolean lc_backoff, shape_backoff, normalize_w2v;
    public final int dense_window;

    public final String sLogProp;
    
    public final String sGazetteers;
    /**
     * Null when no gazetteer path is configured; the gazetteer template is then left out.
     */
    public final PhrasalMatcher<Set<String>> gazetteers;
    public final String sTagFileDir;
    /**
     * Maps an exact text line to its whitespace-separated tag line; null when no tag directory is
     * set, and buildInput then adds no tag list.
     */
    public final Map<String, String> srcToPosMap;
    
    public final boolean plank_normalize_input;
    
    /**
     * Builds a configuration from a freshly created, empty temporary file so that each option
     * takes its default value; the file is deleted afterwards and null is returned if it cannot be
     * created.
     */
    public static NERConfig Default() {
        try {
            File tmp = File.createTempFile("tmp", "conf");
            NERConfig toRet = new NERConfig(tmp.getAbsolutePath());
            tmp.delete();
            return toRet;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Same empty-file construction as Default, after which the resulting options are handed to
     * ConfigUtil to be saved to sOutFile.
     */
    public static void saveDefault(String sOutFile) {
        try {
            File tmp = File.createTempFile("tmp", "conf");
            NERConfig conf = new NERConfig(tmp.getPath());
            tmp.delete();
            conf.config.saveToFile(sOutFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public NERConfig(String sConfigFile) throws IOException {
        this(sConfigFile, (URL)null);
    }    
    
    /**
     * Steps run in a fixed order: read every option, set up logging, reject bad or unknown
     * options, load resources, then build the extractor and tagger from those resources.
     */
    public NERConfig(String sConfigFile, URL uFilePrefix) throws IOException {
        config = ConfigUtil.LoadFromFile(new FileEnum(sConfigFile));
        filePrefix = uFilePrefix;
        
        sWeights = config.getString("weights", null);
        sInPrefix = config.getString("in_prefix", null);
        sOutPrefix = config.getString("out_prefix", null);
        lsWordList = config.getStringList("word_list", Collections.<String>emptyList());
        lsMkcls = config.getStringList("mkcls", Collections.<String>emptyList());
        lsWord2Vec = config.getStringList("word2vec", Collections.<String>emptyList());
        sBrown = config.getString("brown", null);
        lsWeightedInDir = config.getStringList("weighted_in_dir", Collections.<String>emptyList());
        
        iOrder = config.getInt("order", 0);
        iBeam = config.getInt("beam", 50);
        iMaxPhrase = config.getInt("max_phrase", 5);
        iInitWvSize = config.getInt("init_wv_size", 100000);
        iPercepIt = config.getInt("percep_it", 10);
        
        alg = config.getEnum("alg", Alg.percep);
        dLambda = config.getDouble("lambda", 0.01);
        iVerbose = config.getInt("verbose", 1);
        
        sLogProp = config.getString("log_prop", "");

        // These booleans are read without an explicit default, so their values when absent come
        // from ConfigUtil.
        lc_backoff = config.getBoolean("lc_backoff");
        shape_backoff = config.getBoolean("shape_backoff");
        lsTgt = config.getStringList("tgt", Collections.<String>emptyList());

        normalize_w2v = config.getBoolean("normalize_w2v");
        plank_normalize_input = config.getBoolean("plank_normalize_input");
        dense_window = config.getInt("dense_window", 2);
        
        sGazetteers = config.getString("gazetteers", "");
        sTagFileDir = config.getString("tag_dir", "");
        
        // A log4j properties file is applied first; the level set just below still overrides the
        // root logger's level.
        if (!sLogProp.isEmpty())
            PropertyConfigurator.configure(sLogProp);
        
        // verbose 2 or more gives DEBUG, 1 gives INFO, and 0 or negative gives WARN.
        if (iVerbose >= 2)
            log.setLevel(Level.DEBUG);
        else if (iVerbose >= 1)
            log.setLevel(Level.INFO);
        else
            log.setLevel(Level.WARN);
        
        if (!config.getUnused().isEmpty())
            log.warn("Error: Unused opts: " + config.getUnused());
        
        // doError exits the JVM, so no resources are loaded when an option is unknown or
        // malformed.
        if (config.error() || !config.getUnused().isEmpty())
            doError();
        // Both sources set is fatal; neither set passes here, and collectTrainingDocs then only
        // asserts that weighted dirs exist.
        if (!lsWeightedInDir.isEmpty() && sInPrefix != null) {
            log.error("Cannot have both weighted weighted_in_dir and in_prefix defined");
            System.exit(1);
        }

        // Sorting in place fixes the label order seen by WordVecTemplate, BrownClusterTemplate,
        // the dictionary and getWeightedFeatureVector.
        Collections.sort(lsTgt);
        
        wordlists = new PhrasalMatcher<>();
        for (String sWordList: lsWordList) {
            String sLabel = sWordList.split(":")[0];
            String sFile = sWordList.split(":")[1]; 
            int iWords = 0;
            // Each line is lowercased and whitespace-tokenized into one phrase; a phrase present
            // in several lists shares one label set, e.g. "new york" in lists LOC and ORG yields
            // {LOC, ORG}.
            for (String sLine: new FileEnum(getFileName(sFile), "UTF8")) {
                List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine.toLowerCase()));
                Set<String> labels = wordlists.findPhrase(toks);
                if (labels == null) {
                    labels = new HashSet<>();
                    wordlists.addPhraseToMatcher(toks, labels);
                }
                labels.add(sLabel);
                // Counts lines read, so a phrase repeated within one list is counted twice though
                // its label set is unchanged.
                iWords++;
            }
            log.debug(String.format("loaded %s word list %s as %s",
                                    iWords,
                                    getFileName(sFile),
                                    sLabel));
        }
        
        mkclsMaps = Generics.newArrayList();
        for (String sFile: lsMkcls) {
            // Each mkcls map becomes one auxiliary layer, numbered by its position in the list.
            WordMap map = new WordMap(getFileName(sFile));
            log.debug(String.format("loaded mkcls file %s (%s entries) as layer %s",
                                    sFile,
                                    map.size(),
                                    mkclsMaps.size()));
            mkclsMaps.add(map);
        }

        word2vecMaps = Generics.newArrayList();
        for (String sWord2Vec: lsWord2Vec) {
            log.info(String.format("loading word2vec file %s", sWord2Vec));

            Word2VecMap map = null;
            // The file extension picks the reader: "jbin" for Java binary, "tp" for packed
            // vectors, anything else as text.
            if (sWord2Vec.endsWith("jbin"))
                map = Word2VecMaps.loadJavaBinVectors(sWord2Vec);
            else if (sWord2Vec.endsWith("tp"))
                map = Word2VecMaps.loadPackedVectors(sWord2Vec);
            else
                map = Word2VecMaps.loadTxtVectors(sWord2Vec);

            // The unknown-word entry is added before normalization, so it is normalized together
            // with the other vectors when normalize_w2v is on.
            map.addUnk();
            if (normalize_w2v) {
                map.normalizeVectors();
            }
            word2vecMaps.add(map);

            log.info(String.format("loaded %s vectors with dimension %s",
                                   map.voc().size(),
                                   map.getDimension()));

        }

        if (sBrown != null) {
            // Example: "clusters.txt:4,6,10:2" gives file clusters.txt, prefixes [4, 6, 10] and
            // window 2; any count of fields other than three is rejected.
            String[] rgsToks = sBrown.split(":");
            if (rgsToks.length != 3)
                throw new IllegalArgumentException("Expecting 3 :-separated arguments from Brown, not: " + sBrown);
            
            brownMap = new BrownClusterMap(rgsToks[0]);
            brownPrefixes = new ArrayList<>();
            for (String sPrefix: rgsToks[1].split(","))
                brownPrefixes.add(Integer.parseInt(sPrefix));
            brownWindow = Integer.parseInt(rgsToks[2]);
        } else {
            brownMap = null;
            brownPrefixes = Collections.emptyList();
            brownWindow = -1;
        }

        if (!sGazetteers.isEmpty()) {
            gazetteers = new PhrasalMatcher<>();
            int iLoaded = 0;
            for (String sLine: new FileEnum(sGazetteers, "UTF8")) {
                // Each line is a phrase, a tab, then whitespace-separated labels; the TreeSet
                // sorts the labels and drops duplicates.
                String[] rgsToks = sLine.split("\t");
                gazetteers.addPhraseToMatcher(rgsToks[0], 
                                              new TreeSet<>(Arrays.asList(
                                                      TokUtils.whiteSpaceTokenize(rgsToks[1]))));
                iLoaded++;
            }
            log.info("Loaded " + iLoaded + " gazetteer entries");
        } else
            gazetteers = null;

        if (!sTagFileDir.isEmpty()) {
            srcToPosMap = new HashMap<>();
            // Every .txt file in the directory is paired with the same-named .tags file and their
            // lines are read in lockstep.
            for (File f: FileUtility.listDirectory(new File(sTagFileDir), "txt")) {
                String sTxtFile = f.getAbsolutePath();
                String sTagFile = WordUtils.changeExtension(f.getAbsolutePath(), "tags");
                for (Pair<String, String> pst: PairEnum.of(
                        new FileEnum(sTxtFile),
                        new FileEnum(sTagFile))) {
                    String sTxtLine = pst.fst;
                    String sTagLine = pst.snd;
                    int iTxtCnt = TokUtils.whiteSpaceTokenize(sTxtLine).length;
                    int iTagCnt = TokUtils.whiteSpaceTokenize(sTagLine).length;
                    // A text line and its tag line must have the same number of whitespace tokens,
                    // otherwise loading stops.
                    if (iTxtCnt != iTagCnt)
                        throw new IllegalArgumentException("Tag lengths do not match\n"
                                + sTxtLine + "\n"
                                + sTagLine);
                    
                    // The same text line may occur more than once across files only if every
                    // occurrence carries identical tags.
                    String sMem = srcToPosMap.get(sTxtLine);
                    if (sMem == null) {
                        srcToPosMap.put(sTxtLine, sTagLine);
                    } else {
                        if (!sMem.equals(sTagLine))
                            throw new IllegalArgumentException("Different tags for same line:\n"
                                    + sTxtLine + "\n"
                                    + sTagLine + "\n"
                                    + sMem);
                    }
                }
            }
            log.info("Memorized " + srcToPosMap.size() + " tag strings");
        } else { 
            srcToPosMap = null;
        }
            
        
        fvoc = new Vocabulary<String>();
        
        StrStrFeaturesFactory ff = new StrStrFeaturesFactory(fvoc);
        // Without a weights file the tagger starts from empty weights, as it does before training.
        IWeights wv = EmptyWeights.getInstance();
        if (sWeights != null) {
            wv = new SimpleWeights(getFileName(sWeights), fvoc);
            log.info(String.format("loaded %s features, sqrd_norm %1.4f", wv.size(), wv.squaredNorm()));
        }
        
        // The basic extractor is the first sparse template in every configuration.
        BasicSemiMarkovFeatureExtractor fex = new BasicSemiMarkovFeatureExtractor(iOrder, ff);
        
        List<IDenseTemplate> dense = new ArrayList<IDenseTemplate>();
        List<ISparseTemplate> sparse = new ArrayList<ISparseTemplate>();
        sparse.add(fex);
        if (word2vecMaps.size() > 0)
            dense.add(new WordVecTemplate(word2vecMaps, lsTgt, dense_window));
        if (brownMap != null)
            dense.add(new BrownClusterTemplate(brownMap, brownPrefixes, lsTgt, brownWindow));
        if (gazetteers != null)
            sparse.add(new GazetteerTemplate(gazetteers, ff));
        // A wrapping extractor is built only when dense templates exist or gazetteers added a
        // second sparse template; otherwise the basic extractor is used directly.
        if (dense.size() > 0 || sparse.size() > 1)
            tfex = new TemplateSemiMarkovFeatureExtractor(fvoc, ff, dense, sparse);
        else
            tfex = fex;
        
        // The dictionary offers the sorted target labels plus "O" as the outside label.
        AnotOTagDict dict = new AnotOTagDict(lsTgt, "O");
        tagger = new DPTagger(wv, tfex, dict, iBeam, iMaxPhrase);
    }
    
    /**
     * Example: prefix "file:/data/" and "lists/a.txt" resolve to "file:/data/lists/a.txt"; a
     * malformed result stops the process.
     */
    private String getFileName(String sFile) {
        if (filePrefix == null)
            return sFile;
        try {
            return new URL(filePrefix, sFile).toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            System.exit(1);
            return null;
        }
    }

    /**
     * Prints the parser's errors and usage text, then exits with status 1.
     */
    public void doError() {
        System.err.println(config.errLog());
        System.err.println(config.usage());
        System.exit(1);
    }

    public String plankNormalize(String sLine) {
        String toRet = sLine;
        toRet = plank_number.matcher(toRet).replaceAll("NUMBER");
        toRet = plank_url.matcher(toRet).replaceAll("URL");
        toRet = plank_user.matcher(toRet).replaceAll("@USER");
        return toRet;
    }

    /**
     * Once normalization is on, the normalized line is used for tokens, word-list matches and the
     * POS-map lookup, so memorized tag files must hold the normalized text.
     */
    public Input buildInput(String sLine) {
        if (plank_normalize_input)
            sLine = plankNormalize(sLine);
        
        Input in = new Input(Arrays.asList(TokUtils.whiteSpaceTokenize(sLine)));
        
        // Word lists were loaded lowercased, so matching runs on a lowercased copy; lowercasing
        // keeps the whitespace, so span indices line up with the Input's tokens.
        for (SpanLabel<Set<String>> sls: wordlists.allMatches(
                Arrays.asList(TokUtils.whiteSpaceTokenize(sLine.toLowerCase())))) {
            for (String s: sls.label())
                in.addSpanFeat(sls.left(), sls.right(), s);
        }
        
        // Auxiliary lists are appended in the order lowercase, shape, mkcls layers in config
        // order, then POS tags, so turning an option on or off shifts the position of every later
        // list.
        if (lc_backoff) {
            List<String> lsLower = new ArrayList<>();
            for (String s: in.inSeq())
                lsLower.add(s.toLowerCase());
            in.addAuxList(lsLower);
        }
       
        if (shape_backoff) {
            List<String> lsBack = new ArrayList<>();
            for (String s: in.inSeq())
                lsBack.add(WordUtils.getWordShape(s));
            in.addAuxList(lsBack);
        }
        
        for (WordMap mkcls: mkclsMaps) {
            in.addAuxList(mkcls.map(in.inSeq()));
        }

        
        if (srcToPosMap != null) {
            // A line absent from the tag map is an error rather than a skip; lookup is by exact
            // string.
            String sTags = srcToPosMap.get(sLine);
            if (sTags == null)
                throw new IllegalArgumentException("Could not find source string in POS map: "
                        + sLine);
            List<String> lsTags = Arrays.asList(TokUtils.whiteSpaceTokenize(sTags));
            // The length check only runs when assertions are enabled.
            assert lsTags.size() == in.length();
            in.addAuxList(lsTags);
        }
        
        return in;
    }

    /**
     * A null path resets the tagger to empty weights; otherwise features are read into the shared
     * fvoc and replace the tagger's weights for all later calls.
     */
    public void loadWeights(String sModelFile) {
        IWeights wv = EmptyWeights.getInstance();
        if (sModelFile != null) {
            wv = new SimpleWeights(getFileName(sModelFile), fvoc);
            log.info(String.format(String.format("loaded %s features, sqrd_norm %1.4f",
                                                 wv.size(), wv.squaredNorm())));
        } 
        tagger.replaceWeights(wv);
    }

    /**
     * Each candidate span's score is its score under sTag minus the sum of its tokens'
     * single-token "O" scores, i.e. the gain over leaving it outside; e.g. a span scoring 5.0
     * whose tokens score 1.5 and 0.5 as "O" gets 3.0. Results from all lines are concatenated
     * unsorted.
     */
    public List<Pair<String, Double>> findMaxTag(List<String> doc, String sTag, int iMaxFillerSize)
    {
        // Only emission features are scored here, with no label history, which matches the
        // tagger's scoring only when the order is 0.
        if (tagger.tfex().order() != 0)
            throw new IllegalArgumentException("findMaxTag only works with order-0 taggers");
        
        List<Pair<String, Double>> scoredLocs = new ArrayList<Pair<String,Double>>();
        
        for (String sLine: doc) {
            Input in = buildInput(sLine);
    
            // Each token's "O" score is computed once per line and reused for every span covering
            // it.
            double[] oscores = new double[in.length()];
            for (int i=0; i<in.length(); i++) {
                IFeatures fO = tagger.tfex().extractEmFeats(
                        in, i, i, new Operation(in.inSeq().get(i), "O", false));
                oscores[i] = tagger.weights().score(fO);
            }
            
            // Spans are at most iMaxFillerSize tokens long, and only dictionary operations whose
            // target is sTag are scored.
            for (int i=0; i<in.length(); i++) 
                for (int j=i; j<in.length() && j<i+iMaxFillerSize; j++)
                    for (Operation tag: tagger.dictionary().getOps(in.inSeq().subList(i, j+1))) {
                        if (tag.tgt().equals(sTag)) {
                            IFeatures f = tagger.tfex().extractEmFeats(in, i, j, tag);
                            double score = tagger.weights().score(f);
                            for (int k=i; k<=j; k++)
                                score -= oscores[k];

                            String sLoc = TokUtils.appendTokens(in.inSeq().subList(i, j+1), " ");
                            scoredLocs.add(Pair.of(sLoc, score));
                        }
                    }
        }
        
        return scoredLocs;
    }
    
    
    public void crossFoldTrain(int iCurFold, int iMaxFolds, String sModelOut) throws IOException {
        NERConfig nerConfig = this;
        
        // Documents come from in_prefix or from the weighted directories; see collectTrainingDocs.
        List<BratDoc> bratDocs = collectTrainingDocs();
        
        MakeFolds.Instance<BratDoc> folds = MakeFolds.make(bratDocs, iCurFold, iMaxFolds, 0);
        
        List<Derivation> lTrain = new ArrayList<Derivation>();
        for (BratDoc doc: folds.lTrain)
            lTrain.addAll(doc.getDerivations(nerConfig));
        // The dev set is a view of the first 100 training derivations, so the accuracy reported
        // below is measured on training data.
        List<Derivation> lDev = lTrain.subList(0, Math.min(lTrain.size(), 100));
        
        log.info(String.format("training set loaded with %s examples", lTrain.size()));
        log.info(String.format("%s training with %s iterations",
                                nerConfig.alg, nerConfig.iPercepIt));
        
        IEvaluator eval = new AccEvaluator();
        
        Pair<Integer, Double> pid = null;
        // Every Alg value is handled, so pid is set before it is logged.
        if (nerConfig.alg == ca.selmetor.ict.nlp.structpred.InfoExtract.NERConfig.Alg.percep) {
            IOnlineLearner lrn = new Perceptron(nerConfig.iInitWvSize);
            pid = PerceptronTrainer.train(tagger, lrn, lTrain, lDev, nerConfig.iPercepIt, eval, sModelOut);
        } else if (nerConfig.alg == ca.selmetor.ict.nlp.structpred.InfoExtract.NERConfig.Alg.mira) {
            IOnlineLearner lrn = new Mira(nerConfig.iInitWvSize, nerConfig.dLambda, 1e-8);
            pid = PassAggressTrainer.train(tagger, lrn, lTrain, lDev, nerConfig.iPercepIt, eval, sModelOut);
        } else if (nerConfig.alg == ca.selmetor.ict.nlp.structpred.InfoExtract.NERConfig.Alg.pegasos) {
            IOnlineLearner lrn = new Pegasos(nerConfig.iInitWvSize, nerConfig.dLambda);
            pid = PassAggressTrainer.train(tagger, lrn, lTrain, lDev, nerConfig.iPercepIt, eval, sModelOut);
        }
        log.info(String.format("best dev accuracy at iteration %s: %1.4f", pid.fst, pid.snd));
            
        // Test-fold tagging happens only with an output prefix; the weights at sModelOut are
        // loaded into the tagger first, replacing whatever training left there.
        if (nerConfig.sOutPrefix != null) {
            log.debug("outDir=" + nerConfig.sOutPrefix);
            File outDir = new File(nerConfig.sOutPrefix);
            if (!outDir.exists())
                outDir.mkdirs();
        
            loadWeights(sModelOut);
            
            log.debug(String.format("Tagging files"));
            int iTagged = evaluate(BratDoc.ConvertBratListToFileList(folds.lTest), outDir);
            log.info(String.format("tagging done, tagged %s files", iTagged));
        }
        
    }

    /**
     * in_prefix takes precedence; otherwise each "dir:weight" entry, e.g. "corpusA:0.5", loads
     * every Brat doc in corpusA with importance weight 0.5.
     */
    private List<BratDoc> collectTrainingDocs() {
        List<BratDoc> bratDocs = new ArrayList<>();
        if (sInPrefix != null) {
            bratDocs = BratDoc.listBratDocs(sInPrefix);
            log.info("loading training set: " + bratDocs.size() + " files in " + sInPrefix);
        } else {
            // we're using evidence from various different input directories:
            assert !lsWeightedInDir.isEmpty();
            bratDocs = Generics.newArrayList();
            for (String sIn: lsWeightedInDir) {
                String[] rgsColon = sIn.split(":");
                String sDir = rgsColon[0];
                double dWeight = Double.parseDouble(rgsColon[1]);
                List<BratDoc> docs = BratDoc.listBratDocs(sDir);
                for (BratDoc d: docs) {
                    d.setImportanceWeight(dWeight);
                    bratDocs.add(d);
                }                 
                log.info(String.format("Loading %d files from %s and assigning them weight %f",
                                        docs.size(), sDir, dWeight));
            }
        }
        return bratDocs;
    }
    
    /**
     * For each input file, every line is built and tagged, then a .ann file and a .txt file with
     * the same base name are written to outDir; returns the number of files processed.
     */
    public int evaluate(List<File> lsTxtFiles, File outDir) 
            throws IOException
    {
        int iTagged=0;
        
        for (File file: lsTxtFiles) {
        
            String sFile = file.getName();
            
            String sOutTxtFile = (new File(outDir, sFile)).getPath();
            String sOutBratFile = (new File(outDir, WordUtils.changeExtension(sFile, "ann"))).getPath();

            List<Derivation> lDerivs = new ArrayList<Derivation>();
            for (String sLine: new FileEnum(file.getPath())) {
                Input in = buildInput(sLine);

                Derivation d = tagger.tag(in);
                lDerivs.add(d);
            
            }
            // The .ann output is produced from the derivations with "O" as the outside label.
            BratDoc.BratPrint(lDerivs, "O", sOutBratFile);
            PrintStream outTxt = ItWriter.getOutStream(sOutTxtFile);
            // The .txt output is rebuilt from the tagged tokens rather than copied, so it reflects
            // normalization and whitespace tokenization.
            for (Derivation d: lDerivs) {
                outTxt.println(TokUtils.appendTokens(d.input().inSeq(), " "));
            }
            outTxt.close();
            
            iTagged++;

            // A progress dot goes to stderr once every 1000 files.
            if (iTagged%1000 == 0)
                System.err.print(".");        
    
        }
        return iTagged;
    }

    /**
     * Tags a file in memory and returns a BratDoc holding both the raw lines and their
     * derivations, writing nothing to disk.
     */
    public BratDoc evaluate(File file) {
        
        List<Derivation> lDerivs = new ArrayList<Derivation>();
        List<String> lSeqs = new ArrayList<>();
        for (String sLine: new FileEnum(file.getPath())) {
            Input in = buildInput(sLine);
            Derivation d = tagger.tag(in);
            lDerivs.add(d);
            lSeqs.add(sLine);
        }
        return new BratDoc(file.getName(), lSeqs, lDerivs, "O");
    }

    public IFeatures getWeightedFeatureVector(String inStr, SpanLabel<String> span, String outSym) {
        Input in = buildInput(inStr);
        // The score cache is built for this input against the tagger's current weights.
        ITagScoreCache cache = tfex.getScoreCache(in, tagger.weights());
        return getWeightedFeatureVector(in, cache, span, outSym);
    }
    
    /**
     * Collects emission features for each token in the span as single-token outSym operations,
     * plus the whole span under each target label, then multiplies every feature value by its
     * current weight; e.g. value 1.0 with weight 0.3 contributes 0.3.
     */
    public IFeatures getWeightedFeatureVector(Input in, ITagScoreCache cache, SpanLabel<String> span, String outSym) {
        IAccumulator acc = tfex.getAccumulator();
        for (int i=span.left(); i<=span.right(); i++)
            acc.addAll(cache.getEmFeats(i, i, new Operation(in.inSeq().get(i), outSym)));
        for (String l: lsTgt)
            acc.addAll(cache.getEmFeats(span.left(), span.right(), new Operation(span.src(), l)));
        
        IWeights wv = tagger.weights();
        IFeatures unweighted = acc.toFeatures();
        SparseIntFeaturesBuilder fb = new SparseIntFeaturesBuilder();
        IFeatures.View fv = unweighted.view(false, true);
        for (int i=0; i<fv.size(); i++) {
            int fi = fv.feat(i);
            fb.appendFeatVal(fi, wv.weight(fi) * fv.val(i));
        }
        return fb.toFeatures();
    }

    /**
     * Every span up to the tagger's maximum phrase length is turned into a weighted feature vector
     * under "O", stripped of the features in filter, scaled to unit length and scored by its dot
     * product with fv; the k highest-scoring spans are returned.
     */
    public List<Pair<SpanLabel<String>, Double>> getTopKMatches(String inStr, IFeatures fv, int k, List<Integer> filter) {
        Input in = buildInput(inStr);
        ITagScoreCache cache = tfex.getScoreCache(in, tagger.weights());
        
        KBestCollector<SpanLabel<String>, Double> topk = new KBestCollector<SpanLabel<String>, Double>(k);
        
        for (int i=0; i<in.inSeq().size(); i++)
            for (int j=i; j<in.inSeq().size() && j<i+tagger.maxPhrase(); j++) {
                SpanLabel<String> sl = new SpanLabel<String>(i, j, TokUtils.appendTokens(in.inSeq().subList(i, j+1), " "), "?");
                
                IFeatures fDoc = getWeightedFeatureVector(in, cache, sl, "O");
                fDoc = FeatUtils.filterOut(fDoc, filter);
                double dNorm = Math.sqrt(fDoc.squaredNorm());
                // A zero-norm vector is left unscaled, so its dot product with fv is 0; e.g. a
                // norm of 2.0 scales every value by 0.5.
                if (dNorm > 0)
                    fDoc = fDoc.scalarMultiply(1.0 / dNorm);
                topk.add(sl, FeatUtils.dot(fv, fDoc));
            }
        return topk.getTopK();
    }
    
}
