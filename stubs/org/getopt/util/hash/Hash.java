/*
 * Stand-in for org.getopt.util.hash.Hash, which no registry serves: it hands the one call
 * the project makes on to the same lookup3ycs hash in solr-solrj's org.apache.solr.common.util.Hash.
 */
package org.getopt.util.hash;

public class Hash {
	public static int lookup3ycs(CharSequence s, int start, int end, int initval) {
		return org.apache.solr.common.util.Hash.lookup3ycs(s, start, end, initval);
	}
}
