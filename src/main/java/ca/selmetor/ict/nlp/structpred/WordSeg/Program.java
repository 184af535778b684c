/*
 * Passes the command-line arguments unchanged to a ShellWrapper built over the Commands class of
 * this package.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

public class Program 
{	
	/******************************************************************************/
	
	public static void main(String[] args)
	{
		ShellWrapper sw 
		= new ShellWrapper(Commands.class);
		
		sw.run(args);
	}
	
	/******************************************************************************/
	
}
