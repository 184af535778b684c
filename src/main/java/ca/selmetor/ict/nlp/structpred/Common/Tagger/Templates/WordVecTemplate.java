/*
 * Feeds concatenated word-embedding values for a window of tokens into a dense feature space
 * nested by relative position, tag, window slot, embedding map and dimension. extractRelTokenFeats
 * takes the window vector from a two-level cache (per token, then per window) and pairs it with
 * the block start for the operation's tag and relative position. getStr decodes a global index
 * back into a name. setOffset must be called first, since the offset starts at -1.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates;

import ca.selmetor.ict.nlp.structpred.Common.Collections.ObjectGatedCache;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IDenseTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.FeatUtils;
import ca.selmetor.ict.nlp.structpred.Deep.Word2VecMap;

import java.io.Serializable;
import java.util.List;

public class WordVecTemplate implements IDenseTemplate, Serializable {

  private static final long serialVersionUID = 1L;

  private List<Word2VecMap> m_denseMaps;

  private int m_offset = -1;

  private int m_denseWindow;

  private int m_denseSize;
  private int m_sizeLessBBE;
  private int m_sizeLessTag;
  private int m_sizeLessWindowIndex;

  private Vocabulary<String> m_tagVoc;

  private ObjectGatedCache<double[]> m_windowCache;
  private ObjectGatedCache<double[]> m_wordCache;

  /**
   * Example: maps of 50 and 100 dimensions give 150 per window slot; a window of 2 gives 5 slots
   * and 750 per tag; four tags give 3000 per relative position; five RelPos values give 15000 in
   * all.
   */
  public WordVecTemplate(List<Word2VecMap> word2vecMaps, List<String> lsTgt, int iDenseWindow) {

    m_tagVoc = new Vocabulary<>();

    m_windowCache = new ObjectGatedCache<double[]>();
    m_wordCache = new ObjectGatedCache<double[]>();


    m_denseMaps = word2vecMaps;

    m_tagVoc.lookupIndex("O");

    m_denseWindow = iDenseWindow;

    for (String tag: lsTgt) {
      m_tagVoc.lookupIndex(tag);
    }

    int vecDim = 0;

    // Each map contributes a segment as wide as its dimension, in list order, matching the
    // concatenation order in buildDenseVector.
    for (Word2VecMap w2v : m_denseMaps) {

      vecDim += w2v.getDimension();

    }

    m_sizeLessWindowIndex = vecDim;
    m_sizeLessTag = m_sizeLessWindowIndex * numWindow();
    m_sizeLessBBE = m_sizeLessTag * numTag();
    m_denseSize = m_sizeLessBBE * numBBE();


  }

  private int numWindow() {
    return 1+2*m_denseWindow;
  }

  private int numTag() {
    return m_tagVoc.size();
  }

  private int numBBE() {
    return RelPos.values().length;
  }


  private String getDenseStr(int index) {

    if (index < 0 || index >= m_denseSize) {
      throw new IllegalArgumentException("No dense index for "+index+" ( < "+m_denseSize+")");
    }



    // Decodes from the outermost block inward; with the 15000-wide layout above, 3820 gives
    // relative position 1 (BEGIN) with remainder 820, then tag 1 with remainder 70, then window
    // slot 0 with remainder 70.
    int iRest = index;

    int iBBE = iRest / m_sizeLessBBE;
    iRest = (iRest % m_sizeLessBBE);

    assert(iBBE < numBBE());

    int iTag = iRest / m_sizeLessTag;
    iRest = (iRest % m_sizeLessTag);

    assert(iTag < numTag());

    int iWindow = iRest / m_sizeLessWindowIndex;
    iRest = (iRest % m_sizeLessWindowIndex);

    assert(iWindow < numWindow());

    int iMap = 0;
    int iVecIndex = 0;

    int iConcatIndex = 0;

    // Continuing, 70 lies past the 50-wide first map, so map 1 and dimension 20, printed as
    // Vi-2~1~20~ followed by the tag and ~BEGIN.
    for (int i=0; i<m_denseMaps.size() && (iRest >= iConcatIndex); i++) {

      if (iRest < iConcatIndex + m_denseMaps.get(i).getDimension()) {
        iMap = i;
        iVecIndex = iRest-iConcatIndex;
      }
      iConcatIndex += m_denseMaps.get(i).getDimension();
    }

    assert(iMap < m_denseMaps.size());
    assert(iVecIndex < m_denseMaps.get(iMap).getDimension());

    return getV(iWindow)
        +"~"+iMap
        +"~"+iVecIndex+"~"+getTag(iTag)+ RelPos.values()[iBBE].getDeco();

  }

  /**
   * Same slot numbering as the window loop: slot 0 is the leftmost token and slot m_denseWindow
   * the centre.
   */
  private String getV(int iWindow) {
    int index = iWindow - m_denseWindow;
    if (index < 0) { return "Vi"+index; }
    if (index == 0) { return "Vi"; }
    return "Vi+"+index;
  }

  private String getTag(int iTag) {
    return m_tagVoc.lookup(iTag);
  }

  @Override
  public int order() {
    return 0;
  }

  private int calcOffset(Operation op , RelPos bbe) {
    return calcOffset(op.tgt(), bbe.ordinal());
  }

  /**
   * The tag block is nested in the relative-position block and shifted by m_offset; the asserts
   * require a tag registered in the constructor and a valid ordinal.
   */
  public int calcOffset(String tag, int bbe) {

    int iTag = m_tagVoc.lookupIndex(tag, false);

    assert(iTag >= 0);
    assert(iTag < numTag());
    assert(bbe >= 0);
    assert(bbe < numBBE());

    return	m_sizeLessTag * iTag +
        m_sizeLessBBE * bbe +
        m_offset;
  }

  /**
   * Keyed by centre index; neighbours are concatenated from leftmost to rightmost, so the length
   * is numWindow() times the summed dimensions, as the assert checks.
   */
  private double[] buildDenseVectorWindow(Input input, int index) {
    double[] toRet = m_windowCache.cachedVector(input, index);
    if (toRet == null) {
      double[][] vecs = new double[numWindow()][];
      for (int i=0; i<numWindow(); i++) {
        vecs[i] = buildDenseVector(input, index-m_denseWindow+i);
      }
      toRet = ArrayUtils.concatAll(vecs);
      assert(toRet.length == m_sizeLessTag);
      m_windowCache.addToCache(input, index, input.inSeq().size(), toRet);
    }
    return toRet;
  }

  private double[] buildDenseVector(Input input, int index) {

    // Keys are index + m_denseWindow so padded positions down to -m_denseWindow stay non-negative,
    // and the cache extent is the sentence length plus 2*m_denseWindow to cover both pads;
    // overlapping windows share these per-token arrays.
    double[] toRet = m_wordCache.cachedVector(input, index + m_denseWindow);

    if (toRet == null) {

      double[][] vecs = new double [m_denseMaps.size()][];

      for (int i=0; i<m_denseMaps.size(); i++) {
        Word2VecMap w2v = m_denseMaps.get(i);

        // Positions outside the sentence go through FeatUtils.padList before each map's lookup.
        vecs[i] = ArrayUtils.toDouble(w2v.getWordVector(FeatUtils.padList(index, input.inSeq())));
      }

      toRet = ArrayUtils.concatAll(vecs);
      assert(toRet.length == m_sizeLessWindowIndex);
      m_wordCache.addToCache(input, index + m_denseWindow, input.inSeq().size() + 2*m_denseWindow, toRet);
    }

    return toRet;
  }

  @Override
  public IFeatures extractCompleteConFeats(Input input, int iStart, int iEnd, Operation op) {
    return EmptyFeatures.getInstance();
  }

  @Override
  public IFeatures extractRelTokenFeats(Input input, int iIndex, RelPos rp, Operation op) {

    // Embeddings are emitted only for the BASE position or a phrasal operation; any other
    // combination returns empty features and never touches the caches.
    IFeatures dense = EmptyFeatures.getInstance();

    if (op.isPhrasal() || rp == RelPos.BASE) {
      int iOffset = calcOffset(op, rp);
      double[] vec = buildDenseVectorWindow(input, iIndex);
      dense = new IntFeatures(vec, iOffset);
    }

    return dense;
  }

  @Override
  public IFeatures extractConFreeFeats(Input input, Operation op) {
    return EmptyFeatures.getInstance();
  }

  @Override
  public String eos() {
    return "%EOS%";
  }

  @Override
  public IFeatures extractTransFeats(Input input, int iStart, int iEnd, Operation op, Context con) {
    return EmptyFeatures.getInstance();
  }

  @Override
  public int size() {
    return m_denseSize;
  }

  @Override
  public String getStr(int index) {

    // Only global indices inside [m_offset, m_offset + size()) belong to this template; they are
    // made local before decoding.
    if (index < m_offset || index >= m_offset + m_denseSize) {
      throw new IllegalArgumentException("Index to getStr out of range");
    }

    return getDenseStr(index-m_offset);
  }

  @Override
  public void setOffset(int iOffset) {

    // One-time assignment: zero and up are accepted, the same value may be set again, and a
    // different one is rejected.
    if (iOffset < 0) {
      throw new IllegalArgumentException("Offset must be >0");
    }
    if (m_offset >= 0 && m_offset != iOffset) {
      throw new IllegalArgumentException("Tried to reset the offset to a different value");
    }

    m_offset = iOffset;
  }
}
