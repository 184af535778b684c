package ca.selmetor.ict.nlp.structpred.Common.IO;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabelComparer;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;
import ca.selmetor.ict.nlp.structpred.InfoExtract.NERConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class is reader for brat format
 * Reads info from both txt & ann files
 * Prints documents in ann format
 * 
 */

public class BratDoc {
    public static final Logger		log = org.apache.log4j.Logger.getRootLogger();

    private double		m_dImportanceWeight = 1.0;

    private String			m_sTxtFile;	// doc/txt file that is currently registered with document

    private List<String>			m_lSeqs;	// list of sequences (lines in doc) -- word tokens split by " " with no character offset information

    private List<List<SpanLabel<String>>>	m_llSpans;	// list of spans for each sequence -- uses the SpanLabel class, which has left offset, right offset (tokens), label, and source

    /**
     * Constructs a new BratDoc
     * @param sTxt Name of the brat text file
     */
    public BratDoc(String sTxt) {
	// Lines must be read before loading spans, because span offsets are resolved against them. A
	// missing ann file leaves every line with an empty span list.
	m_sTxtFile = sTxt;
	m_lSeqs = new ArrayList<String>();
	for (String sLine : new FileEnum(sTxt,"UTF8"))
	    m_lSeqs.add(sLine);
	m_llSpans = BratLoadSpans(m_lSeqs,getAnnFile());
    }

    /**
     * Constructs a document from the given sequences and spans
     * @param sTxtFilename Name of the brat text file
     * @param lSeqs Sequences of the document
     * @param llSpans Spans for each sequence
     */
    public BratDoc(String sTxtFilename, List<String> lSeqs, List<List<SpanLabel<String>>> llSpans) {
	init(sTxtFilename,lSeqs,llSpans);
    }

    private void init(String sTxtFilename, List<String> lSeqs, List<List<SpanLabel<String>>> llSpans) {
	m_sTxtFile = sTxtFilename;
	// Sequences and span lists correspond by index, so their sizes must match.
	if (lSeqs.size() != llSpans.size())
	    throw new IllegalArgumentException("lSeqs and llSpans must have same length");
	// The outer and inner lists are copied, so later changes to the caller's lists do not reach
	// this document. The SpanLabel objects themselves are shared.
	m_lSeqs = new ArrayList<String>(lSeqs);
	m_llSpans = new ArrayList<List<SpanLabel<String>>>();
	for (List<SpanLabel<String>> lsl : llSpans)
	    m_llSpans.add(new ArrayList<SpanLabel<String>>(lsl));
    }

    /**
     * Constructs new document
     * @param sTxtFilename Name of the brat text file
     * @param lSeqs Sequences of the document
     * @param lDerivs Derivations the spans are taken from
     * @param sOTag Label for outside of a span
     */
    public BratDoc(String sTxtFilename, List<String> lSeqs, List<Derivation> lDerivs, String sOTag) {
	List<List<SpanLabel<String>>> llSpans = new ArrayList<List<SpanLabel<String>>>();
	for (Derivation d : lDerivs) {
	    List<SpanLabel<String>> lSpans = d.toSpanLabelList(sOTag);
	    llSpans.add(lSpans);
	}

	init(sTxtFilename,lSeqs,llSpans);
    }

    // --------------------------------------------------------------------------------
    // * Getters
    // --------------------------------------------------------------------------------

    /**
     * @return The file name for the txt file
     */
    public String getTxtFile() {
	return m_sTxtFile;
    }

    /**
     * @return The file name for the ann file
     */
    public String getAnnFile() {
	return WordUtils.changeExtension(m_sTxtFile,"ann");
    }

    /**
     * @return The list of sequences (strings; split by " " to obtain words)
     */
    public List<String> getSeqs() {
	return Collections.unmodifiableList(m_lSeqs);
    }

    /**
     * @return The list of SpanLabels for each sentence
     */
    public List<List<SpanLabel<String>>> getSpans() {
	return Collections.unmodifiableList(m_llSpans);
    }

    /**
     * Converts the BratDoc into a list of derivations
     * @param config Test config
     * @return List of derivations
     */
    public List<Derivation> getDerivations(NERConfig config) {
	List<Derivation> toRet = new ArrayList<Derivation>();
	List<String> lLines = getSeqs();
	List<List<SpanLabel<String>>> llSpans = getSpans();
	for (Pair<String,List<SpanLabel<String>>> psl : PairEnum.of(lLines,llSpans)) {
	    // Uses "O" as the outside tag and carries this document's importance weight into each
	    // derivation.
	    Derivation d = new Derivation(config.buildInput(psl.fst),psl.snd,"O",config.tfex.eos(), m_dImportanceWeight);
	    toRet.add(d);
	}
	return toRet;
    }

    /**
     * Converts the BratDoc's annotation spans into a Set. Each span is attached to the line on which that span is located.
     * Order has no significance.
     * @return Set of line/spanlabel pairs
     */
    public Set<Pair<Integer,SpanLabel<String>>> sentAnnotatedSpans() {
	// Pairs that are equal collapse into one entry.
	Set<Pair<Integer,SpanLabel<String>>> toRet = new HashSet<Pair<Integer,SpanLabel<String>>>();
	int iIndex=0;
	for (List<SpanLabel<String>> spans : m_llSpans) {
	    for (SpanLabel<String> span : spans)
		toRet.add(Pair.of(iIndex,span));
	    ++iIndex;
	}
	return toRet;
    }

    /**
     * Converts the BratDoc's annotation spans into a List. Each span is attached to the line on which that span is located.
     * Spans appear in line order and in span order within line.
     * @return List of line/spanlabel pairs
     */
    public List<Pair<Integer,SpanLabel<String>>> sentAnnotatedSpanList() {
	List<Pair<Integer,SpanLabel<String>>> toRet = new ArrayList<Pair<Integer,SpanLabel<String>>>();
	int iIndex=0;
	for (List<SpanLabel<String>> spans : m_llSpans) {
	    for (SpanLabel<String> span : spans)
		toRet.add(Pair.of(iIndex,span));
	    ++iIndex;
	}
	return toRet;
    }

    /**
     * @return Set with the majority tag in the document
     */
    public Set<String> majorityTag() {
    	List<String> labels = new ArrayList<String>();
    	for (List<SpanLabel<String>> spans : m_llSpans)
		for (SpanLabel<String> span : spans)
		    labels.add(span.label());
    	return getMajority(labels);
    }

    /**
     * @return Set with a single entry of the most common string in the list
     */
    public static Set<String> getMajority(List<String> labels) {
	Counter<String> tagCounter = new Counter<String>();
	for (String label : labels)
	    tagCounter.increment(label);
	// No labels gives an empty set rather than a null entry.
	if (tagCounter.total() == 0)
	    return Collections.emptySet();

	int iMost = 0;
	String sMost = null;
	for (String key : tagCounter.keySet()) {
	    int iCnt = tagCounter.count(key);
	    // Strict > keeps the first maximal key in keySet iteration order when counts tie.
	    if (iCnt > iMost) {
		iMost = iCnt;
		sMost = key;
	    }
	}
	return Collections.singleton(sMost);
    }

    // --------------------------------------------------------------------------------
    // * Printing & Loading
    // --------------------------------------------------------------------------------

    /**
     * @return A list of all BratDocs in a given directory
     */
    public static List<BratDoc> listBratDocs(String sDir) {
	File fDir = new File(sDir);
	List<BratDoc> toRet = new ArrayList<BratDoc>();
	List<String> txt = Generics.newArrayList();

	// File.list returns null when sDir is not a readable directory, and asList then throws
	// NullPointerException.
	txt.addAll(Arrays.asList(fDir.list(txtFilter)));

	// Sorting fixes the document order, which the evaluation methods rely on to pair gold and
	// response files.
	Collections.sort(txt);
	for (String file : txt) {
	    toRet.add(new BratDoc(new File(sDir, file).getPath()));
	}
	return toRet;
    }

    /**
     * @return A list of all text files
     */
    public static List<String> listTxtFiles(String sDir) {
	File fDir = new File(sDir);
	List<String> toRet = new ArrayList<String>();
	for (String sFile : fDir.list(txtFilter))
	    toRet.add(sFile);
	Collections.sort(toRet);
	return toRet;
    }

    /**
     * Prints word-label pairs from a list of derivations
     * @param lDerivs Derivations to print word-label pairs for
     * @param sHidePrefix Prefix to hide in the output file
     * @param sOutFile Name of the output file to print to.
     * @throws IOException
     */
    public static void BratPrint(List<Derivation> lDerivs, String sHidePrefix, String sOutFile) throws IOException {
	PrintStream out = null;
	try {
	    out = ItWriter.encoded(ItWriter.getOutStream(sOutFile),"UTF8");
	    BratPrint(lDerivs,sHidePrefix,out);
	} finally {
	    if (out != null)
		out.close();
	}
    }

    /**
     * Prints word-label pairs from a list of derivations
     * @param lDerivs Derivations to print word-label pairs for
     * @param sHidePrefix Prefix to hide in the output
     * @param out PrintStream to print to
     */
    public static void BratPrint(List<Derivation> lDerivs, String sHidePrefix, PrintStream out) {
	int iCurChar=0;			// current character index
	// Annotation ids run T1, T2, ... across the whole output, not per derivation.
	int iCurAnnot=1;		// current annotation index

	for (Derivation d : lDerivs) {
	    List<Integer> curOffsets = new ArrayList<Integer>();
	    List<String> toks = d.input().inSeq();
	    for (String sTok : toks) {
		curOffsets.add(iCurChar);
		// Offsets assume a single space between tokens and one line-break character per line. For
		// example, "New York is" gives offsets 0, 4 and 9, and the next line starts at 12.
		iCurChar += (sTok.length()+1);
	    }

	    // The corner case: empty sequences are treated as containing a *single empty token*
	    if (toks.isEmpty()) {
		++iCurChar;
	    }

	    int iTok=0;
	    for (Operation op : d.ops()) {
		// No-op operations and targets matching the hide prefix print nothing, but iTok still
		// advances past their tokens below, so later offsets stay aligned.
		if (! op.isNoOp() && ! Derivation.matchesHidePrefix(op.tgt(),sHidePrefix)) {
		    int iFirstChar = curOffsets.get(iTok);
		    int iLastTok = iTok + op.srcSize() - 1;
		    // The end offset is exclusive: the last token's start plus its length. For example, a
		    // span over "New York" at line start prints 0 8.
		    int iLastChar = curOffsets.get(iLastTok) + toks.get(iLastTok).length();
		    out.printf("T%s\t%s %s %s\t%s%n",iCurAnnot,op.tgt(),iFirstChar,iLastChar,op.src());
		    ++iCurAnnot;
		}
		iTok += op.srcSize();
	    }
	}
    }

    /**
     * Prints word-label pairs from document
     * @param out PrintStream to print to
     */
    public void print_ann(PrintStream out) {
	int iCurChar=0;			// current character index
	int iCurAnnot=1;		// current annotation index

	for (Pair<String,List<SpanLabel<String>>> psl : PairEnum.of(m_lSeqs,m_llSpans)) {
	    List<Integer> curOffsets = new ArrayList<Integer>();
	    // Offsets here assume single-space separation and no leading or trailing whitespace on a
	    // line. BratLoadSpans counts the actual whitespace, so the two agree only on such text.
	    List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(psl.fst));
	    for (String sTok : toks) {
		curOffsets.add(iCurChar);
		iCurChar += (sTok.length()+1);
	    }

	    // The corner case: empty sequences are treated as containing a *single empty token*
	    if (toks.isEmpty()) {
		++iCurChar;
	    }

	    for (SpanLabel<String> sl : psl.snd) {
		// Span token indices are inclusive at both ends and must lie within this line's tokens, or
		// get() throws.
		int iFirstChar = curOffsets.get(sl.left());
		int iLastTok = sl.right();
		int iLastChar = curOffsets.get(iLastTok) + toks.get(iLastTok).length();
		out.printf("T%s\t%s %s %s\t%s%n",iCurAnnot,sl.label(),iFirstChar,iLastChar,sl.src());
		++iCurAnnot;
	    }
	}
    }

    /**
     * Fetches list of character-offset spans for document, without printing to .ann file.
     * @return List of spans with character offsets
     */
    public List<SpanLabel<String>> getCharSpans() {
	// Offsets in the returned spans count from the start of the whole document, not from the line.
	List<SpanLabel<String>> toRet = new ArrayList<SpanLabel<String>>();
	int iCurChar=0;			// current character index

	for (Pair<String,List<SpanLabel<String>>> psl : PairEnum.of(m_lSeqs,m_llSpans)) {
	    List<Integer> curOffsets = new ArrayList<Integer>();
	    List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(psl.fst));
	    for (String sTok : toks) {
		curOffsets.add(iCurChar);
		iCurChar += (sTok.length()+1);
	    }

	    // The corner case: empty sequences are treated as containing a *single empty token*
	    if (toks.isEmpty()) {
		++iCurChar;
	    }

	    for (SpanLabel<String> sl : psl.snd) {
		int iFirstChar = curOffsets.get(sl.left());
		int iLastTok = sl.right();
		int iLastChar = curOffsets.get(iLastTok) + toks.get(iLastTok).length();
		toRet.add(new SpanLabel<String>(iFirstChar, iLastChar, sl.src(), sl.label()));
	    }
	}
	return toRet;
    }

    /**
     * Return word-label pairs for annotation file
     */
    public String print_ann() throws UnsupportedEncodingException{
    	int bufsize = 100000;
    	ByteArrayOutputStream strstrm = new ByteArrayOutputStream(bufsize);
    	PrintStream sout = new PrintStream(strstrm, false, "UTF8");
    	print_ann(sout);

    	String tags = strstrm.toString("UTF8");
    	sout.close();

    	return tags;
    }

    /**
     * Prints document classification to ann file
     * @param sTgt Tag to assign
     * @param lSents List of sentences to classify
     * @param sOutFile output file
     * @throws IOException
     */
    public static void BratPrintClass(String sTgt, List<String> lSents, String sOutFile) throws IOException {
	PrintStream out = null;
	try {
	    out = ItWriter.encoded(ItWriter.getOutStream(sOutFile),"UTF8");
	    
	    // Only empty lines advance the offset, one character each, because the method returns at
	    // the first non-empty line. If every line is empty, the file is left with no annotation.
	    int iCurChar=0;			// current character index
	    for (String sLine : lSents) {
		List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine));
		if (! toks.isEmpty()) {
		    out.printf("T1\t%s %s %s\t%s%n",sTgt,iCurChar,iCurChar+toks.get(0).length(),toks.get(0));
		    // Returning here still runs the finally block, so the stream is closed.
		    return;
		}
		++iCurChar;
	    }
	} finally {
	    if (out != null)
		out.close();
	}
    }

    /**
     * Loads derivations from annotation file
     * @param lInputs List of inputs
     * @param sOutsideTgt Label for outside of NER span
     * @param sEOS Token to use for demarcate the end of a sequence (passed on to Derivation object)
     * @param sInFile Input file to read from
     * @return List of derivations for inputs
     */
    public static List<Derivation> BratLoadDerivs(
						  List<Input> lInputs,
						  String sOutsideTgt,
						  String sEOS,
						  String sInFile
						  ) {

	List<String> llSeqs = new ArrayList<String>();
	for (Input in : lInputs) {
	    // Tokens are joined with single spaces, so the ann offsets are expected to match that
	    // rebuilt text.
	    llSeqs.add(TokUtils.appendTokens(in.inSeq()," "));
	}

	List<List<SpanLabel<String>>> llSpanSets = BratLoadSpans(llSeqs,sInFile);

	List<Derivation> lDerivs = new ArrayList<Derivation>();
	for (Pair<Input,List<SpanLabel<String>>> pil : PairEnum.of(lInputs,llSpanSets)) {
	    Input in = pil.fst;
	    List<SpanLabel<String>> spans = pil.snd;
	    Derivation d = new Derivation(in,spans,sOutsideTgt,sEOS);
	    lDerivs.add(d);
	}
	return lDerivs;
    }

    /**
     * Loads the spans of an annotation file as token-offset spans for each input sentence.
     * This method is used internally by other members to get spansets for various input sentences
     */
    public static List<List<SpanLabel<String>>> BratLoadSpans(List<String> lInputs, String sInFile) {

	List<List<SpanLabel<String>>> llSpans = new ArrayList<List<SpanLabel<String>>>();

	int iCurChar=0;						// current character index
	List<List<Integer>> wordIndex = new ArrayList<List<Integer>>();		// store all indexes
	List<Integer> sentIndex = new ArrayList<Integer>();			// store just sentence indexes
	List<List<String>> llToks = new ArrayList<List<String>>();
	for (String sLine : lInputs) {
	    List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine));
	    List<Integer> spacesBefore = TokUtils.whiteSpacesBeforeToks(sLine);

	    // spacesBefore holds the whitespace run before each token plus one final entry for the
	    // whitespace after the last token.
	    assert (toks.size()+1 == spacesBefore.size());

	    llToks.add(toks);
	    llSpans.add(new ArrayList<SpanLabel<String>>());
	    sentIndex.add(iCurChar);

	    List<Integer>			curOffsets			= new ArrayList<Integer>();
	    int iTok=0;
	    for (String sTok : toks) {
		iCurChar += spacesBefore.get(iTok);
		curOffsets.add(iCurChar);
		iCurChar += sTok.length();
		++iTok;
	    }
	    // Any trailing whitespace is counted, plus exactly one character for the line break, so
	    // offsets match the txt file only when each line ends in a single-character break.
	    iCurChar += spacesBefore.get(iTok) + 1;		// the +1 accounts for the line break ending the sentence

	    wordIndex.add(curOffsets);
	}

	// fill llSpans too
	if (FileUtility.isFileExist(sInFile)) {
	    for (String sLine : new FileEnum(sInFile,"UTF8")) {
		String[] tabToks = sLine.split("\t");
		// Each ann line must have the form "id<TAB>label start end<TAB>text". Fewer fields throw
		// ArrayIndexOutOfBoundsException, and non-numeric offsets throw NumberFormatException.
		String[] spcToks = tabToks[1].split(" ");

		String sLabel = spcToks[0];
		int iLeftChar = Integer.parseInt(spcToks[1]);
		int iRightChar = Integer.parseInt(spcToks[2]);
		String sGivenTxt = tabToks[2];

		// A missing key gives -(insertion point)-1, so -i-2 is the index of the last sentence
		// starting at or before the key. For example, with sentence starts [0, 12, 30] and offset
		// 15, the search returns -3, which maps to sentence 1.
		int iSent = Collections.binarySearch(sentIndex,iLeftChar);
		if (iSent < 0)
		    iSent = -iSent -2;

		int iLeftTok = Collections.binarySearch(wordIndex.get(iSent),iLeftChar);
		if (iLeftTok < 0)
		    iLeftTok = -iLeftTok -2;

		// The brat end offset points just past the last character, which lies before the next
		// token's start, so the floor lookup lands on the span's last token rather than the one
		// after it.
		int iRightTok = Collections.binarySearch(wordIndex.get(iSent),iRightChar);
		if (iRightTok < 0)
		    iRightTok = -iRightTok -2;

		String sFoundTxt = TokUtils.appendTokens(llToks.get(iSent).subList(iLeftTok,iRightTok+1)," ");

		// This check runs only with assertions enabled. Otherwise the span keeps the text rebuilt
		// from the tokens, even if it differs from the ann text.
		assert (sFoundTxt.equals(sGivenTxt)) : String.format("Error with %s, \"%s\" : '%s' != '%s'%nIndex list = %s%n",sInFile,sLine,sGivenTxt,sFoundTxt,TokUtils.appendTokens(wordIndex.get(iSent),","));

		llSpans.get(iSent).add(new SpanLabel<String>(iLeftTok,iRightTok,sFoundTxt,sLabel));
	    }
	}

	// sort llSpans; iRightTok not nec. sorted
	SpanLabelComparer<String> comp = new SpanLabelComparer<String>();
	for (List<SpanLabel<String>> lSpans : llSpans)
	    Collections.sort(lSpans,comp);

	return llSpans;
    }

    /**
     * Scores the response documents against the gold documents over all spans.
     */
    public static String EvaluateBratFiles(String sGoldDir, String sRespDir) {
	PrecRec precRec = new PrecRec();

	// Documents are paired by position in the sorted file lists, so both directories must hold the
	// same txt names. The name check below runs only with assertions enabled.
	for (Pair<BratDoc,BratDoc> pbb : PairEnum.of(listBratDocs(sGoldDir),listBratDocs(sRespDir))) {
	    assert new File(pbb.fst.getTxtFile()).getName().equals(new File(pbb.snd.getTxtFile()).getName());
	    BratDoc goldDoc = pbb.fst;
	    BratDoc respDoc = pbb.snd;

	    // As sets, identical line/span pairs count once in scoring.
	    precRec.addSet(goldDoc.sentAnnotatedSpans(),respDoc.sentAnnotatedSpans());
	}

	String outstr = precRec.microRecord()+" "+precRec.microScore();
	log.info(outstr);
	return outstr;
    }

    /**
     * Scores the response documents against the gold documents, more fine grained - you get a score for each entity type.
     */
    public static Map<String,PrecRec> EvaluateBratFilesByType(String sGoldDir, String sRespDir) {
	Map<String,PrecRec> precRecs = new HashMap<String,PrecRec>();
	for (Pair<BratDoc,BratDoc> pbb : PairEnum.of(listBratDocs(sGoldDir),listBratDocs(sRespDir))) {
	    assert new File(pbb.fst.getTxtFile()).getName().equals(new File(pbb.snd.getTxtFile()).getName());
	    BratDoc goldDoc = pbb.fst;
	    BratDoc respDoc = pbb.snd;

	    List<Pair<Integer,SpanLabel<String>>> gold = Generics.newArrayList(goldDoc.sentAnnotatedSpans());
	    List<Pair<Integer,SpanLabel<String>>> resp = Generics.newArrayList(respDoc.sentAnnotatedSpans());

	    // Each pass takes the label of the first remaining item, moves every gold and response
	    // pair with that label into its own sets, and scores them. At least one item is removed
	    // per pass, so the loop ends. Labels present only in the response still get an entry.
	    while (!gold.isEmpty() || !resp.isEmpty()) {
		String current = null;
		if (!gold.isEmpty())
		    current = gold.get(0).snd.label();
		else if (!resp.isEmpty())
		    current = resp.get(0).snd.label();
		else
		    assert false: "Impossible!";

		PrecRec pr = precRecs.get(current);
		if (pr == null) {
		    pr = new PrecRec();
		    precRecs.put(current, pr);
		}

		Set<Pair<Integer,SpanLabel<String>>> curGold = Generics.newHashSet();
		Set<Pair<Integer,SpanLabel<String>>> curResp = Generics.newHashSet();
		for (Pair<Integer, SpanLabel<String>> pil : gold) {
		    if (pil.snd.label().equals(current)) {
			curGold.add(pil);
		    }
		}
		for (Pair<Integer, SpanLabel<String>> pil : resp) {
		    if (pil.snd.label().equals(current)) {
			curResp.add(pil);
		    }
		}

		for (Pair<Integer, SpanLabel<String>> pil : curGold) {
		    // This removes every occurrence, not just the first.
		    while (gold.remove(pil)) {}
		}

		for (Pair<Integer, SpanLabel<String>> pil : curResp) {
		    while (resp.remove(pil)) {}
		}

		pr.addSet(curGold,curResp);
	    }
	}

	return precRecs;
    }

    public static List<File> ConvertBratListToFileList(List<BratDoc> bratList) {
    	List<File> toRet = Generics.newArrayList();
    	for (BratDoc b : bratList) {
    		toRet.add(new File(b.getTxtFile()));
    	}
    	return toRet;
    }

    // --------------------------------------------------------------------------------
    // * Editing Doc Methods
    // --------------------------------------------------------------------------------

    /**
     * Save the current document under a different path
     * @param file txt file to save as; the ann file is written next to it
     * @param bOverwriteAnn Whether existing txt and ann files may be overwritten
     * @throws IOException 
     */
    public void saveAs(File file, boolean bOverwriteAnn) throws IOException {
	if (file.exists() && ! bOverwriteAnn)
	    throw new IOException("txt file "+file.getAbsolutePath()+" already exists");

	// bOverwriteAnn governs both files. Both are checked before either file is written.
	File ann = new File(WordUtils.changeExtension(file.getPath(), "ann"));
	if (ann.exists() && ! bOverwriteAnn)
	    throw new IOException("ann file "+ann.getAbsolutePath()+" already exists");

	PrintWriter out = null;
	try {
	    out = ItWriter.getStream(file.getPath(),"UTF8");
	    for (String sLine : m_lSeqs)
		out.println(TokUtils.appendTokens(Arrays.asList(TokUtils.whiteSpaceTokenize(sLine))," "));
	} catch (IOException e) {
	    throw e;
	} finally {
	    if (out != null)
		out.close();
	}

	PrintStream out1 = null;
	try {
	    out1 = ItWriter.encoded(ItWriter.getOutStream(ann.getPath()),"UTF8");
	    // The ann offsets come from print_ann, which assumes single-space tokens as written to the
	    // txt above.
	    print_ann(out1);
	} catch (IOException e) {
	    throw e;
	} finally {
	    if (out1 != null)
		out1.close();
	}
    }

    /**
     * Deletes labels matching src & regex from document
     * @param sSrcMatch Regex to match source against
     * @param sLabelMatch Regex to match label against
     */
    public void deleteLabelsMatching(String sSrcMatch, String sLabelMatch) {
	List<List<SpanLabel<String>>> new_llsl = new ArrayList<List<SpanLabel<String>>>();
	for (List<SpanLabel<String>> lsl : m_llSpans) {
	    List<SpanLabel<String>> new_lsl = new ArrayList<SpanLabel<String>>();
	    for (SpanLabel<String> label : lsl) {
		// A span is dropped only if both its source and its label match completely.
		if (label.src().matches(sSrcMatch) && label.label().matches(sLabelMatch)) // remove the entry!
		    ;
		else
		    new_lsl.add(label);	// keep
	    }
	    new_llsl.add(new_lsl);
	}

	m_llSpans = new_llsl;
    }

    /**
     * Adds labels matching spaceless regex src to doc file
     * @param sSrcMatch Regex to match against
     * @param sLabel Label to add
     */
    public void addLabelsMatching(String sSrcMatch, String sLabel) {
	for (int i = 0; i < m_llSpans.size(); ++i) {
	    List<String> lToks = Arrays.asList(TokUtils.whiteSpaceTokenize(m_lSeqs.get(i)));
	    List<SpanLabel<String>> lSpans = m_llSpans.get(i);
	    for (int j = 0; j < lToks.size(); ++j) {
		// String.matches needs the whole token to match. Each hit adds a one-token span j..j, and
		// a repeated call adds the same spans again.
		if (lToks.get(j).matches(sSrcMatch)) {
		    lSpans.add(new SpanLabel<String>(j,j,lToks.get(j),sLabel));
		}
	    }
	    Collections.sort(lSpans);
	}
    }

    /**
     * Replaces token matching src regex in brat doc
     * @param sMatch Regex to match source against
     * @param sReplace Replacement token
     */
    public void replaceToken(String sMatch, String sReplace) {
	List<String> newSeqs = Generics.newArrayList();

	for (String sLine : m_lSeqs) {
	    List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine));
	    List<String> newToks = Generics.newArrayList();
	    for (String sTok : toks) {
		if (sTok.matches(sMatch))
		    newToks.add(sReplace);
		else
		    newToks.add(sTok);
	    }
	    // Lines are rejoined with single spaces, so the original whitespace is normalized. Span
	    // indices stay valid only if sReplace is a single non-empty token without whitespace.
	    newSeqs.add(TokUtils.appendTokens(newToks," ")); // add edited version
	}
	m_lSeqs = newSeqs;	// keep new versions
	// Must follow the update of m_lSeqs, since the span sources are rebuilt from the new tokens.
	syncLabelSources();
    }

    // for all labels, replace their source with the covered tokens of the current sequence
    private void syncLabelSources() {
	int iLine = 0;
	List<List<SpanLabel<String>>> new_llsl = new ArrayList<List<SpanLabel<String>>>();
	for (List<SpanLabel<String>> lsl : m_llSpans) {
	    List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(m_lSeqs.get(iLine)));
	    List<SpanLabel<String>> new_lsl = new ArrayList<SpanLabel<String>>();
	    for (SpanLabel<String> label : lsl) {
		SpanLabel<String> new_sl = new SpanLabel<String>(label.left(),label.right(),TokUtils.appendTokens(toks.subList(label.left(),label.right()+1)," "),label.label());
		// Re-derives the source text from the current tokens, keeping the span's token indices as
		// they are.
		new_lsl.add(new_sl);
	    }
	    new_llsl.add(new_lsl);
	    ++iLine;
	}
	m_llSpans = new_llsl;
    }

    public void setImportanceWeight(double dWeight) {
	m_dImportanceWeight = dWeight;
    }

    public double getImportanceWeight() {
	return m_dImportanceWeight;
    }

    private static final FilenameFilter txtFilter = new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String name) {
		return name.endsWith(".txt");
	    }
	};
}
