/*
 * Converts aspect-annotated sentences between in-memory objects and an XML layout: a sentences
 * root whose sentence children each hold an id, a text element, and aspectTerms and
 * aspectCategories wrappers. ReadFromXML streams StAX events, creating a sentence on each sentence
 * start tag and adding it to the result at the matching end tag. WriteToXML emits the same layout
 * with tab and newline indentation, so a written file can be read back. The nested
 * DerivationBridge maps character-offset aspect terms onto token spans for the tagger. It also
 * maps the labelled token runs of a decoded derivation back into character-offset terms with empty
 * polarity.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.ITokenizer;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.Token;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.XMLEvent;

public class AspectSentence {

    /**
     * Element and attribute names shared by the reader and the writer, which keeps the two formats
     * in step.
     */
    private static final String SENTENCES = "sentences";
    private static final String SENTENCE = "sentence";
    private static final String ID = "id";
    private static final String TEXT = "text";
    private static final String TERM = "term";
    private static final String POLARITY = "polarity";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String CATEGORY = "category";
    private static final String ASPECT_TERMS = "aspectTerms";
    private static final String ASPECT_TERM = "aspectTerm";
    private static final String ASPECT_CATEGORIES = "aspectCategories";
    private static final String ASPECT_CATEGORY = "aspectCategory";

    /**
     * These fields are set by the private setters while parsing or in
     * DerivationBridge.toAspectSentence; outside code reads them through the getters.
     */
    String m_id;
    String m_text;
    List<AspectTerm> m_terms = new ArrayList<>();
    List<AspectCategory> m_categories = new ArrayList<AspectCategory>();


    private void setId(String id) {
        m_id = id;
    }

    private void setText(String text) {
        m_text = text;
    }

    private void addTerm(AspectTerm term) {
        m_terms.add(term);
    }

    private void addCategory(AspectCategory cat) {
        m_categories.add(cat);
    }

    public String getId() {

        return m_id;
    }

    public String getText() {
        return m_text;
    }

    /**
     * Read-only views over the live lists: callers see later additions but cannot add or remove
     * items themselves.
     */
    public List<AspectTerm> getTerms() {
        return Collections.unmodifiableList(m_terms);
    }

    public List<AspectCategory> getCategories() {
        return Collections.unmodifiableList(m_categories);
    }

    /**
     * Parses the whole file into sentences in document order. A missing file or malformed XML
     * prints the stack trace and ends the JVM with status 1 instead of throwing.
     */
    public static List<AspectSentence> ReadFromXML(String sXMLFile) {
        List<AspectSentence> toRet = new ArrayList<>();
        InputStream in = null;
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Coalescing merges adjacent character data into one Characters event. The text branch
            // below relies on this when it reads exactly one event after the start tag.
            inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            in = new FileInputStream(sXMLFile);
            XMLEventReader eventReader =
                    inputFactory.createXMLEventReader(in,"UTF8");

            AspectSentence sent = null;

            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                if (event.isStartElement()) {
                    if (event.asStartElement().getName().getLocalPart()
                            .equals(SENTENCE)) {
                        // Each sentence start tag begins a fresh object. Its id is the only
                        // sentence attribute kept, matched against the attribute name's QName
                        // string.
                        sent = new AspectSentence();
                        Iterator<Attribute> attributes = event.asStartElement().getAttributes();
                        while (attributes.hasNext()) {
                            Attribute attribute = attributes.next();
                            if (attribute.getName().toString().equals(ID)) {
                                sent.setId(attribute.getValue());
                            }
                        }
                        // Skips the end-tag check below, which a start event could not satisfy
                        // anyway.
                        continue;
                    }
                    else if (event.asStartElement().getName().getLocalPart().equals(TEXT)) {
                        // Takes the single event after the text start tag as the whole sentence
                        // string, which depends on the coalescing set above.
                        event = eventReader.nextEvent(); // advance cursor
                        sent.setText(event.asCharacters().getData());
                        continue;
                    }
                    else if (event.asStartElement().getName().getLocalPart().equals(ASPECT_TERMS)) {

                        // Consumes every event up to the closing aspectTerms tag inside this
                        // branch, so the outer loop never sees the individual aspectTerm elements.
                        // The aspectCategories branch below works the same way.
                        adv_while_not_end:
                        while (true) {
                            event = eventReader.nextEvent();
                            if (event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(ASPECT_TERMS))) {
                                break adv_while_not_end;
                            }
                            else if (event.isStartElement() && (event.asStartElement().getName().getLocalPart().equals(ASPECT_TERM))) {
                                // Unrecognised attributes are ignored. from and to are parsed as
                                // decimal integers, and a non-numeric value throws
                                // NumberFormatException, which is not caught in this method.
                                AspectTerm.Builder builder = new AspectTerm.Builder();
                                Iterator<Attribute> attributes = event.asStartElement().getAttributes();
                                while (attributes.hasNext()) {
                                    Attribute attribute = attributes.next();
                                    if (attribute.getName().toString().equals(TERM)) {
                                        builder.setTerm(attribute.getValue());
                                        continue;
                                    }
                                    else if (attribute.getName().toString().equals(POLARITY)) {
                                        builder.setPolarity(attribute.getValue());
                                        continue;
                                    }
                                    else if (attribute.getName().toString().equals(FROM)) {
                                        builder.setFrom(Integer.parseInt(attribute.getValue()));
                                        continue;
                                    }
                                    else if (attribute.getName().toString().equals(TO)) {
                                        builder.setTo(Integer.parseInt(attribute.getValue()));
                                        continue;
                                    }
                                }
                                // Terms are stored in document order; DerivationBridge sorts its
                                // own copy when it needs offset order.
                                sent.addTerm(builder.build());
                            }
                        }
                    }
                    else if (event.asStartElement().getName().getLocalPart().equals(ASPECT_CATEGORIES)) {
                        adv_while_not_end:
                        while (true) {
                            event = eventReader.nextEvent();
                            if (event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(ASPECT_CATEGORIES))) {
                                break adv_while_not_end;
                            }
                            else if (event.isStartElement() && (event.asStartElement().getName().getLocalPart().equals(ASPECT_CATEGORY))) {
                                AspectCategory.Builder builder = new AspectCategory.Builder();
                                Iterator<Attribute> attributes = event.asStartElement().getAttributes();
                                while (attributes.hasNext()) {
                                    Attribute attribute = attributes.next();
                                    if (attribute.getName().toString().equals(CATEGORY)) {
                                        builder.setCategory(attribute.getValue());
                                        continue;
                                    }
                                    else if (attribute.getName().toString().equals(POLARITY)) {
                                        builder.setPolarity(attribute.getValue());
                                        continue;
                                    }
                                }
                                sent.addCategory(builder.build());
                            }
                        }
                    }
                }
                // Also reached for events that fell through the branches above, such as the
                // closing aspectTerms tag, which do not match sentence.
                if (event.isEndElement()) {
                    EndElement endElement = event.asEndElement();
                    if (endElement.getName().getLocalPart().equals(SENTENCE)) {
                        // A sentence joins the result only at its end tag, after all its children
                        // have been attached.
                        toRet.add(sent);
                    }
                }
            }
            eventReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (XMLStreamException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return toRet;
    }

    /**
     * Writes a sentences root with one sentence element per list entry, in list order. Failures
     * print a stack trace and exit with status 1. The file stream is closed in finally because
     * closing an event writer does not close its underlying stream.
     */
    public static void WriteToXML(List<AspectSentence> sents, String sOutFile) {
        FileOutputStream out = null;
        try {
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            out = new FileOutputStream(sOutFile);
            XMLEventWriter ew = outputFactory.createXMLEventWriter(out);
            XMLEventFactory ef = XMLEventFactory.newInstance();
            // A DTD event is written out as its raw string, so here it inserts the platform line
            // separator between elements.
            XMLEvent end = ef.createDTD(System.getProperty("line.separator"));

            ew.add(ef.createStartDocument());
            ew.add(end);

            // An empty prefix and an empty namespace URI give an unqualified element name.
            ew.add(ef.createStartElement("","",SENTENCES));
            ew.add(end);

            for (AspectSentence s : sents) {
                s.writeToXML(ew, ef);
            }

            ew.add(ef.createEndElement("","",SENTENCES));
            ew.add(end);

            ew.add(ef.createEndDocument());
            ew.close();
        } catch (XMLStreamException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Emits one sentence subtree with fixed tab indentation. The aspectTerms and aspectCategories
     * wrappers are written even when the lists are empty, and ReadFromXML reads such wrappers back
     * as empty lists.
     */
    private void writeToXML(XMLEventWriter ew, XMLEventFactory ef) throws XMLStreamException {
        XMLEvent end = ef.createDTD(System.getProperty("line.separator"));
        XMLEvent tab = ef.createDTD("\t");
        XMLEvent tabtab = ef.createDTD("\t\t");
        XMLEvent tabtabtab = ef.createDTD("\t\t\t");

        ew.add(tab);
        ew.add(ef.createStartElement("","",SENTENCE));
        // Attributes have to follow their start element directly, before the newline event; once
        // other content is added the start tag is already closed.
        ew.add(ef.createAttribute(ID, getId()));
        ew.add(end);

        ew.add(tabtab);
        ew.add(ef.createStartElement("", "", TEXT));
        ew.add(ef.createCharacters(getText()));
        ew.add(ef.createEndElement("", "", TEXT));
        ew.add(end);

        ew.add(tabtab);
        ew.add(ef.createStartElement("","",ASPECT_TERMS));
        ew.add(end);

        for (AspectTerm t : getTerms()) {
            ew.add(tabtabtab);
            ew.add(ef.createStartElement("","",ASPECT_TERM));
            ew.add(ef.createAttribute(TERM, t.getTerm()));
            ew.add(ef.createAttribute(POLARITY, t.getPolarity()));
            // Offsets are written as decimal strings, the form ReadFromXML parses with
            // Integer.parseInt.
            ew.add(ef.createAttribute(FROM, Integer.toString(t.getFrom())));
            ew.add(ef.createAttribute(TO, Integer.toString(t.getTo())));
            // Each aspectTerm is closed right after its attributes, giving an element with no
            // content.
            ew.add(ef.createEndElement("","",ASPECT_TERM));
            ew.add(end);
        }

        ew.add(tabtab);
        ew.add(ef.createEndElement("","",ASPECT_TERMS));
        ew.add(end);

        ew.add(tabtab);
        ew.add(ef.createStartElement("","",ASPECT_CATEGORIES));
        ew.add(end);

        for (AspectCategory c : getCategories()) {
            ew.add(tabtabtab);
            ew.add(ef.createStartElement("","",ASPECT_CATEGORY));
            ew.add(ef.createAttribute(CATEGORY, c.getCategory()));
            ew.add(ef.createAttribute(POLARITY, c.getPolarity()));
            ew.add(ef.createEndElement("","",ASPECT_CATEGORY));
            ew.add(end);
        }

        ew.add(tabtab);
        ew.add(ef.createEndElement("","",ASPECT_CATEGORIES));
        ew.add(end);

        ew.add(tab);
        ew.add(ef.createEndElement("","",SENTENCE));
        ew.add(end);
    }



    /**
     * Bridges sentences and tagger Derivations, using the same tokenizer in both directions so
     * that token offsets line up with the character offsets stored in AspectTerm.
     */
    public static class DerivationBridge {
        ITokenizer m_tokenizer;
        NERConfig m_config;
        String    m_EOS;
        /**
         * Outside label passed to each Derivation. toAspectSentence treats both "O" and labels
         * starting with "O_" as outside.
         */
        String    m_O = "O";

        public DerivationBridge(ITokenizer tokenizer, NERConfig config) {
            m_tokenizer = tokenizer;
            m_EOS = config.tfex.eos();
            m_config = config;
        }

        /**
         * Builds a derivation whose spans are token index ranges, inclusive at both ends and
         * labelled "term". Terms whose offsets do not fall on token boundaries are reported on
         * stderr and left out.
         */
        public Derivation toDerivation(AspectSentence sent) {

            List<Token> toks = m_tokenizer.tokenize(sent.getText());
            // Normalized token strings feed both the input sequence and the span text, while the
            // raw tokens keep the character offsets used for alignment.
            List<String> lsToks = Token.normalizedTokens(toks);
            String tokStr = TokUtils.appendTokens(lsToks, " ");
            Input in = m_config.buildInput(tokStr);

            List<SpanLabel<String>> aspects = new ArrayList<>();
            // One cursor is shared across all terms and only moves forward, so each term's search
            // starts where the previous one stopped.
            int iTok = 0; // index into tokens
            List<AspectTerm> terms = new ArrayList<>(sent.getTerms());
            // Sorting a copy by from, then to, keeps the sentence's own list in document order.
            Collections.sort(terms); // align terms to tokens strategy below requires sorted terms
            for (AspectTerm term : terms) {
                int iLeft = -1;
                int iRight = -1;
                // Example: with tokens starting at 0, 4 and 10, a term with from=4 stops the
                // cursor at token 1, whose left equals 4, so iLeft=1. A term with from=5 would
                // stop at token 2 and fail the equality test below.
                while (toks.get(iTok).getLeft() < term.getFrom()) { // find left token
                    iTok++;
                }
                if (toks.get(iTok).getLeft() == term.getFrom()) {
                    iLeft = iTok;
                } else {
                    System.err.printf("Warning for sent %s: could not match left for %s in: %s%n",sent.getId(), term, tokStr);
                }
                if (iLeft != -1) {
                    // The right-edge search continues from the left token and compares token right
                    // offsets with to. toAspectSentence uses the same right offsets as substring
                    // ends. Example: a token covering 4 to 9 matches to=9 at once, giving a
                    // one-token span.
                    while (toks.get(iTok).getRight() < term.getTo()) { // find right token
                        iTok++;
                    }
                    if (toks.get(iTok).getRight() == term.getTo()) {
                        iRight = iTok;
                    } else {
                        System.err.printf("Warning for sent %s: could not match right for %s in: %s%n",sent.getId(), term, tokStr);
                    }
                    if (iRight != -1) {
                        // The span text is the normalized tokens joined by single spaces, not the
                        // raw substring of the sentence.
                        aspects.add(new SpanLabel<String>(iLeft, iRight, TokUtils.appendTokens(lsToks.subList(iLeft, iRight+1), " "), "term"));
                    }
                }
            }
            return new Derivation(in, aspects, m_O, m_EOS);
        }

        /**
         * Reverses toDerivation for decoded output. It re-tokenizes the raw text to recover
         * character offsets and turns each non-outside operation into an AspectTerm with empty
         * polarity. No categories are produced.
         */
        public AspectSentence toAspectSentence(String id, String text, Derivation d) {
            AspectSentence sent = new AspectSentence();
            sent.setId(id);
            sent.setText(text);
            List<Token> toks = m_tokenizer.tokenize(text);
            // Checked only when assertions are enabled; the token walk below assumes the
            // derivation covers exactly these tokens.
            assert( toks.size() == d.input().inSeq().size() );
            int iFirstTok = 0;
            for (Operation op : d.ops()) {
                // No-op operations and outside labels produce no term, but they still advance the
                // cursor below.
                if(!(op.isNoOp() || op.tgt().equals("O") || op.tgt().startsWith("O_"))) {
                    // Example: with iFirstTok=3 and an operation covering 2 tokens, the term spans
                    // tokens 3 to 4, from the left offset of token 3 to the right offset of token
                    // 4.
                    int iLastTok = iFirstTok + op.srcSize() - 1;
                    int iLeft = toks.get(iFirstTok).getLeft();
                    int iRight = toks.get(iLastTok).getRight();
                    sent.addTerm(new AspectTerm.Builder()
                            .setPolarity("")
                            .setTerm(text.substring(iLeft, iRight))
                            .setFrom(iLeft)
                            .setTo(iRight)
                            .build());
                }
                // Moves past this operation's tokens whether or not a term was added, which keeps
                // the cursor aligned with the input sequence.
                iFirstTok += op.srcSize();
            }
            return sent;
        }
    }

}
