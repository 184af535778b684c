package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairSndComparer;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A split-head CFG whose productions are hyperedge signatures ("parent child child", or
 * "parent word" for a terminal) and whose tags carry latent splits, learnt with split-merge EM.
 * Each production holds log counts (after normalize, log probabilities of its children and
 * middle split given the parent and its splits) for every split combination.
 */
public class Grammar implements Serializable {
	private static final long serialVersionUID = 1L;
	static final String UNK = "*UNK*";
	// Weight of the mean over sibling splits in smoothing
	static final double SMOOTH = 0.01;
	// Relative random change given to each half of a split production
	static final double NOISE = 0.01;
	
	Map<String,Integer> m_splitCnt = new HashMap<String,Integer>();
	Map<String,SplitProd> m_prods = new HashMap<String,SplitProd>();
	Random m_rand = new Random(1);
	
	public int splitCount(String sTag) {
		if (sTag.isEmpty())	return 1;
		Integer iCnt = m_splitCnt.get(sTag);
		return (iCnt == null) ? 1 : iCnt;
	}
	
	private void addTag(String sTag) {
		if (!sTag.isEmpty() && !m_splitCnt.containsKey(sTag))
			m_splitCnt.put(sTag, 1);
	}
	
	/**
	 * Creates an empty (log zero) production for the edge, with the parent's left and right tags
	 * and the middle tag its two children share.
	 */
	private SplitProd newProd(String sSig, IHyperEdge<CfgEI> he) {
		NonTerm ntParent = new NonTerm(he.parent());
		String sMid = "";
		if (he.childCount() == 2) {
			NonTerm ntLeft = new NonTerm(he.children().get(0));
			NonTerm ntRight = new NonTerm(he.children().get(1));
			sMid = ntLeft.rightTag.isEmpty() ? ntRight.leftTag : ntLeft.rightTag;
		}
		addTag(ntParent.leftTag);
		addTag(ntParent.rightTag);
		addTag(sMid);
		SplitProd sp = new SplitProd(sSig, ntParent.leftTag, sMid, ntParent.rightTag, 
				splitCount(ntParent.leftTag), splitCount(ntParent.rightTag), splitCount(sMid), Double.NEGATIVE_INFINITY);
		sp.m_terminal = he.isTerminal();
		return sp;
	}
	
	/**
	 * Counts every edge of the hypergraph once, spread evenly over its splits.
	 */
	public void collectProds(HyperGraph<CfgEI> hg) {
		for (IHyperEdge<CfgEI> he : hg.edges()) {
			String sSig = he.sig();
			SplitProd sp = m_prods.get(sSig);
			if (sp == null) {
				sp = newProd(sSig, he);
				m_prods.put(sSig, sp);
			}
			double dCnt = -Math.log(sp.leftCnt() * sp.rightCnt() * sp.midCnt());
			for (double[][] rgd2 : sp.m_splits)
				for (double[] rgd : rgd2)
					for (int i = 0; i < rgd.length; i++)
						rgd[i] = MathUtils.log_add(rgd[i], dCnt);
		}
	}
	
	/**
	 * Adds expected counts of a production (as scored by SplitInsideOutside).
	 */
	public void collectProds(SplitProd spCnt) {
		SplitProd sp = m_prods.get(spCnt.sig());
		if (sp == null) {
			addTag(spCnt.leftTag());
			addTag(spCnt.midTag());
			addTag(spCnt.rightTag());
			sp = new SplitProd(spCnt, Double.NEGATIVE_INFINITY);
			m_prods.put(sp.sig(), sp);
		}
		sp.logAppend(spCnt);
	}
	
	private Map<String,List<SplitProd>> byParent() {
		Map<String,List<SplitProd>> mProds = new HashMap<String,List<SplitProd>>();
		for (SplitProd sp : m_prods.values()) {
			List<SplitProd> lsp = mProds.get(sp.parent());
			if (lsp == null) {
				lsp = new ArrayList<SplitProd>();
				mProds.put(sp.parent(), lsp);
			}
			lsp.add(sp);
		}
		return mProds;
	}
	
	/**
	 * Turns counts into log probabilities of each production and middle split given its parent
	 * and the parent's splits.
	 */
	public void normalize() {
		for (List<SplitProd> lsp : byParent().values()) {
			SplitProd spFirst = lsp.get(0);
			double[][] rgdTotal = new double[spFirst.leftCnt()][spFirst.rightCnt()];
			for (double[] rgd : rgdTotal)
				java.util.Arrays.fill(rgd, Double.NEGATIVE_INFINITY);
			for (SplitProd sp : lsp)
				for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++)
					for (int iRight = 0; iRight < sp.rightCnt(); iRight++)
						for (int iMid = 0; iMid < sp.midCnt(); iMid++)
							rgdTotal[iLeft][iRight] = MathUtils.log_add(rgdTotal[iLeft][iRight], sp.m_splits[iLeft][iRight][iMid]);
			for (SplitProd sp : lsp)
				for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++)
					for (int iRight = 0; iRight < sp.rightCnt(); iRight++)
						for (int iMid = 0; iMid < sp.midCnt(); iMid++)
							if (!Double.isInfinite(rgdTotal[iLeft][iRight]))
								sp.m_splits[iLeft][iRight][iMid] -= rgdTotal[iLeft][iRight];
		}
	}
	
	/**
	 * Mixes every probability with the means over the splits of its parent, half from the pair
	 * made by the last split and half from all splits, as in hierarchical smoothing.
	 */
	public void hierSmooth() {
		smooth(false);
	}
	
	/**
	 * Mixes every probability with the mean over all splits of its parent.
	 */
	public void flatHierSmooth() {
		smooth(true);
	}
	
	private void smooth(boolean bFlat) {
		for (SplitProd sp : m_prods.values()) {
			double[][][] rgdOld = sp.m_splits;
			double[][][] rgdNew = new double[sp.leftCnt()][sp.rightCnt()][sp.midCnt()];
			double[] rgdFlatMean = new double[sp.midCnt()];
			for (int iMid = 0; iMid < sp.midCnt(); iMid++)
				rgdFlatMean[iMid] = mean(rgdOld, 0, sp.leftCnt(), 0, sp.rightCnt(), iMid);
			for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++) {
				int iLeftLo = iLeft & ~1;
				int iLeftHi = Math.min(sp.leftCnt(), iLeftLo + 2);
				for (int iRight = 0; iRight < sp.rightCnt(); iRight++) {
					int iRightLo = iRight & ~1;
					int iRightHi = Math.min(sp.rightCnt(), iRightLo + 2);
					for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
						double dMean = rgdFlatMean[iMid];
						if (!bFlat)
							dMean = (dMean + mean(rgdOld, iLeftLo, iLeftHi, iRightLo, iRightHi, iMid)) / 2;
						rgdNew[iLeft][iRight][iMid] = Math.log((1 - SMOOTH) * Math.exp(rgdOld[iLeft][iRight][iMid]) + SMOOTH * dMean);
					}
				}
			}
			sp.m_splits = rgdNew;
		}
	}
	
	private static double mean(double[][][] rgd, int iLeftLo, int iLeftHi, int iRightLo, int iRightHi, int iMid) {
		double dMean = 0;
		for (int l = iLeftLo; l < iLeftHi; l++)
			for (int r = iRightLo; r < iRightHi; r++)
				dMean += Math.exp(rgd[l][r][iMid]);
		return dMean / ((iLeftHi - iLeftLo) * (iRightHi - iRightLo));
	}
	
	/**
	 * Splits every tag in two. A production's parent splits copy the old values; the middle split
	 * it introduces shares the old probability between the halves. A little noise breaks the
	 * symmetry.
	 */
	public void split() {
		for (String sTag : new ArrayList<String>(m_splitCnt.keySet()))
			m_splitCnt.put(sTag, 2 * m_splitCnt.get(sTag));
		
		for (SplitProd sp : m_prods.values()) {
			double[][][] rgdOld = sp.m_splits;
			double[][][] rgdNew = new double[splitCount(sp.leftTag())][splitCount(sp.rightTag())][splitCount(sp.midTag())];
			int iLeftDiv = rgdNew.length / rgdOld.length;
			int iRightDiv = rgdNew[0].length / rgdOld[0].length;
			int iMidDiv = rgdNew[0][0].length / rgdOld[0][0].length;
			for (int iLeft = 0; iLeft < rgdNew.length; iLeft++)
				for (int iRight = 0; iRight < rgdNew[0].length; iRight++)
					for (int iMid = 0; iMid < rgdNew[0][0].length; iMid++)
						rgdNew[iLeft][iRight][iMid] = rgdOld[iLeft/iLeftDiv][iRight/iRightDiv][iMid/iMidDiv] 
								- Math.log(iMidDiv) + Math.log(1 + NOISE * (2 * m_rand.nextDouble() - 1));
			sp.m_splits = rgdNew;
		}
	}
	
	/**
	 * A grammar with the same productions and splits and all counts zero.
	 */
	public Grammar blankCopy() {
		Grammar g = new Grammar();
		g.m_splitCnt.putAll(m_splitCnt);
		g.m_rand = m_rand;
		for (SplitProd sp : m_prods.values())
			g.m_prods.put(sp.sig(), new SplitProd(sp, Double.NEGATIVE_INFINITY));
		return g;
	}
	
	/**
	 * Merges back half of the split pairs (2k, 2k+1) of all tags: those whose merge loses the
	 * least likelihood on the hypergraphs, estimated at each word's left-half terminal from its
	 * inside and outside scores. Parent splits are averaged by their expected frequency, middle
	 * splits summed.
	 */
	public void merge(Iterable<HyperGraph<CfgEI>> hgs) {
		Map<String,double[]> mFreq = new HashMap<String,double[]>();
		List<String> lsTags = new ArrayList<String>();
		List<double[]> lrgdIn = new ArrayList<double[]>();
		List<double[]> lrgdOut = new ArrayList<double[]>();
		List<Double> ldTotal = new ArrayList<Double>();
		
		for (HyperGraph<CfgEI> hg : hgs) {
			SplitInsideOutside sio = new SplitInsideOutside(hg, this);
			double dTotal = sio.scoreEdges().insideProb();
			if (Double.isInfinite(dTotal))	continue;
			for (HyperNode<CfgEI> hn : hg.nodes()) {
				if (hn.edges().isEmpty() || !hn.firstEdge().isTerminal())	continue;
				NonTerm nt = new NonTerm(hn);
				if (nt.rightTag.isEmpty())	continue;
				double[] rgdIn = sio.m_inChart[hn.index()].splits()[0];
				double[] rgdOut = sio.m_outChart[hn.index()].splits()[0];
				double[] rgdFreq = mFreq.get(nt.rightTag);
				if (rgdFreq == null) {
					rgdFreq = new double[rgdIn.length];
					mFreq.put(nt.rightTag, rgdFreq);
				}
				for (int i = 0; i < rgdIn.length; i++)
					rgdFreq[i] += Math.exp(rgdIn[i] + rgdOut[i] - dTotal);
				lsTags.add(nt.rightTag);
				lrgdIn.add(rgdIn);
				lrgdOut.add(rgdOut);
				ldTotal.add(dTotal);
			}
		}
		
		// Likelihood loss of merging each pair
		Map<String,double[]> mLoss = new HashMap<String,double[]>();
		for (Map.Entry<String,double[]> e : mFreq.entrySet())
			mLoss.put(e.getKey(), new double[e.getValue().length / 2]);
		for (int iOcc = 0; iOcc < lsTags.size(); iOcc++) {
			double[] rgdFreq = mFreq.get(lsTags.get(iOcc));
			double[] rgdLoss = mLoss.get(lsTags.get(iOcc));
			double[] rgdIn = lrgdIn.get(iOcc);
			double[] rgdOut = lrgdOut.get(iOcc);
			for (int iPair = 0; iPair < rgdLoss.length; iPair++) {
				int a = 2 * iPair, b = 2 * iPair + 1;
				double dPa = pairWeight(rgdFreq, a, b);
				double dScore = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < rgdIn.length; i++)
					if (i != a && i != b)
						dScore = MathUtils.log_add(dScore, rgdIn[i] + rgdOut[i]);
				dScore = MathUtils.log_add(dScore, 
						MathUtils.log_add(Math.log(dPa) + rgdIn[a], Math.log(1 - dPa) + rgdIn[b])
						+ MathUtils.log_add(rgdOut[a], rgdOut[b]));
				rgdLoss[iPair] += dScore - ldTotal.get(iOcc);
			}
		}
		
		List<Pair<Pair<String,Integer>,Double>> lPairs = new ArrayList<Pair<Pair<String,Integer>,Double>>();
		for (Map.Entry<String,double[]> e : mLoss.entrySet())
			for (int iPair = 0; iPair < e.getValue().length; iPair++)
				lPairs.add(Pair.of(Pair.of(e.getKey(), iPair), e.getValue()[iPair]));
		Collections.sort(lPairs, Collections.reverseOrder(new PairSndComparer<Pair<String,Integer>,Double>()));
		
		// Old split -> new split, and the weight of each old split within its new one
		Map<String,int[]> mMap = new HashMap<String,int[]>();
		Map<String,double[]> mWeight = new HashMap<String,double[]>();
		Map<String,boolean[]> mMerged = new HashMap<String,boolean[]>();
		for (int i = 0; i < lPairs.size() / 2; i++) {
			Pair<String,Integer> psi = lPairs.get(i).fst;
			if (!mMerged.containsKey(psi.fst))
				mMerged.put(psi.fst, new boolean[mLoss.get(psi.fst).length]);
			mMerged.get(psi.fst)[psi.snd] = true;
		}
		for (Map.Entry<String,boolean[]> e : mMerged.entrySet()) {
			int iCnt = splitCount(e.getKey());
			double[] rgdFreq = mFreq.get(e.getKey());
			int[] rgiMap = new int[iCnt];
			double[] rgdWeight = new double[iCnt];
			int iNew = 0;
			for (int i = 0; i < iCnt; i++) {
				rgdWeight[i] = 1.0;
				if (i % 2 == 1 && i/2 < e.getValue().length && e.getValue()[i/2]) {
					rgiMap[i] = iNew - 1;
					rgdWeight[i-1] = pairWeight(rgdFreq, i-1, i);
					rgdWeight[i] = 1 - rgdWeight[i-1];
				} else {
					rgiMap[i] = iNew++;
				}
			}
			mMap.put(e.getKey(), rgiMap);
			mWeight.put(e.getKey(), rgdWeight);
			m_splitCnt.put(e.getKey(), iNew);
			System.out.println("Merged " + e.getKey() + " from " + iCnt + " to " + iNew + " splits");
		}
		
		for (SplitProd sp : m_prods.values()) {
			int[] rgiLeft = mMap.get(sp.leftTag());
			int[] rgiRight = mMap.get(sp.rightTag());
			int[] rgiMid = mMap.get(sp.midTag());
			if (rgiLeft == null && rgiRight == null && rgiMid == null)	continue;
			double[] rgdLeftW = mWeight.get(sp.leftTag());
			double[] rgdRightW = mWeight.get(sp.rightTag());
			double[][][] rgdNew = new double[splitCount(sp.leftTag())][splitCount(sp.rightTag())][splitCount(sp.midTag())];
			for (double[][] rgd2 : rgdNew)
				for (double[] rgd : rgd2)
					java.util.Arrays.fill(rgd, Double.NEGATIVE_INFINITY);
			for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++)
				for (int iRight = 0; iRight < sp.rightCnt(); iRight++)
					for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
						int l = (rgiLeft == null) ? iLeft : rgiLeft[iLeft];
						int r = (rgiRight == null) ? iRight : rgiRight[iRight];
						int m = (rgiMid == null) ? iMid : rgiMid[iMid];
						double d = sp.m_splits[iLeft][iRight][iMid];
						if (rgdLeftW != null)	d += Math.log(rgdLeftW[iLeft]);
						if (rgdRightW != null)	d += Math.log(rgdRightW[iRight]);
						rgdNew[l][r][m] = MathUtils.log_add(rgdNew[l][r][m], d);
					}
			sp.m_splits = rgdNew;
		}
	}
	
	private static double pairWeight(double[] rgdFreq, int a, int b) {
		if (rgdFreq[a] + rgdFreq[b] == 0)	return 0.5;
		return rgdFreq[a] / (rgdFreq[a] + rgdFreq[b]);
	}
	
	/**
	 * For each split combination of the nonterminal, its k most likely productions (what follows
	 * the parent in the signature) with their probabilities.
	 */
	public List<List<Pair<String,Double>>> topKSplits(String sNT, int k) {
		List<SplitProd> lsp = byParent().get(sNT);
		List<List<Pair<String,Double>>> toRet = new ArrayList<List<Pair<String,Double>>>();
		if (lsp == null)	return toRet;
		for (int iLeft = 0; iLeft < lsp.get(0).leftCnt(); iLeft++) {
			for (int iRight = 0; iRight < lsp.get(0).rightCnt(); iRight++) {
				List<Pair<String,Double>> lsd = new ArrayList<Pair<String,Double>>();
				for (SplitProd sp : lsp) {
					double dScore = Double.NEGATIVE_INFINITY;
					for (int iMid = 0; iMid < sp.midCnt(); iMid++)
						dScore = MathUtils.log_add(dScore, sp.m_splits[iLeft][iRight][iMid]);
					lsd.add(Pair.of(sp.sig().substring(sNT.length() + 1), Math.exp(dScore)));
				}
				Collections.sort(lsd, Collections.reverseOrder(new PairSndComparer<String,Double>()));
				toRet.add(new ArrayList<Pair<String,Double>>(lsd.subList(0, Math.min(k, lsd.size()))));
			}
		}
		return toRet;
	}
	
	/**
	 * Log score of a production averaged over its parent splits (negative infinity if unknown).
	 */
	public double score(String sSig) {
		SplitProd sp = m_prods.get(sSig);
		if (sp == null)	return Double.NEGATIVE_INFINITY;
		return sp.logTotal() - Math.log(sp.leftCnt() * sp.rightCnt());
	}
	
	/**
	 * Score of the production parent -> left right over a span whose left, middle and right tags
	 * are given; an empty child symbol is left out (unary productions).
	 */
	public double score(String sParent, String sLeft, String sRight, String sLeftTag, String sMidTag, String sRightTag) {
		StringBuilder sb = new StringBuilder();
		sb.append(sLeftTag + "~" + sParent + "~" + sRightTag);
		if (!sLeft.isEmpty())
			sb.append(" " + sLeftTag + "~" + sLeft + "~" + sMidTag);
		if (!sRight.isEmpty())
			sb.append(" " + sMidTag + "~" + sRight + "~" + sRightTag);
		return score(sb.toString());
	}
	
	public SplitProd production(String sSig) {
		return m_prods.get(sSig);
	}
	
	/**
	 * The edge's production; a terminal with an unknown word falls back to its parent's unknown
	 * word production, if smoothing made one.
	 */
	public SplitProd production(IHyperEdge<CfgEI> he) {
		SplitProd sp = m_prods.get(he.sig());
		if (sp == null && he.isTerminal())
			sp = m_prods.get(he.parent().sig() + " " + UNK);
		return sp;
	}
	
	/**
	 * Moves the counts of every terminal production seen at most dThresh times (expected counts,
	 * so with a little tolerance) into its parent's unknown word production; returns how many
	 * productions were removed.
	 */
	public int simpleUnkSmooth(double dThresh) {
		List<SplitProd> lspRare = new ArrayList<SplitProd>();
		for (SplitProd sp : m_prods.values()) {
			if (sp.m_terminal && !sp.sig().equals(sp.parent() + " " + UNK) && Math.exp(sp.logTotal()) <= dThresh + 1e-6)
				lspRare.add(sp);
		}
		for (SplitProd sp : lspRare) {
			m_prods.remove(sp.sig());
			String sUnk = sp.parent() + " " + UNK;
			SplitProd spUnk = m_prods.get(sUnk);
			if (spUnk == null) {
				spUnk = new SplitProd(sp, Double.NEGATIVE_INFINITY);
				spUnk.m_sig = sUnk;
				m_prods.put(sUnk, spUnk);
			}
			spUnk.logAppend(sp);
		}
		return lspRare.size();
	}
	
	/**
	 * The split of the tag that best explains the word, from the left-half terminal production
	 * (or the unknown word production); 0 when neither exists.
	 */
	public int maxSplit(String sTag, String sWord) {
		SplitProd sp = m_prods.get("~LT~" + sTag + " " + sWord);
		if (sp == null)
			sp = m_prods.get("~LT~" + sTag + " " + UNK);
		if (sp == null)	return 0;
		int iBest = 0;
		double dBest = Double.NEGATIVE_INFINITY;
		for (int iRight = 0; iRight < sp.rightCnt(); iRight++) {
			double dScore = Double.NEGATIVE_INFINITY;
			for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++)
				for (int iMid = 0; iMid < sp.midCnt(); iMid++)
					dScore = MathUtils.log_add(dScore, sp.m_splits[iLeft][iRight][iMid]);
			if (dScore > dBest) {
				dBest = dScore;
				iBest = iRight;
			}
		}
		return iBest;
	}
	
	public List<String> sortedSigs() {
		List<String> ls = new ArrayList<String>(m_prods.keySet());
		Collections.sort(ls);
		return ls;
	}
	
	public void save(String sFileOut) {
        try (FileOutputStream fos = new FileOutputStream(sFileOut); ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(this);
            out.close();
        } catch(IOException ex) {
            System.err.println("Error saving grammar");
            ex.printStackTrace();
        }
	}
	
	public void load(String sFileIn) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sFileIn))) {
            Grammar g = (Grammar) in.readObject();
            in.close();
            m_splitCnt = g.m_splitCnt;
            m_prods = g.m_prods;
            m_rand = g.m_rand;
        } catch(IOException ex) {
            System.err.println("Error loading grammar");
            ex.printStackTrace();
        } catch(ClassNotFoundException ex) {
            ex.printStackTrace();
        }
	}
}
