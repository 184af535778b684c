/*
 * Declares the feature hooks a semi-Markov tagger template supplies: context-free, per relative
 * token, whole-span and transition features, plus its order and end-of-sequence word.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;

public interface ISemiMarkovTemplate {

  /**
   * The dense templates use each constant's ordinal as the outermost block index and append its
   * decoration to feature names, so reordering the constants changes their layouts; BASE adds
   * nothing to a name.
   */
  public enum RelPos {
    BASE(""),
    BEGIN("~BEGIN"),
    END("~END"),
    UNIQ("~UNIQ"),
    MID("~MID") ;

    private final String m_deco;

    RelPos(String deco) {
      m_deco = deco;
    }

    public String getDeco() {
      return m_deco;
    }
  }

  public IFeatures extractConFreeFeats(Input input, Operation op);

  public IFeatures extractRelTokenFeats(Input input, int iStart, RelPos rp, Operation op);

  public IFeatures extractCompleteConFeats(Input input, int iStart, int iEnd, Operation op);

  public IFeatures extractTransFeats(Input input, int iStart, int iEnd, Operation op, Context con);

  public int order();

  public String eos();

}
