/*
 * Scores an arrayified instance against each label in turn. For each label it rebuilds the
 * instance's array feature vector at an offset of the label index times the feature-vocabulary
 * size, then asks the weight vector for a score. decode keeps the best label, rank keeps every
 * label sorted by score, and getFeats builds the vector for the instance's own label for the
 * trainer to compare against. The label vocabulary must be filled before construction, and save
 * and load pass the whole decoder through Java serialization.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairSndComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArrayRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.Feature;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArrayMultiDecoder implements IMultiDecoder, Serializable
{
	private static final long serialVersionUID = 1L;
	IWeightVector m_wv;
	Vocabulary<Feature> m_featVoc;
	Vocabulary<String> m_labelVoc;
	/**
	 * Fixed at construction, so labels added to the vocabulary later are never tried.
	 */
	int m_numLabels;
	
	public ArrayMultiDecoder(IWeightVector wv, Vocabulary<Feature> fvoc, Vocabulary<String> lvoc)
	{
		m_wv = wv;
		m_featVoc = fvoc;
		m_labelVoc = lvoc;
		
		assert(m_labelVoc.size() != 0) : "Label voc should already be populated";
		m_numLabels = lvoc.size();
	}

	public AnnotatedMultiInstance decode(BaseMultiInstance inst)
	{
		ArrayRealFV fv = (ArrayRealFV)inst.fv();
		
		int iMaxLabel = -1;
		ArrayRealFV fvMax = null;
		double dMaxScore = Double.NEGATIVE_INFINITY;
		
		// Try each possible label
		for (int i=0; i<m_numLabels; i++)
		{
			// With 1000 features, label 2 uses offset 2000, so the same input is rebuilt at a
			// different offset for each label.
			ArrayRealFV fvCur = new ArrayRealFV(fv, i*m_featVoc.size()); 
			double dScore = m_wv.score(fvCur);
			
			// The strict comparison keeps the lowest label index on ties.
			if (dScore > dMaxScore)
			{
				dMaxScore = dScore;
				fvMax = fvCur;
				iMaxLabel = i;
			}
		}
		
		return new AnnotatedMultiInstance(iMaxLabel, m_labelVoc.lookup(iMaxLabel), fvMax);
	}
	
	public List<Pair<AnnotatedMultiInstance, Double>> rank(BaseMultiInstance inst)
	{
		ArrayRealFV fv = (ArrayRealFV)inst.fv();
		List<Pair<AnnotatedMultiInstance, Double>> lpad = new ArrayList<Pair<AnnotatedMultiInstance,Double>>();
		
		// Try each possible label
		for (int i=0; i<m_numLabels; i++)
		{
			ArrayRealFV fvCur = new ArrayRealFV(fv, i*m_featVoc.size());
			double dScore = m_wv.score(fvCur);
			lpad.add(Pair.of(new AnnotatedMultiInstance(i, m_labelVoc.lookup(i), fvCur), dScore));
		}
		
		// The trainer reads element 0 as the top prediction and element 1 as the runner-up, so
		// this order must put higher scores first.
		Collections.sort(lpad, Collections.reverseOrder(new PairSndComparer()));
		return lpad;
	}
	
	public AnnotatedMultiInstance getFeats(BaseMultiInstance inst)
	{
		ArrayRealFV fv = (ArrayRealFV)inst.fv();
		// Uses the integer label, so the instance must already be arrayified; an instance that is
		// not has label -1.
		return new AnnotatedMultiInstance(inst.ilabel(), inst.m_sLabel,  
				new ArrayRealFV(fv, inst.ilabel()*m_featVoc.size()));
	}
	
	public IMultiDecoder getAverage()
	{
		// Shares both vocabularies with this decoder; only the weight vector is replaced by its
		// average.
		return new ArrayMultiDecoder(m_wv.average(), m_featVoc, m_labelVoc);
	}
	
	public void save(String sFileOut)
	{
		FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try
        {
            fos = new FileOutputStream(sFileOut);
            out = new ObjectOutputStream(fos);
            out.writeObject(this);
            // Closing the object stream flushes its buffered bytes; the finally block then closes
            // the file stream whether or not writing failed.
            out.close();
        }
        catch(IOException ex)
        {
            System.err.println("Error saving grammar");
            ex.printStackTrace();
        }
        finally
        {
        	try { if (fos != null) fos.close(); }
        	catch (IOException ex) { ex.printStackTrace(); }
        }
	}
	
	public static ArrayMultiDecoder load(String sFileIn)
	{
		FileInputStream fis = null;
        ObjectInputStream in = null;
        try
        {        	
            fis = new FileInputStream(sFileIn);
            in = new ObjectInputStream(fis);
            // Any read or class-resolution failure is printed and null is returned, so callers
            // must check for null.
            ArrayMultiDecoder dt = (ArrayMultiDecoder)in.readObject();
            in.close();
            return dt;

        }catch(IOException ex)
        {
            ex.printStackTrace();
            return null;
        }catch(ClassNotFoundException ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
        	try { if (in != null) in.close(); else if (fis != null) fis.close(); } 
        	catch (IOException ex) { ex.printStackTrace(); }
        }
	}

	public IWeightVector weights()
	{
		return m_wv;
	}
	
	public Vocabulary<Feature> featVoc()
	{
		return m_featVoc;
	}
	
	public Vocabulary<String> labelVoc()
	{
		return m_labelVoc;
	}
}
