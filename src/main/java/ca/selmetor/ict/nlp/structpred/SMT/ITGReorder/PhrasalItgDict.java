/*
 * Defines a fixed grammar for phrasal ITG parsing. The single preterminal C is offered only for
 * sub-lists of at most m_iMaxPhrase words. Any two children may combine into either A or B. A, B
 * and C are all accepted at the root.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PhrasalItgDict implements IGrammarDictionary {
  int m_iMaxPhrase;
  List<CfgProd> m_terms;
  List<CfgProd> m_nonTerms;
  List<String> m_finals;
  public PhrasalItgDict(int iMaxPhrase) {
    m_iMaxPhrase = iMaxPhrase;
    m_terms = Collections.singletonList(new CfgProd("C"));
    m_nonTerms = Arrays.asList(new CfgProd("A"), new CfgProd("B"));
    m_finals = Arrays.asList("A","B","C");
  }
  @Override
  public Collection<CfgProd> getPreTerminals(List<String> subList) {
    // Longer spans get no preterminal, so they can only be built from nonterminals.
    if (subList.size() <= m_iMaxPhrase)
      return m_terms;
    else 
      return Collections.emptyList();
  }

  @Override
  public Collection<CfgProd> getNonTerminals(String sLeft, String sRight) {
    return m_nonTerms;
  }

  @Override
  public Collection<String> getFinalSymbols() {
    return m_finals;
  }
}
