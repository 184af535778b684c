/*
 * Sums counts from gold and response derivations across eval calls and reports their ratio as
 * accuracy until reset clears both.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;

public class AccEvaluator implements IEvaluator
{

    private int iTried = 0;
    private int iRight = 0;
    
    @Override
    public void eval(Derivation dGold, Derivation dResp)
    {
        // The fst count is added to the right total and snd to the tried total.
        Point rsp = dGold.countMatching(dResp);
        iRight += rsp.fst;
        iTried += rsp.snd;
    }

    @Override
    public String reportStr()
    {
        return String.format("Accuracy is %1.4f", score());
    }

    @Override
    public void reset()
    {
        iTried = 0;
        iRight = 0;
    }

    @Override
    public double score()
    {        
        // Before any eval, 0 divided by 0.0 yields NaN.
        return iRight / (double)iTried;
    }
}
