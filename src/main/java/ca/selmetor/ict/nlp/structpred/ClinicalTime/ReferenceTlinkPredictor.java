/*
 * Trains and applies a classifier that labels candidate event-event links spanning two different
 * sentences as OVERLAP or OTHER. train turns each document's global candidates into Items,
 * labelling each from the matching gold TLINK, then cross-validates by document: each fold trains
 * a FlexMultiSVM on the other folds' bundles, scores its held-out documents and saves its weights
 * under the model directory. primeForTest reloads those per-fold weights and records which fold
 * held out each document. testLinks depends on that state: it scores a document's candidates with
 * the matching fold's weights and returns the OVERLAP ones with a normalized score. All feature
 * strings go through the shared vocabulary m_fvoc.
 */
package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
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
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ReferenceTlinkPredictor {
    
    /**
     * Cost given to bundles whose gold class is OTHER and to the BundleCoster used in training; at
     * 1.0 both classes are weighted alike.
     */
    private final double m_falsePosCost = 1.0;
    /**
     * Subdirectory under the output prefix where fold models are written and read; the constructor
     * replaces this default.
     */
    private String m_model_dir = "refmodels";
    
    /**
     * Feature vocabulary shared by the feature factory, the size of the PrimalDual and the saving
     * and loading of weights, so feature indices agree between training and testing.
     */
    Vocabulary<String> m_fvoc = new Vocabulary<String>();
    IFeaturesFactory m_ff = new StrIntFeaturesFactory(m_fvoc, true);
    /**
     * Fixed seed, so example shuffling repeats from run to run; one generator is shared by all
     * folds.
     */
    Random m_rand = new Random(1);
    
    public ReferenceTlinkPredictor(String sModelName) {
        m_model_dir = sModelName;
    }
    
    /**
     * One training example: a candidate link, its gold class and a bundle holding one feature
     * vector per class, the gold class's vector first.
     */
    private class Item {
        Document m_doc;
        Document.TLink m_link;
        Cat m_y;
        FlexMultiBundle m_bundle;
        
        public Item(final Document d,
                    final Document.TLink link, final Cat y) {
            // Features assume from comes no later than to in the document.
            assert(link.from().compareTo(link.to()) <= 0);
            m_doc = d;
            m_link = link;
            m_y = y;            
            // The index 0 is a placeholder; train reindexes each bundle to its position in a
            // fold's training list.
            m_bundle = 
                new FlexMultiBundle(0, (y==Cat.OTHER ? m_falsePosCost : 1.0));
            // Label-free base features are built once and shared by every class-specific vector
            // below.
            IFeaturesFactory.Builder base = 
                    getBase(d, (Document.Event)link.from(), (Document.Event)link.to());
            // The gold class's vector is added with tag 0 and each other class with tag 1, so with
            // two classes the bundle holds exactly two vectors.
            m_bundle.addItem(extractFeatures(base, d, (Document.Event)link.from(), (Document.Event)link.to(), y), 0);
            for (Cat ybar : Cat.values()) {
                if (ybar != y) {
                    m_bundle.addItem(extractFeatures(base, d, (Document.Event)link.from(), (Document.Event)link.to(), ybar), 1);
                }
            }
        }
        
        Document doc() { return m_doc; }
        Cat y() { return m_y; }
        Document.TLink link() { return m_link; }
        FlexMultiBundle bundle() { return m_bundle; }
    }
    
    private enum Cat {
        OTHER,
        OVERLAP;
        
        /**
         * Only the exact string OVERLAP maps to OVERLAP; any other type, including the EMPTY
         * placeholder used for unmatched candidates, becomes OTHER.
         */
        public static Cat getCat(final String s) {
            if (s.equals("OVERLAP")) return OVERLAP;
            return OTHER;
            
        }
    }
    
    
    /**
     * Filled by primeForTest: document name to the fold that held it out, and one weight vector
     * per fold in fold order.
     */
    Map<String, Integer> m_docToFold = null;
    List<IWeights> m_weightsByFold = null;
    
    /**
     * Loads only on the first call; later calls keep the first models even if the arguments
     * differ. Folds are rebuilt with the same MakeFolds call train uses, so docs and iNumFolds
     * need to match train's for each document to be paired with the model trained without it.
     */
    public void primeForTest(final List<Document> docs, final int iNumFolds, final String sOutPrefix) {
        // Load in the models
        if (m_docToFold == null) {
            m_docToFold = new HashMap<String, Integer>();
            m_weightsByFold = new ArrayList<IWeights>();
            File fSecModelDir = new File(sOutPrefix, m_model_dir);
            for (int iFold = 0; iFold < iNumFolds; ++iFold) {
                MakeFolds.Instance<Document> lFold =
                    MakeFolds.make(docs, iFold, iNumFolds, 0);
                // Reads fold.N.model from the directory train writes into.
                IWeights wv = 
                    new SimpleWeights(new File(fSecModelDir, modelName(iFold)).getPath(), m_fvoc);
                m_weightsByFold.add(wv);
                for (Document d : lFold.lTest) {
                    m_docToFold.put(d.name(), iFold);
                }
            }
        }
    }
    
    public List<Pair<Document.TLink, Double>>
    testLinks(final Document doc, final String sOutPrefix) {
        List<Pair<Document.TLink, Double>> toRet = new ArrayList<Pair<Document.TLink, Double>>();
        // With one fold its model serves every document; otherwise a document not given to
        // primeForTest yields a null fold and unboxing it throws. primeForTest must run first, or
        // the list is null.
        IWeights wv = m_weightsByFold.get(0);
        if (m_weightsByFold.size() > 1) {
            wv = m_weightsByFold.get(m_docToFold.get(doc.name()));
        }
        
        int iIndex = 0;
        // Every candidate is scored, but only those predicted as a class other than OTHER are
        // returned.
        for (Document.TLink l : doc.getGlobalEventEventCandidates()) {
            Pair<Cat, List<Pair<Cat, Double>>> o = classifyLink(l, doc, wv);
            Cat y = o.fst;
            if (y != Cat.OTHER) {
                // Starting at negative infinity, log_add folds all class scores into a log-sum, so
                // dProb is the predicted class's softmax share; scores OTHER 0 and OVERLAP 1 give
                // exp(1)/(1+exp(1)), about 0.73.
                double dTotal = Double.NEGATIVE_INFINITY;
                double dCat = Double.NEGATIVE_INFINITY;
                for (Pair<Cat, Double> pcd : o.snd) {
                    dTotal = MathUtils.log_add(dTotal, pcd.snd);
                    if (pcd.fst == y) dCat = pcd.snd;
                }
                double dProb = Math.exp(dCat)/Math.exp(dTotal);
                // Ids run GL0, GL1, and so on over the returned links only, and the type is always
                // OVERLAP, the sole class besides OTHER.
                toRet.add(Pair.of(new Document.TLink("GL"+(iIndex++), l.from(), l.to(), 
                                                        "OVERLAP"), 
                            dProb));
            }
        }
        
        return toRet;
        
    }
    
    /**
     * dC goes to both FlexMultiSVM and PrimalDual.Maxent; items and their features are built once
     * per document and reused by every fold.
     */
    public void train(final List<Document> docs, 
                      final double dC, final int iNumFolds, final String sOutDir)
                      throws IOException {
        List<List<Item>> trainingItems = new ArrayList<List<Item>>();
        Counter<Cat> counter = new Counter<Cat>();
        for (Document d : docs) {
            List<Item> items = new ArrayList<Item>();
            
            // Load up the gold links
            Map<String, Document.TLink> index = new HashMap<String, Document.TLink>();
            for (Document.TLink link : d.tlinks()) {
                // Normalization runs before the filter, and the assertion below then expects from
                // not to come after to.
                link.normalize();
                //only consider cross-sentence event-event links
                if ((link.to().sentId() != link.from().sentId()) && 
                        link.from() instanceof Document.Event &&
                        link.to() instanceof Document.Event) {
                    // A link from an extent to itself is reported and dropped.
                    if (link.to().id().equals(link.from().id())) {
                        System.err.println("Warning: " + 
                                d.name() + " dropping self TLINK " + link);
                        continue;
                    }
                    assert(link.from().compareTo(link.to()) <= 0) :
                        "ERROR: " + d.name() + 
                        "from (" + link.from().id() + ") > to (" + link.to().id() + ")";
                    // Keyed by signature so each candidate can find its gold link; a later gold
                    // link with the same signature replaces an earlier one.
                    index.put(Document.TLink.sig(link), link);
                }
            }
            for (Document.TLink lc : d.getGlobalEventEventCandidates()) {
                Document.TLink link = index.get(Document.TLink.sig(lc));
                // A matching gold link with an empty type drops the candidate from training
                // entirely, while a candidate with no gold link becomes an OTHER example via
                // EMPTY.
                if (link != null && link.type().isEmpty()) {
                    //Skip empty links
                    continue;
                }
                String sClass = "EMPTY";
                if (link != null) {
                    sClass = link.type();
                }
                Cat y = Cat.getCat(sClass);
                counter.increment(y);
                items.add(new Item(d, lc, y));
            }
            
            // One list per document in docs order, so folds split whole documents and primeForTest
            // can rebuild the same split from docs.
            trainingItems.add(items);
        }
        
        System.out.println(counter.prettyPrint());
        // Printed after every item's features have been extracted.
        System.out.println(m_fvoc.size() + " features");
           
        // Try it with folds
        int iAllRight = 0;
        int iAllTested = 0;
        File fSecModelDir = new File(sOutDir, m_model_dir);
        if (!fSecModelDir.exists()) fSecModelDir.mkdirs();

        Counter<String> errorTypes = new Counter<String>();
        
        PrecRec pr = new PrecRec();
        
        for (int iFold = 0; iFold < iNumFolds; ++iFold) {
            
            // Folds are drawn over documents, so all links of a document land on the same side of
            // the split.
            MakeFolds.Instance<List<Item>> lFold =
                MakeFolds.make(trainingItems, iFold, iNumFolds, 0);
            
            List<IFlexMultiBundle> train = new ArrayList<IFlexMultiBundle>();
            for (List<Item> doc : lFold.lTrain) {
                for (Item b : doc) {
                    // Items are reused by every fold, so each bundle is reindexed to its position
                    // in this fold's list before being added.
                    b.bundle().reindex(train.size());
                    train.add(b.bundle());
                }
            }
            System.err.println("Fold " + iFold + " : " + train.size() + " train.");
        
            // Train up the model
            IExSampler<IFlexMultiBundle> tsamp =
                new ShuffleListExSampler<IFlexMultiBundle>(train, m_rand);
            // The coster gets the same cost the bundles were built with, and the PrimalDual is
            // sized to the vocabulary as it stands after extraction.
            FlexMultiSVM svm = new FlexMultiSVM(dC, 1e-3, 1, new BundleCoster(m_falsePosCost));
            PrimalDual pd = PrimalDual.Maxent(dC, m_fvoc.size());
            pd = svm.train(pd, tsamp);
        
            // Test out the model
            int iRight = 0;
            int iTested = 0;
            for (List<Item> items : lFold.lTest) {
                // A test document with no items is skipped.
                if (items.isEmpty()) continue;
                // All items in one list come from the same document.
                Document doc = items.get(0).doc();
                Set<String> golds = new HashSet<String>();
                Set<String> refs = new HashSet<String>();
                for (Item item : items) {
                    Cat ybar = classifyLink(item.link(), doc, pd.wv()).fst;
                    if (ybar == item.y()) {
                        iRight ++;
                    }
                    
                    iTested ++;
                    
                    // Signatures of predicted and gold OVERLAP links, gathered per document, feed
                    // micro precision and recall; OTHER links count only toward accuracy.
                    if (ybar == Cat.OVERLAP) refs.add(Document.TLink.sig(item.link()));
                    if (item.y() == Cat.OVERLAP) golds.add(Document.TLink.sig(item.link()));

                }
                pr.addSet(golds, refs);
            }
            
            // 100.0 makes this a floating-point division, so a fold with no tested items prints
            // NaN instead of throwing.
            System.err.printf("Fold %s acc = %1.2f, norm = %1.2f%n",
                              iFold, 100.0*iRight/iTested, 
                              pd.wv().squaredNorm());
         
            // Write out the model
            iAllRight += iRight;
            iAllTested += iTested;
            // Saved under fold.N.model, the name primeForTest reads back.
            pd.wv().saveToFile(new File(fSecModelDir, modelName(iFold)).getAbsolutePath(), m_fvoc);

        }
        // Accuracy here is pooled, total right over total tested across folds, not a mean of
        // per-fold accuracies.
        System.err.printf("Final acc = %1.2f, %s%n",
                100.0*iAllRight/iAllTested, pr.microRecord().toString() + " : " + pr.microScore());
        System.err.println(errorTypes.prettyPrint());
    }
    
    /**
     * Scores the link once per class with the same weights and returns the best class together
     * with every class's raw score in enum order.
     */
    private Pair<Cat, List<Pair<Cat, Double>>> classifyLink(final Document.TLink link,
            final Document doc,
            final IWeights wv) {
        Cat y = null;
        List<Pair<Cat, Double>> scoredCats = new ArrayList<Pair<Cat, Double>>();
        double dBest = 0;
        IFeaturesFactory.Builder base = 
                getBase(doc, (Document.Event)link.from(), (Document.Event)link.to());
        for (Cat ybar : Cat.values()) {
            IFeatures f = extractFeatures(base, doc, (Document.Event)link.from(), (Document.Event)link.to(), ybar);
            double dScore = wv.score(f);
            scoredCats.add(Pair.of(ybar, dScore));
            // The first class is always taken and a later one replaces it only with a strictly
            // higher score, so on a tie OTHER, declared first, is kept; the initial dBest is never
            // compared.
            if (y == null || dScore > dBest) {
                dBest = dScore;
                y = ybar;
            }
        }
        return Pair.of(y, scoredCats);
    }
    
    /**
     * Buckets a count: up to 5 stays exact, so 3 gives "=3"; 7 gives "<=10", 20 gives "<=25" and
     * 30 gives ">25".
     */
    private String bin(final int dist) {
        String sDistCat = ">25";
        if (dist <= 5) sDistCat = "="+dist;
        else if (dist <= 10) sDistCat = "<=10";
        else if (dist <= 25) sDistCat = "<=25";
        return sDistCat;
    }
    
    /**
     * Makes the class-specific vector from annotated copies of the base builder, each tagged with
     * the class name and one link descriptor: the sentence-distance bin, EX or NEX for a
     * case-insensitive text match, or the pair of event types. Tagging with the class lets one
     * weight vector score each class differently.
     */
    private IFeatures extractFeatures(
            IFeaturesFactory.Builder fb,
            final Document d,
            final Document.Event from,
            final Document.Event to,
            final Cat y) {
        // The events must lie in different sentences with from's first; same-sentence pairs fail
        // here when assertions are on.
        assert(from.sentId() < to.sentId());
        String sDistCat = bin(to.sentId() - from.sentId());
        String sEx = from.text().toLowerCase().equals(to.text().toLowerCase()) ? "EX" : "NEX";
        IAccumulator acc = m_ff.getAccumulator();
        acc.addAll(fb.annotatedCopy(sDistCat, y.toString()).toFeatures());
        acc.addAll(fb.annotatedCopy(sEx, y.toString()).toFeatures());
        acc.addAll(fb.annotatedCopy(from.type(), to.type(), y.toString()).toFeatures());
        return acc.toFeatures();
    }
    
    /**
     * Builds the label-free features of an event pair: a bias, text-match or text-comparison
     * features, from's attributes, the extents and words between the two, their hospital-course
     * position and two-token context windows around each event.
     */
    private IFeaturesFactory.Builder getBase(
            final Document d, final Document.Event from, final Document.Event to) {
        IFeaturesFactory.Builder fb = m_ff.getBuilder();

        fb.addFeature("BIAS");
        // Case-insensitive equality picks the branch, so "Pain" and "pain" count as an exact
        // match.
        boolean bExactMatch = from.text().toLowerCase().equals(to.text().toLowerCase());
        
        if (bExactMatch) {
            String sTxt = from.text();
            String[] toks = TokUtils.whiteSpaceTokenize(sTxt);
            // exact match
            
            fb.addFeature("EX_STR", sTxt.toLowerCase().replace(' ', '_'));
            StringBuilder sb = new StringBuilder();
            for (String sTok : TokUtils.whiteSpaceTokenize(sTxt)) {
                fb.addFeature("EX_TOK_SHAPE", WordUtils.getWordShape(sTok));
                if (sb.length() != 0) sb.append("_");
                sb.append(WordUtils.getWordShape(sTok));
            }
            for (String sNgram : TokUtils.toBag("[START] "+from.text().toLowerCase() + " [END]", 5)) {
                fb.addFeature("EX_NGRAM", sNgram);
            }
            fb.addFeature("EX_STR_SHAPE", sb.toString());
            // Prefixes of the lowercased, underscore-joined text: "chest pain" gives c, ch, che,
            // ches, chest.
            for (int i = 1; i <= Math.min(sTxt.length(), 5); ++i) {
                fb.addFeature("EX_PREFIX", Integer.toString(i), sTxt.replace(' ', '_').toLowerCase().substring(0,i));
            }
            // substring(len-1-i, len) takes the last i+1 characters: "chest pain" gives n, in,
            // ain, pain, _pain. Replacing spaces keeps the length, so sTxt.length() indexes the
            // altered string too.
            for (int i = 0; i < Math.min(sTxt.length(), 5); ++i) {
                fb.addFeature("EX_SUFFIX", Integer.toString(i),
                        sTxt.replace(' ', '_').toLowerCase().substring(sTxt.length()-1-i, sTxt.length()));
            }
            fb.addFeature("EX_LENGTH", bin(toks.length));
            
        } else {
            // not an exact match: compare the two strings
            String[] rgsFrom = TokUtils.whiteSpaceTokenize(from.text().toLowerCase());
            String[] rgsTo = TokUtils.whiteSpaceTokenize(to.text().toLowerCase());
            
            // Get ngrams for from and to
            List<String> fromBag = TokUtils.toBag("[START] "+from.text().toLowerCase() + " [END]", 5);
            List<String> toBag = TokUtils.toBag("[START] "+to.text().toLowerCase() + " [END]", 5);
            for (String sNgram : fromBag) {
                fb.addFeature("NEX_FROM_NGRAM", sNgram);
            }
            for (String sNgram : toBag) {
                fb.addFeature("NEX_TO_NGRAM", sNgram);
            }
            // the i-th from n-gram with the i-th to n-gram, up to the shorter bag
            int iPairs = Math.min(fromBag.size(), toBag.size());
            for (Pair<String, String> pss : PairEnum.of(fromBag.subList(0, iPairs), toBag.subList(0, iPairs))) {
                fb.addFeature("NEX_FROM_TO_NGRAM", pss.fst, pss.snd);
            }
            // Computed over lowercased token lists, not characters.
            int iEditDistance = ArrayUtils.editDistance(Arrays.asList(rgsFrom), Arrays.asList(rgsTo));
            fb.addFeature(Math.log(iEditDistance), "EDIT");
            
            fb.addFeature(Math.log(Math.max(rgsFrom.length, rgsTo.length)), "MAXLEN");
            
            // Longer token count minus edit distance: lengths 3 and 2 with distance 1 give bin(2),
            // "=2".
            fb.addFeature("NUM_OVERLAP", bin(Math.max(rgsFrom.length, rgsTo.length) - iEditDistance));
        }
        
        
        // What type of events are they?
        fb.addFeature("TYPE", from.type());
        fb.addFeature("MOD", from.mod());
        fb.addFeature("POL", from.pol());
        
        fb.addFeature("LenLen", 
                        bin(TokUtils.whiteSpaceTokenize(from.text()).length),
                        bin(TokUtils.whiteSpaceTokenize(to.text()).length));

        // Get features from the extents between the two
        int iFrom = d.extentsInOrder().lookupIndex(from);
        int iTo   = d.extentsInOrder().lookupIndex(to);
        int iTime = 0;
        int iEvent = 0;
        assert(iFrom < iTo);
        for (int i = iFrom + 1; i < iTo; ++i) {
            Document.Extent mid = d.extentsInOrder().lookup(i);
            fb.addFeature("BTWEXT_C", mid.className());
            fb.addFeature("BTWEXT_C_T", mid.className(), mid.type());
            if (mid instanceof Document.Event) {
                Document.Event e = (Document.Event) mid;
                fb.addFeature("BTWEXT_C_M", mid.className(), e.mod());
                fb.addFeature("BTWEXT_C_P", mid.className(), e.pol());
                iEvent++;
            }
            if (mid instanceof Document.Timex) {
                Document.Timex t = (Document.Timex) mid;
                // Digits are zeroed and spaces joined, so a value "12 hours" becomes "00_hours".
                fb.addFeature("BTWEXT_C_V", mid.className(), t.val().replaceAll("[0-9]", "0").replace(' ', '_'));
                iTime++;
            }
            // Extents sharing a sentence with either endpoint also get endpoint-specific features.
            if (mid.sentId() == to.sentId()) {
                fb.addFeature("BTWEXT_C_T_TOSENT", mid.className(), mid.type());
            }
            if (mid.sentId() == from.sentId()) {
                fb.addFeature("BTWEXT_C_T_FROMSENT", mid.className(), mid.type());
            }
        }
        // Counts of events, times and both among the in-between extents, binned.
        fb.addFeature("BTW_NUM", bin(iTime + iEvent));
        fb.addFeature("BTW_TIME", bin(iTime));
        fb.addFeature("BTW_EVENT", bin(iEvent));
        
        List<String> sentences = d.sentences();
        // The following features get the words between from and to
        String[] rgsToks = TokUtils.whiteSpaceTokenize(sentences.get(from.sentId()));
        // Words after from in its sentence, every whole sentence between, then words before to in
        // its sentence; this relies on from's sentence preceding to's.
        for (int i = from.endTok() + 1; i < rgsToks.length; ++i) {
            fb.addFeature("BTW_WD", rgsToks[i].toLowerCase());
        }
        for (int j = from.sentId() + 1; j < to.sentId(); ++j) {
            rgsToks = TokUtils.whiteSpaceTokenize(sentences.get(j));
            for (int i = 0; i < rgsToks.length; ++i) {
                fb.addFeature("BTW_WD", rgsToks[i].toLowerCase());
            }
        }
        rgsToks = TokUtils.whiteSpaceTokenize(sentences.get(to.sentId()));
        for (int i = 0; i < to.startTok(); ++i) {
            fb.addFeature("BTW_WD", rgsToks[i].toLowerCase());
        }
        
        // Extent index distance between the two
        fb.addFeature("BTW_NUM", bin(iTo - iFrom));
        
        // Are they in the hospital course?
        String sHC = "ERROR_HC";
        // CROSS_HC when the pair straddles the hospital-course line, PRE_HC when both precede it,
        // POST_HC when both are at or after it; ERROR_HC is left only for from at or after the
        // line with to before it.
        if (from.sentId() < d.getHospitalCourseLine() && to.sentId() >= d.getHospitalCourseLine())
            sHC = "CROSS_HC";
        else if (from.sentId() < d.getHospitalCourseLine() && to.sentId() < d.getHospitalCourseLine()) {
            sHC = "PRE_HC";
        } else if (from.sentId() >= d.getHospitalCourseLine() && to.sentId() >= d.getHospitalCourseLine()) {
            sHC = "POST_HC";
        }
        fb.addFeature(sHC);
        
        // Add context window features
        String[] rgsFromToks = TokUtils.whiteSpaceTokenize(sentences.get(from.sentId()));
        String[] rgsToToks = TokUtils.whiteSpaceTokenize(sentences.get(to.sentId()));

        // Tokens and word shapes one and two positions around each event's start token, in its own
        // sentence, singly and as pairs; getContext pads with [START] or [END] past either end.
        fb.addFeature("CON_LF_1", getContext(rgsFromToks, from.startTok() - 1).toLowerCase());
        fb.addFeature("CON_LF_2", getContext(rgsFromToks, from.startTok() - 2).toLowerCase());
        fb.addFeature("CON_LF_1_2", 
                getContext(rgsFromToks, from.startTok() - 2).toLowerCase(),
                getContext(rgsFromToks, from.startTok() - 1).toLowerCase());
        
        fb.addFeature("CON_LFS_1", WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() - 1)));
        fb.addFeature("CON_LFS_2", WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() - 2)));
        fb.addFeature("CON_LFS_1_2", 
                WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() - 2)),
                WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() - 1)));
        
        fb.addFeature("CON_RF_1", getContext(rgsFromToks, from.startTok() + 1).toLowerCase());
        fb.addFeature("CON_RF_2", getContext(rgsFromToks, from.startTok() + 2).toLowerCase());
        fb.addFeature("CON_RF_1_2", 
                getContext(rgsFromToks, from.startTok() + 1).toLowerCase(),
                getContext(rgsFromToks, from.startTok() + 2).toLowerCase());

        fb.addFeature("CON_RFS_1", WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() + 1)));
        fb.addFeature("CON_RFS_2", WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() + 2)));
        fb.addFeature("CON_RFS_1_2", 
                WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() + 1)),
                WordUtils.getWordShape(getContext(rgsFromToks, from.startTok() + 2)));

        fb.addFeature("CON_LT_1", getContext(rgsToToks, to.startTok() - 1).toLowerCase());
        fb.addFeature("CON_LT_2", getContext(rgsToToks, to.startTok() - 2).toLowerCase());
        fb.addFeature("CON_LT_1_2", 
                getContext(rgsToToks, to.startTok() - 2).toLowerCase(),
                getContext(rgsToToks, to.startTok() - 1).toLowerCase());

        fb.addFeature("CON_LTS_1", WordUtils.getWordShape(getContext(rgsToToks, to.startTok() - 1)));
        fb.addFeature("CON_LTS_2", WordUtils.getWordShape(getContext(rgsToToks, to.startTok() - 2)));
        fb.addFeature("CON_LTS_1_2", 
                WordUtils.getWordShape(getContext(rgsToToks, to.startTok() - 2)),
                WordUtils.getWordShape(getContext(rgsToToks, to.startTok() - 1)));

        fb.addFeature("CON_RT_1", getContext(rgsToToks, to.startTok() + 1).toLowerCase());
        fb.addFeature("CON_RT_2", getContext(rgsToToks, to.startTok() + 2).toLowerCase());
        fb.addFeature("CON_RT_1_2", 
                getContext(rgsToToks, to.startTok() + 1).toLowerCase(),
                getContext(rgsToToks, to.startTok() + 2).toLowerCase());

        fb.addFeature("CON_RTS_1", WordUtils.getWordShape(getContext(rgsToToks, to.startTok() + 1)));
        fb.addFeature("CON_RTS_2", WordUtils.getWordShape(getContext(rgsToToks, to.startTok() + 2)));
        fb.addFeature("CON_RTS_1_2", 
                WordUtils.getWordShape(getContext(rgsToToks, to.startTok() + 1)),
                WordUtils.getWordShape(getContext(rgsToToks, to.startTok() + 2)));
        
        return fb;
    }
    
    /**
     * Returns [START] for a negative index, [END] past the end, else the token itself.
     */
    private String getContext(final String[] array, final int index) {
        if (index < 0) return "[START]";
        if (index >= array.length) return "[END]";
        return array[index];
    }
    
    /**
     * Collects up to iWindowSize items leftward from focus, where exMap gives the extent covering
     * each token or null: a plain token adds its lowercased word, while a covered token adds the
     * extent's type and jumps past the whole extent.
     */
    private List<String> getHybridLeftContext(final Document.Extent focus,
                                         final int iWindowSize,
                                         final String[] words,
                                         final Document.Extent[] exMap) {
        assert(words.length == exMap.length);
        List<String> toRet = new ArrayList<String>();
        
        for (int i = 0; i < iWindowSize; ++i) {
            toRet.add("[START]");
        }
        
        // Positions are filled nearest-first, leaving [START] in any slots not reached.
        int iLeft = focus.startTok() - 1;
        for (int i = 0; i < iWindowSize && iLeft >= 0; ++i) {
            if (exMap[iLeft] == null) {
                toRet.set(i, words[iLeft].toLowerCase());
                iLeft--;
            } else {
                toRet.set(i, exMap[iLeft].type());
                iLeft = exMap[iLeft].startTok() - 1;
            }
        }
          
        // Reversal puts the result in text order with padding first: window 3 with only "the" to
        // the left gives [START], [START], the.
        Collections.reverse(toRet);
        return toRet;
    }
    
    /**
     * Mirror of the left context: walks right from the token after focus, adds words or extent
     * types, and skips whole extents.
     */
    private List<String> getHybridRightContext(final Document.Extent focus,
                final int iWindowSize, final String[] words,
                final Document.Extent[] exMap) {
        assert(words.length == exMap.length);
        
        List<String> toRet = new ArrayList<String>();
        
        for (int i = 0; i < iWindowSize; ++i) {
            toRet.add("[END]");
        }
        
        int iRight = focus.endTok() + 1;
        for (int i = 0; i < iWindowSize && iRight < words.length; ++i) {
            if (exMap[iRight] == null) {
                toRet.set(i, words[iRight].toLowerCase());
                iRight++;
            } else {
                toRet.set(i, exMap[iRight].type());
                iRight = exMap[iRight].endTok() + 1;
            }
 
        }
        
        // Not reversed, so the nearest item comes first and unfilled slots at the end stay [END].
        return toRet;
    }

    /**
     * Shared by train when saving and primeForTest when loading; fold 2 gives fold.2.model.
     */
    private String modelName(final int iFold) {
        return "fold."+iFold+".model";
    }
    
}
