/*
 * Runs the Commands class of this package through a ShellWrapper, either once with the
 * command-line arguments or, given "-f file", once per line of that file, skipping lines that
 * start with "%" and printing a blank stderr line between runs.
 */
package ca.selmetor.ict.nlp.structpred.ServerPlay;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

public class Program 
{	
	/******************************************************************************/
	
	public static void main(String[] args)
	{
		ShellWrapper sw 
		= new ShellWrapper(Commands.class);
		
		if (args.length > 0 && args[0].equals("-f"))
		{
			boolean bFirst = true;
			for (String sLine: new FileEnum(args[1]))
			{
				// allow comments
				if (sLine.startsWith("%"))
					continue;
				
				// add line breaks between runs
				if (bFirst)
				{
					bFirst = false;
				}
				else
				{
					System.err.println();
				}
				
				System.err.println("Running "+sLine);
				sw.run(sLine.split(" "));
			}
		}
		else
		{
			sw.run(args);
		}
	}
	
	/******************************************************************************/
	
}
