/*
 * Predicts, for each event in a clinical document, its link to the admission or discharge time and
 * the relation (BEFORE, AFTER or OVERLAP), or EMPTY when the event has no such link. Training
 * turns every event into a multiclass bundle (gold class at label 0, every other class at label
 * 1). It splits documents into folds, trains an SVM per fold, writes predicted XML for each
 * held-out document and saves each fold's weights. At test time primeForTest must run before
 * testLinks so per-fold weights and the document-to-fold map exist; augmentTestDocs loads the
 * weights itself and adds predicted links in place. All features go through the single vocabulary
 * m_fvoc, which sizes the weight vectors and is passed to every weight save and load.
 */
package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.AlwaysOneCost;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrIntFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SecTimePredictor
{
  /**
   * Subdirectory name, resolved under the output prefix, for the per-fold model files; the
   * constructor replaces this default.
   */
  private String m_model_dir = "secmodels";
  private static final String XML_DIR = "xml";
  

  /**
   * Grows as features are extracted; train reads its size to dimension each fold's weight vector,
   * and saved or loaded weights are paired with it.
   */
  Vocabulary<String> m_fvoc = new Vocabulary<String>();
  IFeaturesFactory m_ff = new StrIntFeaturesFactory(m_fvoc, true);
  /**
   * Fixed seed, so the training shuffle order repeats from run to run.
   */
  Random m_rand = new Random( 1 );

  public SecTimePredictor( String model_dir )
  {
    m_model_dir = model_dir;
  }
  
  /**
   * Pairs one event's training bundle with its gold class and source; m_ys holds the gold class
   * first, followed by each alternative class.
   */
  private class Item
  {
    FlexMultiBundle m_bundle;
    List<Type> m_ys;
    Type m_y;
    Document.Extent m_extent;
    Document m_doc;
    
    public Item( FlexMultiBundle bundle, Type y, Collection<Type> ybar, Document.Extent E, Document doc )
    {
      m_y = y;
      m_ys = new ArrayList<Type>();
      m_ys.add( y );
      m_ys.addAll(ybar);
      m_bundle = bundle;
      m_extent = E;
      m_doc = doc;
    }
    
    public FlexMultiBundle bundle() { return m_bundle; }
    public Type y() { return m_y; }
    public Document doc() { return m_doc; }
    public Document.Extent extent() { return m_extent; }
  }
  
  
  
  /**
   * Sorts the events, then emits one "event||CLASS" line per event; an event with no SECTIME link
   * maps to a null link and so to EMPTY.
   */
  public  List<String> trainingStrings( Document doc )
  {
    List<String> toRet = new ArrayList<String>();
    
    Map<String,Document.TLink> eventToLink = buildSecTimeToEventMap( doc );

    List<Document.Event> events = new ArrayList<Document.Event>(doc.events());
    Collections.sort(events);
    
    for( Document.Event e : events )
    {
      Document.TLink link = eventToLink.get( e.id() );
      Type y =  getClass(link, doc);
   
      toRet.add( e.toString() + "||" + y.toString() );
    }
    
    return toRet;
  }
  
  
  /**
   * Null until primeForTest first runs; afterwards maps each document name to the fold that held
   * it out, with one weight vector per fold in m_weightsByFold.
   */
  Map<String,Integer> m_docToFold = null;
  List<IWeights> m_weightsByFold = null;
    
  /**
   * Only the first call loads anything; later calls do nothing, even with different arguments.
   * Folds are built with the same MakeFolds.make arguments used in train, and each model file is
   * found through modelName.
   */
  public void primeForTest( List<Document> docs, int iNumFolds, String sOutPrefix  )
  {
    if( m_docToFold == null )
    {
      m_docToFold = new HashMap<String,Integer>();
      m_weightsByFold = new ArrayList<IWeights>();
      File fSecModelDir = new File( sOutPrefix, m_model_dir );
      
      for( int iFold=0;iFold<iNumFolds;iFold++ )
      {
        
        MakeFolds.Instance<Document> lFold = MakeFolds.make(docs, iFold, iNumFolds, 0);
  
        IWeights wv = new SimpleWeights(new File( fSecModelDir, modelName(iFold)).getPath(), m_fvoc );
        m_weightsByFold.add(wv);
        
        for( Document d : lFold.lTest )
          m_docToFold.put( d.name(), iFold );
      }
    }
  }
  
  /**
   * Needs primeForTest first; with several folds the document's name must be in m_docToFold, or
   * unboxing its missing fold number throws.
   */
  public List<Pair<Document.TLink,Double>> testLinks( Document doc, String sOutPrefix )
  {
    List<Pair<Document.TLink,Double>> toRet = new ArrayList<Pair<Document.TLink,Double>>();
    
    IWeights wv = m_weightsByFold.get(0); // By default, use the first weight vector.
    
    if( m_weightsByFold.size() > 1 )
      wv = m_weightsByFold.get( m_docToFold.get( doc.name() ) );
    
    int iEventNo = 0;
    for( Document.Event e : doc.events() )
    {
      Pair<Type,List<Pair<Type,Double>>> o = classifyEvent(e, doc, wv );
      Type t = o.fst;
      
      if( t != Type.EMPTY ) // Special case: no TLink is legit output
      {
        // Turns the seven class scores into a softmax probability, accumulating the normaliser in
        // log space with log_add. For example, a score of 1.0 for the chosen class and 0.0 for the
        // other six gives dTotal = log(e + 6) ≈ 2.165 and dProb = e / 8.718 ≈ 0.312.
        double dTotal = Double.NEGATIVE_INFINITY;
        double dCat   = Double.NEGATIVE_INFINITY;
        
        for( Pair<Type,Double> pcd : o.snd )
        {
          dTotal = MathUtils.log_add(dTotal,pcd.snd);
          if( pcd.fst == t )
            dCat   = pcd.snd;
        }
        double dProb = Math.exp( dCat ) / Math.exp( dTotal );
        
        // iEventNo advances only when a link is emitted, so SECTIME ids number the predicted links
        // consecutively rather than the events.
        toRet.add( Pair.of( getTlink(iEventNo++,e,doc,t),dProb ) );
      
        
      }
    }
    
    return toRet;
  }
  
  /**
   * Loads each fold's saved model and adds predicted SECTIME links to the documents in place; an
   * EMPTY prediction adds nothing.
   */
  public void augmentTestDocs( List<Document> docs, int iNumFolds, String sOutPrefix )
  {
    
    File fSecModelDir = new File( sOutPrefix, m_model_dir );
    assert( fSecModelDir.exists() );
    
    for( int iFold=0;iFold<iNumFolds;iFold++ )
    {
      
      MakeFolds.Instance<Document> lFold = MakeFolds.make(docs, iFold, iNumFolds, 0);
      
      IWeights wv = new SimpleWeights(new File( fSecModelDir, modelName(iFold)).getPath(), m_fvoc );
      
      List<Document> toTest = lFold.lTest;
      
      if( iNumFolds == 1 )
      {
        assert( lFold.lTrain.size() == docs.size() );
        toTest = lFold.lTrain; // With a single fold, all documents are in the training portion.
      }
      
      for( Document d : toTest  )
      {
        int iEventNo = 0;
        for( Document.Event e : d.events() )
        {
          Type t = classifyEvent(e, d, wv).fst;
          if( t != Type.EMPTY ) // Special case: no TLink is legit output
          {
            d.addTlink( getTlink(iEventNo++,e,d,t) );
          }
        }
      }
      
    }
  }
  
  /**
   * Fold 2, for instance, gives "fold.2.model"; train saves under this name and both loaders read
   * it.
   */
  private String modelName( int iFold )
  {
    return "fold."+iFold+".model";
  }
  
  /**
   * Extracts every document's features before any fold trains, so the vocabulary is complete when
   * PrimalDual.SVM sizes the weight vector. The running index gives each event bundle a distinct
   * global index across documents.
   */
  public void train( Collection<Document> docs, double dC, int iNumFolds, String sOutPrefix  ) throws IOException
  {
    List< List<Item> > docBundles = new ArrayList< List<Item> >();
    int index = 0;
    for( Document d : docs )
    {
      List<Item> bundles = buildTrainingItemBundles(d, index);
      docBundles.add( bundles );
      index += bundles.size();
    }

    System.err.println( "Total feature size is " + m_fvoc.size() );

    int iAllRight = 0;
    int iAllTested = 0;

    File fSecModelDir = new File( sOutPrefix, m_model_dir );
    
    if( !fSecModelDir.exists() )
      fSecModelDir.mkdirs();
    
    File fOutDir = new File( sOutPrefix, XML_DIR );
    
    if( !fOutDir.exists() )
      fOutDir.mkdirs();
    
    Counter<String> errorTypes = new Counter<String>();
    for( int iFold=0;iFold<iNumFolds;iFold++ )
    {
      
      // Folds are made over whole documents' item lists, so all events of a document fall on the
      // same side of the split.
      MakeFolds.Instance<List<Item>> lFold = MakeFolds.make( docBundles, iFold, iNumFolds, 0);
      
      List<IFlexMultiBundle> train = new ArrayList<IFlexMultiBundle>();
      
      for( List<Item> doc : lFold.lTrain )
        for( Item b : doc )
        {
          // Bundles are shared across folds, so each one is renumbered to its position in this
          // fold's training list before being added.
          b.bundle().reindex(train.size());
          train.add( b.bundle() );
        }
      
      System.err.println( "Fold " + iFold + " : " + train.size() + " train." );
      IExSampler<IFlexMultiBundle> tsamp = new ShuffleListExSampler<IFlexMultiBundle>( train, m_rand );
      
      FlexMultiSVM svm = new FlexMultiSVM( dC, 0.001, 1, new AlwaysOneCost());
      PrimalDual pd = PrimalDual.SVM( dC, m_fvoc.size() );
      pd = svm.train(pd, tsamp);
      
      int iRight = 0;
      int iTested = 0;

      for( List<Item> items : lFold.lTest )
      {

        // The document is taken from the first item, so each held-out document must contain at
        // least one event.
        Document doc = items.get(0).doc();
        
        // Add all gold stuff except links.
        Document docOut = new Document( doc.name(), doc.sentences() );
        for( Document.Timex t : doc.timexes() )
          docOut.addTimex( t );
        
        int iEventNo = 0;
        for( Item item : items )
        {
          Document.Event e = (Document.Event) item.extent();
          docOut.addEvent( (Document.Event) item.extent() );
 
          // Classifies against the gold document rather than docOut, using the weights just
          // trained for this fold.
          Type ybar = classifyEvent(e, doc, pd.wv() ).fst;
          
          if( ybar != Type.EMPTY ) // If we've predicted "empty" then there is no SECTIME link. 
          {
            Document.TLink t = getTlink(iEventNo++,item.extent(),doc,ybar);
            docOut.addTlink( t );
          }
        
          // EMPTY predictions count toward accuracy like any other class.
          if( ybar == item.y() )
            iRight += 1;
       
        
          // Tallies every gold/predicted pair, correct ones included, keyed by a padded string so
          // the printed table lines up.
          errorTypes.increment( WordUtils.padRight("Wanted " + item.y() + "; we said, " + ybar.toString(), 40) );
          iTested += 1;
        }
        
        // One XML file per held-out document, named after the document, inside the xml output
        // directory.
        PrintStream out = ItWriter.getOutStream(new File(fOutDir,docOut.name()).getAbsolutePath() );
        docOut.saveToXml( out );
        out.close();
      }
      
      // If a fold has no test events, 0/0 in double arithmetic prints NaN here.
      System.err.printf( "Fold %s acc = %1.2f%n", iFold, (100.0*iRight/iTested) );
      
      iAllRight += iRight;
      iAllTested += iTested;
      
      // Saved under modelName(iFold), which primeForTest and augmentTestDocs read back.
      pd.wv().saveToFile(new File( fSecModelDir, modelName(iFold)  ).getAbsolutePath(), m_fvoc );
    }
    
    System.err.printf( "Final acc = %1.2f%n", (100.0*iAllRight/iAllTested));
    
    System.err.println( errorTypes.prettyPrint() );
    
  }
  
  /**
   * Builds the shared base features once and annotates them per class. It scores every Type in
   * enum order and keeps the best; the strict comparison lets the earlier class win a tie, and the
   * null check makes the first class the start even if its score is negative infinity. All scores
   * are returned so callers can normalise them.
   */
  private Pair<Type,List<Pair<Type,Double>>> classifyEvent( Document.Event e, Document doc, IWeights wv )
  {
    IFeaturesFactory.Builder fb = base(e,doc);
    List<Pair<Type,Double>> opts = new ArrayList<Pair<Type,Double>>();
    
    double dMaxScore = Double.NEGATIVE_INFINITY;
    Type yHat = null;
    for( Type y : Type.values() )
    {
      IFeatures f = extractFeatures(e,doc,fb,y);
      double dScore = wv.score( f );
      opts.add( Pair.of(y,dScore) );
      
      if( yHat == null || wv.score( f ) > dMaxScore )
      {
        yHat = y;
        dMaxScore = wv.score( f );
      }
    }
    
    return Pair.of( yHat, opts );
  }

  /**
   * index increases by one per event, continuing from the offset train passes in, so indices stay
   * distinct across documents.
   */
  private List<Item> buildTrainingItemBundles( Document d, int index )
  {
    Map<String,Document.TLink> eventToLink = buildSecTimeToEventMap( d );

    List<Item> bundles = new ArrayList<Item>();
    
    for( Document.Event e : d.events() )
    {
      Document.TLink link = eventToLink.get( e.id() );
      Type y =  getClass(link, d);
      bundles.add( eventToItem(y,e,d,index++) );
    }
    return bundles;
  }
  
  /**
   * The gold class's features go in as label 0 and every other class's as label 1; with a null
   * class there is no gold entry and all seven classes become alternatives.
   */
  private Item eventToItem( Type y, Document.Event e, Document d, int index )
  {
    FlexMultiBundle b = new FlexMultiBundle( index );

    IFeaturesFactory.Builder fb = base(e,d);

    if( y != null )
      b.addItem( extractFeatures( e,d,fb,y), 0 );
    for( Type ybar : getClassBars(y) )
      b.addItem( extractFeatures( e, d, fb, ybar  ), 1 );

    return new Item( b, y, getClassBars(y), e, d );
  }
  
  /**
   * Keys SECTIME links by source event id. If two links for one event print identically the first
   * is kept; if one's text contains the other's the containing link is kept; otherwise the first
   * stays and a warning is printed.
   */
  private Map<String,Document.TLink> buildSecTimeToEventMap( Document d )
  {
    Map<String,Document.TLink> eventToLink = new HashMap<String,Document.TLink>();
    for( Document.TLink link : d.tlinks() )
      if( link.isSectime( d ) )
      {
        Document.TLink linkBar = eventToLink.get( link.from().id() );
        if( linkBar == null )
          eventToLink.put( link.from().id(), link );
        else if( !link.toString().equals( linkBar.toString() ) )
        {
          System.err.println( "Warning: two links share the same event: " + link + " and  " + linkBar );
          
          if( link.toString().contains( linkBar.toString() ) )
          {
            eventToLink.put( link.from().id(), link );
            System.err.println( "Fixed: proper superset found " + link );
          }
          else if( linkBar.toString().contains( link.toString() ) )
          {
            eventToLink.put( link.from().id(), linkBar );
            System.err.println( "Fixed: proper superset found " + linkBar );
          }
          else
            System.err.println( "Warning: unable to resolve conflict" );
        }
      }
    
    return eventToLink;
  }
  
  /**
   * SECTIME classes: EMPTY (no SECTIME link), or a link to
   *  1. admission
   *     - Which one of BEFORE/AFTER/OVER are selected 
   *  2. discharge
   *     - Which one of BEFORE/AFTER/OVER are selected 
   */

  private enum Type
  { EMPTY,
    ADM_BEFORE, ADM_AFTER, ADM_OVER, 
    DIS_BEFORE, DIS_AFTER, DIS_OVER ;

    /**
     * Groups of classes by anchor (admission or discharge) and by relation; getTlink decodes a
     * class through membership in these sets.
     */
    public static EnumSet<Type> ADMs;
    public static EnumSet<Type> DISs;
    public static EnumSet<Type> AFTERs;
    public static EnumSet<Type> BEFOREs;
    public static EnumSet<Type> OVERs;
    /**
     * The static block runs after the enum constants exist, so the sets can refer to them.
     */
    static
    {
      ADMs = EnumSet.of( ADM_AFTER, ADM_BEFORE, ADM_OVER );
      DISs = EnumSet.of( DIS_AFTER, DIS_BEFORE, DIS_OVER );
      AFTERs   = EnumSet.of( ADM_AFTER, DIS_AFTER );
      BEFOREs  = EnumSet.of( ADM_BEFORE, DIS_BEFORE );
      OVERs    = EnumSet.of( ADM_OVER, DIS_OVER );
    }
  }  
  
  /**
   * Chooses the anchor from the link's target id and the relation from its type string; an unknown
   * relation becomes EMPTY with a warning, while an unknown target ends the process.
   */
  private Type getClass( Document.TLink link, Document d )
  {
    if( link == null )
      return Type.EMPTY;
    
    if( link.to().id().equals( d.admissionID() ) )
    {
      if( link.type().equals( "BEFORE" ) )
        return Type.ADM_BEFORE;
      else if( link.type().equals( "AFTER" ) )
        return Type.ADM_AFTER;
      else if( link.type().equals( "OVERLAP" ) )
        return Type.ADM_OVER;
      else
      {
        System.err.println( "Unrecognized type \"" + link.type() + "\"" );
        System.err.println( link );
        return Type.EMPTY;
      }
      
    }
    else if( link.to().id().equals( d.dischargeID() ) )
    {
      if( link.type().equals( "BEFORE" ) )
        return Type.DIS_BEFORE;
      else if( link.type().equals( "AFTER" ) )
        return Type.DIS_AFTER;
      else if( link.type().equals( "OVERLAP" ) )
        return Type.DIS_OVER;
      else
      {
        System.err.println( "Unrecognized type \"" + link.type() + "\"" );
        System.err.println( link );
        return Type.EMPTY;
      }
    }
    else
    {
      System.err.println( "Unrecognized SECTIME time ID " + link.to().id() );
      System.exit(1);
      return null;
    }
  }
  
  /**
   * Inverse of getClass. EMPTY yields null; otherwise the relation string and target extent come
   * from the class's set memberships, and id 3, for example, gives "SECTIME3".
   */
  private Document.TLink getTlink( int id, Document.Extent e, Document doc, Type type )
  {
    if( type == Type.EMPTY ) return null;
    
    String sRel = null;
    if( Type.BEFOREs.contains( type ) )
      sRel = "BEFORE";
    else if( Type.AFTERs.contains( type ) )
      sRel = "AFTER";
    else if( Type.OVERs.contains( type ) )
        sRel = "OVERLAP";
    
    Document.Extent to = null;
  
    if( Type.ADMs.contains( type ) )
      to = doc.getExtent( doc.admissionID() );
    else if( Type.DISs.contains( type ) )
      to = doc.getExtent( doc.dischargeID() );
    
    assert( to != null && sRel != null ) : "Problem converting Type to Tlink: type=" + type + " to=" + to + " sRel=" + sRel;
    
    return new Document.TLink( "SECTIME" + Integer.toString( id ), e, to, sRel );
  }

  /**
   * Returns every class except the given one; null returns all seven.
   */
  private EnumSet<Type> getClassBars( Type type )
  {
    if( type == null )
      return EnumSet.allOf( Type.class);
    
    EnumSet<Type> set = EnumSet.allOf( Type.class );
    set.remove( type );
    return set;
  }

  /**
   * Class-independent features: a bias, the lowercased event text with spaces as underscores, and
   * the sentence number bucketed so 0 through 5 stand alone while, say, 8 becomes "6+".
   */
  private IFeaturesFactory.Builder base( Document.Event e, Document d )
  {
    IFeaturesFactory.Builder fb = m_ff.getBuilder(  );

    fb.addFeature("BIAS");
    
    fb.addFeature("FS",e.text().toLowerCase().replace(' ','_'));
    
    if( e.sentId() <= 5 )
      fb.addFeature("LINENO",Integer.toString(e.sentId()));
    else
      fb.addFeature("LINENO","6+");

    return fb;
  }
  
  private IFeatures extractFeatures( Document.Event e, Document d, IFeaturesFactory.Builder fb, Type y )
  {
    String sCourse = "GTE_COURSE";
    if( e.sentId() < d.getHospitalCourseLine() )
      sCourse = "LT_COURSE";
    
    IAccumulator acc = m_ff.getAccumulator();

    acc.addAll( fb.annotatedCopy(y.toString()).toFeatures());
    acc.addAll( fb.annotatedCopy(sCourse,y.toString()).toFeatures());
    
    return acc.toFeatures();
  }
}
