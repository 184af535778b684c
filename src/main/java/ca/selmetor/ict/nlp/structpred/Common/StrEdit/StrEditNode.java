package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;

/**
 * This class defines the nodes we'll use in the edit graph.
 */
public class StrEditNode
{    
    /**
     * the position 
     */
    Point position;
    /**
     * and the operation
     */
    int prevOp;
            
    public Point position() { return position; }
    public int prevOp() { return prevOp; }
    
    /**
     * Simple Constructor
     * @param iSrc
     * @param iTgt
     * @param iPrevOp
     */
    public StrEditNode(int iSrc, int iTgt, int iPrevOp)
    {
        // Nodes at the same cell but reached by different previous operations are distinct,
        // because equality covers both fields.
        position = new Point(iSrc, iTgt);
        prevOp = iPrevOp;        
    }

    /**
     * To String implementation
     * @return
     */
    @Override
    public String toString()
    {
        return position.toString() + "_" + prevOp;
    }
    
    /**
     * equals (compares position and previous operation)
     * @param other
     * @return
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof StrEditNode)
        {
            StrEditNode oNode = (StrEditNode)other;            
            // Compare over both prevop and position
            if (prevOp != oNode.prevOp)
                return false;
            if (!position.equals(oNode.position))
                return false;
            return true;            
        }
        return false;
    }
    
    /**
     * Returns the hash code for the tuple
     * @return
     */
    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal nodes always hash alike; int overflow only
        // wraps the hash.
        return position.hashCode() * 17 + prevOp;
    }
}
