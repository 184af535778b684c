/*
 * Payload of a hyperedge: the score that edges return as weight(), a feature vector, and the text
 * shown for it in edge printing.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

public interface IEdgeInfo {
	
	public double score();
	
	public IFeatures fv();
	
	public String prettyPrint();

}
