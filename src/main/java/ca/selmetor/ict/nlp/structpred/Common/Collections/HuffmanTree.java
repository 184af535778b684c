/*
 * Builds a binary Huffman tree from word counts with two queues. Leaves are sorted by count,
 * internal nodes queue in creation order, and each merge takes the two smallest fronts. Internal
 * nodes get indices counting down, so the last one made, the root, is 0. Each leaf then records
 * its code, the 0/1 branch bits from root to leaf, and its path, the indices of the internal nodes
 * passed. leaves() lists leaves in descending count order.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class HuffmanTree {
	Inner m_root;
	List<Inner> m_nodes;
	List<Leaf> m_leaves;

	abstract static class AbstractEntry implements Entry {
		int count = -1;
		/**
		 * bit stays -1 and parent null until setParent runs, which never happens for the root.
		 */
		int bit = -1;
		Inner parent = null;

		public int count() {
			return count;
		}

		public Inner parent() {
			return parent;
		}

		public int bit() {
			return bit;
		}

		public void setParent(Inner e, int b) {
			parent = e;
			bit = b;
		}
	}

	public static class Leaf extends AbstractEntry implements Entry,
			Comparable<Leaf> {
		String word;
		int[] code;
		int[] path;

		public int compareTo(Leaf o) {
			if (count == o.count && word != null && o.word != null) {
				return word.compareTo(o.word);
			}
			// Orders by ascending count. Equal counts fall back to word order when both words are
			// non-null.
			return count - o.count;
		}

		public String toString() {
			return word
					+ "\t"
					+ count
					+ (code == null ? "" : "\t" + TokUtils.appendTokens(code, ""))
					+ (path == null ? "" : "\t"
							+ TokUtils.appendTokens(path, " "));
		}

		public String word() {
			return word;
		}

		public Leaf(String w, int c) {
			word = w;
			count = c;
		}

		public int[] code() {
			return code;
		}

		public int[] path() {
			return path;
		}

		public void addCode(List<Integer> c) {
			code = ArrayUtils.makeIntArray(c);
		}

		public void addPath(List<Integer> p) {
			path = ArrayUtils.makeIntArray(p);
		}
	}

	static class Inner extends AbstractEntry implements Entry {
		int index;
		Entry child0;
		Entry child1;

		public Inner(int iIndex, Entry c0, Entry c1) {
			index = iIndex;
			child0 = c0;
			child1 = c1;
			// Summing the children keeps each new node at least as large as the previous one, so
			// the node queue stays sorted.
			count = c0.count() + c1.count();
		}

		public Integer index() {
			return index;
		}
	}

	public HuffmanTree(Counter<String> counter) {
		List<Leaf> all_leaves = new ArrayList<HuffmanTree.Leaf>();

		for (String key : counter.keySet()) {
			all_leaves.add(new Leaf(key, counter.count(key)));
		}

		Collections.sort(all_leaves);

		counter = null;

		Queue<Leaf> leaves = new LinkedList<Leaf>();
		leaves.addAll(all_leaves);
		Queue<Inner> nodes = new LinkedList<Inner>();
		List<Inner> all_nodes = new ArrayList<Inner>();

		int iMaxNodes = leaves.size() - 1;

		while (all_nodes.size() < iMaxNodes) {
			Entry smallest = getSmallest(leaves, nodes);
			Entry nextSmallest = getSmallest(leaves, nodes);

			Inner inner = new Inner(iMaxNodes - all_nodes.size() - 1, smallest,
					nextSmallest);
			smallest.setParent(inner, 0);
			nextSmallest.setParent(inner, 1);

			nodes.add(inner);
			all_nodes.add(inner);
		}

		assert nodes.size() == 1;
		assert leaves.isEmpty();

		m_root = nodes.poll();
		assert m_root.index() == 0;

		for (Leaf l : all_leaves) {
			List<Integer> path = new ArrayList<Integer>();
			List<Integer> code = new ArrayList<Integer>();

			// Walks from leaf to root, so code and path come out reversed. A leaf under child1 of
			// node 2, which is child0 of root 0, yields code [1,0] and path [2,0], reversed to
			// [0,1] and [0,2].
			for (Entry e = l; e != m_root; e = e.parent()) {
				code.add(e.bit());
				path.add(e.parent().index());
			}

			Collections.reverse(code);
			Collections.reverse(path);

			l.addCode(code);
			l.addPath(path);
		}

		// Reverses the ascending sort so leaves() lists the largest counts first.
		Collections.reverse(all_leaves);

		m_nodes = all_nodes;
		m_leaves = all_leaves;
	}

	private Entry getSmallest(Queue<? extends Entry> leaves,
			Queue<? extends Entry> nodes) {
		if (leaves.isEmpty()) {
			assert !nodes.isEmpty() : "Queried for smallest with both empty (leaf check)";
			return nodes.poll();
		}

		if (nodes.isEmpty()) {
			assert !leaves.isEmpty() : "Queried for smallest with both empty (node check)";
			return leaves.poll();
		}

		// On equal counts the leaf is taken.
		if (nodes.peek().count() < leaves.peek().count()) {
			return nodes.poll();
		} else {
			return leaves.poll();
		}

	}

	public List<Leaf> leaves() {
		return Collections.unmodifiableList(m_leaves);
	}

	static interface Entry {
		public int count();

		public Inner parent();

		public int bit();

		public void setParent(Inner e, int b);
	}
}
