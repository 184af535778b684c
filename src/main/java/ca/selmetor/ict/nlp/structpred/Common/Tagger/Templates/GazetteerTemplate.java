/*
 * Adds gazetteer features for a single token: the phrasal matcher segments the whole input by
 * longest match, and every label in the set attached to the token's entry becomes a feature under
 * the name GZ. The base class drives extraction through extractSingleWordBase and getFactory, and
 * the same factory object also serves as the weight loader.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates;

import ca.selmetor.ict.nlp.structpred.Common.Collections.PhrasalMatcher;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IWeightLoader;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AbstractSemiMarkovFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ISparseTemplate;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class GazetteerTemplate extends AbstractSemiMarkovFeatureExtractor implements Serializable, ISparseTemplate {

  private static final long serialVersionUID = 1L;

  PhrasalMatcher<Set<String>> m_gaz;

  IFeaturesFactory m_ff;

  public GazetteerTemplate(PhrasalMatcher<Set<String>> gaz, IFeaturesFactory ff) {
    m_gaz = gaz;
    m_ff = ff;

  }

  @Override
  protected IFeaturesFactory getFactory() {
    return m_ff;
  }

  @Override
  protected IFeaturesFactory.Builder extractSingleWordBase(Input input, int iIndex) {

    IFeaturesFactory.Builder fb = getFactory().getBuilder();

    List<String> lSrc = input.inSeq();

    // The match runs over the full sentence on every call, so each token costs a full pass; the
    // list is read by token position, with null where no phrase covers the token.
    List<SpanLabel<Set<String>>> labels = m_gaz.longestMatchSeq(lSrc);

    SpanLabel<Set<String>> curLabels = labels.get(iIndex);

    if (curLabels != null) {
      for (String label: curLabels.label()) {
        fb.addFeature("GZ", label);
      }
    }

    return fb;
  }

  @Override
  public int order() {
    return 0;
  }

  @Override
  public IWeightLoader getWeightLoader() {
    return m_ff;
  }

  @Override
  public IFeatures extractCompleteConFeats(Input input, int iStart, int iEnd, Operation op) {
    return EmptyFeatures.getInstance();
  }

}
