/*
 * Builds sparse features that score candidate labelled spans for a semi-Markov tagger over token
 * sequences with auxiliary tag layers, auxiliary spans and header words. extractEmFeats is the
 * main emission entry point: for the span's operation, and optionally a con_n pseudo-operation, it
 * gathers label-only and sentence features, per-token window features, start and end boundary
 * features, and whole-span features into one accumulator. extractTransFeats adds features for the
 * preceding tag n-gram, and getScoreCache hands this extractor to a cache that drives these calls.
 * Bits of m_iConMask switch the feature groups on, and -1 turns off all context-dependent ones.
 * Calling determineValid before extraction makes rare words and tags map to ":nil:".
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AbstractSemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ISemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.ISemiMarkovTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Each feature built here is paired with the operation's target label, except the BAD_BRACKETS
 * feature with no label and the TK, PRE and SUF features from extractSingleWordBase.
 */
public class SemiMarkovFeatureExtractor extends AbstractSemiMarkovFeatureExtractor
    implements ITagFeatureExtractor, ISemiMarkovFeatureExtractor, Serializable
{

	private static final long serialVersionUID = 1L;
    
    // Prepositions counted inside a span
    static Set<String> m_preps = new HashSet<String>(Arrays.asList(
            "in","with","of","to","on","at"));
    /**
     * The last three patterns match exactly two, three or four uppercase ASCII letters, and the
     * first matches a single one.
     */
    static List<Pattern> m_abbrevs = Arrays.asList(
            Pattern.compile("^[B-HJ-Z]$"), // Single capital letter other than A or I
            Pattern.compile("^[A-Z][A-Z]$"),
            Pattern.compile("^[A-Z][A-Z][A-Z]$"),
            Pattern.compile("^[A-Z][A-Z][A-Z][A-Z]$")
            );
    
    /**
     * Returned by order(); this class only reads it back and never uses it to build features.
     */
    int m_iOrder;
    /**
     * Only values above zero enable the con_n pseudo-operation in extractEmFeats, so 0 behaves
     * like -1.
     */
    int m_iAppendSizeMax;  // -1 for dont append
    /**
     * Bitmask of feature groups: 1 and 2 aux-span overlap features, 4 span label sequences, 8
     * bracket balance, 16 whole-span words, 32 preposition counts, 64 and 128 function-word
     * patterns, 256 aux tag bigrams; -1 disables window, header, sentence and whole-span features.
     */
    int m_iConMask;
    IFeaturesFactory m_ff;
    /**
     * Word frequencies kept after pruning; while null, words are never replaced by ":nil:".
     */
    Counter<String> m_valid = null;
    /**
     * One frequency counter per aux tag layer, indexed like input.getAuxTags(); stays null when no
     * training input has aux layers.
     */
    List<Counter<String>> m_valid_aux = null;
    
    /**
     * Counts every word and every tag of each aux layer over the training derivations, then drops
     * entries seen fewer than iMinFreq times, so extractSingleWordBase can map unseen or rare
     * values to ":nil:". Each call starts a fresh word counter, but the aux counters are reused
     * and keep growing across calls.
     */
    public void determineValid(Iterable<Derivation> lTrain, int iMinFreq) {
        m_valid = new Counter<String>();
        for (Derivation d : lTrain) {
            for (String sWord : d.input().inSeq())
                m_valid.increment(sWord);
            for (int i=0; i<d.input().numAux(); i++) {
                // Counters are created lazily, one per aux index, as the first derivation with
                // that many layers is met.
                if (m_valid_aux == null)
                    m_valid_aux = new ArrayList<Counter<String>>();
                if (m_valid_aux.size() <= i)
                    m_valid_aux.add(new Counter<String>());
                for (String sAux : d.input().getAuxTags().get(i)) {
                    m_valid_aux.get(i).increment(sAux);
                }
            }
        }
        // Prints how many entries were dropped and how many remain, to stderr.
        int iPruned = m_valid.pruneByFreq(iMinFreq);
        System.err.printf("Words: pruned %s, left %s%n",iPruned,m_valid.keySet().size());
        if (m_valid_aux != null) {
            int iAux=0;
            for (Counter<String> c : m_valid_aux) {
                iPruned = c.pruneByFreq(iMinFreq);
                System.err.printf("Aux %s: pruned %s, left %s%n",iAux,iPruned,c.keySet().size());
                iAux++;
            }
        }
    }

    public SemiMarkovFeatureExtractor(int iOrder, int iAppendSizeMax, int iConMask, IFeaturesFactory ff) {
        super();
        m_iOrder = iOrder;
        m_iAppendSizeMax = iAppendSizeMax;
        m_iConMask = iConMask;
        m_ff = ff;
    }
    
    /**
     * Sets append size and mask to 0: con_n is off and no mask bit is set, but since 0 is not -1,
     * window, header and sentence features still fire.
     */
    public SemiMarkovFeatureExtractor(int iOrder, IFeaturesFactory ff) {
        super();
        m_iOrder = iOrder;
        m_iAppendSizeMax = 0;
        m_iConMask = 0;
        m_ff = ff;
    }
    

    public int appendSizeMax() {
        return m_iAppendSizeMax;
    }
	
	@Override
	public String eos() {
		return "%EOS%";
	}

	@Override
	public int order() {
		return m_iOrder;
	}
	
	/**
	 * Any index outside the sequence maps to the %EOS% marker, so window features at the edges
	 * stay defined; for example Wi-2 at index 0 is %EOS%.
	 */
	private String getSrc(int i, String[] rgsSrc) {
	    if (i<0)
	        return eos();
	    if (i>=rgsSrc.length)
            return eos();
	    return rgsSrc[i];
	}
    
    /** Extract emission features for all tokens in a span. */
    @Override
	public IFeatures extractEmFeats(final Input input, int iStart, int iEnd, Operation opIn) {
                
        IAccumulator accum = m_ff.getAccumulator();
        
        if (!opIn.isNoOp()) {
            List<Operation> ops = Arrays.asList(opIn);
            // The size is capped at m_iAppendSizeMax: a 5-token span with a maximum of 3 yields
            // con_3, while a 2-token span yields con_2. The pseudo-operation keeps the source and
            // phrasal flag and is extracted exactly like the real operation, so every feature
            // group fires twice.
            if (m_iAppendSizeMax > 0 && opIn.isPhrasal()) {
                // Handle the pseudo-operation to append 'con_n'
                Integer iSize =  Math.min(iEnd-iStart+1, m_iAppendSizeMax ); // Truncate at n
                // TODO: PERF Avoid building up Operations?
                Operation opSize = new Operation(opIn.src(),"con_" + iSize.toString(),opIn.isPhrasal());
                ops = Arrays.asList(opIn,opSize);
            }
            for (Operation op : ops) {
                accum.addAll(extractConFreeFeats(input,op));
                for (int i=iStart; i<=iEnd; i++) {
                    accum.addAll(extractRelTokenFeats(input,i,ISemiMarkovTemplate.RelPos.BASE, op));
                    // Boundary features at the start and end of the span
                    if (i==iStart)
                        accum.addAll(extractStartFeats(input,iStart,op));
                    if (i==iEnd) 
                        accum.addAll(extractEndFeats(input,iEnd,op));
                }
                accum.addAll(extractCompleteConFeats(input,iStart,iEnd,op));
            }
        }
        return accum.toFeatures();
    }
	
	/**
	 * Emits one TRN feature per offset from 0 to ngramLen-1, each built from the tag n-gram joined
	 * with "~" at that offset and paired with the target; with no prior context nothing is added.
	 */
	@Override
	public IFeatures extractTransFeats(Input input, int iStart, int iEnd, Operation op, Context con)
	{
	    IFeaturesFactory.Builder fb = m_ff.getBuilder();
		// Tag n-gram context features
		
		if (con.ngramLen()>0) {
		    for (int iOffSet=0; iOffSet<con.ngramLen(); iOffSet++) {
	            String sCon = TokUtils.appendTokens(con.ngram(),"~",iOffSet);
	            fb.addFeature("TRN", sCon, op.tgt());    		        
		    }
		}
		
		return fb.toFeatures();
	}
	

	@Override
	public ITagScoreCache getScoreCache(Input input, IWeights weights) {
		// The cache receives this extractor and the weights, so scoring goes back through the
		// extract methods here.
		return new ClinicalPhraseTagScoreCache(input, this, weights);
	}

	@Override
	public IFeatures extractConFreeFeats(Input input, Operation op) {
	    IFeaturesFactory.Builder fb = m_ff.getBuilder();
	    // TODO: UNDONE: Make isNull method to reduce reliance on Operation .src() .
	    if (!op.isNoOp())  {
	        fb.addFeature("TRN", op.tgt());
	        if (m_iConMask != -1) {
	            // Header words are only added to non-header inputs, and the last header word is
	            // left out.
	            if (!input.isHeader() && !input.header().isEmpty()) {
	                for (String sWord : input.header().subList(0,input.header().size()-1))
	                    fb.addFeature("HEAD_WD", sWord, op.tgt());
	            }
	            for (String sFeat : input.getSentFeats()) {
	                fb.addFeature("SNT", sFeat, op.tgt());
	            }
	        }
	    }
	    return fb.toFeatures();
	}

    @Override
    public IFeaturesFactory.Builder extractSingleWordBase(Input input, int iIndex) {
        IFeaturesFactory.Builder fb = m_ff.getBuilder();
        String[] rgsSrc = input.inSeqArray();
        // HACK!!! COuld also save raw input, have the ConFreeExtractor do this one all at once.
        if (m_valid!=null) {
            for (int i=0; i<rgsSrc.length; i++) {
                if (!m_valid.hasCountFor(rgsSrc[i]))
                    rgsSrc[i] = ":nil:"; 
            }
        }
        fb.addFeature("Wi", getSrc(iIndex,rgsSrc));
        if (m_iConMask != -1) {
            fb.addFeature("Wi-2", getSrc(iIndex-2,rgsSrc));
            fb.addFeature("Wi-1", getSrc(iIndex-1,rgsSrc));
            fb.addFeature("Wi+1", getSrc(iIndex+1,rgsSrc));
            fb.addFeature("Wi+2", getSrc(iIndex+2,rgsSrc));
            
            // Per token features
            for(int i=0; i<input.numAux(); i++) {
                String[] rgsSrcTags = input.getAuxArray(i);
                if (m_valid_aux != null) {
                    for (int j=0; j<rgsSrc.length; j++)
                        if (!m_valid_aux.get(i).hasCountFor(rgsSrcTags[j])) 
                            rgsSrcTags[j] = ":nil:";
                }
                String sAuxNum = Integer.toString(i);
                fb.addFeature("Ti~" + sAuxNum, getSrc(iIndex,rgsSrcTags));
                fb.addFeature("Ti-2~" + sAuxNum, getSrc(iIndex-2,rgsSrcTags));
                fb.addFeature("Ti-1~" + sAuxNum, getSrc(iIndex-1,rgsSrcTags));
                fb.addFeature("Ti+1~" + sAuxNum, getSrc(iIndex+1,rgsSrcTags));
                fb.addFeature("Ti+2~" + sAuxNum, getSrc(iIndex+2,rgsSrcTags));
                // Bit 256 adds tag bigrams across positions, and only for aux layers other than
                // the last.
                if ((m_iConMask & 256) > 0 && i<input.numAux()-1) {
                    fb.addFeature("Ti~Ti+1~" + sAuxNum, 
                            getSrc(iIndex,rgsSrcTags),
                            getSrc(iIndex + 1,rgsSrcTags));
                    fb.addFeature("Ti-1~Ti~" + sAuxNum, 
                            getSrc(iIndex - 1,rgsSrcTags),
                            getSrc(iIndex,rgsSrcTags));
                }                
            }
            // Token features of the previous, current and next token
            for (int i=-1; i<=1; i++) {
                String sKey = "TK" + i;
                if (iIndex + i >=0 && iIndex + i <input.length())                
                    for (String sFeat : input.getAuxTokFeats().get(iIndex + i))
                        fb.addFeature(sKey,sFeat);
            }
            // Only offset 0 is used. For "fever", PRE_0 takes f, fe, fev, feve and SUF_0 takes r,
            // er, ver, ever; a word shorter than four letters, such as "of", gives only the
            // lengths it has.
            for (int iMod=0; iMod<=0; iMod++) {
                int iPos = iIndex + iMod;
                if (iPos >=0 && iPos < rgsSrc.length) {
                    String sSrc = rgsSrc[iPos];
                    int iLen = sSrc.length();
                    String sPre = "PRE_" + Integer.toString(iMod);
                    String sSuf = "SUF_" + Integer.toString(iMod);
                    for (int iPref=1; iPref<=4; iPref++) {
                        if (sSrc.length() >= iPref) {
                            fb.addFeature(sPre, sSrc.substring(0,iPref));
                            fb.addFeature(sSuf, sSrc.substring(iLen-iPref,iLen));
                        }
                    }
                }
            }
        }
        return fb;
    }
	
	 /**
	  * Copies the base features at the first token, tagged with the target and BEGIN unless the
	  * target starts with "O_", in which case the copy is plain.
	  */
	 public IFeatures extractStartFeats(Input input, int iStart, Operation op) {
        
        IFeaturesFactory.Builder fvBase = getBase(input,iStart);
        IFeaturesFactory.Builder fb = null; 
        if (!op.tgt().startsWith("O_")) {
            fb = fvBase.annotatedCopy(op.tgt(),"BEGIN");
        } else {
            fb = 
                    fvBase.annotatedCopy();
        }
         // Needs at least three aux span lists; NTRIG_L fires when the span in list 2 covering the
         // token before the start ends exactly there, i.e. directly touches the span's left edge.
         if (input.getAuxSpans().size() > 2  && iStart>0 ) {
             // TODO: Move these ugly hacks out.
             SpanLabel<String> sl =  input.getAuxSpans().get(2).get(iStart-1);
             if  (sl!=null&&sl.right() == iStart - 1) {
                 fb.addFeature("NTRIG_L",sl.label() , op.tgt());
             }
         }
        return fb.toFeatures();
    }
	

	
	/**
	 * Mirror of extractStartFeats at the last token, tagged END; NTRIG_R looks at the list-2 span
	 * covering the next token and fires only if it begins exactly after iEnd.
	 */
	public IFeatures extractEndFeats(Input input, int iEnd, Operation op) {
        
        IFeaturesFactory.Builder fvBase = getBase(input,iEnd);
        IFeaturesFactory.Builder fb = null; 
        if (!op.tgt().startsWith("O_")) {
            fb = fvBase.annotatedCopy(op.tgt(),"END");
        } else {
            fb = fvBase.annotatedCopy();
        }
        if (input.getAuxSpans().size() > 2 && iEnd<input.length()-1) {
            SpanLabel<String> sl =  input.getAuxSpans().get(2).get(iEnd+1);
            if  (sl!=null&&sl.left() == iEnd + 1) {
                fb.addFeature("NTRIG_R",sl.label() , op.tgt());
            }
        }
        return fb.toFeatures();
    }
	
	
    @Override
    /** Template-Needing feature entry point for Semi-CRF Features. */
    public IFeatures extractRelTokenFeats(Input in, int i, ISemiMarkovTemplate.RelPos rp, Operation op) {
        // BASE gives the token's base features paired with the target; BEGIN and END reuse the
        // boundary extractors; any other position yields no features.
        if (rp == ISemiMarkovTemplate.RelPos.BASE)
            return getBase(in,i).annotatedToFeatures(op.tgt());
        else if (rp == ISemiMarkovTemplate.RelPos.BEGIN)
            return extractStartFeats(in,i, op);
        else if (rp == ISemiMarkovTemplate.RelPos.END)
            return extractEndFeats(in,i, op);
        return EmptyFeatures.getInstance();
    }
    
    @Override
    public IFeatures extractCompleteConFeats(Input input, int iStart, int iEnd, Operation op) {
        
        IFeaturesFactory.Builder fb = m_ff.getBuilder();
        
        if (m_iConMask > -1) {
            int iAux=0;
            for (List<SpanLabel<String>> lSpans : input.getAuxSpans()) {
                String sAuxNum = Integer.toString(iAux++);
                // iAux is incremented when sAuxNum is built, so this test admits only the first
                // aux span list, numbered 0.
                if (iAux<2) {
                    if ((m_iConMask & 1) > 0 || (m_iConMask & 2) > 0) {
                        int iCur = iStart;
                        // Walks the span by jumping past each aux span found, so a span covering
                        // several tokens is visited once. Example: span 3..6 and an aux span 1..4
                        // at token 3 gives AUX_OVER_LEFT, plus words 1 and 2 under bit 2, then
                        // resumes at token 5.
                        while (iCur <= iEnd) {
                            SpanLabel<String> sl = lSpans.get(iCur);
                            if (sl != null) {
                                // The aux span begins before the candidate span, so it crosses the
                                // left edge.
                                if (sl.left()<iStart) {
                                    if((m_iConMask & 1) > 0) {
                                        fb.addFeature("AUX_OVER_LEFT",sAuxNum,sl.label(), op.tgt());
                                        fb.addFeature(new String[] { "AUX_OVER_LEFT", sAuxNum, sl.label(),sl.src().replace(' ', '_'),op.tgt()});
                                    }
                                    if ((m_iConMask & 2) > 0)
                                    for (int i=sl.left(); i<iStart; i++)
                                        fb.addFeature( new String[] {"AUX_OLEFT_WD", sAuxNum,sl.label(), input.inSeq().get(i), op.tgt()} );
                                }
                                if (sl.right()>iEnd) {
                                    if ((m_iConMask & 1) > 0) {
                                        fb.addFeature("AUX_OVER_RIGHT",sAuxNum,sl.label(), op.tgt());
                                        fb.addFeature(new String[] { "AUX_OVER_RIGHT", sAuxNum, sl.label(),sl.src().replace(' ', '_'),op.tgt()});
                                    }
                                    if ((m_iConMask & 2) > 0)
                                    for (int i=iEnd+1; i<=sl.right(); i++)
                                        fb.addFeature( new String[] {"AUX_ORIGHT_WD", sAuxNum, sl.label(), input.inSeq().get(i), op.tgt()});
                                }
                                // Several of these tests can hold at once: an aux span equal to
                                // the candidate span fires CONTAINS, MATCHES, BEGINS and ENDS.
                                if (sl.left()>=iStart && sl.right()<=iEnd && ((m_iConMask & 1) > 0)) {
                                    fb.addFeature("AUX_CONTAINS", sAuxNum, sl.label(), op.tgt());
                                    fb.addFeature(new String[] { "AUX_CONTAINS", sAuxNum, sl.label(),sl.src().replace(' ', '_'),op.tgt()});
                                }
                                if (sl.left()==iStart && sl.right()==iEnd && ((m_iConMask & 1) > 0)) {
                                    fb.addFeature("AUX_MATCHES", sAuxNum, sl.label(), op.tgt());
                                    fb.addFeature(new String[] { "AUX_MATCHES", sAuxNum, sl.label(),sl.src().replace(' ', '_'),op.tgt()});
                                }
                                if (sl.left()==iStart && sl.right()<=iEnd && ((m_iConMask & 1) > 0)) {
                                    fb.addFeature("AUX_BEGINS", sAuxNum, sl.label(), op.tgt());
                                    fb.addFeature(new String[] { "AUX_BEGINS", sAuxNum, sl.label(),sl.src().replace(' ', '_'),op.tgt()});
                                }
                                if (sl.left()>=iStart && sl.right()==iEnd && ((m_iConMask & 1) > 0)) {
                                    fb.addFeature("AUX_ENDS", sAuxNum, sl.label(), op.tgt());
                                    fb.addFeature(new String[] { "AUX_ENDS", sAuxNum, sl.label(),sl.src().replace(' ', '_'),op.tgt()});
                                }
                                iCur = sl.right()+1;
                            }
                            else
                                iCur++;                            
                        }
                    }
                    // Bit 4 joins with "_" the labels of aux spans lying wholly inside the
                    // candidate span; with none inside, the label sequence is empty.
                    if ((m_iConMask & 4) > 0) { // Span sequences
                        int iCur = iStart;
                        List<String> lConSeq = new ArrayList<String>();
                        while (iCur <= iEnd) {
                            SpanLabel<String> sl = lSpans.get(iCur);
                            if (sl != null) {
                                if (sl.left()>=iStart && sl.right()<=iEnd) {
                                    lConSeq.add(sl.label());
                                }
                                iCur = sl.right()+1;
                            }
                            else
                                iCur++;                            
                        }
                        fb.addFeature("CONSEQ", sAuxNum, TokUtils.appendTokens(lConSeq, "_"),op.tgt());
                    }
                }
            }
            // Flags spans with unbalanced brackets
            if ((m_iConMask & 8)>0 && iEnd - iStart > 0) {
                int iSeen = 0;
                for (String sTok : input.inSeq().subList(iStart, iEnd+1)) {
                    if (sTok.equals("("))
                        iSeen++;
                    if (sTok.equals(")")) {
                        iSeen--;
                        if (iSeen<0)
                            break;
                    }
                }
                if (iSeen != 0) {
                    fb.addFeature("BAD_BRACKETS");
                    fb.addFeature("BAD_BRACKETS",op.tgt());
                }
            }
            // Whole-span word and aux tag sequences
            // TODO: need to extract case too for subdivision.  Lemmatize?
            if ((m_iConMask & 16)>0 && !op.tgt().startsWith("O_")) {
                fb.addFeature("CON_COMP",
                        TokUtils.appendTokens(input.inSeq().subList(iStart, iEnd+1),"_"),
                        op.tgt());
                int jAux=0;
                for (List<String> lsAuxToks : input.getAuxTags()) {
                    String sAuxNum = Integer.toString(jAux++);
                    fb.addFeature("CON_COMP_AUX", sAuxNum, 
                            TokUtils.appendTokens(lsAuxToks.subList(iStart, iEnd+1),"_"),
                            op.tgt());                    
                }               
            }
            // Needs at least four tokens and counts only interior tokens: for span 2..6 it checks
            // tokens 3 to 5 against m_preps, case-sensitively.
            if ((m_iConMask & 32)>0 && iEnd - iStart > 2) {
                int iPrepCount = 0;
                fb.addFeature("PRP_CNT_ELLIGIBLE", op.tgt());
                for (String sTok : input.inSeq().subList(iStart + 1, iEnd)) {
                    if ( (m_iConMask & 32)>0 && m_preps.contains(sTok))
                        iPrepCount++;
                }
                fb.addFeature("PRP_CNT", Integer.toString(iPrepCount), op.tgt());
            }
            // Functional word pattern feature
            if (((m_iConMask & 64)>0 || (m_iConMask & 128) > 0) && op.isPhrasal()) {
                List<String> funcWords = new ArrayList<String>();
                List<String> funcWordsPlusSep = new ArrayList<String>();
                // True when the next non-functional word should add a separator,
                // i.e. no sequential separators
                boolean addWd = true;
                for (String sTok : input.inSeq().subList(iStart, iEnd+1)) {
                    if (SemiMarkovConceptBridge.commonWords().contains(sTok))
                    {
                        funcWords.add(sTok);
                        funcWordsPlusSep.add(sTok);
                        addWd = true;
                    } else {
                        if (addWd)
                            funcWordsPlusSep.add("<>");
                        addWd =false;
                    }
                }
                if ((m_iConMask & 64)>0) {
                    fb.addFeature("FPAT", TokUtils.appendTokens(funcWords, "_"), op.tgt());
                    fb.addFeature("FPAT+", TokUtils.appendTokens(funcWordsPlusSep, "_"), op.tgt());
                }
                // Bit 128 appends %EOS% and slides a pair of current and previous items, seeded
                // with %EOS%: the list a, <>, %EOS% gives the pairs (a, %EOS%), (<>, a), (%EOS%,
                // <>).
                if ((m_iConMask & 128)>0) { 
                    // HACK for bi grams
                    funcWordsPlusSep.add(eos());
                    String[] rgsBigrams = { eos(),eos() };
                    for (String w : funcWordsPlusSep) {
                        rgsBigrams[1] = rgsBigrams[0];
                        rgsBigrams[0] = w;
                        fb.addFeature("FBI", rgsBigrams[0],rgsBigrams[1], op.tgt());
                    }
                }
            }
        }
        
        return fb.toFeatures();
    }

    @Override
    public String toString() {
        return "SemiMarkovFeatureExtractor";
    }

    @Override
    public IAccumulator getAccumulator() {
        return m_ff.getAccumulator();
    }

    @Override
    public IFeaturesFactory getWeightLoader() {
        return m_ff;
    }

    @Override
    protected IFeaturesFactory getFactory() {
        throw new UnsupportedOperationException();
    }
}
