/*
 * Stores integer sequences as paths in a trie held in a fixed-capacity node array, with the root
 * at index 0 and new nodes numbered in creation order. Each node's child table has keySize slots,
 * and -1 marks a missing edge. insert and find both step from the root through walk: insert
 * creates missing nodes, find returns -1 at the first missing edge, and an empty sequence yields
 * 0.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.Arrays;
import java.util.List;

/**
 * A trie for integer keys. This trie automatically maps the
 * root of the trie to node 0 of the integral nodes.
 */

public class IntTrie
{
  private class TrieNode
  {
    int []adj;
    public TrieNode()
    {
      adj = new int[keySize];
      Arrays.fill(adj, -1);
    }
  }

  private TrieNode []nodes;
  private int keySize;
  private int maxNode = 0;

  public IntTrie(int keySize, int nodeSize)
  {
    this.keySize = keySize;
    nodes = new TrieNode[nodeSize];
    nodes[0] = new TrieNode();
    maxNode++;
  } //end init

  public int insert(List<Integer> l)
  {
    int iCur = 0;
    for (int k : l)
      iCur = walk(iCur, k, true);
    return iCur;
  }

  public int find(List<Integer> toFind)
  {
    int iCur = 0;
    int iKey = 0;
    while (iCur != -1 && iKey < toFind.size())
    {
      iCur = walk(iCur, toFind.get(iKey++));
    }

    return iCur;
  }

  /**
   * Returns -1 for a negative key or an index not yet allocated; otherwise it follows the edge,
   * creating node maxNode when the edge is absent and adding is allowed.
   */
  public int walk(int index, int key, boolean addIfAbsent)
  {
    if (key < 0 || index < 0 || index >= maxNode || nodes[index] == null)
      return -1;

    int next = nodes[index].adj[key];
    if (next == -1)
    {
      if (addIfAbsent)
      {
        next = maxNode;
        nodes[index].adj[key] = next;
        nodes[maxNode] = new TrieNode();
        maxNode++;
        return next;
      }
      else
        return -1;
    }
    else
      return next;
  }

  public int walk(int index, int key)
  {
    return walk(index, key, false);
  }

  public int size()
  {
    return maxNode;
  }
}
