/*
 * Trains word vectors from a whitespace-tokenized text file, using hierarchical softmax over a
 * Huffman tree built from word counts. train reads the file twice: first to count tokens and build
 * the pruned vocabulary, the tree and the subsampling table, then to run processLine on each line,
 * either inline or through ThreadedForEach calling work. For each kept token, every context word
 * in a random window has its vector pushed toward predicting the token's code bits at the node
 * vectors along the token's tree path. The learning rate, word counts, loss totals and random
 * generator are fields shared by all lines and threads. A word's vocabulary index also selects its
 * leaf, its word vector and its keep probability. After training, the vectors can be normalized,
 * given an *UNK* entry and saved in one of four formats.
 */
package ca.selmetor.ict.nlp.structpred.Deep;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.HuffmanTree;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Math.ExpTable;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.ThreadedForEach;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.ejml.alg.dense.mult.VectorVectorMult;
import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;
import org.ejml.ops.NormOps;

public class Word2Vec extends AbstractWord2VecMap implements
        ThreadedForEach.Worker<String>, Word2VecMap {

    static final Logger log = Logger.getRootLogger();

    private static final long m_updateEvery = 10000; // update every this many
                                                     // words
    private final int m_minCount;
    private final int m_window;
    private final double m_initialAlpha;
    private final double m_sample;
    private final int m_nThreads;

    private int m_nFeats;

    /**
     * A word's index here is also its position in m_leaves, m_wordFeats and m_pAccepts.
     */
    Vocabulary<String> m_voc;
    List<HuffmanTree.Leaf> m_leaves;

    /**
     * One vector per vocabulary entry, addressed by the node numbers stored in a leaf's path
     * rather than by word index.
     */
    List<DenseMatrix64F> m_nodeFeats;
    List<DenseMatrix64F> m_wordFeats;

    /**
     * Probability of keeping each word when subsampling; every entry is 1 when m_sample is 0.
     */
    double[] m_pAccepts;

    public enum Format {
        cbin, jbin, txt, tp
    }

    public static class W2VBuilder {
        private int m_minCount = 5;
        private int m_nFeats = 200;
        private int m_window = 5;
        private double m_initialAlpha = 0.025;
        private double m_sample = 0;
        private int m_nThreads = 12;

        public W2VBuilder set_minCount(int minCount) {
            m_minCount = minCount;
            return this;
        }

        public W2VBuilder set_size(int size) {
            m_nFeats = size;
            return this;
        }

        public W2VBuilder set_window(int window) {
            m_window = window;
            return this;
        }

        public W2VBuilder set_initialAlpha(double initialAlpha) {
            m_initialAlpha = initialAlpha;
            return this;
        }

        public W2VBuilder set_sample(double sample) {
            m_sample = sample;
            return this;
        }

        public W2VBuilder set_threads(int threads) {
            m_nThreads = threads;
            return this;
        }

        public Word2Vec build() {
            return new Word2Vec(this);
        }
    }

    public static W2VBuilder builder() {
        return new W2VBuilder();
    }

    public Word2Vec(W2VBuilder builder) {
        m_minCount = builder.m_minCount;
        m_nFeats = builder.m_nFeats;
        m_window = builder.m_window;
        m_initialAlpha = builder.m_initialAlpha;
        m_sample = builder.m_sample;
        m_nThreads = builder.m_nThreads;
        m_alpha = m_initialAlpha;
    }

    /**
     * Fixed seed, so a single-threaded run draws the same windows, subsampling choices and initial
     * node vectors every time.
     */
    Random m_random = new Random(1);

    double m_alpha;
    /**
     * Counts known words read, including those dropped by subsampling; it drives both alpha decay
     * and the progress figure.
     */
    long m_wordCount = 0;
    long m_iDotNo = 0, m_iLastCount = 0;
    long m_totalCount;

    long m_start;
    /**
     * Sum of |bit - sigmoid| over every node update; dividing by m_iDotNo gives the average loss
     * that is printed.
     */
    double m_fCulmLoss = 0;
    ExpTable m_exptab;

    boolean m_stop = false;

    public void train(String inFile) throws InterruptedException {

        Counter<String> counter = new Counter<String>();
        long iToks = 0, iLast = 0;

        for (String sLine : new FileEnum(inFile, "UTF8")) {

            String[] toks = TokUtils.whiteSpaceTokenize(sLine);
            for (String sWord : toks)
                counter.increment(sWord);

            iToks += toks.length;
            if (iToks - iLast > 1000000) {
                System.out.printf("\r%dM tokens read", iToks / 1000000);
                // Rounding down to a whole million makes the next message wait for the next
                // million boundary.
                iLast = (iToks / 1000000) * 1000000;
            }
        }

        System.out.printf("%n%sk tokens and %sk types%n",
                counter.total() / 1000, counter.numTypes() / 1000);

        counter.pruneByFreq(m_minCount);
        // The pruned total is the denominator for alpha decay and progress, and it scales the
        // subsampling threshold.
        m_totalCount = counter.total();

        System.out.printf("%sk tokens and %sk types after pruning%n",
                counter.total() / 1000, counter.numTypes() / 1000);

        HuffmanTree tree = new HuffmanTree(counter);

        m_leaves = tree.leaves();
        m_voc = new Vocabulary<String>();

        // Words are looked up in leaf order; processLine treats a word's vocabulary index as its
        // position in m_leaves.
        for (HuffmanTree.Leaf l : tree.leaves())
            m_voc.lookupIndex(l.word());

        m_voc.stopGrowth();

        // Dropping these references lets the counter and tree be collected before the long
        // training pass.
        counter = null;
        tree = null;

        System.out.println("Built tree and vocabulary");

        // cachePAccepts needs m_totalCount and m_leaves, and init_models needs the finished
        // vocabulary, so both must come after the tree is built.
        m_pAccepts = cachePAccepts();
        init_models();
        m_exptab = new ExpTable(6, 1000);

        System.err.println("Built exponentiation table");

        // Resets the counters so that alpha decay and the statistics measure only the training
        // pass.
        m_wordCount = 0;
        m_iDotNo = 0;
        m_iLastCount = 0;
        m_fCulmLoss = 0;
        m_start = System.currentTimeMillis();

        if (m_nThreads <= 1)
            for (String sLine : new FileEnum(inFile, "UTF8"))
                processLine(sLine);
        else {
            // Each worker calls work on one line at a time, and all workers update the same
            // vectors and counters.
            new ThreadedForEach<String>(this, m_nThreads)
                    .run(new FileEnum(inFile, "UTF8"));
        }

        System.out.println();
    }

    public void work(String sLine) {
        processLine(sLine);
    }

    private void processLine(String sLine) {

        String[] words = TokUtils.whiteSpaceTokenize(sLine);
        int[] toks = build_toks(words);

        // Allocated per line, so each thread has its own scratch vector.
        DenseMatrix64F wordCache = new DenseMatrix64F(m_nFeats, 1);

        for (int iTok = 0; iTok < toks.length; iTok++) {

            int wi = toks[iTok];
            HuffmanTree.Leaf lwi = m_leaves.get(wi);

            // For example, with m_window 5 and rwindow 3 at iTok 2, contexts run from index 0 up
            // to iTok+3, clipped to the line length. m_window must be at least 1, because
            // Random.nextInt(0) throws.
            int rwindow = m_random.nextInt(m_window) + 1;
            int iMin = Math.max(0, iTok - rwindow);
            int iMax = Math.min(toks.length, iTok + rwindow + 1);

            for (int c = iMin; c < iMax; c++) {
                if (c == iTok)
                    continue;

                int wc = toks[c];
                int iNode;
                int iBit;

                // Collects this context word's whole gradient, so every node on the path sees the
                // same word vector.
                wordCache.zero();

                DenseMatrix64F wordFeats = m_wordFeats.get(wc);

                for (int iPath = 0; iPath < lwi.path().length; iPath++) {
                    iNode = lwi.path()[iPath];
                    iBit = lwi.code()[iPath];

                    DenseMatrix64F nodeFeats = m_nodeFeats.get(iNode);

                    // fdot is the dot product between the context word's
                    // vector and the vector of the tree node iNode

                    double fdot = VectorVectorMult.innerProd(nodeFeats,
                            wordFeats);
                    double f = m_exptab.sig(fdot);
                    double loss = Math.abs(iBit - f);
                    m_fCulmLoss += loss;
                    m_iDotNo += 1;

                    // 'g' is the gradient multiplied by the learning rate
                    double g = (iBit - f) * m_alpha;

                    CommonOps.addEquals(wordCache, g, nodeFeats);
                    CommonOps.addEquals(nodeFeats, g, wordFeats);
                }

                // The accumulated change is applied only once the whole path has been processed.
                CommonOps.addEquals(wordFeats, wordCache);
            }

            // Called once per token, but m_wordCount only grows per line in build_toks, so this
            // fires at most once per line.
            updateCountAndAlpha();
        }
    }

    private void updateCountAndAlpha() {
        long count = m_wordCount;

        // Alpha is recomputed only after at least m_updateEvery more words have been counted.
        if ((count - m_iLastCount) < m_updateEvery)
            return;

        m_iLastCount = count;
        // Linear decay: with an initial alpha of 0.025, count 500000 and m_totalCount 999999,
        // alpha becomes 0.025 * (1 - 0.5) = 0.0125.
        m_alpha = m_initialAlpha
                * (1 - (float) count / (float) (m_totalCount + 1));

        // Floors alpha at one ten-thousandth of the initial value, for example 0.0000025 when
        // starting from 0.025.
        if (m_alpha < m_initialAlpha * 0.0001)
            m_alpha = m_initialAlpha * 0.0001f;

        long now = System.currentTimeMillis();
        // count per millisecond equals thousands of words per second, hence the "k"; the +1 terms
        // avoid division by zero.
        System.out.printf(
                "\rAlpha: %f Avg loss: %.4f Progress: %.2f%%  Words/sec: %.2fk ",
                m_alpha, m_fCulmLoss / m_iDotNo, count * 100.
                        / (m_totalCount + 1), (double) count / (now - m_start
                        + 1));
    }

    private void init_models() {

        m_wordFeats = new ArrayList<DenseMatrix64F>(m_voc.size());
        m_nodeFeats = new ArrayList<DenseMatrix64F>(m_voc.size());

        // Word vectors start at zero, and only the node vectors are randomized.
        for (int i = 0; i < m_voc.size(); i++)
            m_wordFeats.add(new DenseMatrix64F(m_nFeats, 1));

        for (int i = 0; i < m_voc.size(); i++) {
            m_nodeFeats.add(new DenseMatrix64F(m_nFeats, 1));

            for (int j = 0; j < m_nFeats; j++)
                m_nodeFeats.get(i).set(j,
                        (m_random.nextDouble() - 0.5) / m_nFeats);
        }
    }

    /**
     * Maps a line's words to vocabulary indices, drops unknown words, and drops subsampled ones.
     * The result is trimmed to the kept length.
     */
    private int[] build_toks(String[] words) {

        int[] toRet = new int[words.length];
        int index = 0;
        long count = 0;

        for (String w : words) {

            int voc = m_voc.lookupIndex(w, false);
            if (voc == -1)
                continue;

            count++;

            // When m_sample is 0, no random number is drawn.
            if (m_sample == 0 || m_random.nextDouble() < m_pAccepts[voc])
                toRet[index++] = voc;
        }

        // Known words count toward progress even when subsampling drops them; unknown words never
        // count.
        m_wordCount += count;

        return Arrays.copyOf(toRet, index);
    }

    /**
     * For each leaf, stores (sqrt(count/t) + 1) * t / count, where t = m_totalCount * m_sample.
     * With t = 1000, a count of 4000 gives (2 + 1) * 1000 / 4000 = 0.75. A count of 1000 or less
     * gives at least 2, so that word is always kept.
     */
    private double[] cachePAccepts() {
        System.err.print("Caching pAccept values... ");

        double dThreshold = m_totalCount * m_sample;
        double[] toRet = new double[m_leaves.size()];
        int iIndex = 0;

        for (HuffmanTree.Leaf l : m_leaves) {

            if (dThreshold == 0) {
                toRet[iIndex++] = 1.;
                continue;
            }

            toRet[iIndex++] = (float) (((Math.sqrt(l.count() / dThreshold) + 1)
                    * dThreshold / l.count()));
        }

        System.err.println("done");

        return toRet;
    }

    @Override
    public void close() {
        // no need to do anything
    }

    @Override
    public Word2Vec normalizeVectors() {

        // Scales each word vector to unit Frobenius norm in place. This covers every vocabulary
        // index, including *UNK* if it was added before.
        for (int i = 0; i < m_voc.size(); i++)
            NormOps.normalizeF(m_wordFeats.get(i));

        return this;
    }

    @Override
    public Word2Vec addUnk() {

        // Appends *UNK* once, with a standard Gaussian vector. Only m_wordFeats grows, while
        // m_leaves, m_nodeFeats and m_pAccepts keep their size.
        if (!m_voc.contains("*UNK*")) {
            m_voc.startGrowth();
            int index = m_voc.lookupIndex("*UNK*");
            m_voc.stopGrowth();

            // The new index must be the next free slot in m_wordFeats, or vectors would be
            // misaligned with the vocabulary.
            assert m_wordFeats.size() == index;

            DenseMatrix64F vec = new DenseMatrix64F(m_nFeats, 1);

            for (int i = 0; i < m_nFeats; i++)
                vec.set(i, m_random.nextGaussian());

            m_wordFeats.add(vec);
        }

        return this;
    }

    @Override
    public float[] getWordVector(String word) {
        int index = getIndex(word);

        // A word that is not in the vocabulary gives null rather than a vector.
        if (index == -1)
            return null;

        return ArrayUtils.toFloat(m_wordFeats.get(index).data);
    }

    /**
     * Reads the options, then builds and trains the model, optionally normalizes it, and saves it.
     * An interruption or a save error exits with status 1.
     */
    public static void main(String[] args) {

        ConfigUtil config = ConfigUtil.LoadFromArgs(args);
        String sCorpus = config.getString("train", "", true);
        String sOutput = config.getString("output", "", true);
        Word2Vec.Format format = config.getEnum("format", Word2Vec.Format.txt);
        boolean bHelp = config.getBoolean("help");
        double dSample = config.getDouble("sample", 0);
        int iThreads = config.getInt("threads", 1);
        int iSize = config.getInt("size", 200);
        int iWindow = config.getInt("window", 5);
        int iMinCount = config.getInt("min-count", 5);
        double dAlpha = config.getDouble("alpha", 0.025);
        boolean bNormalize = config.getBoolean("normalize");

        config.doneCollectingOptions(bHelp);

        Word2Vec w2v = Word2Vec.builder().set_size(iSize).set_sample(dSample)
                .set_threads(iThreads).set_initialAlpha(dAlpha)
                .set_window(iWindow).set_minCount(iMinCount).build();

        try {
            w2v.train(sCorpus);
        } catch (InterruptedException e) {
            Word2Vec.log.error("Threaded training interrupted", e);
            System.exit(1);
        }

        if (bNormalize)
            w2v.normalizeVectors();

        try {
            // Any format other than cbin, jbin or tp is saved as text.
            if (format == Word2Vec.Format.cbin)
                w2v.saveCBinVectors(sOutput);
            else if (format == Word2Vec.Format.jbin)
                w2v.saveJavaBinVectors(sOutput);
            else if (format == Word2Vec.Format.tp)
                w2v.savePackedVectors(sOutput);
            else
                w2v.saveTxtVectors(sOutput);
        } catch (IOException e) {
            // Save errors are logged and main exits with a failure status.
            Word2Vec.log.error(String.format(
                    "Error saving to file %s with format %s", sOutput, format),
                    e);
            System.exit(1);
        }
    }

    @Override
    public Vocabulary<String> voc() {
        return m_voc;
    }

    @Override
    public int getDimension() {
        return m_nFeats;
    }
}
