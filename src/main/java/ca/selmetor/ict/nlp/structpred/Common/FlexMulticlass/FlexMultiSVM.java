/*
 * Trains a PrimalDual learner by per-example dual steps: each pass visits every bundle, asks the
 * learner for a step over that bundle's candidates, applies it, and undoes it and retries with
 * double the inverse step while the dual objective rose. Per-example dual variables start at each
 * bundle's probabilities, and per-example inverse steps persist across passes. Every REPORT passes
 * the relative duality gap is computed from cost-weighted primal losses and the learner's dual
 * objective; training stops once it falls below eps or when the pass limit is reached.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.AlwaysOneCost;
import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class FlexMultiSVM implements Serializable {

	public final Logger log = Logger.getRootLogger();
	private static final long serialVersionUID = 1L;
	/**
	 * The gap is checked, and logged at verbose 1, on passes 0, 10, 20 and so on.
	 */
	private static final int REPORT = 10;
	double m_C, m_eps;
	int m_verbose;
	ICostFunc<IFlexMultiBundle> m_cost;
	
	public FlexMultiSVM(double c, double eps, int iVerbose, ICostFunc<IFlexMultiBundle> cost) {
		m_C = c; // Controls model complexity.
		m_eps = eps; // Controls relative duality gap required for convergence.
		m_verbose = iVerbose;
		m_cost = cost;
	}
	
	public FlexMultiSVM(double c, double eps) {
		this(c, eps, 0, new AlwaysOneCost());
	}
	
	/**
	 * Defaults to at most 10000 passes.
	 */
	public PrimalDual train(PrimalDual w, IExSampler<? extends IFlexMultiBundle> train) {
		return train(w, train, 10000);
	}
	
	public PrimalDual train(PrimalDual w, IExSampler<? extends IFlexMultiBundle> train, int iNumOpt) {
		assert(w.isUntrained()) : "Only empty vectors to train";
		assert(MathUtils.almostEqual(m_C, w.c())) : "Cs don't match";
		
		// Let's make an instance matrix of temper values,
		// dual variables, and such.
		double[][] rgdU = new double[train.size()][];
		double[] rgdInvStep = new double[train.size()];
		
		for(IFlexMultiBundle inst : train) {
			rgdU[inst.index()] = new double[inst.size()];
			for(int j = 0; j < inst.size(); ++j) {
				rgdU[inst.index()][j] = inst.getProb(j);
				// Registers each candidate's starting dual mass and loss with the learner,
				// weighted by the example cost.
				w.initDualLoss(m_cost.cost(inst), inst.getProb(j), inst.getLoss(j));
			}
			// Every example starts with the same inverse step, 0.0625.
			rgdInvStep[inst.index()] = 0.0625;
		}
		
		String logprefix = null;
		if(m_verbose >= 1) {
			logprefix = String.format("%s: d-obj: %1.4f, ", -1, w.dualObj());
		}
		
		// Initial gap evaluation, for logging only; its result does not stop training.
		evaluate(w, train, logprefix);
		
		for(int it = 0; it < iNumOpt; ++it) {
			int iCnt = 0;
			for(IFlexMultiBundle inst : train) {
				double[] ui = rgdU[inst.index()];
				int iNumClasses = inst.size();
				IFeatures[] rgFv = new IFeatures[iNumClasses];
				double[] rgdFNorms = new double[iNumClasses];
				
				double dInvStep = rgdInvStep[inst.index()];
				double[] rgdLoss = new double[iNumClasses];

				for(int i = 0; i < iNumClasses; ++i) {
					rgFv[i] = inst.getFeatures(i);
					rgdFNorms[i] = rgFv[i].squaredNorm();
					rgdLoss[i] = inst.getLoss(i);
				}
					
				// Start re-optimizing this.
				double dOldObj = w.dualObj();
				double[] alpha = null;
				double[] dDotProds = new double[iNumClasses];

				int iRedSteps = 0;
				double dNewObj = Double.POSITIVE_INFINITY;
				final int MAX_RED_STEPS = 1000000;
				
				// Runs at least once, because dNewObj starts at +infinity; it repeats only while
				// the new objective is above the old one beyond tolerance, capped at MAX_RED_STEPS
				// tries.
				while(iRedSteps < MAX_RED_STEPS && 
						!MathUtils.almostEqual(dOldObj, dNewObj) &&
						dNewObj > dOldObj)
				{
					if(iRedSteps > 0) {
						// Our last step was too big! Reverse it.
						for(int i = 0; i < iNumClasses; ++i) {
							// Undoes the previous trial with the same old and new dual values and
							// recorded dot products, restoring the weights before a smaller step
							// is tried.
							w.reverse(m_cost.cost(inst), 
									ui[i], ui[i] + alpha[i], 
									rgFv[i], rgdLoss[i], rgdFNorms[i], dDotProds[i]);
						}
						// Doubling the inverse step shrinks the next step; e.g. 0.0625 becomes
						// 0.125.
						dInvStep *= 2.0;
					}
					
					// ui still holds the pre-step values here, since it is advanced only after the
					// loop.
					alpha = w.calculateOptimalAlpha(
							m_cost.cost(inst), rgdU[inst.index()], // contains ui
							rgFv, dInvStep, rgdLoss);
										
					for(int i = 0; i < iNumClasses; ++i)
					{
						// Scored before the update and kept so a later reverse receives the same
						// value.
						dDotProds[i] = w.score(rgFv[i]);
						
						// This is where we take an individual step in the new direction
						// we've found.
						w.update(m_cost.cost(inst), 
								ui[i], ui[i] + alpha[i], 
								rgFv[i], rgdLoss[i], rgdFNorms[i], dDotProds[i]);
					}
					dNewObj = w.dualObj();
										
					++iRedSteps;
				}
								
				// Start the next visit with a larger step.
				rgdInvStep[inst.index()] = Math.max(1e-9, dInvStep / 2.0);

				for(int i = 0; i < iNumClasses; ++i)
				{
					// Commits the accepted step; alpha is from the last trial, which matches the
					// weights' current state.
					ui[i] += alpha[i];
				}
					
				if(m_verbose >= 1)
				{
					++iCnt;
					// Prints one progress mark per million examples within a pass.
					if(iCnt % 1000000 == 0) {
						System.err.print((iCnt / 1000000) + ".");
					}
				}
			}

			logprefix = null;
			if(m_verbose >= 2 || (m_verbose >= 1 && it % REPORT == 0)) {
				logprefix = String.format("%s: d-obj: %1.4f", it, w.dualObj());
			}
			// Short-circuit: evaluate, and so any logging, runs only on every REPORT-th pass.
			if(it % REPORT == 0 && evaluate(w, train, logprefix) < m_eps) {
				if(m_verbose >= 1) {
					System.err.println(" Finished.");
				}
				break;
			}
		}
		
		return w;
	}
	
	/**
	 * Returns the relative duality gap (primal + dual) / primal; e.g. primal 10 and dual -9.5 give
	 * 0.05.
	 */
	private double evaluate(PrimalDual w, IExSampler<? extends IFlexMultiBundle> train, String logprefix) {
		// Sum up the cost-weighted primal loss
		double dTried = 0, dLoss = 0;
		for(IFlexMultiBundle inst : train) {
			FlexMultiBundle.LossSum lsum = inst.scoreAndAugment(w.wv(), w.addCost());
			double dThisLoss = w.getPrimalLoss(lsum.oracle(), lsum.resps());
			
			// A few epsilons of numerical underflow are allowable.
			assert(dThisLoss > -1e-12);
			
			dLoss += m_cost.cost(inst) * dThisLoss;
			dTried += m_cost.cost(inst); // Probability mass
		}

		// Primal objective from the total cost mass and the cost-weighted loss sum.
		double dPrim = w.obj(0, dTried, dLoss);
		double dDual = w.dualObj();
		
		if(m_verbose >= 1) {
			double dNorm = w.squaredNorm();
			String loginfo = String.format("avg_loss: %1.4f, norm: %1.4f, p-obj: %1.4f, gap: %1.6f", 
											dLoss / dTried, dNorm, dPrim, (dPrim + dDual) / dPrim);
			if(logprefix != null) {
				log.info(logprefix + loginfo);
			}
		}
		return (dPrim + dDual) / dPrim;
	}
}
