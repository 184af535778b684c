/*
 * Extends the array perceptron weight vector with MIRA-style updates: the single-response update
 * takes a step tau = min(C, (loss - margin) / ||diff||^2) along gold minus response, and the
 * n-best update builds a multiclass bundle from gold and the responses and solves it with
 * FlexMultiSVM. Both paths increment m_numIt and apply every per-feature change through the
 * inherited update(index, iteration, delta).
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * N-best MIRA weight vector backed by an array perceptron;
 * n-best updates are solved with a multiclass SVM.
 */
public class ArrayNbestMiraWV extends ArrayPerceptronWV implements Serializable  {

	
	private static final long serialVersionUID = 1L;
	
	FlexMultiSVM svm;
	double m_C;
	
	public ArrayNbestMiraWV(int iSize,double c, double eps) {
		super(iSize);
		svm = new FlexMultiSVM(c,eps);
		m_C = c;
	}
	
	public ArrayNbestMiraWV(String sLoadFile,double c, double eps) {
		super(sLoadFile);
		svm = new FlexMultiSVM(c,eps);
		m_C = c;
	}
	
	public void update(ArrayRealFV fvGold,List<ArrayRealFV> lfvResps,List<Double> ldLosses) {
		
		double goldScore = score(fvGold);
		FlexMultiBundle bundle = new FlexMultiBundle(0);
		
		// r=0 is "good" label
		bundle.addItem(new IntArrayAdapter(fvGold),0.0);
		
		assert lfvResps.size() == ldLosses.size();
		
		// for all responses with non-zero loss, add to bundle		
		for (int i=0; i<lfvResps.size(); i++) {			
			ArrayRealFV fv = lfvResps.get(i);
			// modify loss by linear terms: loss_r - \lambda_g + \lambda_r
			double dModLoss =ldLosses.get(i)+score(fv)-goldScore;
			if (!MathUtils.almostEqual(dModLoss, 0.0))
				bundle.addItem(new IntArrayAdapter(fv), dModLoss);
		}
		
		// When every response was skipped only gold is in the bundle, so no training is done and
		// only tick is called.
		if (bundle.size() > 1) {
			// A fresh PrimalDual of the full size is trained on this one bundle, and its weights
			// are then added to this vector as deltas tagged with the new iteration number.
			PrimalDual w = PrimalDual.SVM(m_C,size());
			svm.train(w, new ListExSampler(Arrays.asList(new IFlexMultiBundle[] {bundle})));
		
			m_numIt++;
			
			// add to existing wv
			for (int i = 0; i<w.size(); i++)  {			
				update(i,m_numIt,w.wv().weight(i));
			}
		} else 
			tick();
	}
	
	public IWeightVector averageView() {
			return new ArrayPerceptronAvgWV(this);
	}
	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		return dLoss/iTried;
	}
	
	public void update(IFeatureVector fvGold,IFeatureVector fvResp) {
		update(fvGold,fvResp,1.0);
	}
	
	public void update(IFeatureVector fvGold,IFeatureVector fvResp,double dLoss) {
		ArrayRealFV fvDiff = (ArrayRealFV) fvGold.sub(fvResp);	
		double dScore = score(fvDiff);
		assert dLoss-dScore > 0 : "MIRA problem: update on negative loss";
		// For example loss 1, margin 0.4 and ||diff|| = 2 give tau = min(C, 0.6 / 4) = min(C,
		// 0.15).
		double dTau = Math.min(m_C,(dLoss-dScore)/(Math.pow(fvDiff.l2(),2)));
		
		 // update time and regularized weight vector (lazy)
		
		m_numIt++;
		for (int i=0; i<fvDiff.size(); i++) {
			   // w_i = \tau_i \Delta \phi_i(x_i,y_i,\bar{y}_i)
				double dUpdate = fvDiff.values()[i]*dTau;
				update(fvDiff.feats()[i],m_numIt,dUpdate);
		}
		
	}
	
	@Override
	public double weight(Feature key) {
		throw new UnsupportedOperationException();
	}
}
