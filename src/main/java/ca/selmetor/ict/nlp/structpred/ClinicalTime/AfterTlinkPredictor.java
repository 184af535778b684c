/*
 * Learns and applies a classifier that labels each cross-sentence event-event TLINK candidate of a
 * document with one of four temporal categories. The per-link evidence is a bias feature plus hits
 * from phrase rules read at construction. Each of these features is copied once per category, so
 * the model learns a category-specific weight for it. train turns candidates into per-document
 * lists of cost bundles, trains one model per cross-validation fold, reports accuracy and micro
 * precision/recall, and writes one weight file per fold. For prediction, primeForTest must run
 * first to load those files and map each document to a fold; testLinks then emits the non-OTHER
 * predictions with a probability.
 */
package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import ca.selmetor.ict.nlp.structpred.ClinicalTime.Document.Event;
import ca.selmetor.ict.nlp.structpred.ClinicalTime.Document.TLink;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrIntFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Classifies cross-sentence event-event TLINK candidates as
 * OVERLAP, BEFORE, AFTER or OTHER.
 */
public class AfterTlinkPredictor {
    /**
     * Bundle weight for items whose gold category is not OTHER; OTHER items get 1.0.
     */
    private final double m_falsePosCost  = 1.0;

    /**
     * Subdirectory holding the per-fold weight files; the constructor always replaces this default
     * with the given model name.
     */
    private String m_model_dir = "refmodels";
    private String m_base_dir;

    private List<JoelRule> m_rules = new ArrayList<JoelRule>();

    /**
     * Feature vocabulary shared by feature extraction, the learner's dimension, and the saving and
     * loading of weight files.
     */
    Vocabulary<String> m_fvoc = new Vocabulary<String>();
    IFeaturesFactory m_ff = new StrIntFeaturesFactory(m_fvoc, true);

    /**
     * A fixed seed keeps the training shuffle order reproducible for the same data.
     */
    Random m_rand = new Random(1);

    //------------------------------------------------------------------------
    public AfterTlinkPredictor(String sBaseDir, String sModelName) {
        m_model_dir = sModelName;
        m_base_dir = sBaseDir;
        File fJoel = new File(sBaseDir, "SemanticallyRelatedEventPhrases.v1.txt");
        if (fJoel.exists()) {
            int iIndex = 0;
            for (String sLine : new FileEnum(fJoel.getPath()))
                m_rules.add(new JoelRule(sLine, iIndex++));
            System.err.println("Loaded " + m_rules.size() + " rules");
        }
    }

    /**
     * One phrase rule: a category and two phrase lists. It fires when some from-phrase occurs in
     * the earlier event's text and some to-phrase occurs in the later one's.
     */
    private class JoelRule {
        private final List<Pattern> from;
        private final List<Pattern> to;
        private final Cat y;
        private final int id;
        
        /**
         * A line holds three tab-separated fields: the category name exactly as in Cat (valueOf
         * throws otherwise), then the from-phrases and the to-phrases, each separated by
         * semicolons, with empty pieces skipped.
         */
        public JoelRule(String sLine, int index) {
            String[] rgsToks = sLine.split("\t");
            assert rgsToks.length == 3;
            y = Cat.valueOf(rgsToks[0]);
            from = new ArrayList<Pattern>();
            to = new ArrayList<Pattern>(); 
            for (String sPat : rgsToks[1].split(";")) {
                if (sPat.isEmpty()) continue;
                // Each space becomes a run of one or more non-letters and the phrase is wrapped in
                // word boundaries, so "chest pain" matches "chest-pain" or "chest  pain"; other
                // characters keep their regex meaning.
                from.add(Pattern.compile("\\b" + sPat.replace(" ", "[^A-Za-z][^A-Za-z]*") + "\\b"));
            }
            for (String sPat : rgsToks[2].split(";")) {
                if (sPat.isEmpty()) continue;
                to.add(Pattern.compile("\\b" + sPat.replace(" ", "[^A-Za-z][^A-Za-z]*") + "\\b"));
            }
            id = index;
        }
        
        /**
         * Both extent texts are lower-cased before matching, and to-phrases are tried only after a
         * from-phrase hits. Returns the rule's category on a double match, otherwise null.
         */
        public Cat matches(Document.Extent f, Document.Extent t) {
            boolean bFromMatch = false;
            for (Pattern p : from) {
                if (p.matcher(f.text().toLowerCase()).find()) {
                    bFromMatch = true;
                    break;
                }
            }
            boolean bToMatch = false;
            if (bFromMatch) {
                for (Pattern p : to) {
                    if (p.matcher(t.text().toLowerCase()).find()) {
                        bToMatch = true;
                        break;
                    }
                }
            }
            if (bToMatch && bFromMatch) return this.y;
            return null;
        }
        /**
         * The rule's line index in the file, used as a feature value.
         */
        public String id() {
            return Integer.toString(id);
        }
        
    }

    //------------------------------------------------------------------------
    private class Item {
        Document m_doc;
        TLink m_link;
        Cat m_y;
        FlexMultiBundle m_bundle;
        
        /**
         * The bundle holds the gold category's feature vector at cost 0.0 and each of the other
         * three categories' vectors at cost 1.0. All four are built from one shared base, so only
         * the category annotation differs between them.
         */
        public Item(final Document d, final TLink link, Cat y) {
            assert link.from().compareTo(link.to()) <= 0;
            m_doc = d;
            m_link = link;
            m_y = y;
            
            m_bundle = new FlexMultiBundle(0, y == Cat.OTHER ? 1.0 : m_falsePosCost);
            IFeaturesFactory.Builder base = getBase(d, (Event)link.from(), (Event)link.to());
            m_bundle.addItem(extractFeatures(base, d, (Event)link.from(), (Event)link.to(), y), 0.0);
            for (Cat ybar : Cat.values()) 
                if (ybar != y)
                    m_bundle.addItem(extractFeatures(base, d, (Event)link.from(), (Event)link.to(), ybar), 1.0);
        }
        
        Document doc() { return m_doc; }
        Cat y() {return m_y; }
        TLink link() {return m_link; }
        FlexMultiBundle bundle() { return m_bundle; }
    }
    
    /**
     * Enum order matters: classifyLink breaks score ties in favour of the earlier category, so
     * OTHER wins ties.
     */
    private enum Cat {
        OTHER,
        OVERLAP,
        BEFORE,
        AFTER
        ;
        /**
         * Only exact upper-case names map to a real category; anything else, including the "EMPTY"
         * marker used in train, becomes OTHER.
         */
        public static Cat getCat(String s) {
            if (s.equals("OVERLAP")) return Cat.OVERLAP;
            if (s.equals("BEFORE")) return Cat.BEFORE;
            if (s.equals("AFTER")) return Cat.AFTER;
            return Cat.OTHER;
        }
    }

    /**
     * Filled once by primeForTest with a map from document name to fold and one loaded weight
     * vector per fold, in fold order.
     */
    Map<String, Integer> m_docToFold = null;
    List<IWeights> m_weightsByFold = null;
    
    /**
     * The body runs only on the first call; later calls keep the earlier mapping even when given
     * other arguments. For fold i it reads fold.i.model under sOutPrefix/m_model_dir and assigns
     * fold i's test documents to it. With the same document list and fold count as train, each
     * document gets the model whose training split left it out.
     */
    public void primeForTest(List<Document> docs, int iNumFolds, String sOutPrefix) {
        if (m_docToFold == null) {
            m_docToFold = new HashMap<String, Integer>();
            m_weightsByFold = new ArrayList<IWeights>();
            File fSecModelDir = new File(sOutPrefix, m_model_dir);
            for (int iFold = 0; iFold < iNumFolds; ++iFold) {
                MakeFolds.Instance<Document> lFold = MakeFolds.make(docs, iFold, iNumFolds, 0);
                IWeights wv = new SimpleWeights(new File(fSecModelDir, modelName(iFold)).getPath(), m_fvoc);
                m_weightsByFold.add(wv);
                for (Document d : lFold.lTest) {
                    m_docToFold.put(d.name(), iFold);
                }
            }
        }
    }
    
    /**
     * Needs primeForTest first. With a single fold every document uses that model and the map is
     * not consulted; otherwise the document's name must be in the map.
     */
    public List<Pair<TLink,Double>> testLinks(Document doc) {
        
        List<Pair<TLink, Double>> toRet = new ArrayList<Pair<TLink, Double>>();
        IWeights wv = m_weightsByFold.get(0);
        if (m_weightsByFold.size() > 1) {
        	wv = m_weightsByFold.get(m_docToFold.get(doc.name()));
        }
    		
        int iIndex = 0;
        // Only non-OTHER predictions are returned, renamed AL0, AL1, ... in output order.
        for (Document.TLink l : doc.getAllGlobalEventEventCandidates()) {
        	Pair<Cat, List<Pair<Cat,Double>>> o = classifyLink(l, doc, wv);
            Cat y = o.fst;
            if (y != Cat.OTHER) {
            	// dTotal is a log-space sum of all four scores built with log_add, so the ratio
            	// below is the chosen category's softmax share. For example, scores 2, 0, 0, 0
            	// give exp(2)/(exp(2)+3) ≈ 7.39/10.39 ≈ 0.71.
            	double dTotal = Double.NEGATIVE_INFINITY;
            	double dCat = Double.NEGATIVE_INFINITY;
            	for (Pair<Cat,Double> pcd : o.snd) {
            		dTotal = MathUtils.log_add(dTotal, pcd.snd);
            		if (pcd.fst == y) dCat = pcd.snd;
            	}
            	double dProb = (Math.exp(dCat) / Math.exp(dTotal));
            	
                toRet.add(Pair.of(new Document.TLink("AL" + (iIndex++), l.from(), l.to(), y.toString()), dProb));
            }
        }
        return toRet;
    }
    
    /**
     * The candidates of each document form one list, so folds split by document; the same item
     * bundles are reused in every fold.
     */
    public void train(List<Document> docs, double dC, int iNumFolds) throws IOException {
        List<List<Item>> trainingItems = new ArrayList<List<Item>>();
        
        Counter<Cat> counter = new Counter<Cat>();
        
        for (Document d : docs) {
            List<Item> items = new ArrayList<Item>();
            Map<String,TLink> index = new HashMap<String, TLink>();
            
            for (TLink link : d.tlinks()) {
                // normalize runs before the order check and the signature lookup; after it, from
                // must not come after to.
                link.normalize();
                // Only cross-sentence event-event gold links enter the signature index;
                // same-sentence links and links involving non-events are ignored.
                if (link.to().sentId() == link.from().sentId()) {
               } else if (link.from() instanceof Document.Event && link.to() instanceof Document.Event) {
                    if (link.to().id().equals(link.from().id())) {
                        // Drop TLINKs from an event to itself
                        System.err.println("Warning: " + d.name() + " dropping self TLINK " + link);
                        continue;
                    }
                    assert link.from().compareTo(link.to()) <= 0:
                            "ERROR: " + d.name() + 
                            "from (" + link.from().id() + ") > "
                            + "to (" + link.to().id() + ")";
                            
                    index.put(TLink.sig(link), link);
               }
            }
            
            for (TLink lc : d.getAllGlobalEventEventCandidates()) {
                TLink link = index.get(TLink.sig(lc));
                // A candidate with no gold link becomes OTHER through the "EMPTY" marker. A gold
                // link with an empty type removes the candidate from training altogether.
                if (link == null || !link.type().isEmpty()) {
                	
                	String sClass = "EMPTY";
                	if (link != null)
                		sClass = link.type();
                	
                    Cat y = Cat.getCat(sClass);
                    counter.increment(y);
                    items.add(new Item(d, lc, y));
                }
            }
            
            trainingItems.add(items);
        }
        // Prints the category counts and the vocabulary size after all items are built; the
        // learner below is sized from that vocabulary.
        System.out.println(counter.prettyPrint());
        System.out.println(m_fvoc.size() + " features");
        
        int iAllRight = 0;
        int iAllTested = 0;
        
        File fSecModelDir = new File(m_base_dir, m_model_dir);
        if (!fSecModelDir.exists()) fSecModelDir.mkdirs();
        
        Counter<String> errorTypes = new Counter<String>();
        PrecRec pr = new PrecRec();

        // Each fold trains on the other folds' documents and tests on its own.
        for (int iFold = 0; iFold < iNumFolds; ++iFold) {
            MakeFolds.Instance<List<Item>> lFold = MakeFolds.make(trainingItems, iFold, iNumFolds, 0);
            
            List<IFlexMultiBundle> train = new ArrayList<IFlexMultiBundle>();
            for (List<Item> doc : lFold.lTrain) {
                for (Item b : doc) {
                    // Bundles carry their position in this fold's training list. The same bundle
                    // sits at different positions in different folds, so it is renumbered each
                    // time.
                    b.bundle().reindex(train.size());
                    train.add(b.bundle());
                }
            }
            
            System.err.println("Fold " + iFold + " : " + train.size() + " train.");
            
            IExSampler<IFlexMultiBundle> tsamp = new ShuffleListExSampler<IFlexMultiBundle>(train, m_rand);
            FlexMultiSVM svm = new FlexMultiSVM(dC, 0.001, 1, new BundleCoster(1.0));
            // The starting model is sized to the current vocabulary, and svm.train returns the
            // trained model used below for testing and saving.
            PrimalDual pd = PrimalDual.Maxent(dC, m_fvoc.size());
            pd = svm.train(pd, tsamp);
                
            int iRight = 0;
            int iTested = 0;
            for (List<Item> items : lFold.lTest) {
            	// A test document with no items is skipped.
            	if (items.isEmpty()) continue;
            	Document doc = items.get(0).doc();
            	Set<String> golds = new HashSet<String>();
            	Set<String> refs = new HashSet<String>();
            	for (Item item : items) {
            		// Accuracy counts every item. Precision/recall instead compares per-document
            		// sets of link signatures that gold or prediction puts in any non-OTHER
            		// category, so a prediction with the wrong non-OTHER category still counts as
            		// a hit there.
            		Cat ybar = classifyLink(item.link(), doc, pd.wv()).fst;
            		if (ybar == item.y()) ++iRight;
            		++iTested;
            		if (ybar != Cat.OTHER) refs.add(TLink.sig(item.link()));
            		if (item.y() != Cat.OTHER) golds.add(TLink.sig(item.link()));
            	}
            	pr.addSet(golds, refs);
            }
            System.err.printf("Fold %s acc = %1.2f, norm = %1.2f%n", 
            		iFold, 100.0*iRight/iTested, pd.wv().squaredNorm());
            iAllRight += iRight;
            iAllTested += iTested;
            // The file name matches what primeForTest reads, but the directory here is under
            // m_base_dir rather than primeForTest's sOutPrefix argument.
            pd.wv().saveToFile(new File(fSecModelDir, modelName(iFold)).getAbsolutePath(), m_fvoc);
        }        
        // With no tested items, the accuracy divides zero by zero and prints NaN.
        System.err.printf("Final acc = %1.2f, %s%n", 100.0*iAllRight/iAllTested, 
        		pr.microRecord().toString() + " : " + pr.microScore());
        System.err.println(errorTypes.prettyPrint());
        
    }

    /**
     * The base features are built once and annotated per category. The first category wins ties
     * because the comparison is strict, and the full score list is returned for the probability
     * computation in testLinks.
     */
    private Pair<Cat, List<Pair<Cat,Double>>> classifyLink(TLink link, Document doc, IWeights wv) {
        Cat y = null;
        List<Pair<Cat,Double>> scoredCats = new ArrayList<Pair<Cat,Double>>();
        double dBest = 0.0;

        IFeaturesFactory.Builder base = getBase(doc, (Event)link.from(), (Event)link.to());
        for (Cat ybar : Cat.values()) {
        	IFeatures f = extractFeatures(base, doc, (Event)link.from(), (Event)link.to(), ybar);
            double dScore = wv.score(f);
            scoredCats.add(Pair.of(ybar, dScore));
            if (y == null || dScore > dBest) {
                dBest = dScore;
                y = ybar;
            }
        }
        return Pair.of(y, scoredCats);
    }
    
    
    private String bin(int dist) {
        String sDistCat = ">25";
        if (dist <= 5) {
            sDistCat = "=" + dist;
        } else if (dist <= 10) {
            sDistCat = "<=10";
        } else if (dist <= 25) {
            sDistCat = "<=25";
        }
        return sDistCat;
    }

    /**
     * The result is the base features copied with the category name attached, passed through a
     * fresh accumulator.
     */
    private IFeatures extractFeatures(IFeaturesFactory.Builder fb, Document d, Event from, Event to, Cat y) {
        assert from.sentId() < to.sentId();
        
        IAccumulator acc = m_ff.getAccumulator();
        acc.addAll(fb.annotatedCopy(y.toString()).toFeatures());
        return acc.toFeatures();
    }

    /**
     * Always adds BIAS, then for each rule that fires on the (from, to) pair adds one feature
     * naming the rule's category and one naming its line index. Rules are checked only in that
     * direction.
     */
    private IFeaturesFactory.Builder getBase(Document d, Event from, Event to) {
        IFeaturesFactory.Builder fb = m_ff.getBuilder();
        
        fb.addFeature("BIAS");
        for (JoelRule r : m_rules) {
            Cat yr = r.matches(from, to);
            if (yr != null) {
                fb.addFeature("JOEL_RULE", yr.toString());
                fb.addFeature("JOEL_RULENO", r.id());
            }
        }        
        
        return fb;
    }
    
    /**
     * Shared by train when writing and by primeForTest when reading, giving fold.N.model.
     */
    private String modelName(int iFold) { return "fold." + iFold + ".model"; }
}
