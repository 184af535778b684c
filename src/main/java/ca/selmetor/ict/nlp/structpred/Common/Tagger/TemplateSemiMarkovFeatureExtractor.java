/*
 * Gathers dense and sparse feature templates for semi-Markov tagging behind one extractor. Dense
 * templates get contiguous index blocks at the start of a shared vocabulary. Sparse templates add
 * their features through a pluggable factory. Each extract method asks every template for one kind
 * of feature: context-free, per-token by relative position, whole-span, or transition. It joins
 * the dense part first and the sparse part second, matching the accumulator layout. The score
 * methods sum each template's score directly, and the weight loader saves dense weights by index,
 * then nonzero sparse weights by vocabulary name.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.DummyFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IWeightLoader;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.Mixed;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.MixedAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.SparseIntFeaturesBuilder;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.ISemiMarkovTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Design for feature extraction as follows:
 * - A registry of template
 * - extract feats methods: when called, do the entire feature extraction process:
 *   extract tokens from operation and context, and search against the registry of  templates
 * - the extract feats methods should assume a common formatting of the tokens, so that the feature extraction is easy
 *   for the templates
 */
public class TemplateSemiMarkovFeatureExtractor implements ISemiMarkovFeatureExtractor {

     /**
      * The score methods use this logger; they only build their messages when debug is enabled.
      */
     static final Logger log = Logger.getLogger(TemplateSemiMarkovFeatureExtractor.class);

    // The highest order over registered templates
    int m_iOrder = -1;
    // The EOS symbol for registered templates (all must use a common EOS symbol)
    String m_sEOS = null;

    /**
     * The factory to use to generate sparse features
     */
    IFeaturesFactory m_sparseFactory;

    /**
     * The vocab that maps between feature names and integer indices, and stores strings
     *
     * Dense template strings are stored first
     */
    Vocabulary<String> m_voc;

    /**
     * Holds the mapping from dense features to their base indices
     */
    List<IDenseTemplate> m_denseTemplates;
    /**
     * Parallel to m_denseTemplates: entry k is the first global index of dense template k, as
     * passed to its setOffset.
     */
    List<Integer> m_denseOffsets;

    /**
     * Sparse templates only take part in EOS and order checks and in extraction; they claim no
     * block of vocabulary indices.
     */
    List<ISparseTemplate> m_sparseTemplates;

    /**
     * A null factory falls back to DummyFeaturesFactory and a null vocabulary to a new one, but
     * both template lists must be non-null or the loops throw. Dense templates are registered
     * before sparse ones so that their strings occupy the lowest vocabulary indices.
     */
    public TemplateSemiMarkovFeatureExtractor(
        Vocabulary<String> voc,
        IFeaturesFactory sparseFactory,
        List<IDenseTemplate> denseTemplates,
        List<ISparseTemplate> sparseTemplates
    ) {
        m_sparseFactory = sparseFactory;
        if (m_sparseFactory == null)
            m_sparseFactory = DummyFeaturesFactory.getInstance();

        m_voc = voc;
        if (m_voc == null)
            m_voc = new Vocabulary<String>();

        m_denseTemplates = new ArrayList<IDenseTemplate>();
        m_denseOffsets = new ArrayList<Integer>();

        m_sparseTemplates = new ArrayList<ISparseTemplate>();

        // Running base index: dense templates of sizes 3 and 2 get offsets 0 and 3, covering
        // global indices 0 to 4.
        int iOffset = 0;
        for (IDenseTemplate d : denseTemplates) {
            register(d);
            // register runs first, so a template with a bad EOS throws before it is added to the
            // lists or the vocabulary.
            registerDense(d,iOffset);
            iOffset += d.size();
        }

        for (ISparseTemplate s : sparseTemplates) {
            register(s);
            registerSparse(s);
        }
    }

    /**
     * With no templates registered, order() stays -1 and eos() stays null.
     */
    private void register(ISemiMarkovTemplate t) {
        // Update m_iOrder if new template has a higher order
        m_iOrder = Math.max(m_iOrder,t.order());

        // Error if the new template uses a different EOS symbol
        if (m_sEOS == null) {
            // The first template fixes the EOS symbol; every later one must return an equal
            // string.
            m_sEOS = t.eos();
            if (m_sEOS == null)
                throw new IllegalArgumentException("Null EOS in template");
        } else if (!m_sEOS.equals(t.eos())) {
            throw new IllegalArgumentException("Mismatching EOS symbols in template");
        }
    }

    private void registerDense(IDenseTemplate d, int iOffset) {
        // getStr below is called with global indices, so the template must already know its base
        // offset.
        d.setOffset(iOffset);

        m_denseTemplates.add(d);
        m_denseOffsets.add(iOffset);

        for (int i=iOffset; i < iOffset+d.size(); ++i) {
            // Each dense string must land exactly at its global index. With a vocabulary that
            // already holds other strings at those positions, the check fails and construction
            // throws.
            int index = m_voc.lookupIndex(d.getStr(i));
            if (index != i)
                throw new IllegalArgumentException("Error registering template with vocab");
        }
    }

    private void registerSparse(ISparseTemplate s) {
        m_sparseTemplates.add(s);
    }

    @Override
    public int order() {
        return m_iOrder;
    }

    /**
     * @return The EOS symbol used by all the registered templates
     */
    @Override
    public String eos() { return m_sEOS; }

    /**
     * Return a cache that will produce scores on demand.
     */
    @Override
    public ITagScoreCache getScoreCache(Input input, IWeights weights) {
        // Hands this extractor to the cache so that scores can be computed lazily per span and
        // operation.
        return new SemiMarkovScoreCache(input,this,weights);
    }

    /**
     * Return an accumulator that can be used to mix sparse and dense features
     *
     * Assumes that sparse features are always "on the right".
     */
    @Override
    public IAccumulator getAccumulator() {
        // The first half collects the dense integer-indexed features, and the second uses the
        // sparse factory's own accumulator.
        SparseIntFeaturesBuilder acc = new SparseIntFeaturesBuilder();
        return new MixedAccumulator(acc,m_sparseFactory.getAccumulator());
    }

    @Override
    public IWeightLoader getWeightLoader() {
        // Each saved line is "name weight", with the name taken from the template for dense
        // indices and from the vocabulary for the rest.
        return new IWeightLoader() {
            // Assumes that weight vector is of appropriate size
            @Override
            public void saveWeights(IWeights wv, String sFileName) throws IOException {
                PrintWriter pw = null;
                try {
                    // The file is opened as UTF8 text; the finally block closes it even if writing
                    // fails part way.
                    pw = ItWriter.getStream(sFileName,"UTF8");

                    // First save weights for the dense templates
                    int index = 0;
                    for (IDenseTemplate d : m_denseTemplates) {
                        for (int i=0; i < d.size(); ++i) {
                            // Every dense weight is written, zeros included, because index is
                            // global and matches the indices registered in registerDense.
                            pw.printf("%s %s%n",d.getStr(index),wv.weight(index));
                            ++index;
                        }
                    }

                    // Then save weights for the sparse features
                    for (int i=index; i < wv.size(); ++i) {
                        // Sparse weights with magnitude at or below 1e-12 are left out, so a
                        // vector of size 12 with 5 dense indices yields 5 lines plus up to 7.
                        if (Math.abs(wv.weight(i)) > 1e-12)
                            pw.printf("%s %s%n",m_voc.lookup(i),wv.weight(i));
                    }
                } finally {
                    if (pw != null)
                        pw.close();
                }
            }

            @Override
            public SimpleWeights loadSimpleWeights(String sFileName) {
                // Loading passes the shared vocabulary along with the file name, so names in the
                // file are read against the same index mapping used for saving.
                return new SimpleWeights(sFileName,m_voc);
            }
        };
    }

    @Override
    public IFeatures extractEmFeats(Input input, int iStart, int iEnd, Operation op) {
        // A no-op operation yields empty emission features; no template is consulted.
        if (!op.isNoOp()) {
            IAccumulator accum = getAccumulator();

            accum.addAll(extractConFreeFeats(input,op));

            // Each token in the inclusive span gets BASE features plus one positional kind. For
            // span 3..5 this gives BEGIN at 3, MID at 4 and END at 5; for span 2..2 it gives UNIQ
            // alone. If iStart > iEnd, only the context-free and whole-span features are added.
            for (int i=iStart; i <= iEnd; ++i) {
                accum.addAll(extractRelTokenFeats(input,i, ISemiMarkovTemplate.RelPos.BASE, op));

                if (iStart == iEnd) {
                    accum.addAll(extractRelTokenFeats(input,i, ISemiMarkovTemplate.RelPos.UNIQ, op));
                }
                else if ( i == iStart) {

                    accum.addAll(extractRelTokenFeats(input,i, ISemiMarkovTemplate.RelPos.BEGIN, op));
                } else if (i == iEnd) {
                    accum.addAll(extractRelTokenFeats(input,i, ISemiMarkovTemplate.RelPos.END, op));
                } else {
                    accum.addAll(extractRelTokenFeats(input,i, ISemiMarkovTemplate.RelPos.MID, op));
                }
            }

            // Whole-span features come last, after every per-token contribution has been added.
            accum.addAll(extractCompleteConFeats(input, iStart, iEnd, op));

            return accum.toFeatures();
        } else {
            return EmptyFeatures.getInstance();
        }
    }

    @Override
    public IFeatures extractConFreeFeats(Input input, Operation op) {
        // Sparse and dense parts are gathered in separate accumulators and then combined, dense
        // first, by Mixed.newFeats. The three extract methods below follow the same pattern.
        IAccumulator sparse = m_sparseFactory.getAccumulator();
        for (ISparseTemplate s : m_sparseTemplates) {
            sparse.addAll(s.extractConFreeFeats(input,op));
        }
        IAccumulator dense = new SparseIntFeaturesBuilder();
        for (IDenseTemplate d : m_denseTemplates) {
            dense.addAll(d.extractConFreeFeats(input,op));
        }
        return Mixed.newFeats(dense.toFeatures(),sparse.toFeatures());
    }

    @Override
    public IFeatures extractRelTokenFeats(Input input, int i, ISemiMarkovTemplate.RelPos rp, Operation op) {
        IAccumulator sparse = m_sparseFactory.getAccumulator();
        for (ISparseTemplate s : m_sparseTemplates) {
            sparse.addAll(s.extractRelTokenFeats(input,i,rp,op));
        }
        IAccumulator dense = new SparseIntFeaturesBuilder();
        for (IDenseTemplate d : m_denseTemplates) {
            dense.addAll(d.extractRelTokenFeats(input,i,rp,op));
        }
        return Mixed.newFeats(dense.toFeatures(),sparse.toFeatures());
    }

    @Override
    public IFeatures extractCompleteConFeats(Input input, int iStart, int iEnd, Operation op) {
        IAccumulator sparse = m_sparseFactory.getAccumulator();
        for (ISparseTemplate s : m_sparseTemplates) {
            sparse.addAll(s.extractCompleteConFeats(input,iStart,iEnd,op));
        }
        IAccumulator dense = new SparseIntFeaturesBuilder();
        for (IDenseTemplate d : m_denseTemplates) {
            dense.addAll(d.extractCompleteConFeats(input,iStart,iEnd,op));
        }
        return Mixed.newFeats(dense.toFeatures(),sparse.toFeatures());
    }

    @Override
    public IFeatures extractTransFeats(Input input, int iStart, int iEnd, Operation op, Context con) {
        IAccumulator sparse = m_sparseFactory.getAccumulator();
        for (ISparseTemplate s : m_sparseTemplates) {
            sparse.addAll(s.extractTransFeats(input,iStart,iEnd,op,con));
        }
        IAccumulator dense = new SparseIntFeaturesBuilder();
        for (IDenseTemplate d : m_denseTemplates) {
            dense.addAll(d.extractTransFeats(input,iStart,iEnd,op,con));
        }
        return Mixed.newFeats(dense.toFeatures(),sparse.toFeatures());
    }

    @Override
    public double scoreConFreeFeats(IWeights w, Input in, Operation op) {
        // The total is the sum of each template's own score, without building a combined feature
        // vector; the dense and sparse loops can run in either order.
        double dScore = 0d;
        for (ISparseTemplate s : m_sparseTemplates) {
            dScore += w.score(s.extractConFreeFeats(in,op));
        }
        for (IDenseTemplate d : m_denseTemplates) {
            dScore += w.score(d.extractConFreeFeats(in,op));
        }

        if (log.isDebugEnabled()) {
            // Locale.ROOT keeps the decimal separator fixed whatever the default locale is.
            log.debug(String.format(Locale.ROOT,"ConFreeFeats: %s: %1.6f",op.tgt(),dScore));
        }

        return dScore;
    }

    @Override
    public double scoreRelTokenFeats(IWeights w, Input in, int i, ISemiMarkovTemplate.RelPos rp, Operation op) {
        // This is the per-token counterpart of extractRelTokenFeats, for a single position i and
        // relative position rp.
        double dScore = 0d;
        for (ISparseTemplate s : m_sparseTemplates) {
            dScore += w.score(s.extractRelTokenFeats(in,i,rp,op));
        }
        for (IDenseTemplate d : m_denseTemplates) {
            dScore += w.score(d.extractRelTokenFeats(in,i,rp,op));
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format(Locale.ROOT,"RelTokenFeats: %s %s %s: %1.6f",i,rp,op.tgt(),dScore));
        }

        return dScore;
    }

    @Override
    public double scoreCompleteConFeats(IWeights w, Input in, int iStart, int iEnd, Operation op) {
        // Scores the features that depend on the whole span iStart..iEnd at once.
        double dScore = 0d;
        for (ISparseTemplate s : m_sparseTemplates) {
            dScore += w.score(s.extractCompleteConFeats(in,iStart,iEnd,op));
        }
        for (IDenseTemplate d : m_denseTemplates) {
            dScore += w.score(d.extractCompleteConFeats(in,iStart,iEnd,op));
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format(Locale.ROOT,"CompleteConFeats: %s %s %s: %1.6f",iStart,iEnd,op.tgt(),dScore));
        }

        return dScore;
    }

    @Override
    public double scoreTransFeats(IWeights w, Input in, int iStart, int iEnd, Operation op, Context con) {
        // Transition scores also depend on the previous context con, whose n-gram is logged.
        double dScore = 0d;
        for (ISparseTemplate s : m_sparseTemplates) {
            dScore += w.score(s.extractTransFeats(in,iStart,iEnd,op,con));
        }
        for (IDenseTemplate d : m_denseTemplates) {
            dScore += w.score(d.extractTransFeats(in,iStart,iEnd,op,con));
        }

        // Only nonzero transition scores are logged, which keeps debug output short when most
        // transitions score zero.
        if (log.isDebugEnabled() && dScore != 0) {
            log.debug(String.format(Locale.ROOT,"RelTokenFeats: %s %s %s %s: %1.6f",iStart,iEnd,op.tgt(), Arrays.asList(con.m_ngram),dScore));
        }

        return dScore;
    }

}
