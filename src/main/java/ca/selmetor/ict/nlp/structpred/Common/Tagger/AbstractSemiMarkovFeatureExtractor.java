package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.ObjectGatedCache;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IWeightLoader;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.ISemiMarkovTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

/**
 * Provides default SemiAdditiveScorer stuff
 */
public abstract class AbstractSemiMarkovFeatureExtractor implements
ISemiMarkovFeatureExtractor
{
    /** The cache of per-position base feature builders */
    private ObjectGatedCache<IFeaturesFactory.Builder> builder_cache;
    
    
    public AbstractSemiMarkovFeatureExtractor()
    {
        // One cache per extractor, holding base builders per input and position.
        this.builder_cache = new ObjectGatedCache<IFeaturesFactory.Builder>();
    }
    
    /**
     * Returns a features factory
     * @return
     */
    protected abstract IFeaturesFactory getFactory();
    
    /**
     * Allows subclasses to extract single word base features
     * @param input
     * @param iIndex
     * @return
     */
    protected abstract IFeaturesFactory.Builder extractSingleWordBase(Input input, int iIndex);    
    
    /**
     * Returns the order of the extractor
     */
    @Override
    public abstract int order();
    
    /**
     * Returns the weight loader associated with this extractor
     * @return
     */
    @Override
    public abstract IWeightLoader getWeightLoader();
    
    /**
     * Subclasses should implement this 
     */
    @Override
    public abstract IFeatures extractCompleteConFeats(Input input, int iStart, int iEnd, Operation op);
    
    /**
     * Subclassess can overide this
     */
    @Override
    public IFeatures extractConFreeFeats(Input input, Operation op)
    {
        // A no-op adds no label features.
        if (op.isNoOp())
            return EmptyFeatures.getInstance();
                    
        // The only context-free feature is the target label itself, which acts as a per-label
        // bias.
        IFeaturesFactory.Builder fb = getFactory().getBuilder();

        // Just for transition weights ...
        fb.addFeature("TRN", op.tgt());

        return fb.toFeatures();
    }
   
    /**
     * Unigrams ...
     */
    @Override
    public IFeatures extractRelTokenFeats(Input input, int iStart, ISemiMarkovTemplate.RelPos rp, Operation op)
    {
        // Always needed ...
        IFeaturesFactory.Builder fvBase = getBase(input, iStart);
     
        // If this is a base value 
        if (rp == ISemiMarkovTemplate.RelPos.BASE)
            return fvBase.annotatedToFeatures(op.tgt());

        // Otherwise only phrasal operations get positional features
        if (op.isPhrasal())
        {            
            // Create a new vector based on the base, but annotated with the label and pos type
            IFeaturesFactory.Builder fb = fvBase.annotatedCopy(op.tgt(), rp.name());
                                        
            // Only phrasal operations get BEGIN, MID, END or UNIQ features.
            return fb.toFeatures();
        }
        
        // Non-phrasal operations score zero at every position except BASE.
        return EmptyFeatures.getInstance();
    }

    
    /**
     * Returns the transition features for a particular context.
     */
    @Override
    public IFeatures extractTransFeats(Input input, int iStart, int iEnd, Operation op, Context con)
    {        
        // Always needed, even if other features return zero b/c of the noop
        IFeaturesFactory.Builder fb = getFactory().getBuilder();

        // This happens even for Noop operations
        if (con.ngramLen() > 0)
        {  
            // and loop through various offsets
            for (int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++)
            {
                // Build up the context based on the offset
                String sCon = TokUtils.appendTokens(con.ngram(), "~", iOffSet);

                // The features are the context annotated with the label
                fb.addFeature("TRN", sCon, op.tgt());
            }
        }

        // One TRN feature per offset, ngramLen in all; an empty context gives no features, and
        // no-op operations get these features too.
        return fb.toFeatures();
    }
    
    /**
     * Simple score ...
     * @param op
     * @return
     */
    @Override
    public double scoreConFreeFeats(IWeights w, Input in, Operation op)
    {
        return w.score(extractConFreeFeats(in, op));        
    }
   
    
    @Override
    public double scoreRelTokenFeats(IWeights w, Input in,
            int iStart, ISemiMarkovTemplate.RelPos rp, Operation op)
    {
        return w.score(extractRelTokenFeats(in, iStart, rp, op));        
    }

    /**
     * Another simple method
     *
     */
    @Override
    public double scoreCompleteConFeats(IWeights w, Input in, int iStart, int iEnd, Operation op)
    {
        return w.score(extractCompleteConFeats(in, iStart, iEnd, op));
    }
    
    /**
     * And one more simple method
     *
     */
    @Override
    public double scoreTransFeats(IWeights w, Input in, int iStart, int iEnd, Operation op, Context con)
    {
        return w.score(extractTransFeats(in, iStart, iEnd, op, con));
    }    
    
    /**
     * Returns the base annotated over the given word 
     * @param input
     * @param i
     * @return
     */
    protected IFeaturesFactory.Builder getBase(Input input, int i)
    {
        // Reuse the builder for this position if it is already cached
        IFeaturesFactory.Builder base = builder_cache.cachedVector(input, i);
                
        // The cached builder is handed to every later call for the same input and index, so
        // callers must not change it; a null lookup means the base has not been built yet.
        if (base == null)
        {            
            base = extractSingleWordBase(input, i);
            // Store the value in the cache.
            builder_cache.addToCache(input, i, input.length(), base);
        }                
        return base;
    }
    
    /**
     * Needed to support forward-backward algorithms
     */
    @Override
    public String eos()
    {
        // A fixed end-of-sentence label that forward-backward uses as its final state.
        return "%EOS%";   
    }
    
    /**
     * Returns the features for an emission segment
     * @param input
     * @param iStart
     * @param iEnd
     * @param op
     * @return
     */
    @Override
    public IFeatures extractEmFeats(Input input, int iStart, int iEnd, Operation op)
    {
        // A no-op segment has no emission features, so only transitions can score it.
        if (op.isNoOp())
            return EmptyFeatures.getInstance();
        
        IAccumulator accum = getAccumulator();
        
        // The context-free features are added once per segment, not once per token.
        accum.addAll(extractConFreeFeats(input, op));
        
        // iEnd is inclusive; if iStart > iEnd no token features are added.
        for (int i = iStart; i <= iEnd; i++)
        {
            accum.addAll(extractRelTokenFeats(input, i, ISemiMarkovTemplate.RelPos.BASE, op));

            // Each token gets BASE plus one positional feature; e.g. segment 3..5 adds BASE at 3,
            // 4 and 5, then BEGIN at 3, MID at 4 and END at 5, and a one-token segment gets UNIQ.
            if (iStart == iEnd)
                // Singleton segment
                accum.addAll(extractRelTokenFeats(input, iStart, ISemiMarkovTemplate.RelPos.UNIQ, op));
            else if (i == iStart)
                // Start of segment
                accum.addAll(extractRelTokenFeats(input, i, ISemiMarkovTemplate.RelPos.BEGIN, op));
            else if (i == iEnd) 
                // End of segment
                accum.addAll(extractRelTokenFeats(input, i, ISemiMarkovTemplate.RelPos.END, op));
            else
                // Internal to segment
                accum.addAll(extractRelTokenFeats(input, i, ISemiMarkovTemplate.RelPos.MID, op));
        }

        // Whole-segment features are defined by the concrete subclass.
        accum.addAll(extractCompleteConFeats(input, iStart, iEnd, op));
        
        return accum.toFeatures();
    }
    
    /**
     * Creates a new score cache.
     */
    @Override
    public ITagScoreCache getScoreCache(Input in, IWeights weights)
    {        
         // Each call builds a new cache bound to this input and these weights.
         return new SemiMarkovScoreCache(in, this, weights);
    }
    
    /**
     * Defaults the accumulator 
     * @return
     */
    @Override
    public IAccumulator getAccumulator()
    {
        // Comes from the same factory as the builders, so accumulated features share its coding.
        return getFactory().getAccumulator();
    }    
}
