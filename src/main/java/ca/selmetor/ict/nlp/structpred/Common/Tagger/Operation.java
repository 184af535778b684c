/*
 * Describes one edit that maps a source string to a target string, with word counts derived by
 * counting spaces, a phrasal flag, and a no-op meaning an empty source. Equality and hashing use
 * only the two strings, so the flag and sizes play no part when operations are compared or used as
 * map keys.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import java.io.Serializable;

public class Operation implements Serializable {
	private static final long serialVersionUID = 2L;
	String m_sSrc;
	String m_sTgt;
	int m_srcSize = 1;
	int m_tgtSize = 1;
	boolean m_isPhrasal = true;

	public Operation(String sTgt) {
		m_sSrc = "";
		m_sTgt = sTgt;
		m_srcSize = 0;
		// A blank target counts as zero words; otherwise the count starts at one and adds one per
		// space, so "a b c" gives 3.
		if (m_sTgt.trim().isEmpty())
			m_tgtSize = 0;
		else
			for (char c : m_sTgt.toCharArray())
				if (c == ' ')
					m_tgtSize++;
	}

	public Operation(String sSrc, String sTgt) {
		m_sSrc = sSrc;
		m_sTgt = sTgt;
		// The source count also starts at one, so an empty source still has size one in this
		// constructor.
		for (char c : m_sSrc.toCharArray())
			if (c == ' ')
				m_srcSize++;

		if (m_sTgt.trim().isEmpty())
			m_tgtSize = 0;
		else
			for (char c : m_sTgt.toCharArray())
				if (c == ' ')
					m_tgtSize++;
	}

	public Operation(String sSrc, String sTgt, boolean isPhrasal) {
		m_sSrc = sSrc;
		m_sTgt = sTgt;
		for (char c : m_sSrc.toCharArray())
			if (c == ' ')
				m_srcSize++;
		m_isPhrasal = isPhrasal;
		if (m_sTgt.trim().isEmpty())
			m_tgtSize = 0;
		else
			for (char c : m_sTgt.toCharArray())
				if (c == ' ')
					m_tgtSize++;
	}

	public boolean isNoOp() {
		return m_sSrc.isEmpty();
	}

	public String tgt() {
		return m_sTgt;
	}

	public String src() {
		return m_sSrc;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Operation))
			return false;
		Operation tOther = (Operation) obj;
		if (!m_sSrc.equals(tOther.m_sSrc))
			return false;
		if (!m_sTgt.equals(tOther.m_sTgt))
			return false;
		return true;
	}

	public int hashCode() {
		int iHashCode = 0;
		iHashCode += m_sSrc.hashCode();
		iHashCode *= 37;
		iHashCode += m_sTgt.hashCode();
		return iHashCode;
	}

	public String toString() {
		return m_sSrc + "->" + m_sTgt;
	}

	public int srcSize() {
		return m_srcSize;
	}

	public int tgtSize() {
		return m_tgtSize;
	}

	public boolean isPhrasal() {
		return m_isPhrasal;
	}

	public String[] tgtArray() {
		if (m_sTgt.isEmpty())
			return new String[0];
		// A one-word target is returned whole without splitting.
		if (m_tgtSize == 1)
			return new String[] { m_sTgt };
		return m_sTgt.trim().split(" ");
	}

	public String opType() {
		return "std";
	}
}
