/*
 * Reads command-line options into fields, with a default for each, and checks which of four run
 * modes they select. After parsing it prints a version banner and warns about unused options. On
 * --help or a parse error it prints usage and exits. The mode is decided from the port together
 * with the train and modelin files. It is only reported on standard error and is not stored, so
 * callers must apply the same tests to the accessors.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

public class PDMultiConfig {

  private String sTrainFile;
  private String sModelIn;
  public enum Alg {
    SVM, Maxent
  };
  private Alg alg;
  private double dC;
  private String sWeightFile;
  private String sModelOut;
  private String sTestFile;
  private String sTestOut;
  private double dEps;
  private int iVerbose;
  private boolean bHelp;
  private int iNumOpt;

  private int iSeed;
  private int iPort;
  private String sHost;
  private boolean bPrintScores;
  
  public PDMultiConfig(String[] args) {
    ConfigUtil config = ConfigUtil.LoadFromArgs(args);

    sTrainFile = config.getString("train", null);
    sModelIn = config.getString("modelin", null);
    // Defaults to SVM when alg is not given.
    alg = config.getEnum("alg", Alg.SVM);
    dC = config.getDouble("C", 1.0);
    // The option key is costFile even though the accessor is weightFile().
    sWeightFile = config.getString("costFile", null);
    sModelOut = config.getString("modelout", null);
    sTestFile = config.getString("test", null);    
    sTestOut = config.getString("testout", null);
    dEps = config.getDouble("eps", 0.01);
    iVerbose = config.getInt("verbose", 1);
    bHelp = config.getBoolean("help");
    iNumOpt = config.getInt("numopt", 1000);
    iSeed = config.getInt("seed", 1);
    // -1 means no port; any non-negative value selects server or client mode below.
    iPort = config.getInt("port", -1);
    sHost = config.getString("host", "localhost");
    bPrintScores = config.getBoolean("printScores");

    ShellWrapper.printVersion();
    if (!config.getUnused().isEmpty()) {
      System.err.println("Warning: Unused opts: " + config.getUnused());
    }
    // Help takes precedence over mode checks and still exits with status 1.
    if (bHelp || config.error()) {
      if (config.error()) {
        System.err.println(config.errLog());
      }
      System.err.println(config.usage());
      System.exit(1);
    }

    // Check for illegal combinations of options

    if (iPort <= -1 && sTrainFile != null) {
      System.err.println("Training mode.");
    } else if (iPort <= -1 && sModelIn != null) {
      System.err.println("Testing mode.");
    } else if (iPort >= 0 && (sTrainFile != null || sModelIn != null)) {
      System.err.println("Server mode.");
    } else if (iPort >= 0) {
      System.err.println("Client mode.");
    } else {
      // Reached only when the port is negative and neither train nor modelin is set.
      System.err.println("Error: Unrecognized configuration. Try one of the following:");
      System.err.println("------------------------------");
      System.err.println("Trainig: --train with no --port");
      System.err.println("Testing: --modelin with no --port");
      System.err.println("Server:  --train or --modelin with --port");
      System.err.println("Client:  --port without --train or --modelin");
      System.err.println("------------------------------");
      System.err.println(config.usage());
      System.exit(1);
    }
  }

  public String trainFile() {
    return sTrainFile;
  }

  public String modelIn() {
    return sModelIn;
  }

  public Alg alg() {
    return alg;
  }

  public double c() {
    return dC;
  }

  public String weightFile() {
    return sWeightFile;
  }

  public String modelOut() {
    return sModelOut;
  }

  public String testFile() {
    return sTestFile;
  }

  public String testOut() {
    return sTestOut;
  }

  public double eps() {
    return dEps;
  }

  public int verbose() {
    return iVerbose;
  }

  public boolean help() {
    return bHelp;
  }

  public int numOpt() {
    return iNumOpt;
  }

  public int seed() {
    return iSeed;
  }

  public int port() {
    return iPort;
  }

  public String host() {
    return sHost;
  }

  public boolean printScores() {
    return bPrintScores;
  }
}
