package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Trie structure using lists of objects as keys.
 * Allows for more flexible keys than HashTrie where
 *  keys may match multiple entries.
 */
public class GeneralizedTrie<Key> {
    private List<Node> nodes;
    
    private class Edge {
        final MatchAtom<Key> atom;
        final int next;
        
        public Edge(MatchAtom<Key> a, int n) {
            atom = a;
            next = n;
        }
    }
    
    /**
     * Edges keep insertion order and are tried in that order; end holds the entry index, or -1 if
     * no entry ends here.
     */
    private class Node {
        List<Edge> edges;
        int end;
        
        Node() {
            edges = new ArrayList<Edge>();
            end = -1;
        }
        
        int find(MatchAtom<Key> atom) {
            for (Edge e : edges) {
                if (e.atom.equals(atom)) {
                    return e.next;
                }
            }
            return -1;
        }
        
        /**
         * Takes the first edge whose atom matches, not the one consuming most keys, and never
         * backtracks to try another.
         */
        Step find(List<Key> keys) {
        	int iConsume;
            for (Edge e : edges) {
                if ((iConsume = e.atom.matches(keys)) > 0)
                	return new Step(e.next, iConsume);
            }
            return Step.noStep();
        }
        
        void add(MatchAtom<Key> atom, int index) {
            Edge e = new Edge(atom, index);
            edges.add(e);
        }
    }
    
    public GeneralizedTrie() {
        nodes = new ArrayList<GeneralizedTrie<Key>.Node>();
        // Node 0 is the root.
        nodes.add(new Node());
    }
    
    /**
     * Adds specified list of token objects to the trie.
     * @param l list of keys to add
     * @return index of final node
     */
    public int insert(List<MatchAtom<Key>> l) {
        int iCur = 0;
        
        for (final MatchAtom<Key> a : l)
            iCur = atomWalk(iCur, a);

        // Walk to the end index
        iCur = atomWalkToEnd(iCur);
        
        return iCur;
    }

    /**
     * Searches the trie for the list of keys.
     * Leaves nodes intact.
     * @param toFind list of keys to find
     * @return Node index of the matching leaf, -1 if failed.
     */
    public int find(List<Key> toFind) {
        int iCur = 0;
        
        // Step through the key list one by one,
        //  walking nodes on each loop.
        int iKey = 0;
        // Each step may consume several keys at once.
        while (iCur != -1 && iKey < toFind.size()) {
            Step step = walk(iCur, toFind.subList(iKey, toFind.size()));
            iCur = step.index;
            iKey += step.consume;
        }
        
        // Using up the keys on a node that ends no entry still gives -1.
        if (iCur != -1)
            iCur = walkToEnd(iCur);
        return iCur;
    }
    
    /**
     * Searches the trie for the list of keys. 
     * Leaves nodes intact.
     * @param lsToks list of keys to find
     * @return Step object containing Node index of matching leaf,
     *          and number of key entries consumed.
     *          Node index is -1 if no match.
     */
    public Step findLongestMatchingPrefix(List<Key> lsToks) {
        int iCur = 0;
        int iKey = 0;
        Stack<Integer> triePath = new Stack<Integer>();
        Stack<Integer> keyPath = new Stack<Integer>();
        
        while (iCur >= 0 && iKey < lsToks.size()) {
            Step step = walk(iCur, lsToks.subList(iKey, lsToks.size()));
            iCur = step.index;
            iKey += step.consume;
            // The root is never recorded, so an entry for the empty sequence is never reported
            // here.
            if (iCur > 0) {
                triePath.add(iCur);
                keyPath.add(iKey);
            }
        }
        
        // Backtrack to find the longest match
        while (triePath.size() > 0 && walkToEnd(triePath.peek()) == -1) {
        	triePath.pop();
        	keyPath.pop();
        }
        
        if (triePath.isEmpty()) {
        	return Step.noStep();
        } else {
        	// Return the matching node and the number of consumed keys.
        	return new Step(walkToEnd(triePath.peek()),keyPath.peek());
        }
    }
    
    private Step walk(int index, List<Key> keys) {
        // Entry-index slots hold null, so walking from one gives no step instead of throwing.
        if (index < 0 || index >= nodes.size() || nodes.get(index) == null) {
            return Step.noStep();
        }
        
        return nodes.get(index).find(keys);
    }
    
    /**
     * Reuses an edge whose atom is equal, so shared prefixes share nodes.
     */
    private int atomWalk(int index, final MatchAtom<Key> atom) {
        if (index < 0 || index >= nodes.size() || nodes.get(index) == null) {
            return -1;
        }
        
        int next = nodes.get(index).find(atom);
        
        if (next == -1) {
            next = nodes.size();
            nodes.get(index).add(atom, next);
            nodes.add(new Node());
        }
        
        return next;
    }
    
    private int walkToEnd(int index) {
        return nodes.get(index).end;
    }
    
    /**
     * The entry index is a fresh slot holding null, so ids are unique per sequence and never
     * walked as nodes.
     */
    private int atomWalkToEnd(int index) {
        if (nodes.get(index).end == -1) {
            nodes.get(index).end = nodes.size();
            nodes.add(null);
        }
        return nodes.get(index).end;
    }
}
