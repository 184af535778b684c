package ca.selmetor.ict.nlp.structpred.Piecewise;

public class PieceLatent {
    public PieceFilt filt;
    public int tok; // -1 when no token is given.

    public PieceLatent(PieceFilt filter) {
      this.filt = filter;
      this.tok = -1;
    }

    public PieceLatent(PieceFilt filter, int t) {
      this.filt = filter;
      this.tok = t;
    }

    @Override
    public String toString(){
      // Only ROOT shows its token, for example "ROOT:12".
      if (this.filt != PieceFilt.ROOT)
        return this.filt.toString();
      else
        return this.filt.toString() + ":" + this.tok;
    }

    // Does this latent z imply a positive label?
    public boolean impliesLabel() {
      return filt != PieceFilt.NONE;
    }
}
