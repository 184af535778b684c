/*
 * Exposes a string-edit model as plain numeric arrays for a weight vector w, a string pair x and
 * an integer label y. Results are the total mass, the expected feature values and feature
 * co-occurrences, either for one label or summed over all labels. The constructor fixes the
 * operation set, runs an alignment for every pair and label, then locks the shared weight vector
 * so its size fixes the length of every returned array. Each public method first loads w into that
 * shared vector and builds a fresh alignment hypergraph through getInstance. Forward-backward
 * results are in log space; normalized values are made by subtracting the log total mass and
 * exponentiating.
 */
package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureMatrix;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IFeatureVector;
import ca.selmetor.ict.nlp.structpred.Common.Learn.SortedWeightVector;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.ForBackSummary;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.Ring;

import java.util.ArrayList;
import java.util.List;

public class DPInterface {
    private StrEditAligner strEdit;
    private StrEditScorer scorer;
    private SortedWeightVector wv = new SortedWeightVector();
    
    private Vocabulary<String> opVoc;
    /**
     * Labels in the order of ys, with duplicates kept. The label-summing methods visit each entry,
     * so a repeated label is counted once per occurrence.
     */
    private List<Integer> Y;
    
    /**
     * Splits both strings into one-character tokens and passes the label as a decimal string. For
     * example, "ab" becomes ["a","b"] and label 3 becomes "3".
     */
    private StrEditInstance getInstance(StringPair x, int y){
        List<String> lsSrc = new ArrayList<String>();
        List<String> lsTgt = new ArrayList<String>();
        
        for (char c : x.source.toCharArray()) lsSrc.add(Character.toString(c));
        for (char c : x.target.toCharArray()) lsTgt.add(Character.toString(c));
        
        return strEdit.getIntance(lsSrc, lsTgt, Integer.toString(y));
    }
    
    public DPInterface(StringPair[] xs, int[] ys, boolean bigFeats) {
        scorer = new StrEditScorer(wv,bigFeats);
        opVoc = new Vocabulary<String>();
        // The operations must be registered here, before the aligner is built, because the aligner
        // stops the vocabulary from growing.
        for(String s : new String[] {"start", "sub", "ins", "del"})
            opVoc.lookupIndex(s);
        strEdit = new StrEditAligner(scorer, opVoc, true);
        
        Y = new ArrayList<Integer>();
        for(int y : ys) Y.add(y);
        
        // Aligns every pair under every label before the lock on the next step. The feature set
        // present when locked is what wv.size() reports afterwards.
        for(StringPair x : xs) for(int y : ys){
            getInstance(x,y).align();
        }
        
        wv.lock();
        System.err.println("Found " + wv.size() + " features");
    }
    
    public final double A_xy(double[] w, StringPair x, int y) {
        wv.setFromArray(w);
        StrEditInstance inst = getInstance(x,y);
        // totalMass is a log value, so exp gives the unnormalized sum over alignments.
        return Math.exp(inst.forwardBackward(Ring.Sum).totalMass());
    }
    
    public final double[] phi_mean_xy(double[] w, StringPair x, int y){
        wv.setFromArray(w);
        StrEditInstance inst = getInstance(x,y);
        
        ForBackSummary fbs = inst.forwardBackward(Ring.Sum);
        
        double[] toRet = new double[wv.size()];
        
        IFeatureVector fv = fbs.expectedFeatures().copy();
        // Dividing the log expectations by the log total mass gives normalized expectations. For
        // example, a log expected value of -1.2 with total mass 0.3 becomes exp(-1.5) ≈ 0.223.
        fv.scalarAdd(-fbs.totalMass());
        fv.exp();
        fv.appendToArray(toRet, wv.voc());
        
        return toRet;
    }
    
    public final double[] phi_mean_x(double[] w, StringPair x){
        wv.setFromArray(w);
        HashRealFV fv = new HashRealFV();
        
        // Negative infinity is log zero, the starting point for log_add accumulation.
        double totalMass = Double.NEGATIVE_INFINITY;
        for(int y : Y){
            StrEditInstance inst = getInstance(x,y);
            ForBackSummary fbs = inst.forwardBackward(Ring.Sum);
            totalMass = MathUtils.log_add(totalMass, fbs.totalMass());
            // Accumulates expectations in log space across all labels, so after dividing by the
            // total over all labels they are expectations under the joint over alignments and
            // labels.
            fv.logAppend(fbs.expectedFeatures());
        }
        fv.scalarAdd(-totalMass);
        fv.exp();
        double[] toRet = new double[wv.size()];
        fv.appendToArray(toRet, wv.voc());
        
        return toRet;
    }
    
    public final double[][] phi_Cov_xy(double[] w, StringPair x, int y){
        wv.setFromArray(w);
        StrEditInstance inst = getInstance(x,y);
        
        // Ring.Exp is used where a co-occurrence matrix is needed; the per-feature methods use
        // Ring.Sum.
        ForBackSummary fbs = inst.forwardBackward(Ring.Exp);
        FeatureMatrix fm = fbs.coocurrence();
        fm.scalarAdd(-fbs.totalMass());
        fm.exp();
        
        double[][] toRet = new double[wv.size()][wv.size()];
        fm.appendToArray(toRet, wv.voc());
        
        return toRet;
    }
    
    public final double[][] phi_Cov_x(double[] w, StringPair x){
        wv.setFromArray(w);
        
        FeatureMatrix fm = new FeatureMatrix();
        double totalMass = Double.NEGATIVE_INFINITY;
        for(int y : Y){
            StrEditInstance inst = getInstance(x,y);
            ForBackSummary fbs = inst.forwardBackward(Ring.Exp);
            fm.logAppend(fbs.coocurrence());
            totalMass = MathUtils.log_add(totalMass, fbs.totalMass());
        }
        fm.scalarAdd(-totalMass);
        fm.exp();
        
        double[][] toRet = new double[wv.size()][wv.size()];
        fm.appendToArray(toRet, wv.voc());
        
        return toRet;
    }
    
    public final String[] featureNames(){
        // Name i belongs to position i of every array returned by this class. Features in wv are
        // named by their id in the scorer's vocabulary, which holds the readable name.
        String[] rgsNames = new String[wv.size()];
        for (int i=0; i < wv.size(); i++) {
            rgsNames[i] = scorer.m_voc.lookup(Integer.parseInt(wv.voc().lookup(i).toString()));
        }
        return rgsNames;
    }
    
    /**
     * Returns the log of A_xy directly, without the exp that could overflow or underflow.
     */
    public final double logMass(double[] w, StringPair x, int y){
        wv.setFromArray(w);
        StrEditInstance inst = getInstance(x,y);
        return inst.forwardBackward(Ring.Sum).totalMass();
    }
    
    public final double[] logFeatures(double[] w, StringPair x, int y){
      wv.setFromArray(w);
      StrEditInstance inst = getInstance(x,y);
      ForBackSummary fbs = inst.forwardBackward(Ring.Sum);
      
      double[] toRet = new double[wv.size()];
      // Prefilling with log zero makes features absent from the result read as zero mass. A
      // default of 0.0 would mean log 1.
      for (int i=0; i < wv.size(); i++) {
        toRet[i] = Double.NEGATIVE_INFINITY;
      }
      
      IFeatureVector fv = fbs.expectedFeatures();
      fv.appendToArray(toRet, wv.voc());
      
      return toRet;
    }
    
    public final double[][] logCoocurrence(double[] w, StringPair x, int y){
        wv.setFromArray(w);
        StrEditInstance inst = getInstance(x,y);
        
        ForBackSummary fbs = inst.forwardBackward(Ring.Exp);
        FeatureMatrix fm = fbs.coocurrence();
        
        double[][] toRet = new double[wv.size()][wv.size()];
        // Same log-zero prefill as logFeatures, applied to every cell of the matrix.
        for (int i = 0; i < wv.size(); i++) {
            for (int j = 0; j < wv.size(); j++) {
                toRet[i][j] = Double.NEGATIVE_INFINITY;
            }
        }
        fm.appendToArray(toRet, wv.voc());
        
        return toRet;
    }
    
    public final int numFeats(){
        return wv.size();
    }
    
    public final double[] weights(){
        return wv.wtArray();
    }
}
