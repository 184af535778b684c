package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Class to describe derivations in the @link{Derivation} class. The 
 * derivation defines the segmentation, the labels of each segment, 
 * and the conversion of words to labels.
 * 
 */
public class Derivation {
    
    /**
     * Matches lines made only of tab-separated integers, e.g. "0\t2\t2"; ReadFromMST skips such
     * lines instead of storing them as auxiliary tags.
     */
    private static Pattern depRegex =  Pattern.compile("[0-9]+(\\t[0-9]+)*");
    private static boolean read_I_without_B = false;
	private final static Logger
    	log = Logger.getRootLogger();

    /**
     * The parallel-array constructors always append the EOS op last. No-op entries contribute no
     * source tokens.
     */
    List<Operation> m_ops;
    Input m_input;
    /**
     * add asserts this is false. Only the Input-only constructor leaves it false, and finish sets
     * it back to true.
     */
    boolean m_bFinal = true;
    
    /**
     * Only the span constructor sets a value other than the default 1.0.
     */
    double m_dImportanceWeight = 1.0; 
	
	public Derivation(List<String> lsWords, List<String> lsTags, String sEOS) {
		m_bFinal = true;
		m_dImportanceWeight = 1.0;
        buildOpsFromParallelArrays(lsWords,lsTags,sEOS);
        
        ArrayList<String> sInput = new ArrayList<String>();
        for ( Operation op : m_ops ) {
        	if (!op.isNoOp())
        		sInput.add(op.src());
        }
        m_input = new Input(sInput);
	}	
			

    public Derivation(Input in, List<String> lsTags, String sEOS) {
    	m_bFinal = true;
    	m_dImportanceWeight = 1.0;
        buildOpsFromParallelArrays(in.inSeq(), lsTags, sEOS);
        m_input = in;
    } 
    
    /**
     * stripRoot changes the tree's own sentence. Tags come from the first auxiliary tag list, and
     * the sentence tags become an auxiliary list of the input.
     */
    public Derivation(DepTree dt, String sEOS) {
    	m_bFinal = true;
        Sentence sent = dt.sentence();
        sent.stripRoot();
        List<String> lsWords = Arrays.asList(sent.words());
        List<String> lsTags = sent.auxTags().get(0);
        buildOpsFromParallelArrays(lsWords, lsTags, sEOS);
        
        ArrayList<String> sInput = new ArrayList<String>();
        for ( Operation op : m_ops ) {
        	if (!op.isNoOp())
        		sInput.add(op.src());
        }
        m_input = new Input(sInput);
        m_input.addAuxList(Arrays.asList(sent.tags()));        
    }
    
    public Derivation(Input input) {
        m_input = input;
        m_ops = new ArrayList<Operation>();
        m_bFinal = false;
    }
    
    /**
     * Shallow-copy constructor: the op list is copied, the ops themselves are shared.
     */
    public Derivation(Derivation other) {
        m_input = other.m_input;
        m_ops = new ArrayList<Operation>(other.m_ops);
        m_bFinal = other.m_bFinal;
        m_dImportanceWeight = other.m_dImportanceWeight;
    }

    public Derivation(List<String> lsWords, List<String> lsTags,
            List<List<String>> llsAuxTags, String eos) {
        this(lsWords, lsTags, eos);
        for ( List<String> lsAuxTags : llsAuxTags )
            m_input.addAuxList(lsAuxTags);    
    }
    
    /**
     * Spans must be sorted by left index and must not overlap. Right bounds are inclusive. Each
     * token outside a span gets its own op tagged sOutsideTgt. For example, 5 tokens with span
     * [1,2]:L give (t0),(t1 t2,L),(t3),(t4),EOS.
     */
    public Derivation(Input in, List<SpanLabel<String>> spans, String sOutsideTgt, String sEOS, double dImportanceWeight) {
    	this(in);
    	int i=0;
    	int iLastRight=-1;
    	for ( SpanLabel<String> span : spans ) {
    		assert(span.left()>iLastRight) :
    			"Building derivation from SpanLabels: spans overlap";
    		while ( i<span.left() ) {
    			add(new Operation(input().inSeq().get(i), sOutsideTgt, false));
    			i++;
    		}
    		add(new Operation(
    				TokUtils.appendTokens(input().inSeq().subList(span.left(), span.right()+1), " "), 
    				span.label()));
    		i=span.right()+1;
    		iLastRight = span.right();
    	}
    	while ( i<input().length() ) {
			add(new Operation(input().inSeq().get(i), sOutsideTgt, false));
			i++;
    	}
    	add(new Operation(sEOS));
    	
    	m_dImportanceWeight = dImportanceWeight;
    	
    	// Asserts that the ops' sources rebuild the input exactly.
    	finish();
    }
    public Derivation(Input in, List<SpanLabel<String>> spans, String sOutsideTgt, String sEOS) {
    	this(in, spans, sOutsideTgt, sEOS, 1.0);
    }
    

    private void buildOpsFromParallelArrays(List<String> lsWords,
            List<String> lsTags, String sEOS) {
        // Only checked when assertions are enabled.
        assert lsWords.size() == lsTags.size();
        m_ops = new ArrayList<Operation>();
        for ( Pair<String,String> pss : PairEnum.of(lsWords, lsTags) ) {
            m_ops.add(new Operation(pss.fst, pss.snd));
        }
        m_ops.add(new Operation(sEOS));
    }

    public void add(Operation op) {
        assert(!m_bFinal);
        m_ops.add(op);
    }

    /**
     * Unlike reverseAll, this moves the EOS op to the front.
     */
    public void reverse() {
        Collections.reverse(m_ops);
    }
    
    /**
     * Reverses all ops except the final (EOS) op, which stays last.
     */
    public void reverseAll() {
    	// remove EOS
		Operation opFinal = m_ops.get(m_ops.size()-1);
    	// Assumes at least one op; an empty list throws here.
    	m_ops.remove(m_ops.size()-1);
    	// reverse all ops
        Collections.reverse(m_ops);
        // add EOS again
        m_ops.add(opFinal);
    }
    
    public void finish() {
    	// Check that input matches source words on Operations in m_ops
        List<String> sEffectiveInput = new ArrayList<String>();
        for (Operation op : m_ops)
        	if (!op.isNoOp())
        		sEffectiveInput.add(op.src());
        // Compares space-joined strings, so a multi-token source such as "a b" matches the two
        // input tokens a and b.
        assert TokUtils.appendTokens(m_input.inSeq(), " ").equals(
         			TokUtils.appendTokens(sEffectiveInput, " "));         
        m_bFinal = true; 
    }

    public List<Operation> ops() {
        return Collections.unmodifiableList(m_ops);
    }

    public Input input() {
        return m_input;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Derivation))
            return false;
        Derivation dOther = (Derivation)obj;
        // Only the op sequences are compared; the input and the importance weight are ignored.
        for ( Pair<Operation, Operation> popop :
            PairEnum.of(this.m_ops, dOther.m_ops) ) {
            if (! popop.fst.equals(popop.snd) )
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return m_ops.hashCode();
    }

    /**
     * Returns all converted words. We won't use this in tagging
     * but it is useful to clients of derivations.
     * @return
     */
    public List<String> output() {
    	// One entry per op, so a multi-token segment yields a single tag. tagOut instead yields
    	// one tag per token.
    	ArrayList<String> sOutput = new ArrayList<String>();
    	for ( Operation op : m_ops ) {
    		if (!op.isNoOp())
    			sOutput.add(op.tgt());
    	}
    	return sOutput;
    }
    
    // returns the vector of tags in the context of a sequence tagger where derivations
    // are e.g. { (The,I-dobj), (car,I-dobj), (sucks,O) } instead of 
    // { (The car, I-dobj), (sucks,O) }
    public List<String> tagOut() {
    	ArrayList<String> sOutput = new ArrayList<String>();
    	for ( Operation op : m_ops ) {
    		if (!op.isNoOp())
	    		for ( int i=0; i<op.srcSize(); i++ )
	    			sOutput.add(op.tgt());
    	}
    	return sOutput;
    }
    
    /**
     * Token-level accuracy, as (matching tags, tags compared). Both derivations must cover the
     * same number of tokens.
     */
    public Point countMatching(Derivation dResp) {
        int iRight=0;
        int iTried=0;
        List<String> lsGold = tagOut();
        List<String> lsResp = dResp.tagOut();
        assert lsGold.size() == lsResp.size();
        for ( Pair<String,String> pss : 
        	PairEnum.of(lsGold,lsResp) ) {
        	iTried++;
        	if (pss.fst.equals(pss.snd))
        		iRight++;
        }
        return new Point(iRight, iTried);
    }

    public String toString() {
        return TokUtils.appendTokens(m_ops, " ; ");
    }
    
    /**
     * Each fe should be tab-separated non-empty words, tags should be parallel arrays.
     * @param fe
     * @return
     */
	static public Iterable<List<Derivation>> ReadDocFromCRFpp(final Iterable<String> fe, 
												  final String sEOS) {
    	return new Iterable<List<Derivation>>() {
			@Override
			public Iterator<List<Derivation>> iterator() {
				return new Iterator<List<Derivation>>() {
					Iterator<Derivation> m_de;
					List<Derivation> m_ldt;
					Derivation m_d;
					
					{
						m_de = ReadFromCRFpp(fe, sEOS).iterator();
						// Reads one sentence ahead. The inner iterator returns null when exhausted
						// instead of throwing, and this loop relies on that; empty input gives no
						// documents.
						m_d = m_de.next();
						m_ldt = ReadDocFromCRFpp();
					}
					@Override
					public boolean hasNext() {
						return m_ldt != null;
					}

					@Override
					public List<Derivation> next() {
						List<Derivation> result = m_ldt;
						if (m_ldt!=null)
							m_ldt = ReadDocFromCRFpp();
						return result;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
					
					/**
					 * Return all derivations from a single document in the 
					 * underlying iterator
					 * @return null if there is no next document.
					 */
					private List<Derivation> ReadDocFromCRFpp() {
						if (m_d==null) {
							return null;
						}
						List<Derivation> toRet;
						// The -DOCSTART- sentence itself is dropped. Sentences before the first
						// marker each become a one-sentence document.
						if (m_d.input().inSeq().get(0).equals("-DOCSTART-")) {
							// assume [-DOCSTART-]\n ( [STOKEN] TAB \n )* ([-DOCEND-]\n)?
							toRet = new ArrayList<Derivation>();
							m_d = m_de.next();
							while ((m_d!=null) && !m_d.input().inSeq().get(0).equals("-DOCSTART-")) {
								toRet.add(m_d);
								m_d = m_de.next();
							}
						} else {
							// assume just a single doc for this sentence
							toRet = Collections.singletonList(m_d);
							m_d = m_de.next();
						}
						return toRet;
					}
				};
			}
			
		};
    }
	
	
	/**
	 * Each line should be tab-separated non-empty words and tags should
	 * be parallel arrays.
	 * @param fe
     * @param sEOS
	 * @return
	 */
	static public Iterable<Derivation> ReadFromCRFpp(final Iterable<String> fe, 
	        												  final String sEOS) {
    	return new Iterable<Derivation>() {
			@Override
			public Iterator<Derivation> iterator() {
				return new Iterator<Derivation>() {
					Iterator<String> m_fe;
					Derivation m_dt;
					
					{
						m_fe = fe.iterator();
						m_dt = ReadFromCRFpp(m_fe, sEOS);
					}

					@Override
					public boolean hasNext() {
						return m_dt != null;
					}

					@Override
					public Derivation next() {
						// Past the end this returns null rather than throwing
						// NoSuchElementException.
						Derivation result = m_dt;
						if (m_dt!=null)
							m_dt = ReadFromCRFpp(m_fe, sEOS);
						return result;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

					/**
					 * The Conditional Random Field format as described in
					 * http://taku910.github.io/crfpp/
					 * is 1 token per line with whitespace-separated columns
					 * and 1 sentence per block.
					 * 
					 * @param fe
					 * @param sEOS
					 * @return
					 */
					private Derivation ReadFromCRFpp(Iterator<String> fe, 
																  String sEOS) {					
						String sLine=null;
						// The body always returns on its first pass; the loop only guards the
						// empty-iterator case.
						while (fe.hasNext() && (sLine==null)) {
							sLine = fe.next();
							while (sLine.trim().isEmpty() && fe.hasNext())
								sLine = fe.next();
							List<String> lsWord = new ArrayList<>();
							List<String> lsTag  = new ArrayList<>();
							do {
								// Reached only when the input ends in blank lines.
								if (sLine.trim().isEmpty()) 						  								
									return null;
								String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
								if (rgsToks.length<2)
									throw new IllegalArgumentException(
											"ReadFromCRFpp only currently handles 'word ignored_tag* tag': '" 
												+ sLine + "'" );
								lsWord.add(rgsToks[0]);
								// The final tag will always be the label in CRF++ format
								lsTag.add(rgsToks[rgsToks.length-1]);
							} while (fe.hasNext() && !(sLine=fe.next()).trim().isEmpty() );
							Derivation dt = new Derivation(lsWord, lsTag, sEOS);
							return dt;
						}
						return null;
					}
				};
			}
			
		};
	}
	
	// writes "wordform tag" per line and a newline after the sentence
	public String printCRFpp() {
		String newLine = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		// Every op gets a line, except no-ops such as the EOS op.
		for(Operation op : ops())
			if (!op.isNoOp())
				sb.append(op.src()+" "+op.tgt()+newLine);
		
		// write a new line between the derivations of 2 sentences
		sb.append(newLine);
		
		return sb.toString();
	}	
	
	
	
	/**
	 * Reads blocks whose first line holds the words and whose second line
	 * holds the tags, both tab-separated; further lines that are not
	 * dependency index lines become auxiliary tag lists.
	 * @param fe
	 * @param sEOS
	 * @return
	 */
	static public Iterable<Derivation> ReadFromMST(final Iterable<String> fe,
            final String sEOS) {
		return new Iterable<Derivation>() {

			@Override
			public Iterator<Derivation> iterator() {
				return new Iterator<Derivation>() {
					Iterator<String> m_fe;
					Derivation m_dt;
					
					{
						m_fe = fe.iterator();
						m_dt = ReadFromMST(m_fe, sEOS);
					}

					@Override
					public boolean hasNext() {
						return m_dt != null;
					}

					@Override
					public Derivation next() {
						Derivation result = m_dt;
						if (m_dt!=null)
							m_dt = ReadFromMST(m_fe, sEOS);
						return result;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
					
				};
			} 
		}; 
	
	} 
	
	private static Derivation ReadFromMST(Iterator<String> m_fe, String sEOS) {
		String sLine=null;
		if (m_fe.hasNext()) {
			sLine = m_fe.next();
			// jump over empty lines
			while (sLine.isEmpty() && m_fe.hasNext())
				sLine = m_fe.next();
			
			// if it is an empty line by now, nothing to read
			if (sLine.isEmpty()) 							  								
				return null;
			
			String[] rgsWords = sLine.split("\t");
			// A words line with no following tags line is dropped, and the reader reports the end.
			if (m_fe.hasNext()) {
				sLine = m_fe.next();
				// String.split drops trailing empty fields, so a line ending in tabs yields fewer
				// entries.
				String[] rgsTags = sLine.split("\t");
				List<List<String>> llsAuxTags = new ArrayList<List<String>>();
				// Reads up to the next empty line. Dependency-index lines are discarded, so
				// printMST does not write them back.
				while (m_fe.hasNext() && !(sLine=m_fe.next()).isEmpty()) {
					if (!depRegex.matcher(sLine).matches())
						llsAuxTags.add(Arrays.asList(sLine.split("\t")));
				}
				Derivation dt = new Derivation(
						Arrays.asList(rgsWords), 
						Arrays.asList(rgsTags),
						llsAuxTags, sEOS);
				return dt;
			}
			else
				return null;
		}
		return null;
	}	
	// writes the wordform line, the output line and the auxiliary tag lines
	public String printMST() {
		String newLine = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		
		// write wordform line
		sb.append(TokUtils.appendTokens(m_input.inSeq(), "\t"));
		sb.append(newLine);
		
		// write POS tags line
		sb.append(TokUtils.appendTokens(output(), "\t"));
		
		// write the rest of input
		for (int i=0; i < m_input.numAux(); ++i) {
			String[] rgsAuxTags = m_input.getAuxArray(i);
			sb.append(newLine);
			sb.append(TokUtils.appendTokens(rgsAuxTags,"\t"));
		}		
		return sb.toString();
	}	


	public int toksCovered() {
		int iToks=0;
		// Counts every op, no-ops included.
		for ( Operation op : m_ops )
			iToks += op.m_srcSize;
		return iToks;
	}


	// Converts a BIO-tagged derivation of single-token ops into
	// one op per labelled segment.
	public Derivation convertBIO2SemiMarkov() {
		// Strips the two-character prefix and merges continuation tokens. For example,
		// (John,B-PER),(Smith,I-PER),(ran,O) becomes ("John Smith",PER),(ran,O).
		List<Operation> nops = new ArrayList<Operation>();
		Operation nop = null;
		for ( Operation op : m_ops ) {
			assert op.isNoOp() || op.srcSize()==1 : "Does not appear to be BIO";
			// An open segment is written out only when a later no-op, O or B op arrives.
			if (op.isNoOp() || op.tgt().equals("O")) {
				if (nop != null)
					nops.add(nop);
				nop = null;
				nops.add(op);
				continue;
			} else if (op.tgt().startsWith("B-") || op.tgt().startsWith("B_")) {
				if (nop != null) {
					nops.add(nop);
				}
				nop = new Operation(op.src(), op.tgt().substring(2));
				continue;
			} else if (op.tgt().startsWith("I-") || op.tgt().startsWith("I_")) {
				if (nop == null) {
					// Treat an I without a preceding B as the start of a segment
					// and warn once
					if (!read_I_without_B) {
						log.warn("convertBIO2SemiMarkov saw an I without a B, going to assume B-less annotation: "+ op);
						read_I_without_B = true;
					}
					nop = new Operation(op.src(), op.tgt().substring(2));
					continue;
				}
				assert(read_I_without_B || nop.tgt().equals(op.tgt().substring(2))) : nop.tgt()+" <> "+ op;
				if (read_I_without_B && !nop.tgt().equals(op.tgt().substring(2))) {
					nops.add(nop);
					nop = new Operation(op.src(), op.tgt().substring(2));
					continue;
				}
				nop = new Operation(nop.src() + " " + op.src(), nop.tgt());
				continue;
			}
			// Without assertions, a tag outside O/B/I is dropped from the result.
			assert(false) : "Invalid op "+op;
		}
		Derivation d = new Derivation(input());
		for (Operation nop2 : nops) {
			d.add(nop2);
		}
		d.finish();
		return d;
	}

	/**
	 * Return true if s equals sHidePrefix or 
	 * if it starts in with that prefix followed by
	 * '-' or '_'.
	 * 
	 * Example:
	 * 	<pre>
	 * 		matchesHidePrefix("LOCATION-NULL", "LOCATION") -> true
	 * 		matchesHidePrefix("LOCATION", "LOCATION") -> true
	 * 		matchesHidePrefix("LOCATIONEMENT", "LOCATION") -> false
	 * </pre>
	 * 
	 * @param s
	 * @param sHidePrefix
	 * @return
	 */
	public static boolean matchesHidePrefix(String s, String sHidePrefix) {
		return s.equals(sHidePrefix)
				|| s.startsWith(sHidePrefix+"_")
				|| s.startsWith(sHidePrefix+"-");
	}

	
	public List<SpanLabel<String>> toSpanLabelList(String sHidePrefix) {
		List<SpanLabel<String>> toRet = new ArrayList<SpanLabel<String>>();
		int iTok=0;
		for ( Operation op : ops() ) {
			if (op.isNoOp() || matchesHidePrefix(op.tgt(),sHidePrefix)) {
				// Hidden and no-op ops still advance the token counter, so later span indices stay
				// aligned with the input.
				iTok+=op.srcSize();
				continue;
			}
			// Inclusive: a two-token op starting at 1 gives the span [1,2].
			int iLastTok=iTok+op.srcSize()-1;
			toRet.add(new SpanLabel<String>(iTok,iLastTok,op.src(),op.tgt()));
			iTok+=op.srcSize();
		}
		return toRet;
	}


	public double getImportanceWeight() { return m_dImportanceWeight; }
}
