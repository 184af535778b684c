package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Trie based on hash tables, used to store strings.
 * Strings will be internally represented as lists of
 * objects (allowing storage of character arrays, words, etc.)
 */
public class HashTrie<Key> {
    private List<TrieNode> nodes;
    
    /**
     * Maps each key to a child node index; end is the entry index of the sequence ending here, or
     * -1.
     */
    private class TrieNode extends HashMap<Key, Integer> {
        
		private static final long serialVersionUID = 1L;
		int end;
        
        TrieNode() {
            super();
            end = -1;
        }
    }
    
    public HashTrie() {
        nodes = new ArrayList<HashTrie<Key>.TrieNode>();
        nodes.add(new TrieNode());
    }
    
    /**
     * Adds specified list of token objects to the trie.
     * @param l list of keys to add
     * @return index of final node
     */
    public int insert(List<Key> l) {
        // Inserting the same list twice returns the same entry index.
        int iCur = 0;
        
        for (final Key k : l)
            iCur = walk(iCur, k, true);
        
        // Walk to the end index
        iCur = walkToEnd(iCur, true);
        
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
        
        int iKey = 0;
        // Any missing key gives -1 and leaves the trie unchanged.
        while (iCur != -1 && iKey < toFind.size())
            iCur = walk(iCur, toFind.get(iKey++), false);
        
        if (iCur != -1)
            iCur = walkToEnd(iCur, false);
        return iCur;
    }
    
    /**
     * Take one step through the Trie, following specified key.
     * @param index index of current node
     * @param key key to walk to
     * @param addIfAbsent grow the trie if a new node must be added.
     * 		If false, returned iCur will be -1 if key is absent from node,
     * 		leaving the trie unchanged.
     * @return index of new current node
     */
    private int walk(int index, Key key, boolean addIfAbsent) {
        if (index < 0 || index >= nodes.size() || nodes.get(index) == null) {
            return -1;
        }
        
        Integer next = nodes.get(index).get(key);

        if (next == null) {
        	if (addIfAbsent) {
        		next = nodes.size();
        		nodes.get(index).put(key, next);
        		nodes.add(new TrieNode());
        	} else {
        		return -1;
        	}
        } 
        return next;
    }
    
    /**
     * Take one step from the endpoint node.
     * @param index index of current endpoint
     * @param addIfAbsent add new node to the trie if firsts walk to endpoint
     * @return index of new current node
     */
    private int walkToEnd(int index, boolean addIfAbsent) {
    	// The entry index is a fresh slot holding null, so entry ids are unique and walk() rejects
    	// them as nodes.
    	if (addIfAbsent && nodes.get(index).end == -1) {
            nodes.get(index).end = nodes.size();
            nodes.add(null);
        }
        return nodes.get(index).end;
    }
    
    /**
     * The public steps never grow the trie.
     */
    public int walk(int index, Key key) {
    	return walk(index, key, false);
    }
    
    /**
     * Throws for -1 or an entry index, so check walk's result first.
     */
    public int walkToEnd(int index) {
    	return walkToEnd(index, false);
    }

	/**
	 * Counts nodes plus entry slots.
	 */
	public int size() {
	  return nodes.size();
  }
}
