/*
 * Marks an instance built by a decoder, holding a label and the feature vector scored for it; it
 * adds nothing to MultiInstance.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Learn.ArrayRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;

public class AnnotatedMultiInstance extends MultiInstance
{
	public AnnotatedMultiInstance(String label, HashRealFV fv)
	{
		super(label, fv);
	}
	
	public AnnotatedMultiInstance(int label, String sLabel, ArrayRealFV fv)
	{
		super(label, sLabel, fv);
	}	
}
