/*
 * The contract MultiPATrainer trains against: score every label for an instance, build gold-label
 * features, expose and average the weights, and save the decoder.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;

import java.util.List;

public interface IMultiDecoder
{
	public IWeightVector weights();
	
	public AnnotatedMultiInstance decode(BaseMultiInstance inst);
	
	public List<Pair<AnnotatedMultiInstance, Double>> rank(BaseMultiInstance inst);
	
	public AnnotatedMultiInstance getFeats(BaseMultiInstance inst);
	
	public IMultiDecoder getAverage();
	
	public void save(String sFileOut);
}
