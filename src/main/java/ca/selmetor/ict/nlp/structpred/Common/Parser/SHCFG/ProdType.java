package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import java.io.Serializable;

/**
 * Different production types found in a Grammar Skeleton
 */
public enum ProdType implements Serializable{
	
	/**
	 * Enum values serialize by name, so renaming one breaks previously serialized data.
	 */
	left,
	right,
	binary
}
