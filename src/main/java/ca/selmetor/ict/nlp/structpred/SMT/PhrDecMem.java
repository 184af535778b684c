/*
 * Groups the stores through which PhrDecEI passes its phrase and match arrays, its span lists and
 * its parsed feature vectors.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Bank;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IntArrayBank;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhrDecMem
{
	public final IntArrayBank IntArray_bank = new IntArrayBank();
	public final Bank<List<Point>> Span_bank = new Bank<List<Point>>();
	/**
	 * Caches parsed feature vectors by their raw v= string, so PhrDecEI parses a given string only
	 * on a miss.
	 */
	public final Map<String, IFeatures> Feat_bank = new HashMap<String, IFeatures>();
}
