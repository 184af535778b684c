/*
 * Marks an input instance given to the decoders and the trainer, holding its gold label and a
 * label-independent feature vector.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Learn.ArrayRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;

public class BaseMultiInstance extends MultiInstance
{
	public BaseMultiInstance(String label, HashRealFV fv)
	{
		super(label, fv);
	}
	
	public BaseMultiInstance(int label, String sLabel, ArrayRealFV fv)
	{
		super(label, sLabel, fv);
	}
}
