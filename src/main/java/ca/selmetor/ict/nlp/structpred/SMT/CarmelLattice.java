/*
 * Holds a word lattice read from carmel-format lines as a hypergraph whose edges each have at most
 * one child, and rewrites, scores and decodes it. Each non-root line becomes a unary edge whose
 * parent is the line's target state and whose child is its source state; nodes with no edges then
 * get a zero-score terminal edge. Most public methods replace m_hg with a new graph (prune,
 * phrasify, bleuAnnotate) or overwrite edge scores in place (modelEdgeScore, oracleEdgeScore,
 * diversifyScores). Decoders (extractKBest, bleuDecode, decode) read whatever scores were set
 * last, so scoring must precede them.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.TermHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.UnaryHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.Ring;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.RingInfo;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CarmelLattice
{

    /**
     * The lattice itself; reassigned by pruning, phrasify and bleuAnnotate, so references taken
     * from it earlier may point at a superseded graph.
     */
    HyperGraph<PhrDecEI> m_hg;
    /**
     * Vocabulary used to turn edge word ids back into strings in phrase() and in the saved comment
     * text.
     */
    IVocab<String> m_svoc;

    /**
     * Cached result of isTrivial; null means not yet computed.
     */
    Boolean m_isTrivial = null;

    /**
     * Objective chosen for bleuDecode when comparing two partial paths into the same node.
     */
    public enum MB
    {
        ModelPlusBleu, ModelMinusBleu, BleuOnly, ModelOnly
    };

    /**
     * Returns lattice file names in a directory: a name must contain a dot followed by four digits
     * and must not contain ".state" or ".key". For example "dev.0007.gz" is kept and
     * "dev.0007.state" is dropped. The names are sorted as strings, so zero-padded numbers come
     * out in numeric order.
     */
    public static String[] list(String sDirName)
    {
        FilenameFilter latFiler = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.matches(".*[.][0-9][0-9][0-9][0-9].*")
                        && !name.contains(".state") && !name.contains(".key");

            }
        };

        String[] toRet = new File(sDirName).list(latFiler);
        Arrays.sort(toRet);
        return toRet;
    }

    /**
     * Passes a null feature vocabulary, so edge infos are built without one.
     */
    public CarmelLattice(String sCarmelFile, IVocab<String> svoc)
    {
        this(sCarmelFile, null, svoc);
    }

    public boolean isTrivial()
    {
        if (m_isTrivial == null)
        {
            // numPaths returns m_hg.logPathCount(), so at most one path is a log count of at most
            // 0. The result is cached on the first call, and later changes to m_hg do not refresh
            // it.
            m_isTrivial = (numPaths() <= 0);
        }
        return m_isTrivial;
    }

    /**
     * Create a lattice from a carmel lattice file
     * 
     * @param sCarmelFile
     *            Path containing carmel file
     * @param fvoc vocabulary for feature functions
     */
    public CarmelLattice(String sCarmelFile, IVocab<String> fvoc,
            IVocab<String> svoc)
    {
        m_svoc = svoc;
        // Collects every parsed line into a list first, because init walks them in order and needs
        // the whole lattice at once.
        List<CarmelLine> lines = new ArrayList<CarmelLine>();
        for (CarmelLine line : CarmelLineParser.parse(sCarmelFile))
        {
            lines.add(line);
        }
        init(lines, fvoc, svoc);
    }

    /**
     * Create a stream of lattices from an nbest file
     * 
     * @param sFile n-best file
     * @return an iterable for all the lattices
     */
    public static Iterable<CarmelLattice> LatticesFromFile(final String sFile,
            final IVocab<String> fvoc, final IVocab<String> svoc)
    {
        // Yields lattices lazily from one file holding several of them back to back, each starting
        // with a root line. One line of lookahead is kept: the root line that ends one lattice is
        // held in m_lastRead and starts the next.
        return new Iterable<CarmelLattice>()
        {
            public Iterator<CarmelLattice> iterator()
            {
                return new Iterator<CarmelLattice>()
                {

                    // These initializers run when iterator() is called, so each call to iterator()
                    // parses the file again from its start.
                    Iterator<CarmelLine> m_fe = CarmelLineParser.parse(sFile)
                            .iterator();
                    CarmelLine m_lastRead = null;
                    CarmelLattice m_lat;
                    int iLineNo = 0;
                    {
                        // Primes the lookahead and builds the first lattice up front, so hasNext
                        // is correct before the first next().
                        if (m_fe.hasNext())
                        {
                            m_lastRead = m_fe.next();
                            iLineNo++;
                        }
                        m_lat = ReadLattice();
                    }

                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }

                    // Returns the prefetched lattice and reads the following one; once the file is
                    // used up it returns null instead of throwing.
                    public CarmelLattice next()
                    {
                        CarmelLattice result = m_lat;
                        if (m_lat != null)
                        {
                            m_lat = ReadLattice();
                        }
                        return result;
                    }

                    @Override
                    public boolean hasNext()
                    {
                        return m_lat != null;
                    }

                    private CarmelLattice ReadLattice()
                    {
                        // A null lookahead means the last lattice has been consumed.
                        if (m_lastRead == null)
                        {
                            return null;
                        }
                        assert (m_lastRead.isRoot()) : "Problem reading lattice file at lineno "
                                + iLineNo;

                        // Trace for lines R1, a, b, R2, c: the first call returns [R1, a, b] and
                        // leaves R2 in m_lastRead; the second returns [R2, c] and leaves null; the
                        // third returns null.
                        List<CarmelLine> lines = new ArrayList<CarmelLine>();
                        lines.add(m_lastRead);

                        while (m_fe.hasNext())
                        {
                            m_lastRead = m_fe.next();
                            iLineNo++;
                            if (m_lastRead.isRoot())
                            {
                                break;
                            }
                            lines.add(m_lastRead);
                            // Clearing here means that if the stream ends after this edge line,
                            // the next call sees null and stops rather than re-reading the line.
                            m_lastRead = null;
                        }
                        return new CarmelLattice(lines, fvoc, svoc);
                    }
                };
            }
        };
    }

    public CarmelLattice(List<CarmelLine> lines, IVocab<String> fvoc,
            IVocab<String> svoc)
    {
        init(lines, fvoc, svoc);
    }

    /**
     * Builds nodes and edges from the lines, fixes the score scale, then adds terminal edges. The
     * first line must be the root and no later line may be, which is checked only by assertions.
     */
    private void init(List<CarmelLine> lines, IVocab<String> fvoc,
            IVocab<String> svoc)
    {
        m_svoc = svoc;
        // One shared PhrDecMem for every edge info of this lattice.
        PhrDecMem mem = new PhrDecMem();
        // Maps state names to dense node indices that equal their positions in lNodes.
        IVocab<String> nodeIndex = new Vocabulary<String>();

        List<HyperNode<PhrDecEI>> lNodes = new ArrayList<HyperNode<PhrDecEI>>();
        List<IHyperEdge<PhrDecEI>> lEdges = new ArrayList<IHyperEdge<PhrDecEI>>();
        HyperNode<PhrDecEI> root = null;

        // Largest score among edges entering the root; used below to tell probabilities from log
        // scores.
        double dMaxScore = Double.NEGATIVE_INFINITY;
        boolean bIsFirst = true;
        for (CarmelLine line : lines)
        {
            // Assume first is root
            if (bIsFirst)
            {
                assert (line.isRoot()) : "Assuming root first";
                bIsFirst = false;
            }
            else
            {
                assert (!line.isRoot()) : "No non-first roots";
            }
            if (line.isRoot())
            {
                // The root line names only one state, so it creates the root node and no edge.
                root = addNode(line.from, lNodes, nodeIndex);
                continue;
            }
            // The line's target state becomes the parent and its source state the child, so
            // derivations run from the root back toward start states.
            HyperNode<PhrDecEI> hnTo = addNode(line.to, lNodes, nodeIndex);
            HyperNode<PhrDecEI> hnFrom = addNode(line.from, lNodes, nodeIndex);

            // Update max-score from edges into root
            if (root != null && hnTo.index() == root.index())
            {
                dMaxScore = Math.max(dMaxScore, line.score);
            }

            PhrDecEI sei = new PhrDecEI(line.score, line.comment, fvoc, m_svoc,
                    mem);
            addEdge(hnTo, hnFrom, sei, lEdges);
        }
        // The graph is built before the scale conversion; the loop below changes the same edge
        // info objects, so the graph sees the new scores.
        m_hg = new HyperGraph<PhrDecEI>(root, lNodes, lEdges);

        // Convert to log-scale
        if (MathUtils.almostEqual(dMaxScore, 1))
        {
            for (IHyperEdge<PhrDecEI> edge : lEdges)
            {
                PhrDecEI e = edge.info();
                double dScore = Math.max(-30, Math.log(e.score()));
                assert (!Double.isNaN(dScore));
                e.setScore(dScore);
                e.setModelScore(dScore);
            }
        }
        else
        {
            assert (MathUtils.almostEqual(dMaxScore, 0)) : "Carmel file doesn't have a weight 1 edge (prob) or weight 0 (log), instead we get "
                    + dMaxScore;
        }

        // Add final edges that have zero length + 0 score (log
        // space)
        for (HyperNode<PhrDecEI> n : lNodes)
        {
            // Nodes with no edges are start states; each gets a terminal edge with zero score and
            // empty comment so every derivation ends in a terminal edge.
            if (n.edges().isEmpty())
            {
                int[] matches = null;
                if (lEdges.get(0).info().hasMatches())
                {
                    // The match array is sized like that of the first edge, so all edges carry
                    // match arrays of one length; Java fills it with zeros.
                    matches = new int[lEdges.get(0).info().matchesLength()];
                }
                List<HyperNode<PhrDecEI>> empty = Collections.emptyList();
                m_hg.addEdge(n, empty, new PhrDecEI(new PhrDecEI(0,
                        "", fvoc, m_svoc, mem), matches, mem));
            }
        }
    }

    /**
     * Wraps an existing graph as is; the trivial-check cache starts empty.
     */
    public CarmelLattice(HyperGraph<PhrDecEI> hgHope, IVocab<String> mSvoc)
    {
        m_hg = hgHope;
        m_svoc = mSvoc;
    }

    /**
     * The edge id is the current list size, so ids stay equal to positions in lEdges. The edge is
     * registered on its parent only.
     */
    private void addEdge(HyperNode<PhrDecEI> hnTo, HyperNode<PhrDecEI> hnFrom,
            PhrDecEI sei, List<IHyperEdge<PhrDecEI>> lEdges)
    {
        IHyperEdge<PhrDecEI> e = new UnaryHyperEdge<PhrDecEI>(lEdges
                .size(), hnTo, hnFrom, sei);
        lEdges.add(e);
        hnTo.addEdge(e);
    }

    /**
     * Returns the node for a state name, creating it on first sight; a null name yields null.
     */
    private HyperNode<PhrDecEI> addNode(String sName,
            List<HyperNode<PhrDecEI>> lNodes, IVocab<String> nodeIndex)
    {
        if (sName != null)
        {
            int iIndex = nodeIndex.lookupIndex(sName);
            // A new name must receive the next free index, so the index can be at most the list
            // size, and equal to it only for a new node.
            assert (iIndex <= lNodes.size());
            if (iIndex == lNodes.size())
            {
                lNodes.add(new HyperNode<PhrDecEI>(iIndex, iIndex, sName));
            }
            return lNodes.get(iIndex);
        }
        return null;
    }

    private String[] phrase(IHyperEdge<PhrDecEI> e)
    {
        return e.info().phrase(m_svoc);
    }

    /**
     * Prune this lattice
     * 
     * @param dFactor
     */
    public void prune(double dFactor)
    {
        m_hg = m_hg.prune(dFactor);
        // Counts are printed as doubles with three significant digits.
        System.err.printf("Pruned down to %1.3g nodes, %1.3g edges%n", (double) m_hg
                .nodeCount(), (double) m_hg.edgeCount());
    }

    public void densityPrune(double dDensity, int iLength)
    {
        densityPrune(dDensity, iLength, 0);
    }

    /**
     * Keeps at least floor(dDensity * iLength) + 1 edges and never fewer than iMinEdgeCount.
     * Example: density 2.5 and length 10 give 26; with a minimum of 30 the target is 30.
     */
    public void densityPrune(double dDensity, int iLength, int iMinEdgeCount)
    {
        int iTargetEdgeCount = Math.max(iMinEdgeCount, (int) (dDensity
                * iLength) + 1);
        m_hg = m_hg.pruneToKEdges(iTargetEdgeCount);
    }

    public void indexPrune(int iIndex)
    {
        // Keeps iIndex + 1 edges.
        m_hg = m_hg.pruneToKEdges(iIndex + 1);
    }

    /**
     * Overwrites this lattice's edge scores with linear BLEU with brevity and no model part, then
     * returns a lattice pruned to floor(dDensity * iLength) + 1 edges by those scores.
     */
    public CarmelLattice makeHopeView(double dDensity, int iLength)
    {
        // Create a bleu scorer instance
        BleuScorer bleu = new BleuScorer();
        // Seeds the scorer with a fixed four-token sentence pair whose two sides are identical
        // before any edge is scored.
        bleu.foldIn(". . . .", ". . . .");

        // Set up oracle bleu scores for lattice
        oracleEdgeScore(bleu, BleuScorer.LB.LinBrev, 0);
        HyperGraph<PhrDecEI> hgHope = m_hg.pruneToKEdges((int) (dDensity
                * iLength) + 1);
        return new CarmelLattice(hgHope, m_svoc);
    }

    /**
     * Like makeHopeView, but keeps the subgraph of the iListSize best derivations under the oracle
     * scores instead of an edge budget.
     */
    public CarmelLattice makeHopeListView(int iListSize)
    {
        // Create a bleu scorer instance
        BleuScorer bleu = new BleuScorer();
        bleu.foldIn(". . . .", ". . . .");

        // Set up oracle bleu scores for lattice
        oracleEdgeScore(bleu, BleuScorer.LB.LinBrev, 0);
        return new CarmelLattice(m_hg.kbestSubgraph(iListSize), m_svoc);
    }

    /**
     * Save to carmel file
     * 
     * @param sOut
     *            File to output to
     */
    public void saveToFile(String sOut)
    {
        boolean bDense = false;
        PrintWriter out = null;
        try
        {
            out = ItWriter.getStream(sOut, ("UTF8"));
            appendToFile(out, false);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Writes the root name, then one line per edge with a child, in edge order, as child, parent,
     * quoted comment and weight. This mirrors the input layout, and the terminal edges added by
     * init are skipped, so a saved file can be read back.
     */
    public void appendToFile(PrintWriter out, boolean bDense)
    {
        out.println(m_hg.root().symbol());
        for (int i = 0; i < m_hg.edgeCount(); ++i)
        {
            IHyperEdge<PhrDecEI> he = m_hg.edges().get(i);
            if (he.childCount() > 0)
            {
                out.printf("(%s (%s \"%s\" %s))%n",
                        he.children().get(0).symbol(), he.parent().symbol(), he
                                .info().comment(m_svoc, bDense),
                        WordUtils.trimTrailingZeros(String.format("%g", he
                                .weight())));
            }
        }

    }

    /**
     * k-Best algorithm
     * 
     * @param k
     * @return List of k best hypotheses
     */
    public List<MTHype> extractKBest(int k)
    {
        // Builds one hypothesis per derivation with its phrases, features, model score and phrase
        // alignments.
        List<MTHype> toRet = new ArrayList<MTHype>();
        List<Pair<List<IHyperEdge<PhrDecEI>>, Double>> lphd = m_hg
                .lazyKBestToEdgeList(k);
        for (Pair<List<IHyperEdge<PhrDecEI>>, Double> phd : lphd)
        {
            List<IHyperEdge<PhrDecEI>> edges = phd.fst;
            // Don't forget to reverse edges
            Collections.reverse(edges);
            double score = phd.snd;
            MTHype hype = new MTHype(score);
            // Running target word offset of the next phrase.
            int iTgtIndex = 0;
            for (IHyperEdge<PhrDecEI> e : edges)
            {
                String[] rgsPhrase = phrase(e);
                hype.addPhrase(rgsPhrase);
                if (e.info().fv() != null)
                {
                    hype.addFeats(e.info().fv());
                }
                // An alignment is added only when the edge covers source words in exactly one
                // span. Example: phrases "a b" then "c" give target points (0,1) and (2,2).
                if (e.info().srcSize() != 0
                        && e.info().coveredSpans().size() == 1)
                {
                    hype.addPal(e.info().coveredSpans().get(0), new Point(
                            iTgtIndex, iTgtIndex + rgsPhrase.length - 1));
                }
                hype.addModelScore(e.info().modelScore());
                iTgtIndex += rgsPhrase.length;
            }
            toRet.add(hype);
        }
        return toRet;
    }

    /**
     * Convert lattices to phrase indexing
     */
    public void phrasify()
    {

        List<HyperNode<PhrDecEI>> nodes = new ArrayList<HyperNode<PhrDecEI>>();
        List<IHyperEdge<PhrDecEI>> edges = new ArrayList<IHyperEdge<PhrDecEI>>();
        Map<Integer, HyperNode<PhrDecEI>> nodeMap = new HashMap<Integer, HyperNode<PhrDecEI>>();

        PhrDecMem mem = new PhrDecMem();

        // Inside order visits children before parents, so the new node at a chain's lower end
        // already exists when the chain is built.
        for (HyperNode<PhrDecEI> n : m_hg.nodesInsideOrder())
        {

            // new parent nodes here
            for (IHyperEdge<PhrDecEI> e : n.edges())
            {
                boolean bParentSingleton = isSingleton(e.parent(), m_hg);
                // Chains start only under a non-singleton parent, so each singleton node is
                // absorbed into exactly the chain above it. Example: with edges A to B and B to C,
                // where B has only that one edge, the chain [A-B, B-C] becomes one edge from A to
                // C.
                if (!bParentSingleton)
                {
                    // Constitutes a new chain
                    List<IHyperEdge<PhrDecEI>> chain = new ArrayList<IHyperEdge<PhrDecEI>>();
                    IHyperEdge<PhrDecEI> currentEdge = e;
                    chain.add(currentEdge);
                    while (!currentEdge.isTerminal()
                            && isSingleton(getChild(currentEdge), m_hg))
                    {
                        assert (getChild(currentEdge).edges().size() == 1);
                        currentEdge = getChild(currentEdge).edges().get(0);
                        chain.add(currentEdge);
                    }
                    phrasifyEdge(chain, nodeMap, nodes, edges, mem);
                }
            }
        }

        // The root is never a singleton, so it is mapped whenever it has edges.
        HyperNode<PhrDecEI> root = nodeMap.get(m_hg.root().index());
        m_hg = new HyperGraph<PhrDecEI>(root, nodes, edges);
    }

    /**
     * Builds one new edge for a chain: it finds or creates the new parent, looks up the new node
     * for the chain's last child, and joins the infos.
     */
    private void phrasifyEdge(List<IHyperEdge<PhrDecEI>> chain,
            Map<Integer, HyperNode<PhrDecEI>> nodeMap,
            List<HyperNode<PhrDecEI>> nodes, List<IHyperEdge<PhrDecEI>> edges,
            PhrDecMem mem)
    {

        HyperNode<PhrDecEI> nOrigParent = chain.get(0).parent();
        HyperNode<PhrDecEI> nNewParent = nodeMap.get(nOrigParent.index());
        if (nNewParent == null)
        {
            // A node keeps the name "FINAL"; any other node is named after its new index.
            nNewParent = new HyperNode<PhrDecEI>(nodes.size(), nOrigParent
                    .symbol().equals("FINAL") ? "FINAL" : Integer
                    .toString(nodes.size()));
            nodeMap.put(nOrigParent.index(), nNewParent);
            nodes.add(nNewParent);
        }

        HyperNode<PhrDecEI> nNewChild = null;
        if (!chain.get(chain.size() - 1).isTerminal())
        {
            // The child's new node must exist already because inside order copies children first.
            nNewChild = nodeMap.get(getChild(chain.get(chain.size() - 1))
                    .index());
            assert (nNewChild != null);
        }

        // Compute edge description
        List<PhrDecEI> infos = new ArrayList<PhrDecEI>();
        // Infos are taken from the chain's far end back to its top.
        for (int i = chain.size() - 1; i >= 0; --i)
        {
            infos.add(chain.get(i).info());
        }
        PhrDecEI newEdgeInfo = new PhrDecEI(infos, mem);

        IHyperEdge<PhrDecEI> eNewEdge;
        if (nNewChild == null)
        {
            eNewEdge = new TermHyperEdge<PhrDecEI>(edges
                    .size(), nNewParent, newEdgeInfo);
        }
        else
        {
            eNewEdge = new UnaryHyperEdge<PhrDecEI>(edges
                    .size(), nNewParent, nNewChild, newEdgeInfo);
        }
        nNewParent.addEdge(eNewEdge);
        edges.add(eNewEdge);
    }

    private HyperNode<PhrDecEI> getChild(IHyperEdge<PhrDecEI> currentEdge)
    {
        assert (!currentEdge.isTerminal());
        return currentEdge.children().get(0);
    }

    /**
     * True for a non-root node with exactly one edge, that edge having one child; the root is
     * excluded so it always survives phrasify.
     */
    boolean isSingleton(HyperNode<PhrDecEI> n, HyperGraph<PhrDecEI> g)
    {
        return n.index() != g.root().index() && n.edges().size() == 1
                && n.edges().get(0).childCount() == 1;
    }

    public void bleuAnnotate(BleuMatcher matcher)
    {
        bleuAnnotate(matcher.maxGram(), matcher);
    }

    /**
     * Splits nodes by n-gram context without attaching match counts, returning each new node's
     * context words.
     */
    public Map<Integer, List<String>> ngramExpand(int iNGramSize)
    {
        return bleuAnnotate(iNGramSize, null);
    }

    /**
     * Splits each node into one copy per context of its last iNGramSize - 1 words, copying each
     * edge once per context of its child. With a matcher, each copied edge gets match counts for
     * its phrase read after the child's context. The returned map gives each new node index its
     * context words.
     */
    private Map<Integer, List<String>> bleuAnnotate(int iNGramSize,
            BleuMatcher matcher)
    {

        PhrDecMem mem = new PhrDecMem();

        if (matcher != null && matcher.maxGram() != iNGramSize)
        {
            throw new IllegalArgumentException(
                    "Non-null matcher must agree in size with iNGramSize");
        }
        // An empty context of width iNGramSize - 1; it is used for terminal edges and for the
        // root.
        Context empty = new Context(iNGramSize - 1, "");
        List<HyperNode<PhrDecEI>> nodes = new ArrayList<HyperNode<PhrDecEI>>();
        List<IHyperEdge<PhrDecEI>> edges = new ArrayList<IHyperEdge<PhrDecEI>>();
        // chart.get(i) maps a context to the new node that splits original node i.
        List<HashMap<Context, HyperNode<PhrDecEI>>> chart = new ArrayList<HashMap<Context, HyperNode<PhrDecEI>>>();

        for (int i = 0; i < m_hg.nodeCount(); ++i)
            chart.add(new HashMap<Context, HyperNode<PhrDecEI>>());

        for (HyperNode<PhrDecEI> n : m_hg.nodesInsideOrder())
        {
            for (IHyperEdge<PhrDecEI> e : n.edges())
            {
                String[] rgsPhrase = phrase(e);

                // Base case
                if (e.isTerminal())
                {
                    assert (rgsPhrase.length == 0);

                    // add empty
                    Context con = empty;

                    PhrDecEI info = e.info();
                    if (matcher != null)
                    {
                        info = new PhrDecEI(e.info(), matcher.match(con
                                .ngram(), rgsPhrase), mem);
                    }
                    updateNgramChart(chart, n, con, info, null, nodes, edges);
                    continue;
                }
                HyperNode<PhrDecEI> nOrigChild = e.children().get(0);
                // Transition case
                for (Map.Entry<Context, HyperNode<PhrDecEI>> pair : chart.get(
                        nOrigChild.index()).entrySet())
                {
                    Context conPrev = pair.getKey();
                    HyperNode<PhrDecEI> nNewChild = pair.getValue();

                    Context con;
                    // Edges into the root all get the empty context, so the root collapses to one
                    // new node.
                    if (n.index() == m_hg.root().index())
                    {
                        con = empty;
                    }
                    else
                    {
                        con = new Context(conPrev, rgsPhrase);
                    }
                    PhrDecEI info = e.info();
                    if (matcher != null)
                    {
                        info = new PhrDecEI(e.info(), matcher.match(
                                conPrev.ngram(), rgsPhrase), mem);
                    }
                    updateNgramChart(chart, n, con, info, nNewChild, nodes,
                            edges);
                }
            }
        }

        Map<Integer, List<String>> toRet = new HashMap<Integer, List<String>>();
        for (HyperNode<PhrDecEI> n : m_hg.nodesInsideOrder())
        {
            for (Map.Entry<Context, HyperNode<PhrDecEI>> pair : chart.get(
                    n.index()).entrySet())
            {
                toRet.put(pair.getValue().index(), Arrays.asList(pair.getKey()
                        .ngram()));
            }
        }

        // Holds because every root edge uses the same empty context.
        assert (chart.get(m_hg.root().index()).values().size() == 1) : "Screwed up annotated Root";
        HyperNode<PhrDecEI> root = chart.get(m_hg.root().index())
                .get(empty);

        m_hg = new HyperGraph<PhrDecEI>(root, nodes, edges);

        return toRet;

    }

    /**
     * Finds or creates the new node for an original node and context, then adds one edge to it:
     * terminal when there is no new child, unary otherwise. Equal contexts reached by different
     * paths share one new node.
     */
    private void updateNgramChart(
            List<HashMap<Context, HyperNode<PhrDecEI>>> chart,
            HyperNode<PhrDecEI> nOrigParent, Context con,
            PhrDecEI newEdgeInfo, HyperNode<PhrDecEI> nNewChild,
            List<HyperNode<PhrDecEI>> nodes, List<IHyperEdge<PhrDecEI>> edges)
    {
        HyperNode<PhrDecEI> nNewParent = chart.get(nOrigParent.index()).get(con);
        if (nNewParent == null)
        {
            nNewParent = new HyperNode<PhrDecEI>(nodes
                    .size(), nOrigParent.symbol().equals("FINAL") ? "FINAL"
                    : Integer.toString(nodes.size()));
            chart.get(nOrigParent.index()).put(con, nNewParent);
            nodes.add(nNewParent);
        }
        IHyperEdge<PhrDecEI> eNewEdge;
        if (nNewChild == null)
        {
            eNewEdge = new TermHyperEdge<PhrDecEI>(edges
                    .size(), nNewParent, newEdgeInfo);
        }
        else
        {
            eNewEdge = new UnaryHyperEdge<PhrDecEI>(edges
                    .size(), nNewParent, nNewChild, newEdgeInfo);
        }
        nNewParent.addEdge(eNewEdge);
        edges.add(eNewEdge);
    }

    /**
     * Dynamic program over inside order that keeps one best state per node: back pointer, n-gram
     * match and guess totals, reference length, sentence BLEU and model score. Totals start from
     * the scorer's own statistics, so BLEU is measured with this path added to them. The root
     * state is then traced back into a one-path subgraph that is turned into a hypothesis.
     */
    public MTHype bleuDecode(BleuScorer scorer, double dRefSrcRatio,
            MB type, double dBleuFactor)
    {
        class BleuState
        {
            double[] match;
            double[] guess;
            double r;

            IHyperEdge<PhrDecEI> bp;
            double bleu;
            double model;

            public BleuState(double[] corpMatches, double[] corpGuesses,
                    double corpR, IHyperEdge<PhrDecEI> e, double b, double m)
            {
                if (corpMatches != null)
                {
                    match = Arrays.copyOf(corpMatches, corpMatches.length);
                }
                if (corpGuesses != null)
                {
                    guess = Arrays.copyOf(corpGuesses, corpGuesses.length);
                }
                r = corpR;
                bleu = b;
                model = m;
                bp = e;
            }
        }

        List<BleuState> states = new ArrayList<BleuState>();
        for (int i = 0; i < m_hg.nodeCount(); ++i)
            states.add(null);

        for (HyperNode<PhrDecEI> parent : m_hg.nodesInsideOrder())
        {

            for (IHyperEdge<PhrDecEI> e : parent.edges())
            {

                if (e.isTerminal())
                {
                    assert (e.info().matchAt(0) == 0);
                    assert (parent.edges().size() == 1);
                    assert (states.get(parent.index()) == null);
                    // Terminal edges seed states with the scorer's current totals and zero BLEU
                    // and model score; each such node must have only this edge.
                    states.set(parent.index(), new BleuState(scorer.matches(),
                            scorer.guesses(), scorer.refLen(), e, 0, 0));
                    continue;
                }

                HyperNode<PhrDecEI> child = e.children().get(0);
                // Present because the child comes earlier in inside order.
                BleuState prev = states.get(child.index());
                // Update counts
                double bleu = 0;
                double[] aggMatch = null;
                double[] aggGuess = null;
                double aggR = 0;
                // For ModelOnly no counts are kept, BLEU stays 0 and the arrays stay null.
                if (type != MB.ModelOnly)
                {
                    aggMatch = Arrays.copyOf(prev.match, prev.match.length);
                    aggGuess = Arrays.copyOf(prev.guess, prev.guess.length);

                    for (int i = 0; i <= scorer.order(); ++i)
                    {
                        aggMatch[i] += e.info().matchAt(i);
                        if (i > 0)
                        {
                            aggGuess[i] += BleuScorer.calcTargetNgrams(i, e
                                    .info().matchAt(scorer.order() + 1), e
                                    .info().matchAt(0));
                        }
                    }
                    // The reference length grows with the newly covered source words: a ratio of
                    // 1.1 and 10 new words add 11.
                    aggR = prev.r + dRefSrcRatio * e.info().numNewSrcCovered();
                    bleu = Math.exp(BleuScorer.calcBleu(aggMatch, aggGuess, aggR,
                            scorer.order(), false));
                }
                double model = e.info().modelScore() + prev.model;

                // Keep the existing state unless the new one scores higher
                BleuState old = states.get(parent.index());
                // The existing state is kept unless the new one is strictly better under the
                // chosen objective, so on ties the earlier edge wins. ModelPlusBleu compares
                // factor * bleu + model, ModelMinusBleu compares model - factor * bleu, and the
                // other two compare one value.
                if (old != null
                        && (type != MB.ModelPlusBleu || !(dBleuFactor * bleu
                                + model > dBleuFactor * old.bleu + old.model))
                        && (type != MB.ModelMinusBleu || !(model - dBleuFactor
                                * bleu > old.model - dBleuFactor * old.bleu))
                        && (type != MB.BleuOnly || !(bleu > old.bleu))
                        && (type != MB.ModelOnly || !(model > old.model)))
                {
                    continue;
                }
                states.set(parent.index(), new BleuState(aggMatch, aggGuess,
                        aggR, e, bleu, model));
            }
        }
        // Walk the states backwards from root to reconstruct the edges
        List<IHyperEdge<PhrDecEI>> edges = new ArrayList<IHyperEdge<PhrDecEI>>();
        Stack<BleuState> stack = new Stack<BleuState>();
        stack.push(states.get(m_hg.root().index()));
        // Each state's back pointer leads to its child's state, so the walk ends at the terminal
        // edge.
        while (!stack.isEmpty())
        {
            BleuState s = stack.pop();
            edges.add(s.bp);
            if (!s.bp.isTerminal())
            {
                stack.push(states.get(s.bp.children().get(0)
                        .index()));
            }
        }
        HyperGraph<PhrDecEI> hg = HyperGraph.subgraph(m_hg.root(),
                edges);

        // The hypothesis score is the root's BLEU times the factor; the model score is added
        // separately per edge below.
        MTHype hype = new MTHype(states.get(m_hg.root().index()).bleu
                * dBleuFactor);
        for (HyperNode<PhrDecEI> n : hg.nodesInsideOrder())
        {
            for (IHyperEdge<PhrDecEI> e : n.edges())
            {
                hype.addPhrase(phrase(e));
                if (e.info().fv() != null)
                {
                    hype.addFeats(e.info().fv());
                }
                hype.addModelScore(e.info().modelScore());
                hype.addMatch(e.info().copyOfMatches());
            }
        }
        return hype;
    }

    /**
     * Calculate model score without oracle bleu
     */
    public void modelEdgeScore()
    {
        for (IHyperEdge<PhrDecEI> edge : m_hg.edges())
        {
            edge.info().setScore(edge.info().modelScore());
        }
    }

    /**
     * Calculate BLEU score for edges
     * 
     * @param scorer bleu scorer loaded on oracle translation(s)
     * @param bleu bleu-calculation method
     * @param dModelFactor weight on model score relative to bleu
     * 
     */
    public void oracleEdgeScore(BleuScorer scorer, BleuScorer.LB bleu,
            double dModelFactor)
    {
        // A factor of about 0 skips the model term.
        boolean bAddModel = !MathUtils.almostEqual(dModelFactor, 0);
        for (IHyperEdge<PhrDecEI> edge : m_hg.edges())
        {
            PhrDecEI info = edge.info();
            int[] matches = info.copyOfMatches();
            // Example: linear BLEU 0.3, factor 0.5 and model -2 give a score of 0.3 - 1 = -0.7.
            double dBleuScore = scorer.linBleu(matches, bleu);
            double dScore = 0;
            if (bleu == BleuScorer.LB.Lin || bleu == BleuScorer.LB.LinBrev)
            {
                dScore += dBleuScore;
            }
            else
            {
                // -log(bleu)
                dScore -= dBleuScore;
            }
            if (bAddModel)
            {
                dScore += dModelFactor * info.modelScore();
            }
            info.setScore(dScore);
        }
    }

    /**
     * Update model scores for weights
     */
    public void updateModelScores(IWeights weights)
    {
        // Only model scores change; call modelEdgeScore afterward to decode by them.
        for (IHyperEdge<PhrDecEI> edge : m_hg.edges())
        {
            edge.info().setModelScore(weights.score(edge.info().fv()));
        }
    }

    /**
     * @return number of edges in the hypergraph
     */
    public int edgeCount()
    {
        return m_hg.edgeCount();
    }

    /**
     * Returns a log count of paths, as reported by the hypergraph.
     */
    public double numPaths()
    {
        return m_hg.logPathCount();
    }

    /**
     * Return score of highest and lowest edges
     * 
     * @param iIndex
     *            what edge to return
     * @return highest and lowest edges
     */
    public Pair<Double, Double> highLow(int iIndex)
    {
        // Compute Viterbi Inside and Outside scores
        RingInfo[] cIn = m_hg.inside(Ring.Viterbi);
        RingInfo[] cOut = m_hg.outside(cIn, Ring.Viterbi);

        // Recover topological indexing
        List<HyperNode<PhrDecEI>> nodes = new ArrayList<HyperNode<PhrDecEI>>();
        for (HyperNode<PhrDecEI> n : m_hg.nodesInsideOrder())
        {
            nodes.add(n);
        }
        System.err.println(cIn[nodes.get(nodes.size() - 1).index()].score());
        // The outside score of the first node in inside order must equal the inside score of the
        // last, since both give the best full derivation.
        assert MathUtils.almostEqual(cOut[nodes.get(0).index()].score(),
                cIn[nodes.get(nodes.size() - 1).index()].score());

        List<Double> scores = new ArrayList<Double>();
        for (IHyperEdge<PhrDecEI> e : m_hg.edges())
        {
            double score = e.weight()
                    + (e.children().isEmpty() ? 0 : cIn[e.children().get(0)
                            .index()].score()) + cOut[e.parent().index()].score();
            scores.add(score);
        }
        // Sorted best first, so iIndex is a rank and must be less than the edge count.
        Collections.sort(scores, Collections.reverseOrder());
        System.err.printf("Score at index %s is %g%n", iIndex,
                scores.get(iIndex));

        m_hg = m_hg.prune(1e-12);
        saveToFile("tmp.gz");

        return Pair.of(Collections.max(scores), Collections.min(scores));
    }

    /**
     * Returns the Viterbi path's edge infos in reverse of the order the parsed graph lists them.
     */
    public List<PhrDecEI> decode()
    {
        HyperGraph<PhrDecEI> g = m_hg.viterbiParse();
        List<PhrDecEI> infos = new ArrayList<PhrDecEI>();
        for (IHyperEdge<PhrDecEI> e : g.edges())
        {
            infos.add(e.info());
        }
        Collections.reverse(infos);
        return infos;
    }

    /**
     * Sets each non-terminal edge score to its model score minus dLambda times the summed counts
     * of the iN-grams it forms, each read from the child's context words followed by the edge's
     * phrase. Terminal edges are left unchanged.
     */
    public void diversifyScores(NgramCounter counter,
            Map<Integer, List<Integer>> contextmap, double dLambda, int iN)
    {
        for (IHyperEdge<PhrDecEI> e : m_hg.edges())
        {
            if (!e.isTerminal())
            {
                assert (e.childCount() == 1);
                // Build ngram
                LinkedList<Integer> ngram = new LinkedList<Integer>(contextmap
                        .get(e.children().get(0).index()));
                int iPhrase = 0;
                // Fills the window from the context with phrase words until it holds iN words.
                // Example: context [5, 6], iN 3 and phrase [7, 8] count [5, 6, 7] and then [6, 7,
                // 8].
                while (ngram.size() < iN && iPhrase < e.info().phraseSize())
                    ngram.addLast(e.info().phraseWordAt(iPhrase++));

                // Accumulate counts
                boolean bFoundGram = ngram.size() == iN;
                double dPenalty = 0;
                while (bFoundGram)
                {
                    dPenalty += counter.getCount(ngram);

                    // Slides the window one phrase word at a time until the phrase is used up.
                    if (iPhrase < e.info().phraseSize())
                    {
                        ngram.removeFirst();
                        ngram.addLast(e.info().phraseWordAt(iPhrase++));
                        bFoundGram = true;
                    }
                    else
                    {
                        bFoundGram = false;
                    }
                }
                e.info().setScore(e.info().modelScore() - dLambda * dPenalty);
            }
        }
    }
}
