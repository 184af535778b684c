/*
 * Does an n-best MIRA step on top of the perceptron's averaged storage. Gold and k-best candidates
 * become one FlexMultiSVM bundle over a vocabulary local to the call. The solved weights are then
 * added into the inherited WeightInfo entries as one perceptron iteration. The single-pair update
 * is unsupported.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;

import java.util.Arrays;
import java.util.List;

public class NbestMiraWV extends PerceptronWV {
	private static final long serialVersionUID = 1L;

	FlexMultiSVM svm;
	double m_c;
	public NbestMiraWV(double c, double eps) {
		svm = new FlexMultiSVM(c, eps);
		m_c = c;
	}
	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		// average loss per example
		return dLoss/iTried;
	}
	
	/**
	 * kbestFeats and ldLosses must be the same length and aligned by index.
	 */
	public void update(IFeatureVector fvGold, List<IFeatureVector> kbestFeats, List<Double> ldLosses) {
		// The vocabulary is local to this call and maps features to dense indices, so index i of
		// the solved weights maps back through voc.lookup(i).
		IVocab<Feature> voc = new Vocabulary<Feature>();
		ArrayRealFV fvaGold = fvGold.arrayify(voc);
		double goldScore = score(fvGold);
		FlexMultiBundle bundle = new FlexMultiBundle(0);
		// gold is always first.
		bundle.addItem(new IntArrayAdapter(fvaGold), 0.0);
		
		assert(kbestFeats.size() == ldLosses.size());
		for (int i=0; i<kbestFeats.size(); i++) {
			IFeatureVector fv = kbestFeats.get(i);
			// Each candidate's value is its loss plus its score margin over gold: loss 1,
			// candidate score 2, gold score 2.5 gives 0.5.
			bundle.addItem(new IntArrayAdapter(fv.arrayify(voc)), 
					ldLosses.get(i) + score(fv) - goldScore);
		}
		
		// do the SVM step
		PrimalDual w = PrimalDual.SVM(m_c, voc.size());
		svm.train(w, new ListExSampler(Arrays.asList((IFlexMultiBundle) bundle)));

		// add the SVM weights into the perceptron wv
		iNumIt++;
		for (int i=0; i<w.size(); i++) {
			Feature f = voc.lookup(i);
			WeightInfo winfo = getOrMakeWeightInfo(f);
			// The SVM weight is added as a delta, so weights from successive calls accumulate.
			winfo.update(iNumIt, w.wv().weight(i));
		}
	}
	
	/**
	 * Unlike average(), this wraps the vector without first bringing the running totals up to
	 * date.
	 */
	public IWeightVector averageView() {
		return new PerceptronAvgWV(this);
	}
}
