/*
 * Trains a primal-dual linear model with exponentiated-gradient steps over per-example
 * distributions on candidate filters, and reports training statistics. Each example keeps a row of
 * scores in rgdS, one per active filter from the decoder. A softmax of that row gives the
 * distribution whose change is applied to the PrimalDual model through update and undone through
 * reverse. A step is kept only if the dual objective does not rise, and the per-example step sizes
 * in etas shrink on rollback and grow after each accepted step. Every fifth epoch an evaluation
 * computes a relative duality gap, and training stops once that gap falls below a threshold.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.ExpGradEtas;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;

public class PieceEG {
  /**
   * Score rows indexed by example index, each as long as that example's active-filter array;
   * position i is tied to filter i, so getActiveFilters must return filters in the same order on
   * every call.
   */
  double[][] rgdS = null;
  /**
   * When true, train overwrites the score rows from the loss before its first pass; when false,
   * existing rows are kept, or left at zero if they were just allocated.
   */
  boolean bInit = true;

  ExpGradEtas etas;

  /**
   * Shares the score rows with other by reference, so updates through either object change both,
   * while the step sizes go through the ExpGradEtas copy constructor.
   */
  PieceEG(PieceEG other, boolean _bInit){
    rgdS = other.rgdS;
    bInit = _bInit;
    etas = new ExpGradEtas(other.etas);
  }

  public PieceEG(ExpGradEtas _etas) {
    this.rgdS = null;
    this.etas = _etas;
  }

  public void train(IExSampler<PieceExample> train,
                    ICostFunc<PieceExample> cost, PrimalDual w,
                    PieceDecoder dec, double dEps, String sModelOut)
      throws IOException {
    // An accepted step multiplies the example's eta by 1.05, and a rejected one hands 2.0 to
    // etaReduceBy before the retry.
    double dAdjustUp = 1.05;
    double dAdjustDown = 2.0;

    double dSmall = 0;
    // Scale of the starting penalty: with eta() at 0.5, a filter whose label disagrees with y
    // starts at score -1.0 and an agreeing one starts at 0.
    double dInit = etas.eta() * 2.0;

    boolean bFreshS = false;
    // Rows are allocated only on the first call and reused later; inst.index() must lie in [0,
    // train.size()).
    if (this.rgdS == null) {
      this.rgdS = new double[train.size()][];
      bFreshS = true;
    }

    // Initialize scores: filters that incur a loss start with a low score.
    int iCnt = 0;
    for (PieceExample inst: train) {
      double dCost = cost.cost(inst);
      PieceLatent[] filts = dec.getActiveFilters(inst);

      if (bFreshS)
        this.rgdS[inst.index()] = new double[filts.length];

      if (bInit){
        for (int j=0; j<filts.length; j++)
          this.rgdS[inst.index()][j] = -dInit * loss(inst.y(), filts[j]);
      }

      // Now initialize the primal/dual model
      double[] probsNew = calcProbs(this.rgdS[inst.index()]);
      // This is a point mass on the gold filter, which getActiveFilters puts at index 0 for
      // positive and negative examples alike, so that the zero start of w matches the duals.
      double[] probsOld = new double[filts.length];
      probsOld[0] = 1.0;

      // calcProbs has already shifted the stored row so that its largest score is 0, which leaves
      // the probabilities unchanged.
      for (int i=0; i<filts.length; i++) {
        IFeatures fv = dec.getFeatures(
            inst.x(), filts[i].impliesLabel(), filts[i]);

        w.update(dCost, probsOld[i], probsNew[i], fv,
            loss(inst.y(), filts[i]),
            fv.squaredNorm(), w.score(fv));
      }

      iCnt++;
      if (iCnt % 1000000 == 0)
        System.err.print((iCnt /1000000) + ".");
    }

    int iRolledBack = 0;
    int iZero = 0;
    System.err.printf("%s: d-obj: %1.4f, rb: %s, z: %1.2f, ", -1,
        w.dualObj(), iRolledBack, 100.*iZero/train.size());
    evaluate(w, dec, train, cost);
    System.err.println();

    // Runs at most 1000 epochs; the model file is written only when an evaluation meets dEps.
    for (int it=0; it<1000; it++) {
      iRolledBack = 0;
      iZero = 0;

      int iCnt1 = 0;
      for (PieceExample inst: train) {
        double dDualOld;

        // Dual objective before this example's step; every attempt is judged against it, and each
        // rollback is expected to bring the model back to it.
        dDualOld = w.dualObj();

        double[] probsOld = calcProbs(this.rgdS[inst.index()]);
        double[] probsNew = null;

        PieceLatent[] filts = dec.getActiveFilters(inst);

        double dDelta = 0;
        boolean bFirst = true;
        boolean bLast = false;

        IFeatures[] rgFv = new IFeatures[filts.length];
        double[] rgdDotProds = new double[filts.length];
        double[] rgdNorms = new double[filts.length];
        // Features, scores and norms are taken from the model once, before any step, so reverse
        // receives the same arguments that update received, and a retry only changes eta.
        for (int i=0; i<filts.length; i++) {
          rgFv[i] = dec.getFeatures(
              inst.x(), filts[i].impliesLabel(), filts[i]);

          rgdDotProds[i] = w.score(rgFv[i]);
          rgdNorms[i] = rgFv[i].squaredNorm();
        }

        double[] rgdSBar = new double[filts.length];

        double dCost = cost.cost(inst);
        // The first attempt always runs; further attempts repeat while the dual rose and
        // etaReduceBy has not reported its last reduction, each undoing the previous update before
        // trying a smaller step.
        while ((bFirst || (dDelta > 0 && (!bLast)))) {
          if (bFirst) {
            bFirst = false;
          }
          else { // rollback
            // Reduce step-size before resume
            bLast = etas.etaReduceBy(inst.index(), dAdjustDown);

            for (int i=0; i<filts.length; i++)
              w.reverse(dCost, probsOld[i], probsNew[i],
                  rgFv[i],
                  loss(inst.y(), filts[i]),
                  rgdNorms[i], rgdDotProds[i]);

            // A mismatch only logs the difference; iRolledBack counts just the rollbacks that did
            // restore the dual.
            if (!MathUtils.almostEqual(w.dualObj(), dDualOld)) {
              System.err.printf("Delta high on rollback (%s) from : [%s] ->  " +
                  "[%s], after %s successful rollbacks%n",
                  Math.abs(w.dualObj() - dDualOld),
                  TokUtils.appendTokens(probsOld, ","),
                  TokUtils.appendTokens(probsNew, ","), iRolledBack);
            }
            else
              iRolledBack++;
          }

          // calculate new S for all filters
          for (int i=0; i<filts.length; i++) {
            // Gradient step on the scores; e.g. score 0, eta 0.1, loss 1 and model score 0.5 give
            // 0.15.
            rgdSBar[i] = this.rgdS[inst.index()][i] +
                this.etas.eta(inst.index()) *
                    (loss(inst.y(), filts[i]) + rgdDotProds[i]);
          }

          // calcProbs also shifts rgdSBar so that its largest entry is 0, and these shifted scores
          // are the ones stored when the step is accepted.
          probsNew = calcProbs(rgdSBar);
          assert probsNew != null :
              "NaN or Inf problem when calculating probabilities";

          for (int i=0; i<filts.length; i++)
            w.update(dCost, probsOld[i], probsNew[i],
                rgFv[i],
                loss(inst.y(), filts[i]),
                rgdNorms[i], rgdDotProds[i]);

          assert !Double.isNaN(w.dualObj());

          // A positive delta means the dual grew, which triggers a rollback; a zero or negative
          // delta accepts the step.
          dDelta = w.dualObj() - dDualOld;
        } // end while

        // Accept the latest rgdSBar.
        for (int i=0; i<filts.length; i++)
          this.rgdS[inst.index()][i] = rgdSBar[i];
        // Reached either with a dual that did not rise or after etaReduceBy reported its last
        // reduction; in the latter case the step is kept whatever its delta.
        this.etas.etaIncreaseBy(inst.index(), dAdjustUp);

        double dTrueDelta = w.dualObj() - dDualOld;
        if (MathUtils.almostEqual(dTrueDelta, 0))
          iZero++;

        iCnt1++;
        if (iCnt1 % 1000000 == 0)
          System.err.print((iCnt1 /1000000) + ".");
      }

      System.err.printf("%s: d-obj: %1.4f, rb: %s, z: %1.2f", it,
          w.dualObj(), iRolledBack, 100.*iZero/train.size());

      if (it % 5 == 0){
        System.err.print(", ");
        // The gap is measured on the training set; e.g. with dEps 0.01, a gap of 0.005 saves
        // w.wv() and ends training.
        if (evaluate(w, dec, train, cost) < dEps){
          w.wv().saveToFile(sModelOut);
          System.err.println(" Finished.");
          return;
        }
      }

      System.err.println();
    }
  }

  // 0/1 loss: 1 if z does not agree with the label y.
  private double loss(boolean y, PieceLatent z){
    if (y == z.impliesLabel())
      return 0.0;
    else
      return 1.0;
  }

  /**
   * Softmax of a score row; returns null when an exp overflows, a probability is NaN, or every
   * probability is almost zero. The row is shifted in place so that its maximum becomes 0, which
   * changes the caller's array; e.g. [2, 1] becomes [0, -1] and gives about [0.731, 0.269].
   */
  private double[] calcProbs(double[] rgdS){
    double[] probs = new double[rgdS.length];

    double dSub = MathUtils.max(rgdS);
    for (int i=0; i<rgdS.length; i++)
      rgdS[i] -= dSub;

    double dNorm = 0;
    for (int i=0; i<rgdS.length; i++) {
      double t = Math.exp(rgdS[i]);
      if (Double.isInfinite(t))
        return null;
      dNorm += t;
    }

    boolean allZero = true;
    for(int i=0; i<rgdS.length; i++) {
      probs[i] = Math.exp(rgdS[i]) / dNorm;
      if (Double.isNaN(probs[i]))
        return null;
      else if (!MathUtils.almostEqual(probs[i], 0.))
        allZero = false;
    }
    if (allZero)
      return null;

    return probs;
  }

  /**
   * Scores every example with the decoder's gold and response results and prints accuracy, losses
   * and objectives; returns (primal + dual) / primal, e.g. primal 10 and dual -9.5 give 0.05.
   */
  private double evaluate(PrimalDual w, PieceDecoder dec,
                          IExSampler<PieceExample> train,
                          ICostFunc<PieceExample> cost){
    // Prediction stage.
    int iTried = 0;
    int iRight = 0;
    double dLoss = 0;
    double dPosLoss = 0;
    double dNegLoss = 0;
    int iPos = 0;
    int iNeg = 0;
    int iRecNeg = 0;

    for (PieceExample inst: train){
      PieceDecLossSum sum = dec.getLossSuml(inst);

      // The hinge is zero only when gold outscores the response by at least 1; e.g. gold 2.0 and
      // response 1.5 give 0.5, which is then weighted by the example's cost.
      double dThisLoss = Math.max(0.0, 1.0 + sum.resp.score - sum.gold
          .score);
      dLoss += cost.cost(inst) * dThisLoss;
      // Only a strict win counts as right; right negatives feed the "rec" rate over negatives, and
      // with no negatives or no positives the double divisions print NaN instead of throwing.
      if (sum.gold.score > sum.resp.score) {
        iRight++;
        if (!inst.y())
          iRecNeg++;
      }

      if (inst.y()) {
        iPos++;
        dPosLoss += dThisLoss;
      }
      else {
        iNeg++;
        dNegLoss += dThisLoss;
      }

      iTried++;
    }

    double dNorm = w.squaredNorm();
    double dAccuracy = (double) iRight / iTried;
    double dPrim = w.obj(iRight, iTried, dLoss);
    double dDual = w.dualObj();

    System.err.format(
        "avg_eta: %1.4f, acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, " +
            "neg_loss:" +
            " " +
            "%1.4f, " +
            "rec: %1.4f, norm: %1.4f, p-obj: %1.6f, gap: %1.6f", etas.avgEta(),
        dAccuracy, dLoss / iTried, dPosLoss / iPos, dNegLoss / iNeg,
        (double) (iRecNeg)/iNeg, dNorm, dPrim, (dPrim + dDual)/dPrim);
    return (dPrim + dDual)/dPrim;
  }

  /**
   * Prints the same statistics for any IWeights on a given set, with no dual side: primal is dC
   * times the cost-weighted hinge sum plus half the squared norm, e.g. dC 1, a loss sum of 3 and a
   * squared norm of 4 give 5.
   */
  public static void evaluateLight(IWeights w, double dC, PieceDecoder dec,
                            IExSampler<PieceExample> dev,
                            ICostFunc<PieceExample> cost){
    // Prediction stage.
    int iTried = 0;
    int iRight = 0;
    double dLoss = 0;
    double dPosLoss = 0;
    double dNegLoss = 0;
    int iPos = 0, iNeg = 0, iRecNeg = 0;

    for (PieceExample inst: dev){
      PieceDecLossSum sum = dec.getLossSuml(inst);

      double dThisLoss = Math.max(0.0, 1.0 + sum.resp.score - sum.gold.score);
      dLoss += cost.cost(inst) * dThisLoss;
      if (sum.gold.score > sum.resp.score) {
        iRight++;
        if (!inst.y())
          iRecNeg++;
      }

      if (inst.y()) {
        iPos++;
        dPosLoss += dThisLoss;
      }
      else {
        iNeg++;
        dNegLoss += dThisLoss;
      }

      iTried++;
    }

    double dNorm = w.squaredNorm();
    double dAccuracy = (double) iRight / iTried;
    double dPrim = dC * dLoss + 0.5*w.squaredNorm();

    System.err.format(
        "acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, neg_loss: %1.4f, " +
            "rec: %1.4f, norm: %1.4f, p-obj: %1.6f%n", dAccuracy,
        dLoss / iTried, dPosLoss / iPos,
        dNegLoss / iNeg, (double) iRecNeg/iNeg, dNorm, dPrim);
  }
}
