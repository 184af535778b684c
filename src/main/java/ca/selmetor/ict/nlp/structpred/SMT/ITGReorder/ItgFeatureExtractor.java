/*
 * Computes feature vectors and cached linear scores for a phrasal ITG reordering grammar. A
 * preterminal span is scored by a prior for its symbol plus features on every word pair inside the
 * span. A nonterminal is scored by its prior, features on every pair that straddles the split
 * point, and semi-Markov emission features for each child labelled C. getPreTermFeats and
 * getNonTermFeats build these feature vectors explicitly. ScoreCache precomputes the same
 * decomposition as dense tables of weighted scores, so a parser can read each span in constant
 * time.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.WordMap;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.BasicSemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ISemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.FeatUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

public class ItgFeatureExtractor implements ICfgFeatureExtractor {
  IFeaturesFactory m_ff;
  WordMap m_clusterMap;

  /**
   * Says which child of a nonterminal a C span is. The direction is folded into the semi-Markov
   * operation name, so left and right C children get separate features.
   */
  private enum Dir {
    Left,
    Right
  };
  /**
   * Built once per sentence and weight vector. Each table is keyed by s.equiv(), and the
   * constructor fills every table before either public score method is usable.
   */
  public class ScoreCache implements ICfgScoreCache {
    int m_iMaxPhraseSize;
    List<String> m_input;
    IWeights m_wv;
    ITagScoreCache m_smfeCache;
    EnumMap<Symbol,Double> m_priors = new EnumMap<Symbol,Double>(Symbol.class);
    /**
     * Only the upper triangle i<j is written. The diagonal stays 0, and getPhrase relies on that
     * for single-word spans.
     */
    EnumMap<Symbol,double[][]> m_pairScores = 
      new EnumMap<Symbol,double[][]>(Symbol.class);
    /**
     * Stores the summed pair score of every (i,j) with i in [left,mid) and j in [mid,right),
     * indexed [left][right-left-2][mid-left-1].
     */
    EnumMap<Symbol,double[][][]> m_splitScores = 
      new EnumMap<Symbol,double[][][]>(Symbol.class);
    /**
     * Stores the summed pair score of every pair inside [left,right), indexed [left][length-2].
     * Spans are limited to the maximum phrase size.
     */
    EnumMap<Symbol,double[][]> m_phraseScores = 
      new EnumMap<Symbol,double[][]>(Symbol.class);
    /**
     * Holds the emission score of a C child span per parent and direction, indexed
     * [left][length-1] and limited to the maximum phrase length.
     */
    EnumMap<Symbol,EnumMap<Dir,double[][]>> m_CChildTables 
      = new EnumMap<Symbol,EnumMap<Dir,double[][]>>(Symbol.class);


    public ScoreCache (List<String> input, int iMaxPhraseSize, IWeights wv){
      m_iMaxPhraseSize = iMaxPhraseSize;
      m_input = input;
      m_wv = wv;
      // Must be created before the loop, because initCChildTables reads emission scores from it.
      m_smfeCache = 
        m_smfe.getScoreCache(makeInput(input), m_wv);

      for (Symbol s : Symbol.features()) {
        m_priors.put(s.equiv(), m_wv.score(getPriorFeats(m_input, s.toString())));
        double [][] pairScores = new double[m_input.size()][m_input.size()];
        m_pairScores.put(s.equiv(), pairScores);
        for (int i = 0; i < m_input.size(); i++) {
          for (int j = i+1; j < m_input.size(); j++) {
            pairScores[i][j] = m_wv.score(getPairFeats(m_input, i, j, s));
          }
        }
        // The pair table for s is already complete here, which the phrase and split recurrences
        // need since they read getPair.
        if (Symbol.isNonTerm(s)) {
          initSplitTable(s, input.size());
          initCChildTables(s, input.size(), m_iMaxPhraseSize);
        } else {
          initPhraseTable(s, input.size(), m_iMaxPhraseSize);
        }
      }
    }

    private double getPair(int iLeft, int iRight, Symbol s) {
      return m_pairScores.get(s.equiv())[iLeft][iRight];
    }

    private void initCChildTables(Symbol s, int iSize, int iMaxPhraseLen){
      EnumMap<Dir,double[][]> dirMap =  
        new EnumMap<Dir,double[][]>(Dir.class);
      m_CChildTables.put(s.equiv(), dirMap);
      for (Dir dir : Dir.values()) {
        Operation op = makeOp(s, dir);
        double [][] table = new double[m_input.size()][];
        dirMap.put(dir, table);
        for (int iLeft = 0; iLeft < iSize; iLeft++) { 
          // A row starting at iLeft only holds lengths that fit both the phrase limit and the
          // sentence end.
          table[iLeft] = new double[Math.min(iMaxPhraseLen, iSize-iLeft)];
        }
        for (int iLen = 0; iLen < Math.min(iMaxPhraseLen, iSize); iLen++) {
          for (int iLeft = 0; iLeft < iSize-iLen; iLeft++) {
            int iRight = iLeft+iLen+1;
            // iLen is length minus one and emScore takes an inclusive end. For example, iLeft=2
            // and iLen=1 cover words 2..3.
            table[iLeft][iLen] = m_smfeCache.emScore(iLeft, iRight-1, op);
          }
        }
      }
    }
    /**
     * Adds the stored emission score for each child labelled C, looked up by its start and
     * length-1. A C child longer than the maximum phrase length is outside the table.
     */
    private double scoreProd (Symbol sParent, Symbol sLeft, Symbol sRight, int iLeft,
        int iMid, int iRight) 
    {
      double dScore = 0;
      if (sLeft.equiv() == Symbol.C)
        dScore += 
          m_CChildTables.get(sParent.equiv()).get(Dir.Left)[iLeft][iMid-iLeft-1];

      if  (sRight.equiv() == Symbol.C)
        dScore +=
          m_CChildTables.get(sParent.equiv()).get(Dir.Right)[iMid][iRight-iMid-1];
      return dScore;
    }

    private void initPhraseTable(Symbol s, int iSize, int iMaxPhraseLen) {
      double [][] toRet = new double [iSize][];
      //len are length-1 so [i][0] and [i][1] are two and three words long 
      //seg starting at i, respectively
      for (int iLeft = 0; iLeft < iSize; iLeft++)
        toRet[iLeft] = new double[Math.min(iMaxPhraseLen,iSize - iLeft) - 1];
      m_phraseScores.put(s.equiv(), toRet);
      //initialize the seg score  
      for (int iLen = 2; iLen <= Math.min(iMaxPhraseLen,iSize); iLen++) {
        for (int iLeft = 0; iLeft <= iSize - iLen; iLeft++) {
          int iRight = iLeft + iLen;
          setPhrase(iLeft, iRight, s, 
              getPhrase(iLeft+1, iRight, s)+
              getPhrase(iLeft, iRight-1, s)-
              getPhrase(iLeft+1, iRight-1, s)+
              getPair(iLeft, iRight-1, s));
        }
      }
    }

    private double getPhrase(int iLeft, int iRight, Symbol s) {
      assert(iLeft <= iRight);
      // Empty and one-word spans contain no pair. The one-word case reads the zero diagonal of the
      // pair table.
      if (iLeft == iRight) return 0;
      if (iRight  - iLeft == 1) return getPair(iLeft, iRight-1, s);
      return m_phraseScores.get(s.equiv())[iLeft][iRight - iLeft - 2];
    }

    private void setPhrase(int iLeft, int iRight, Symbol s, double d) {
      assert(iLeft < iRight);
      // Each entry must still be zero, so every span is written exactly once.
      assert(MathUtils.almostEqual(
            m_phraseScores.get(s.equiv())[iLeft][iRight - iLeft - 2], 0));
      m_phraseScores.get(s.equiv())[iLeft][iRight - iLeft - 2] = d;
    }

    //[i][len-2][j-i-1]
    //so starts at i,
    //is len long (min len is 2),
    //and is j-i from i
    private void initSplitTable(Symbol s, int iSize ) {
      double [][][] toRet = new double [iSize][][];
      //len are length-1 so [i][0] and [i][1] are two and three words long 
      //seg starting at i, respectively
      for (int iLeft = 0; iLeft < iSize; iLeft++) {
        // Span lengths run from 2 to iSize-iLeft, which gives iSize-iLeft-1 rows. Each row has one
        // slot per interior split point.
        toRet[iLeft] = new double[iSize - iLeft - 1][];
        for (int iRight = iLeft + 2; iRight <= iSize; iRight++ ) {
          toRet[iLeft][iRight-iLeft-2] = new double[iRight-iLeft-1];
        }
      }
      m_splitScores.put(s.equiv(), toRet);
      //initialize the seg score  
      for (int iLen = 2; iLen <= iSize; iLen++) {
        for (int iLeft = 0; iLeft <= iSize - iLen; iLeft++) {
          int iRight = iLeft + iLen;
          for (int iMid = iLeft+1; iMid < iRight; iMid++) {
            setSplit(iLeft, iMid, iRight, s, 
                getSplit(iLeft,iMid,iRight-1,s)+
                getSplit(iLeft+1,iMid,iRight,s)-
                getSplit(iLeft+1,iMid,iRight-1,s)+
                getPair(iLeft,iRight-1,s));
          }
        }
      }
    }

    private double getSplit(int iLeft, int iMid, int iRight, Symbol s) { 
      assert(iLeft <= iMid);
      assert(iMid <= iRight);
      // A split with an empty side crosses no pairs, which is the base case of the recurrence.
      if (iLeft == iMid) return 0; 
      if (iMid == iRight) return 0;
      return m_splitScores.get(s.equiv())[iLeft][iRight-iLeft-2][iMid - iLeft -1];
    }

    private void setSplit(int iLeft, int iMid, int iRight, Symbol s, double dVal) {
      assert(iLeft < iMid);
      assert(iMid < iRight);
      assert(MathUtils.almostEqual(m_splitScores.get(s.equiv())
            [iLeft][iRight-iLeft-2][iMid - iLeft -1],0));
      m_splitScores.get(s.equiv())[iLeft][iRight-iLeft-2][
        iMid - iLeft -1] = dVal;
    }

    /**
     * The prior plus the sum of pair scores inside [iLeft,iRight), matching what getPreTermFeats
     * extracts.
     */
    public double scorePreTerminal(int iLeft, int iRight, Symbol s) {
      return m_priors.get(s.equiv()) + getPhrase(iLeft, iRight, s);
    }

    /**
     * The parent prior, plus pairs crossing iMid, plus the C child emission scores, matching the
     * parts of getNonTermFeats.
     */
    public double scoreNonTerminal(int iLeft, int iMid, int iRight, Symbol symParent,
        Symbol symLeft, Symbol symRight) 
    {
      return m_priors.get(symParent.equiv())+ getSplit(iLeft, iMid, iRight, symParent) + 
        scoreProd(symParent, symLeft, symRight, iLeft, iMid, iRight);
    }
  }

  /**
   * The default is always replaced by the constructor argument.
   */
  int m_iBtwWindow = 5;
  EnumSet<FType> m_ftypes;

  public static enum FType {
    PAIR, LN, BTW, CL, MPAIR, ADJ, PARENT, MSD, PBIAS
  }

  public ItgFeatureExtractor( 
      IFeaturesFactory ff, WordMap clusterMap, int iBtwWindow, 
      EnumSet<FType> ftypes
      ) 
  {
    m_ff = ff;
    m_clusterMap = clusterMap;
    m_iBtwWindow = iBtwWindow;
    m_ftypes = ftypes;
    // ScoreCache uses this extractor, so it must exist before getScoreCache is called.
    m_smfe = new BasicSemiMarkovFeatureExtractor(0, 0, 2, m_ff);
  }

  /**
   * Adds the cluster sequence as an auxiliary list only when cluster features are on and a map
   * exists.
   */
  private Input makeInput(List<String> input){
    Input in = new Input(input);
    if (m_ftypes.contains(FType.CL) && m_clusterMap != null) {
      in.addAuxList(m_clusterMap.map(input));
    }
    return in;
  }

  /**
   * Builds the label from the symbol string, an underscore and the direction name, such as "_Left"
   * after the symbol.
   */
  private Operation makeOp(Symbol s, Dir dir) {
    return new Operation("dummy", s.toString()+"_"+dir.toString());
  }


  public IFeaturesFactory getFactory() { 
    return m_ff;
  }

  /**
   * Each call builds all tables eagerly. The split table alone takes cubic work in sentence length
   * per nonterminal.
   */
  public ICfgScoreCache getScoreCache(List<String> input, int iMaxPhraseSize, IWeights m_weights) 
  {
    return new ScoreCache(input, iMaxPhraseSize, m_weights);
  }

  private IFeatures getPriorFeats(List<String> input, String sParent){
    IFeaturesFactory.Builder fb = m_ff.getBuilder();
    if (m_ftypes.contains(FType.PARENT))
      fb.addFeature("PARENT", sParent);
    return fb.toFeatures();
  }

  /**
   * Buckets a word distance: 1 to 5 stay exact, so 7 gives ">5" and 12 gives ">10".
   */
  private String bin(int i) {
    if (i <= 5) return Integer.toString(i);
    if (i <= 10) return ">5";
    else return ">10";
  }

  /**
   * Features for one word pair iLeft<iRight under symbol s. Every feature carries the symbol, so
   * each symbol gets separate weights. Cluster-based features need both the CL flag and a non-null
   * cluster map.
   */
  private IFeatures getPairFeats(List<String> input, int iLeft, int iRight, Symbol s) {
    IFeaturesFactory.Builder fb = m_ff.getBuilder();
    String bin = bin(iRight-iLeft);
    if (m_ftypes.contains(FType.PBIAS))
      fb.addFeature("PBIAS", s.toString());
    if (m_clusterMap != null && m_ftypes.contains(FType.CL)) {
      String cLeft  = Integer.toString(m_clusterMap.map(input.get(iLeft)));
      String cRight =  Integer.toString(m_clusterMap.map(input.get(iRight)));
      // Cluster pair features need PAIR as well as CL, and LN adds length-bucketed copies.
      if (m_ftypes.contains(FType.PAIR)) { 
        fb.addFeature("PAIR_CL", cLeft, cRight, s.toString());
        fb.addFeature("LEFT_CL", cLeft, s.toString());
        fb.addFeature("RIGHT_CL", cRight, s.toString());
        if (m_ftypes.contains(FType.LN)) {
          fb.addFeature(new String[]{"PAIR_CL_LN", cLeft, cRight, bin(iRight-iLeft), s.toString()});
          fb.addFeature("LEFT_CL_LN", cLeft, bin, s.toString());
          fb.addFeature("RIGHT_CL_LN", cRight, bin, s.toString());
        }
      }
      if (m_ftypes.contains(FType.MPAIR)) { 
        fb.addFeature("MPAIR_W_CL", input.get(iLeft), cRight, s.toString());
        fb.addFeature("MPAIR_CL_W", cLeft, input.get(iRight) , s.toString());
        if (m_ftypes.contains(FType.LN)) {
          fb.addFeature(new String[]{"MPAIR_W_CL_LN", input.get(iLeft),  cRight, bin, s.toString()});
          fb.addFeature(new String[]{"MPAIR_CL_W_LN", cLeft, input.get(iRight), bin, s.toString()});
        }
      }
      // Only words within the window of either end contribute. With a window of 5, iLeft=0 and
      // iRight=20, positions 1..5 and 15..19 are used.
      if (m_ftypes.contains(FType.BTW)) {
        for (int i = iLeft+1; i < iRight; i ++) {
          if (i <= iLeft+m_iBtwWindow ||
              i >= iRight-m_iBtwWindow) { 
            fb.addFeature(new String[]{
                "BTW_CL", 
                cLeft,
                Integer.toString(m_clusterMap.map(input.get(i))),
                cRight,
                s.toString()
                });

            if (m_ftypes.contains(FType.LN))
              fb.addFeature(new String[]{
                  "BTW_CL_LN", 
                  cLeft,
                  Integer.toString(m_clusterMap.map(input.get(i))),
                  cRight,
                  bin,
                  s.toString()
                  });
          }
        }
      }
      // Uses the clusters of the neighbours just outside and just inside the pair.
      // FeatUtils.padList handles positions before the first word and after the last word.
      if (m_ftypes.contains(FType.ADJ)) {
        fb.addFeature(new String[]{"ADJ_L-1_L_R", 
            Integer.toString(m_clusterMap.map(FeatUtils.padList(iLeft-1,input,null))), 
            cLeft, 
            cRight, 
            s.toString()});
        fb.addFeature(new String[]{"ADJ_L_L+1_R", 
            cLeft,
            Integer.toString(m_clusterMap.map(input.get(iLeft+1))), 
            cRight,
            s.toString()});
        fb.addFeature(new String[]{"ADJ_L,R-1,R", 
            cLeft,
            Integer.toString(m_clusterMap.map(input.get(iRight-1))), 
            cRight,
            s.toString()});
        fb.addFeature(new String[]{"ADJ_L,R,R+1", 
            cLeft,
            cRight,
            Integer.toString(m_clusterMap.map(FeatUtils.padList(iRight+1,input,null))), 
            s.toString()});
        if (m_ftypes.contains(FType.LN)) {
          fb.addFeature(new String[]{"ADJ_L-1_L_R_LN", 
              Integer.toString(m_clusterMap.map(FeatUtils.padList(iLeft-1,input,null))), 
              cLeft, 
              cRight, 
              bin,
              s.toString()});
          fb.addFeature(new String[]{"ADJ_L_L+1_R_LN", 
              cLeft,
              Integer.toString(m_clusterMap.map(input.get(iLeft+1))), 
              cRight,
              bin,
              s.toString()});
          fb.addFeature(new String[]{"ADJ_L,R-1,R_LN", 
              cLeft,
              Integer.toString(m_clusterMap.map(input.get(iRight-1))), 
              cRight, 
              bin,
              s.toString()});
          fb.addFeature(new String[]{"ADJ_L,R,R+1_LN", 
              cLeft, 
              cRight,
              Integer.toString(m_clusterMap.map(FeatUtils.padList(iRight+1,input,null))), 
              bin,
              s.toString()});
        }
      }
    }
    // Plain word features are independent of the cluster settings.
    if (m_ftypes.contains(FType.PAIR)) {
      fb.addFeature("PAIR", input.get(iLeft), input.get(iRight), s.toString());
      fb.addFeature("LEFT", input.get(iLeft), s.toString());
      fb.addFeature("RIGHT", input.get(iRight), s.toString());
      if (m_ftypes.contains(FType.LN)) {
        fb.addFeature(new String[]{"PAIR_LN", input.get(iLeft), input.get(iRight), bin, s.toString()});
        fb.addFeature("LEFT_LN", input.get(iLeft), bin, s.toString());
        fb.addFeature("RIGHT_LN", input.get(iRight), bin, s.toString());
      }
    }
    return fb.toFeatures();
  }

  ISemiMarkovFeatureExtractor m_smfe;

  /**
   * iRight is exclusive and is converted to the inclusive end used by the semi-Markov extractor.
   * Without MSD, no features are produced.
   */
  public IFeatures getCChildFeats(Input input, int iLeft, int iRight, Operation op) {
    assert(iRight > iLeft);
    if (m_ftypes.contains(FType.MSD)) {
      return m_smfe.extractEmFeats(input, iLeft, iRight-1, op);
    }
    return EmptyFeatures.getInstance();
  }

  /**
   * Sums the prior and every pair inside [lBound,rBound). Symbol.valueOf throws if pLabel is not a
   * constant name.
   */
  public IFeatures getPreTermFeats(List<String> input, int lBound, 
      int rBound, String pLabel) 
  {
    IAccumulator facc = m_ff.getAccumulator();
    facc.addAll(
        getPriorFeats(input, pLabel));
    for (int i = lBound; i < rBound; i++) {
      for (int j = i+1; j < rBound; j++) {
        facc.addAll(
            getPairFeats(input, i, j, Symbol.valueOf(pLabel)));
      }
    }
    return facc.toFeatures();
  }

  /**
   * These fields are static, so the cached Input is shared by all instances. It is reused only
   * while the very same list object is passed in to the very same extractor.
   */
  static List<String> _INPUT = null;
  static Input _IN = null;
  private static ItgFeatureExtractor _OWNER = null;
  /**
   * The cached Input is used only for C child features; prior and pair features read the raw list.
   */
  public IFeatures getNonTermFeats(List<String> input, int lBound, int mBound,
      int rBound, String pLabel, String lLabel, String rLabel) 
  {
    Input in;
    synchronized (ItgFeatureExtractor.class) {
      // Compares by reference, so an equal but distinct list triggers a rebuild.
      if (_INPUT == null || input != _INPUT || _OWNER != this) {
        _INPUT = input;
        _IN = makeInput(_INPUT);
        _OWNER = this;
      }
      in = _IN;
    }

    IAccumulator facc = m_ff.getAccumulator();
    facc.addAll(
        getPriorFeats(input, pLabel));
    // Only pairs with one word on each side of mBound, mirroring the split table.
    for (int i = lBound; i < mBound; i++) {
      for (int j = mBound; j < rBound; j++) {
        facc.addAll(
            getPairFeats(input, i, j, Symbol.valueOf(pLabel)));
      }
    }
    // Adds emission features for a C child on the left or right, matching the two sides scored in
    // scoreProd.
    if (lLabel.equals("C")) {
      facc.addAll(
          getCChildFeats(in, lBound, mBound, makeOp(Symbol.valueOf(pLabel), Dir.Left)));
    }
    if (rLabel.equals("C")) {
      facc.addAll(
          getCChildFeats(in, mBound, rBound, makeOp(Symbol.valueOf(pLabel), Dir.Right)));
    }
    return facc.toFeatures();
  }
}
