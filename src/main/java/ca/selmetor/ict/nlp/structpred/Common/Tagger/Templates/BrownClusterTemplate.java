/*
 * Turns each token's Brown-cluster bit path into one-hot feature indices over a window of
 * neighbouring tokens, and maps any global feature index back to a readable name. The constructor
 * fixes a nested block layout: relative position, then tag, then window slot, then prefix length,
 * then cluster slot. extractRelTokenFeats builds (and caches) the window's active indices, which
 * do not depend on the tag, and pairs them with the start of the tag and position block from
 * calcOffset. setOffset must be called before calcOffset or getStr give global indices, since the
 * offset starts at -1.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates;

import ca.selmetor.ict.nlp.structpred.Common.Collections.BrownClusterMap;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class BrownClusterTemplate implements IDenseTemplate {

  /**
   * Reserved slots at the start of every prefix-length segment: slot 0 for words the map lacks and
   * slot 1 for a word equal to the eos() string; real cluster ids are shifted past them.
   */
  private List<String> m_specials = Arrays.asList("%UNK%", eos());

  private BrownClusterMap m_map;
  private List<Integer> m_prefixLens;
  private List<Integer> m_prefixOffsets;

  private int m_denseWindow;

  private Vocabulary<String> m_tagVoc;

  private int m_offset = -1;

  private int m_sizeLessWindowIndex;
  private int m_sizeLessTag;
  private int m_sizeLessBBE;
  private int m_denseSize;

  private ObjectGatedCache<int[]> m_windowCache = new ObjectGatedCache<>();

  /**
   * Example: two prefix lengths whose prefixClusterSize are 4 and 8 give segments of 6 and 10
   * (each plus the two special slots) at offsets 0 and 6, so 16 per window slot; a window of 1
   * gives 3 slots and 48 per tag; three tags give 144 per relative position; five RelPos values
   * give 720 in all.
   */
  public BrownClusterTemplate(BrownClusterMap map, List<Integer> prefixLens, List<String> lsTgt, int iDenseWindow) {

    m_map = map;

    m_tagVoc = new Vocabulary<String>();
    // "O" is registered ahead of the target tags, so it gets a block even when lsTgt leaves it
    // out.
    m_tagVoc.lookupIndex("O");

    m_denseWindow = iDenseWindow;

    m_tagVoc.lookupIndex("O");
    for (String tag: lsTgt) {
      m_tagVoc.lookupIndex(tag);
    }

    m_prefixLens = new ArrayList<>(prefixLens);

    m_prefixOffsets = new ArrayList<>();

    int vecDim = 0;

    // Each prefix length gets a contiguous segment whose start is the sum of the earlier segment
    // sizes.
    for (int i=0; i<m_prefixLens.size(); i++) {

      int iSize = getClusterSize(i);
      m_prefixOffsets.add(vecDim);
      vecDim += iSize;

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



    // Peels off coordinates from the outermost block inward, undoing calcOffset plus
    // buildDenseVector; with the 720-wide layout above, 200 gives relative position 1 (BEGIN) with
    // remainder 56, then tag 1 with remainder 8, then window slot 0 with remainder 8.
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

    // Finds the prefix segment holding the remainder; continuing the example, 8 lies past the
    // first segment of 6, so prefix index 1 and cluster slot 2, which getWordIndex prints as
    // cluster 0.
    for (int i=0; i<m_prefixLens.size() && (iRest >= iConcatIndex); i++) {

      int iSize = getClusterSize(i);
      if (iRest < iConcatIndex + iSize) {
        iMap = i;
        iVecIndex = iRest-iConcatIndex;
      }
      iConcatIndex += iSize;
    }

    assert(iMap < m_prefixLens.size());
    assert(iVecIndex < getClusterSize(iMap));

    return getB(iWindow)
        +"~"+m_prefixLens.get(iMap)
        +"~"+getWordIndex(iVecIndex)+"~"+getTag(iTag)+ RelPos.values()[iBBE].getDeco();

  }

  /**
   * Slots below the number of specials print as the special word; higher slots print the cluster
   * id with the specials subtracted.
   */
  private String getWordIndex(int iVecIndex) {
    if (iVecIndex < m_specials.size()) {
      return m_specials.get(iVecIndex);
    }
    return Integer.toString(iVecIndex - m_specials.size());
  }

  /**
   * Window slots run from -m_denseWindow to +m_denseWindow around the centre token; with a window
   * of 1, slot 0 prints Bi-1, slot 1 Bi and slot 2 Bi+1.
   */
  private String getB(int iWindow) {
    int index = iWindow - m_denseWindow;
    if (index < 0) { return "Bi"+index; }
    if (index == 0) { return "Bi"; }
    return "Bi+"+index;
  }

  private String getTag(int iTag) {
    return m_tagVoc.lookup(iTag);
  }

  /**
   * Cached per input and centre index, so calls for other tags or positions of the same token
   * reuse one array of numWindow() times prefixLens.size() active indices.
   */
  private int[] buildDenseVectorWindow(Input input, int index) {
    int[] toRet = m_windowCache.cachedVector(input, index);
    if (toRet == null) {
      int[][] vecs = new int[numWindow()][];
      for (int i=0; i<numWindow(); i++) {
        vecs[i] = buildDenseVector(input, index-m_denseWindow+i, i);
      }
      toRet = ArrayUtils.concatAll(vecs);
      m_windowCache.addToCache(input, index, input.inSeq().size(), toRet);
    }
    return toRet;
  }

  /**
   * Positions outside the sentence go through FeatUtils.padList; each entry already includes its
   * window slot and prefix segment, so only the block start from calcOffset is added later.
   */
  private int[] buildDenseVector(Input input, int iWordIndex, int iWindow) {

    int[] vec = new int[m_prefixLens.size()];

    String sWord = FeatUtils.padList(iWordIndex, input.inSeq());

    BitSet bits = m_map.getBits(sWord);
    for (int i=0; i<m_prefixLens.size(); i++) {
      vec[i] = iWindow * m_sizeLessWindowIndex + m_prefixOffsets.get(i) + getCluster(sWord, bits, i);
    }
    return vec;
  }

  /**
   * Known words map to their cluster under the given prefix length, shifted past the specials;
   * unknown words take a matching special slot from index 1 on, else slot 0.
   */
  private int getCluster(String sWord, BitSet bits, int iPrefixIndex) {
    if (bits != null) {
      return m_specials.size() + m_map.bitsToPrefixCluster(bits, m_prefixLens.get(iPrefixIndex));
    } else {
      for (int i=1; i<m_specials.size(); i++) {
        if (sWord.equals(m_specials.get(i))) {
          return i;
        }
      }
      return 0;
    }


  }

  private int getClusterSize(int iPrefIndex) {
    return m_specials.size() + m_map.prefixClusterSize(m_prefixLens.get(iPrefIndex));
  }



  private int calcOffset(Operation op , ISemiMarkovTemplate.RelPos bbe) {
    return calcOffset(op.tgt(), bbe.ordinal());
  }

  /**
   * The tag block lies inside the relative-position block, and m_offset moves it into the global
   * feature space. The asserts require a tag registered in the constructor and a valid ordinal;
   * with assertions off nothing checks them here.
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

  @Override
  public IFeatures extractRelTokenFeats(Input input, int iStart, RelPos rp, Operation op) {

    int iOffset = calcOffset(op, rp);
    int[] vec = buildDenseVectorWindow(input, iStart);
    return new IntFeatures(vec, iOffset);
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

  /**
   * Only relative-token features are produced; the context-free, complete-span and transition
   * hooks all give empty features.
   */
  @Override
  public IFeatures extractConFreeFeats(Input input, Operation op) {
    return EmptyFeatures.getInstance();
  }

  @Override
  public IFeatures extractCompleteConFeats(Input input, int iStart,
      int iEnd, Operation op) {
    return EmptyFeatures.getInstance();
  }

  @Override
  public IFeatures extractTransFeats(Input input, int iStart, int iEnd,
      Operation op, Context con) {
    return EmptyFeatures.getInstance();
  }

  @Override
  public int order() {
    return 0;
  }

  @Override
  public String eos() {
    return "%EOS%";
  }

  @Override
  public void setOffset(int iOffset) {

    // The offset may be set once: zero and up are accepted, repeating the same value is allowed,
    // and a different value is rejected, so indices already computed from it stay valid.
    if (iOffset < 0) {
      throw new IllegalArgumentException("Offset must be >0");
    }
    if (m_offset >= 0 && m_offset != iOffset) {
      throw new IllegalArgumentException("Tried to reset the offset to a different value");
    }

    m_offset = iOffset;
  }

}
