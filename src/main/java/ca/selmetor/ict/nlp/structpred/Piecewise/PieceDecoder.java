package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.ILearner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Scores and decodes a boolean label plus a latent filter per pattern, and turns examples into
 * weighted training points. Each non-NONE filter owns a feature block of width m_iNumFeats.
 */
public class PieceDecoder
{
  // The number of latent filters
  int m_iNumLat;

  /**
   * Width of one filter's feature block. Blocks stay disjoint only if this exceeds every token
   * feature index and the pair vocabulary size.
   */
  int m_iNumFeats;

  // The costs of false negatives (symmetric)
  double m_dFalseNegCost;
  
  // Token based features not dependent on latent variable
  List<IFeatures> m_lTokFeats;
  
  // Current set weight vector (or matching vector)
  ILearner m_wv;
  
  // for assigning random tokens
  Random m_rand;
  
  // For pair features
  Vocabulary<String> m_pairFeatVoc;
  
  // FLAGS
  // ----------------------------

  boolean m_includeNone = false;

  boolean m_includeLinear = true;

  boolean m_includePair = false;

  boolean m_splitNegs = false;
  
  

  public PieceDecoder(int iNumLat, int iNumFeats, double dFalseNegCost, List<IFeatures> lTokFeats, ILearner wv, Random rand)
  {
    m_iNumLat = iNumLat;
    m_iNumFeats = iNumFeats;
    m_dFalseNegCost = dFalseNegCost;

    m_lTokFeats = lTokFeats;
    m_wv = wv;

    m_rand = rand;

    // Copy the correct filters
    m_allFilters = new ArrayList<PieceFilt>();
    // The flags are field initialisers, so they are set before this runs. Changing them after
    // construction does not change m_allFilters. The sublist drops the first and last enum
    // constants.
    if (m_includeLinear)
      m_allFilters.addAll(Arrays.asList(PieceFilt.values()).subList(1,
          PieceFilt.values().length - 1));

    if (m_includePair)
      m_allFilters.add(PieceFilt.PAIR);

    // Note we rely on fixed alphabet
    m_pairFeatVoc = new Vocabulary<String>();
    // Insertion order fixes BIAS at index 0 and LEN at 1, which getFeatures uses as literal
    // indices. The 46 tags give 2 + 46*46*2 = 4234 entries.
    m_pairFeatVoc.lookupIndex("BIAS");
    m_pairFeatVoc.lookupIndex("LEN");
    for (String sPos1 : AllPos)
      for (String sPos2 : AllPos)
        for (String sPos3 : Arrays.asList("<", ">"))
          m_pairFeatVoc.lookupIndex(sPos1 + ":" + sPos2 + ":" + sPos3);

    m_pairFeatVoc.stopGrowth();

  }
  
  /**
   * Builds the same alphabet as the constructor in the same order, so indices agree only while
   * both loops stay identical.
   */
  public static IVocab<String> getVoc()
  {
    Vocabulary<String> voc = new Vocabulary<String>();
    
    voc.lookupIndex("BIAS");
    voc.lookupIndex("LEN");
    for (String sPos1 : AllPos)
      for (String sPos2 : AllPos)
        for (String sPos3 : Arrays.asList("<", ">"))
          voc.lookupIndex(sPos1 + ":" + sPos2 + ":" + sPos3);
    
    voc.stopGrowth();
    
    return voc;
  }

  /**
   * A false positive costs 1 and a false negative costs m_dFalseNegCost.
   */
  public double loss(boolean y, boolean ybar)
  {
    // If positive- non-labeled is worse
    if (y == ybar)
      return 0.0;
    else if (!y && ybar)
      return 1.0;

    // otherwise (ie y is true, and ybar false)
    else
      return m_dFalseNegCost;
  }

  // Potential loss- if we think the label is this
  public double potentialLoss(boolean y)
  {
    // Cost paid if the true label is y and the opposite is predicted.
    if (!y)
      return 1.0;
    else
      return m_dFalseNegCost;
  }

  // ************************************************************
  // General interface for paring labels, features, costs etc
  // ************************************************************

  // Initializes the latent variable, to something random among the "best"
  // (ie with least cost for positve examples)
  public PieceLatent initLatent(PieceExample ex)
  {
    if (!ex.y())
      return new PieceLatent(PieceFilt.NONE);
    else
    {
      List<PieceFilt> validGoldZ = getValidGoldZs(ex.m_validGoldZs);
        
      // An empty valid list makes nextInt throw IllegalArgumentException.
      int iFilt = m_rand.nextInt(validGoldZ.size());
      PieceFilt f = validGoldZ.get(iFilt);
      if (f != PieceFilt.ROOT)
        return new PieceLatent(f);
      else
      {
        // The ROOT latent is pinned to the gold root rather than drawn at random.
        int iRoot = ex.goldRoot();
        return new PieceLatent(f, iRoot);
      }
    }
  }

  // Infers the best value for latent variable
  public PieceLatent inferLatent(PieceExample ex)
  {
    if (!ex.y())
      return new PieceLatent(PieceFilt.NONE);
    else
    {
      // Starting at negative infinity means any applicable gold filter wins. The result is NONE,
      // tripping the assert, only when none applies.
      PieceExample toRet = searchLatent(Double.NEGATIVE_INFINITY, ex.x(),
          getValidGoldZs(ex.m_validGoldZs), ex.goldRoot());
      assert(toRet.z().filt != PieceFilt.NONE);
      return toRet.z();
    }
  }

  // For predicting labels of unlabelled structures. This finds the best score,
  // including the null
  // score.
  public PieceExample classifyStructExample(PiecePattern x)
  {
    // The NONE score is the threshold a latent filter must strictly exceed to predict true.
    // Without m_includeNone it is the score of the empty vector.
    double dNoneScore = m_wv.score(getFeatures(x, false,
        new PieceLatent(PieceFilt.NONE)));

    return searchLatent(dNoneScore, x);
  }
  
  // For predicting with non-0 bias.
  public PieceExample classifyStructExample(PiecePattern x, double dBias)
  {
    double dNoneScore = m_wv.score(getFeatures(x, false,
        new PieceLatent(PieceFilt.NONE)));

    // A positive dBias raises the bar for predicting true.
    return searchLatent(dNoneScore + dBias, x);
  }

  // This finds of the constraint which complains the most when comparing
  // hattach, with the gold latent value.
  public PieceExample findMostViolatedConstriant(PiecePattern x, boolean y,
      PieceLatent z)
  {
    // A true example is violated by the negative, and a false one by its best positive, or its
    // fixed active latent when one is set.
    if (y)
      return new PieceExample(x, false, new PieceLatent(PieceFilt.NONE));
    else
    {
      if (z == null)
        return searchLatent(Double.NEGATIVE_INFINITY, x);
      else
        return new PieceExample(x, true, z);
    }
  }

  public PieceDecLossSum getLossSuml(PieceExample exGold)
  {
    // Gold part
    IFeatures fvGold = getFeatures(exGold.x(), exGold.y(), exGold.z());
    double scoreGold = weights().score(fvGold);

    // resp part
    PieceExample dResp = findMostViolatedConstriant(exGold.x(), exGold.y(), exGold.activeZ());
    IFeatures fvResp = getFeatures(dResp.x(), dResp.y(), dResp.z());
    double scoreResp = weights().score(fvResp);

    return new PieceDecLossSum(new PieceDecEntry(scoreGold, fvGold, exGold),
        new PieceDecEntry(scoreResp, fvResp, dResp));
  }

  // For getting the index over tokens for this decision
  public int getTokenIndex(PiecePattern x, boolean y, PieceLatent z)
  {
    if (!y)
    {
      assert false : "Token not defined for false";
      return -1;
    }
    
    if (z.filt == PieceFilt.PAIR)
    {
      assert false : "Token not defined for pair";
      return -1;
    }
    
    
    // Must agree with getFeatures, since assignCosts buckets by this index. A -1 result would
    // index rgPosBundles out of bounds.
    if (z.filt == PieceFilt.NAH)
      return x.head();
    else if (z.filt == PieceFilt.HTOL || z.filt == PieceFilt.HTOR
        || z.filt == PieceFilt.HTOL1 || z.filt == PieceFilt.HTOR1
        || z.filt == PieceFilt.HTOL5 || z.filt == PieceFilt.HTOR5)
      return x.mod();
    else if (z.filt == PieceFilt.ROOT)
      return z.tok;
    else
    {
      assert false : "Token not defined for true, non-pair weirdo state";
      return -1;
    }
  }

  // Compute raw feature vector
  public IFeatures getFeatures(PiecePattern x, boolean y, PieceLatent z)
  {
    // What is the mod of the feature expansion
    int iFeatMod = z.filt.ordinal() - 1;

    // False: Only found in the 'no' case.
    if (!y)
    {
      assert (z.filt == PieceFilt.NONE); // Sanity check

      if (m_includeNone)
      {
        // Guaranteed to be last block
        iFeatMod = PieceFilt.values().length - 1;
        
        int iPairPlusDist = m_pairFeatVoc.lookupIndex(x.pairSig());
        int iDist = x.dist();
        // LEN is given value 0; the tag-pair entry carries the distance as its value.
        IFeatures fvBase = new IntFeatures(new int[] { 0, 1, iPairPlusDist },
            new double[] { 1, 0, iDist }, 3);

        return new IntFeatures(fvBase, (iFeatMod * m_iNumFeats));
      }
      else
        return m_fvEmpty;
    }

    // A pair feature. Interesting.
    else if (z.filt == PieceFilt.PAIR)
    {
      int iPairPlusDist = m_pairFeatVoc.lookupIndex(x.pairSig());
      int iDist = x.dist();
      IFeatures fvBase = new IntFeatures(new int[] { 0, 1, iPairPlusDist },
          new double[] { 1, 0, iDist }, 3);

      // For example, ordinal 3 with m_iNumFeats 1000 gives offset 2000.
      return new IntFeatures(fvBase, (iFeatMod * m_iNumFeats));
    }
    else
    {
      // Sanity
      assert iFeatMod >= 0;

      // True: Feature expansion depend on token, and unabashedly mod
      // Which token is picking up the feature depends on the latent variable
      IFeatures fvBase;
      if (z.filt == PieceFilt.NAH)
        fvBase = m_lTokFeats.get(x.head());
      else if (z.filt == PieceFilt.HTOL || z.filt == PieceFilt.HTOR
          || z.filt == PieceFilt.HTOL1 || z.filt == PieceFilt.HTOR1
          || z.filt == PieceFilt.HTOL5 || z.filt == PieceFilt.HTOR5)
        fvBase = m_lTokFeats.get(x.mod());
      else if (z.filt == PieceFilt.ROOT)
        fvBase = m_lTokFeats.get(z.tok);
      else
      {
        fvBase = m_fvEmpty;
        assert(false);
      }

      return new IntFeatures(fvBase, (iFeatMod * m_iNumFeats));
    }

  }

  // **********************************************
  // ONY DECODING RELATED INTERFACES FROM HERE
  // **********************************************
  
  // The filters to use
  List<PieceFilt> m_allFilters;
  
  // How to find the best setting of latents for a pattern
  private PieceExample searchLatent(double dMaxInit, PiecePattern x)
  {
    return searchLatent(dMaxInit, x, m_allFilters, -1);
  }
  
  private boolean checkFilterReqs(PieceFilt f, PiecePattern x)
  {
    // ROOT never passes here, so callers send it to the per-token branch. PAIR always passes.
    return 
      (f == PieceFilt.NAH && x.head() != -1)
      || (f == PieceFilt.HTOL && x.head() > x.mod())
      || (f == PieceFilt.HTOR && x.head() < x.mod())
      || (f == PieceFilt.HTOL1 && x.head() != x.mod() - 1)
      || (f == PieceFilt.HTOR1 && x.head() != x.mod() + 1)
      || (f == PieceFilt.HTOL5 && (x.head() > x.mod() || x.mod() - x.head() > 5))
      || (f == PieceFilt.HTOR5 && (x.head() < x.mod() || x.head() - x.mod() > 5))
      || (f == PieceFilt.PAIR);
  }
  
  /**
   * Strict > keeps the earlier candidate on ties, so toSearch order matters. If nothing beats
   * dMaxInit the result is (x, false, NONE). An iTrueRoot of -1 means every root in x.roots() is
   * tried.
   */
  private PieceExample searchLatent(double dMaxInit, PiecePattern x, List<PieceFilt> toSearch, int iTrueRoot)
  {
    boolean yret = false;
    PieceLatent zret = new PieceLatent(PieceFilt.NONE);

    double dMaxScore = dMaxInit;
    
    for (PieceFilt f : toSearch)
    {
      // Right now we never searvh here
      assert (f != PieceFilt.NONE);
      
      // Have to go true
      boolean ybar = true;

      // If it is not an assignable filter, we just add it
      if (checkFilterReqs(f, x))
      {
        PieceLatent zbar = new PieceLatent(f);
        double dScore = m_wv.score(getFeatures(x, ybar, zbar));

        if (dScore > dMaxScore)
        {
          yret = ybar;
          zret = zbar;
          dMaxScore = dScore;
        }
      }
          
      // Otherwise we need to search through possible tokens
      else if (f == PieceFilt.ROOT)
      {
        if (iTrueRoot == -1)
        {
          for (int iRoot : x.roots())
          {
            PieceLatent zbar = new PieceLatent(f, iRoot);
            double dScore = m_wv.score(getFeatures(x, ybar, zbar));
  
            if (dScore > dMaxScore)
            {
              yret = ybar;
              zret = zbar;
              dMaxScore = dScore;
            }
          }
        }
        else
        {
          PieceLatent zbar = new PieceLatent(f, iTrueRoot);
          double dScore = m_wv.score(getFeatures(x, ybar, zbar));

          if (dScore > dMaxScore)
          {
            yret = ybar;
            zret = zbar;
            dMaxScore = dScore;
          }
        }
      }
    }

    return new PieceExample(x, yret, zret);
  }

  // Getter for the weights
  public ILearner weights()
  {
    return m_wv;
  }


  // *********************************
  // UTILITY STUFF USED
  // *********************************

  // Common code for getting possible index of roots for a label
  public static List<Integer> possibleRoots(int iMod, int iHead, int iOffset,
      boolean[] rgbPosRoots)
  {
    List<Integer> toRet = new ArrayList<Integer>();

    // All possibles
    if (iHead == -1)
    {
      // With no head, every flagged position except the modifier qualifies.
      for (int i = 0; i < rgbPosRoots.length; i++)
        if (rgbPosRoots[i] && i != iMod)
          toRet.add(i + iOffset);
    }

    // Only something between
    else
    {
      int iStart = Math.min(iMod, iHead);
      int iEnd = Math.max(iMod, iHead);
      // Only positions strictly between modifier and head qualify. For example, mod 2 and head 6
      // checks 3, 4 and 5, each shifted by iOffset.
      for (int i = iStart + 1; i < iEnd; i++)
        if (rgbPosRoots[i])
          toRet.add(i + iOffset);
    }

    return toRet;
  }

  // ***********************************
  // COMMON UTILITY FUNCTIONS NEEDED
  // FOR LATENT TRAINING
  // ***********************************

  // Assume known token is tok, this is attempting to show
  // whatever is necessary for training latents
  public PieceLatent[] getActiveFilters(PieceExample inst)
  {
    // Order is relied on: for positives the gold latent is element 0, which assignCosts reads as
    // filts[0]. For negatives NONE comes first.
    List<PieceLatent> toRet = new ArrayList<PieceLatent>();
    
    if (!inst.y())
    {
      toRet.add(new PieceLatent(PieceFilt.NONE));

      PiecePattern x = inst.x();
      // With no fixed active latent, a negative lists every applicable latent setting as a
      // competitor.
      if (inst.activeZ() == null)
      {
        // Otherwise we need to search through possible tokens
        for (PieceFilt f : m_allFilters)
        {
          // If it is not an assignable filter, we just add it
          if (checkFilterReqs(f, x))
          {
            toRet.add(new PieceLatent(f));
          }
          
          // Otherwise we need to search through possible tokens
          else if (f == PieceFilt.ROOT)
          {
            for (int iRoot : x.roots())
              toRet.add(new PieceLatent(f, iRoot));
          }
        }
      }
      else
        toRet.add(inst.activeZ());
    }
    else
    {
      toRet.add(inst.z());
      toRet.add(new PieceLatent(PieceFilt.NONE));
    }


    return toRet.toArray(new PieceLatent[toRet.size()]);
  }
  
  private List<PieceFilt> getValidGoldZs(PieceFilt[] rgfExFilts)
  {
    List<PieceFilt> validGold = new ArrayList<PieceFilt>();
    if (m_includeLinear)
      validGold.addAll(Arrays.asList(rgfExFilts));
    if (m_includePair)
      validGold.add(PieceFilt.PAIR);
    
    return validGold;
  }
  

  /**
   * lTrain is cleared and refilled. Each point's index is its position in lTrain, so the returned
   * costs line up with it. iNumToks must exceed every token index and iNumLat every filter ordinal
   * minus one.
   */
  public PieceIndexCost assignCosts(Iterable<PieceExample> examples, boolean bRandInit, int iNumToks, 
      int iNumLat, double dPosCost, List<PieceExample> lTrain)
  {
    // keep track of read in examples for printing
    int iRead = 0;

    // Reinitialize examples
    lTrain.clear();

    // For tabulating frequencies of filter assignments
    Counter<PieceFilt> counter = new Counter<PieceFilt>();

    // Tabulate repeats
    Counter<Integer> repCounter = new Counter<Integer>();
    
    // The only positVe examples we need
    PieceExample[][] rgPosBundles = new PieceExample[iNumToks][iNumLat];

    // Split negatives are bundled apart from positives
    PieceExample[][] rgNegBundles = new PieceExample[iNumToks][iNumLat];
    
    // Lets get to it
    for (PieceExample ex : examples)
    {
      iRead++;
      
      // Instantiating/learning the latents
      if (bRandInit)
        ex.setLatent(initLatent(ex));
      else
        ex.setLatent(inferLatent(ex));
      
      // Counts the latent chosen for every example, including NONE for negatives.
      counter.increment(ex.z().filt);

      // Note: We need to rainidex the ones here
      PieceLatent filts[] = getActiveFilters(ex);

      // -- Negatives- depends on if we are splitting or not
      if (!ex.y())
      {
        // No negative splitting, just reindex the examples
        if (!m_splitNegs)
        {
          ex.setIndex(lTrain.size());
          lTrain.add(ex);
        }

        // Random splitting of deactivateds
        // Here we need a bit of work to double check reindexing positives
        else
        {
          // Split new examples
          for (PieceExample split : splitNeg(ex))
          {
            int iTok = getTokenIndex(ex.x(), split.activeZ().impliesLabel(), split.activeZ());
            int iFilt = split.activeZ().filt.ordinal() - 1;
            
            // Split negatives have their own bundle table, apart from positives. The first example
            // seen for a token and filter represents it, and later ones only add to its count.
            PieceExample pex = rgNegBundles[iTok][iFilt];
            if (pex == null)
            {
              pex = split;
              pex.setIndex(lTrain.size());
              lTrain.add(pex);
              rgNegBundles[iTok][iFilt] = pex;
            }

            repCounter.increment(pex.index());
          }
        }
      }
      // Positives- check to see what we already have
      else
      {
        int iTok = getTokenIndex(ex.x(), filts[0].impliesLabel(), filts[0]);
        int iFilt = filts[0].filt.ordinal() - 1;
            
        PieceExample pex = rgPosBundles[iTok][iFilt];
        if (pex == null)
        {
          pex = ex;
          pex.setIndex(lTrain.size());
          lTrain.add(pex);
          rgPosBundles[iTok][iFilt] = pex;
        }

        repCounter.increment(pex.index());
      }
    }
    
    // And we count
    for (PieceFilt p : PieceFilt.values())
      System.err.printf("%s : %1.1f  ", p, 100.0*counter.count(p)/counter.total());
    System.err.println();
    
    // --- Differentially cost repeats and positives
    List<Double> lCosts = new ArrayList<Double>();
    for (PieceExample pex : lTrain)
    {
      // Unsplit negatives never touch repCounter, so their count is 0 and their cost 1.0.
      int iCnt = repCounter.count(pex.index());
      
      // Note- should only happen for the NONE latent real training examples,
      // when we are NOT splitting.
      if (iCnt == 0)
        lCosts.add(1.0);
      
      // Either reapeated positive, or a penalty for negative
      else if (pex.y())
        lCosts.add(iCnt * dPosCost);
      else
        lCosts.add((double) iCnt);
    }

    System.err.printf("Read %s examples, generated %s training points%n", iRead, lTrain.size());
    
    return new PieceIndexCost(lCosts);
  }

  /**
   * Yields one copy of the example per non-NONE active latent, keeping x, y and z and setting that
   * latent as active.
   */
  private List<PieceExample> splitNeg(PieceExample ex)
  {
    List<PieceExample> toRet = new ArrayList<PieceExample>();

    for (PieceLatent l : getActiveFilters(ex))
      if (!l.filt.equals(PieceFilt.NONE))
        toRet.add(new PieceExample(ex.x(), ex.y(), ex.z(), l));

    return toRet;
  }
  
  /**
   * Order fixes the pair vocabulary indices; reordering or adding tags shifts every pair feature.
   */
  public static String[] AllPos = {"#", "$", "''", ",", ".", ":", "CC", "CD",
    "DT", "EX", "FW", "IN", "JJ", "JJR", "JJS", "LRB", "LS", "MD", "NN", "NNP",
    "NNPS", "NNS", "PDT", "POS", "PRP", "PRP$", "RB", "RBR", "RBS", "ROOT",
    "RP", "RRB", "SYM", "TO", "UH", "VB", "VBD", "VBG", "VBN", "VBP", "VBZ",
    "WDT", "WP", "WP$", "WRB", "``"};


  
  
  // Empty feature vector is cool
  IFeatures m_fvEmpty = new IntFeatures();


}
