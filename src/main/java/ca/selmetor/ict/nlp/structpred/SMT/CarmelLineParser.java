/*
 * Reads a UTF-8 file lazily as CarmelLine objects, one per non-blank line, starting a fresh pass
 * each time iterator() is called. Each iterator holds one parsed line ahead of the caller, and
 * parse IOExceptions are printed to stderr instead of being thrown.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.io.IOException;
import java.util.Iterator;

public class CarmelLineParser 
{
	public static Iterable<CarmelLine> parse(final String sFile)
	{
		return new Iterable<CarmelLine>()
		{

			@Override
			public Iterator<CarmelLine> iterator() 
			{
				return new Iterator<CarmelLine>() 
				{
					Iterator<String> m_fe;
					CarmelLine m_line;
					
					{
						// The file is opened and its first line parsed as soon as the iterator is
						// built, so hasNext is correct before next is ever called.
						m_fe = new FileEnum(sFile, "UTF8").iterator();
						
						try 
						{
							m_line = parseLine(m_fe);
						} 
						catch (IOException e) 
						{
							System.err.println("Error parsing carmel line");
						}
							
						assert(m_line.isRoot());
					}
					
					private CarmelLine parseLine(Iterator<String> m_fe) throws IOException 
					{
						String sLine = null;
						
						if (m_fe.hasNext())
						{
							sLine = m_fe.next();
							// A blank line holds no state or arc and is skipped.
							if (sLine.trim().isEmpty())
								return parseLine(m_fe);
							
							CarmelLine toRet = new CarmelLine();
							
							int iLen = sLine.length();
							
							// An arc line has the form (from (to "comment" score)). For (0 (1 "a"
							// 0.5)), from is 0, to skips the space and the inner parenthesis to
							// give 1, comment is a, and the score substring stops two characters
							// early to drop both closing parentheses.
							if (sLine.charAt(0) == '(' && sLine.charAt(iLen - 1) == ')')
							{
								int iFirstSpace = sLine.indexOf(' ');
								int iSecondSpace = sLine.indexOf(' ', iFirstSpace+1);
								int iFirstQuote = sLine.indexOf('"', iSecondSpace+1);
								int iLastQuote = sLine.lastIndexOf('"');
								
								toRet.from = sLine.substring(1, iFirstSpace);
								toRet.to = sLine.substring(iFirstSpace+2, iSecondSpace);
								toRet.comment = sLine.substring(iFirstQuote+1, iLastQuote);
								toRet.score = Double.parseDouble(sLine.substring(iLastQuote+2,iLen-2));
							}
							else
							{
								// Any other line is a bare state name, so to stays null and isRoot
								// is true.
								toRet.from = sLine;
							}
							
							return (toRet);
						}
						else 
						{
							return (null);
						}
					}

					@Override
					public CarmelLine next() 
					{
						// Hands back the held line and parses the next one; at end of file the
						// held line becomes null, which makes hasNext false.
						CarmelLine result = m_line;
						
						if (m_line != null)
						{
							try 
							{
								m_line = parseLine(m_fe);
							} 
							catch (IOException e) 
							{
								System.err.println("Error parsing carmel line");
							}
						}
						
						return (result);
					}

					@Override
					public boolean hasNext() 
					{
						return (m_line != null);
					}

					@Override
					public void remove() 
					{
						throw new UnsupportedOperationException();						
					}				
				};
			}
			
		};		
	}
}
