/*
 * Trains PrimalDual weights on PieceExamples by dual coordinate steps over the latent filters that
 * the PieceDecoder marks active for each example. train first fills a dual vector per example,
 * then runs up to 1000 passes. Every fifth pass it measures the duality gap on the full set,
 * saving and returning once the gap falls below dEps, and otherwise limits the next passes to
 * examples whose step moved the dual objective.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PieceDale {
	
	double[][] rgdU = null;
	
	public void train(IExSampler<PieceExample> train, ICostFunc<PieceExample> cost, PrimalDual w, PieceDecoder dec, double dEps, Random rand, String sModelOut) throws IOException {

		// One dual vector per example, addressed by inst.index(), so every index must be below
		// train.size().
		rgdU = new double[train.size()][];
		
		int iCnt = 0;
		for(PieceExample inst : train) {			
			PieceLatent[] filts = dec.getActiveFilters(inst);		
			rgdU[inst.index()] = new double[filts.length];
			for(int j = 0 ; j < filts.length ; ++j) {
				// Starting duals are 1 for a filter implying the example's own label and 0
				// otherwise.
				rgdU[inst.index()][j] = filts[j].impliesLabel() == inst.y() ? 1.0 : 0.0;
			}
			++iCnt;
			if(iCnt % 1000000 == 0)
				System.err.print(iCnt / 1000000 + ".");
		}
		

		int iRolledBack = 0;
		int iZero = 0; 
		System.err.printf("%s: d-obj: %1.4f, rb: %s, z: %1.2f, ", -1, w.dualObj(), iRolledBack, 100.0 * iZero / train.size());
		evaluate(w, dec, train, cost);


		System.err.println();

		IExSampler<PieceExample> subtrain = train;
		List<PieceExample> nonZero = new ArrayList<PieceExample>();
		for(int it = 0 ; it < 1000 ; ++it) {

			iRolledBack = 0;			
			iZero = 0;

			int iSubCnt = 0;
			for(PieceExample inst : subtrain) {			
				

				double[] ui = rgdU[inst.index()];						

				double dOldObj = w.dualObj();

				PieceLatent[] filts = dec.getActiveFilters(inst);
				IFeatures[] rgFv = new IFeatures[filts.length];
				double[] rgdDotProds = new double[filts.length];
				double[] rgdNorms = new double[filts.length];
				double[] rgdGNorms = new double[filts.length];
				double[] rgdLoss = new double[filts.length];
				for(int i = 0 ; i < filts.length ; ++i) {
					rgFv[i] = dec.getFeatures(inst.x(), filts[i].impliesLabel(), filts[i]);
					rgdDotProds[i] = w.score(rgFv[i]);
					rgdNorms[i] = rgFv[i].squaredNorm();
					// The first filter's entry is zero; each other entry is its squared norm plus
					// the first filter's, divided by the filter count. For example, norms 4 and 2
					// with three filters give 2.
					if(i == 0) rgdGNorms[i] = 0;
					else rgdGNorms[i] = (rgdNorms[0] + rgdNorms[i]) / (filts.length);
					rgdLoss[i] = loss(inst.y(), filts[i]);					
				}

				double dCost = cost.cost(inst);
				// ui is the same array as rgdU[inst.index()], so the in-place update below carries
				// the new duals into later passes; update receives both the old value and old plus
				// alpha.
				double[] alpha = w.calculateOptimalAlpha(dCost, rgdU[inst.index()], rgFv, rgdGNorms, rgdLoss);
				for(int i = 0 ; i < filts.length ; ++i) {
					w.update(dCost, ui[i], ui[i] + alpha[i], rgFv[i], loss(inst.y(), filts[i]), rgdNorms[i], rgdDotProds[i]);
					ui[i] += alpha[i];					
				}

				// The zero percentage is always divided by train.size(), even on a reduced pass.
				if(MathUtils.almostEqual(dOldObj - w.dualObj(), 0.0)) ++iZero;
				else if(it % 5 == 0) nonZero.add(inst);
				++iSubCnt;
				if(iSubCnt % 1000000 == 0)
					System.err.print(iSubCnt / 1000000 + ".");
			}

			System.err.printf("%s: d-obj: %1.4f, rb: %s, z: %1.2f", it, w.dualObj(), iRolledBack, 100.0 * iZero / train.size());

			// Passes 0, 5, 10 and so on evaluate the full set and switch to the kept examples;
			// passes 4, 9 and so on restore the full set and empty the list, so the next pass
			// refills it.
			if(it % 5 == 0) {
				System.err.print(", ");
				if(evaluate(w, dec, train, cost) < dEps) {
					w.wv().saveToFile(sModelOut);
					System.err.println(" Finished.");
					return; 
				}
				System.err.printf(" : cutting down to %1.4f", (double)nonZero.size() / train.size());
				subtrain = new ShuffleListExSampler<PieceExample>(nonZero, rand);
			}
			else if(it % 5 == 4) {
				subtrain = train;
				nonZero.clear();
			}


			System.err.println();
		}
	}

	private double loss(boolean y, PieceLatent z) {
		// Zero-one loss: 0 when the filter implies the example's label, else 1.
		if(y == z.impliesLabel()) return 0.; else return 1.;
	}
	
	private double evaluate(PrimalDual w, PieceDecoder dec, IExSampler<PieceExample> train, ICostFunc<PieceExample> cost) {
		int iTried = 0;
		int iRight = 0;
		double dLoss = 0.0;
		double dPosLoss = 0.0;
		double dNegLoss = 0.0;
		int iPos = 0;
		int iNeg = 0;
		int iRecNeg = 0;
		for(PieceExample inst : train) {
			PieceDecLossSum sum = dec.getLossSuml(inst);
			// Hinge loss with margin 1. For example, gold 2.5 and response 2.0 give 0.5. It is
			// cost-weighted only in dLoss.
			double dThisLoss = Math.max(0, 1 + sum.resp.score - sum.gold.score);
			dLoss += cost.cost(inst) * dThisLoss;
			// A tie between gold and response counts as wrong.
			if(sum.gold.score > sum.resp.score) {
				++iRight;
				if(inst.y() == false) ++iRecNeg;
			}
			if(inst.y()) {
				++iPos;
				dPosLoss += dThisLoss;
			}
			else {
				++iNeg;
				dNegLoss += dThisLoss;
			}
			++iTried;
		}

		double dNorm = w.squaredNorm();
		double dAccuracy = (double)iRight / iTried;
		double dPrim = w.obj(iRight, iTried, dLoss);
		double dDual = w.dualObj();
		
		System.err.format("acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, neg_loss: %1.4f, rec: %1.4f, norm: %1.4f, p-obj: %1.6f, gap: %1.6f", 
				  dAccuracy, dLoss / iTried, dPosLoss / iPos, dNegLoss / iNeg, (double)iRecNeg / iNeg, dNorm, dPrim, (dPrim + dDual) / dPrim);

		// Relative gap (primal + dual) / primal; train stops once this is below dEps.
		return (dPrim + dDual) / dPrim;
	}
	
	public static void evaluateLight(IWeights w, double dC, PieceDecoder dec, IExSampler<PieceExample> dev, ICostFunc<PieceExample> cost) {
		int iTried = 0;
		int iRight = 0;
		double dLoss = 0.0;
		double dPosLoss = 0.0;
		double dNegLoss = 0.0;
		int iPos = 0;
		int iNeg = 0;
		int iRecNeg = 0;
		for(PieceExample inst : dev) {
			PieceDecLossSum sum = dec.getLossSuml(inst);
			double dThisLoss = Math.max(0, 1 + sum.resp.score - sum.gold.score);
			dLoss += cost.cost(inst) * dThisLoss;
			if(sum.gold.score > sum.resp.score) {
				++iRight;
				if(inst.y() == false) ++iRecNeg;
			}
			if(inst.y()) {
				++iPos;
				dPosLoss += dThisLoss;
			}
			else {
				++iNeg;
				dNegLoss += dThisLoss;
			}
			++iTried;
		}

		double dNorm = w.squaredNorm();
		double dAccuracy = (double)iRight / iTried;
		// Primal objective computed here from dC, the cost-weighted loss and half the squared
		// norm.
		double dPrim = dC * dLoss + 0.5 * w.squaredNorm();
		
		System.err.format("acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, neg_loss: %1.4f, rec: %1.4f, norm: %1.4f, p-obj: %1.6f%n",
				  dAccuracy, dLoss / iTried, dPosLoss / iPos, dNegLoss / iNeg, (double)iRecNeg / iNeg, dNorm, dPrim);

	}


}
