/*
 * Reads and holds decoder output, where each record is a source sentence, a target sentence and a
 * list of transitions. Each transition line has four colon-separated fields: previous target,
 * coverage vector, previous source and next source. ReadFromFile yields records lazily and keeps
 * one record read ahead. toString writes a record in the same line layout.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Class to hold the output of a decoder in a convenient format */ 
public class StoredDerivation {

	/** A single transition line */ 
	public static class Transition { 
		public int prevTgt; 
		public CoverageVector cov; 
		public int prevSrc; 
		public int nextSrc; 
		
		/**
		 * Fewer than four fields throws ArrayIndexOutOfBoundsException when assertions are off,
		 * and extra fields are ignored.
		 */
		Transition(String sLine) { 
			String[] rgsToks = sLine.split(":");
			assert rgsToks.length == 4 : "Poorly formatted transition line: " + sLine; 
			prevTgt = Integer.parseInt(rgsToks[0]); 
			cov = new CoverageVector(rgsToks[1]); 
			prevSrc = Integer.parseInt(rgsToks[2]); 
			nextSrc = Integer.parseInt(rgsToks[3]); 
		}
		
		public String toString() { 
			return String.format("%s:%s:%s:%s", 
				prevTgt, cov, prevSrc, nextSrc); 
		}
		
		/** First source position not yet covered */ 
		public int firstClear() { 
			// With source positions 0 and 1 covered and 2 clear, this returns 2.
			return cov.bits().nextClearBit(0); 
		}
		
		/** Next available for monotone expansion (IE first clear starting after prevSrc) */ 
		public int nextAvailMono() { 
			// A negative prevSrc means nothing has been translated yet, so the search starts from
			// position 0.
			if (prevSrc < 0) { 
				return firstClear();
			} else { 
				// The search starts at prevSrc itself, so prevSrc is returned if that position is
				// clear.
				return cov.bits().nextClearBit(prevSrc); 
			}
		}
	}
	
 	private List<String> m_src; 
 	private List<String> m_tgt; 
 	private List<Transition> m_deriv; 
 	
 	public List<String> src() { return Collections.unmodifiableList(m_src); }
 	public List<String> tgt() { return Collections.unmodifiableList(m_tgt); }
 	public List<Transition> deriv() { return Collections.unmodifiableList(m_deriv); }
	
	public StoredDerivation(List<String> src, List<String> tgt, List<Transition> deriv) { 
		// The lists are copied, so later changes to the caller's lists do not reach this object,
		// but the Transition objects are shared.
		m_src = new ArrayList<String>(src); 
		m_tgt = new ArrayList<String>(tgt); 
		m_deriv = new ArrayList<Transition>(deriv); 
	}
	
	/** Read a file of multiple derivations and return an iterator */ 
	public static Iterable<StoredDerivation> ReadFromFile(final String sInFile) { 
		// Each call to iterator() opens the file again and starts from the first record.
		return new Iterable<StoredDerivation>() { 
			public Iterator<StoredDerivation> iterator() {
				return new Iterator<StoredDerivation>() { 
					StoredDerivation m_next = null; 
					Iterator<String> m_it = new FileEnum(sInFile,"UTF8").iterator(); 
					{ 
						m_next = ReadFromIterator(m_it);
					}
					
					// Reads from m_it. A source line, a target line, then transition lines until a
					// blank line or end of file make up one record.
					private StoredDerivation ReadFromIterator(Iterator<String> it) {
						int iStep = 0;
						List<String> src = null; 
						List<String> tgt = null; 
						List<Transition> deriv = null;
						while (m_it.hasNext() && iStep < 3) { 
							String sLine = m_it.next(); 
							if (iStep == 0) { 
								// Skip empty lines 
								if (!sLine.isEmpty()) { 
									src = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine)); 
									iStep++; 
								}
							} else if (iStep == 1) { 
								// This should not be empty
								if (sLine.isEmpty()) return null; 
								tgt = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine)); 
								deriv = new ArrayList<Transition>(); 
								iStep++; 
							} else if (iStep == 2) { 
								if (sLine.isEmpty()) { 
									iStep++; 
									continue; 
								} else { 
									deriv.add(new Transition(sLine)); 
								}
							}
						}
						// If the file ends after the target line, the record is still returned
						// with the transitions read so far. Reaching end of file before a target
						// line gives null.
						if (iStep >= 2) { 
							return new StoredDerivation(src,tgt,deriv); 
						} else { 
							return null;
						}
					}
					
					public boolean hasNext() {
						return m_next != null;
					}
					
					// Once the records run out, this returns null instead of throwing
					// NoSuchElementException.
					public StoredDerivation next() {
						// Get what we need to return
						StoredDerivation toRet = m_next;
						// Read in
						if (m_next != null) { 
							m_next = ReadFromIterator(m_it);
						}
						return toRet;
					}
					
					public void remove() { throw new UnsupportedOperationException(); }
				};
			}
		};
	}

	@Override
	public String toString() { 
		StringBuilder sb = new StringBuilder();
		sb.append(TokUtils.appendTokens(m_src," ")).append('\n');
		sb.append(TokUtils.appendTokens(m_tgt," ")).append('\n');
		// No blank line is written after the transitions, so outputs joined together need a
		// separator before ReadFromFile can split them.
		for (Transition t : m_deriv) sb.append(t).append('\n'); 
		return sb.toString(); 
	}
}
