package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CanoeCaller 
{
	private double m_density;
	private String m_sLatticeCmd;
	private String m_sTmpLatFile;
	private String m_sWeightCmd;

	public CanoeCaller(double dDensity, String sLatticeCmd, String sTmpLatFile, String sWeightCmd)
	{
		m_density = dDensity;
		m_sLatticeCmd = sLatticeCmd;
		m_sTmpLatFile = sTmpLatFile;
		m_sWeightCmd = sWeightCmd;
	}

	/**
	 * Splits sCmd on whitespace without shell quoting, feeds the lines to stdin, then reads and
	 * discards all output. A command that cannot start, or whose I/O fails, throws, so callers do
	 * not go on with a stale lattice or old weights.
	 */
	private void call(String sCmd, List<String> toStdIn)
	{
		Process process = null;
		try 
		{
			process = new ProcessBuilder(TokUtils.whiteSpaceTokenize(sCmd)).redirectErrorStream(true).start();
	
			PrintWriter ctStdIn = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
			BufferedReader ctStdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			BufferedReader ctStdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			
			for (String sLine : toStdIn)
			{
				ctStdIn.println(sLine);
			}
			
			// Closing stdin signals end of input, so a command that reads until EOF can finish.
			ctStdIn.close();
			
			// Reading stdout to its end waits until the process closes it. The output itself is
			// not used.
			while (ctStdOut.readLine() != null)
				;
			
			while (ctStdErr.readLine() != null)
				;
			
			ctStdOut.close();
			ctStdErr.close();			
		}
		catch (IOException e)
		{
			if (process != null)
				// destroy also closes the process's streams.
				process.destroy();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the configured path, which the command writes.
	 */
	public String decodeToLattice(String sSrc)
	{			
		call(m_sLatticeCmd, Collections.singletonList(sSrc));		
		return m_sTmpLatFile;
	}
	
	public void replaceWeights(IWeights wv)
	{
		List<String> lsWeights = new ArrayList<String>();
		
		// Weights are scaled so the largest magnitude is 1. For example, (2, -4, 1) gives dMax 4
		// and lines "x 0.5", "x -1.0", "x 0.25".
		double dMax = 0.0;
		for (int i = 0; i < wv.size(); ++i)
		{
			dMax = Math.max(dMax, Math.abs(wv.weight(i)));
		}
		
		// An all-zero or empty vector would otherwise divide by zero.
		if (MathUtils.almostEqual(dMax, 0.0))
			dMax = 1.0;
		
		for (int i = 0; i < wv.size(); ++i)
		{
			lsWeights.add("x " + ((wv.weight(i)/dMax)));
		}
		
		call(m_sWeightCmd, lsWeights);
	}
	
	public double density()
	{
		return m_density;
	}
}
