/*
 * Scores a string-labelled instance against each label in a fixed set. For each label it builds a
 * label-specific copy of the instance's hash feature vector through appendToAll with the feature
 * factory, then scores that copy with the weight vector. decode keeps the best label, rank keeps
 * every label sorted by score, and getFeats builds the vector for the instance's own string label
 * for the trainer. It needs no vocabularies, and save and load serialize the whole object,
 * including the factory and the label set.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairSndComparer;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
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
import java.util.Set;

public class HashMultiDecoder implements IMultiDecoder, Serializable
{
	private static final long serialVersionUID = 1L;
	FeatureFactory m_ff;
	/**
	 * Shared, not copied, with the set passed in and with every averaged decoder, so changing the
	 * set changes which labels are tried.
	 */
	Set<String> m_labels;
	IWeightVector m_wv;

	public HashMultiDecoder(Set<String> labels, IWeightVector wv, FeatureFactory ff)
	{
		m_labels = labels;
		m_ff = ff;
		m_wv = wv;
	}

	public AnnotatedMultiInstance decode(BaseMultiInstance inst)
	{
		String sMaxLabel = null;
		HashRealFV fvMax = null;
		double dMaxScore = Double.NEGATIVE_INFINITY;
		
		// Try each possible label
		for (String sLabel : m_labels)
		{
			// The cast requires the instance to still hold a hash vector, so this decoder cannot
			// take arrayified instances.
			HashRealFV fvCur = ((HashRealFV)inst.fv()).appendToAll(sLabel, m_ff);
			double dScore = m_wv.score(fvCur);
			
			// Ties go to whichever label the set's iterator yields first; with an empty set the
			// result has a null label and a null vector.
			if (dScore > dMaxScore)
			{
				dMaxScore = dScore;
				fvMax = fvCur;
				sMaxLabel = sLabel;
			}
		}
		
		return new AnnotatedMultiInstance(sMaxLabel, fvMax);
	}
	
	public List<Pair<AnnotatedMultiInstance, Double>> rank(BaseMultiInstance inst)
	{
		List<Pair<AnnotatedMultiInstance, Double>> lpad = new ArrayList<Pair<AnnotatedMultiInstance,Double>>();
		
		// Try each possible label
		for (String sLabel : m_labels)
		{
			HashRealFV fvCur = ((HashRealFV)inst.fv()).appendToAll(sLabel, m_ff);
			double dScore = m_wv.score(fvCur);
			lpad.add(Pair.of(new AnnotatedMultiInstance(sLabel, fvCur), dScore));
		}
		
		// Same ordering as ArrayMultiDecoder: the trainer reads index 0 as the prediction and
		// index 1 as the runner-up.
		Collections.sort(lpad, Collections.reverseOrder(new PairSndComparer()));
		return lpad;
	}
	
	public AnnotatedMultiInstance getFeats(BaseMultiInstance inst)
	{
		return new AnnotatedMultiInstance(inst.label(),                                
				((HashRealFV)inst.fv()).appendToAll(inst.label(), m_ff));
	}
	
	public IWeightVector weights()
	{
		return m_wv;
	}
	
	public HashMultiDecoder getAverage()
	{
		// The label set and the feature factory are shared with this decoder; only the weights are
		// averaged.
		return new HashMultiDecoder(m_labels, m_wv.average(),  m_ff);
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
	
	public static HashMultiDecoder load(String sFileIn)
	{
		FileInputStream fis = null;
        ObjectInputStream in = null;
        try
        {        	
            fis = new FileInputStream(sFileIn);
            in = new ObjectInputStream(fis);
            // Returns null on any read or class-resolution failure, after printing the stack
            // trace.
            HashMultiDecoder dt = (HashMultiDecoder)in.readObject();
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

}
