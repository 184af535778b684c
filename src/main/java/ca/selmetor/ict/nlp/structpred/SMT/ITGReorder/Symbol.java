package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum Symbol
{
	A,
	B,
	A$, // Same as A except A$ must occur at the beginning of a sentence
	C,
	C$; // Same as C, used for the $BOS$ token

	private final static Set<Symbol> NONTERMS =
		Collections.unmodifiableSet(EnumSet.range(A, A$));
	private final static Set<Symbol> PRETERMS =
		Collections.unmodifiableSet(EnumSet.range(C, C));
	private final static Set<Symbol> BOSTERMS =
		Collections.unmodifiableSet(EnumSet.range(C$, C$));
	private final static Set<Symbol> FEATURES =
		Collections.unmodifiableSet(EnumSet.of(A,B,C)); // never want to features to have $

	public static Set<Symbol> NonTerms() { return NONTERMS; }

	public static Set<Symbol> PreTerms(int iLeft, int iRight, List<String> input)
	{
		// A span holding only $BOS$ gets C$ alone.
		if(iLeft == 0 && iRight == 1 && input.get(0).equals("$BOS$"))
		{
			return BOSTERMS;
		}
		else if(iLeft == 0 && input.get(0).equals("$BOS$"))
		{
			// SPECIAL: For longer spans with $BOS$, we do not want to
			// introduce terminals
			return Collections.emptySet();
		}

		return PRETERMS;
	}

	/**
	 * This could be coded much more compactly, but didactically can be left like this
	 */
	public static boolean isValidProduction(Symbol parent, Symbol leftChild, Symbol rightChild)
	{
		// C and C$ never have children (so make sure this does not get through the rules)
		if(parent == C || parent == C$ || rightChild == A$ || rightChild == C$)
			return false;

		// A$ must start with A$ or C$
		if(parent == A$ && !(leftChild == A$ || leftChild == C$))
			return false;

		// Only A$ can be intiated by A$ or C$
		if(parent != A$ && (leftChild == A$ || leftChild == C$))
			return false;

		// A cannot be an r-child of another A
		if((parent == A || parent == A$) && rightChild == A)
			return false;

		// B cannot be an l-child of another B
		if(parent == B && leftChild == B)
			return false;

		return true;
	}

	public static boolean isNonTerm(Symbol s) { return NONTERMS.contains(s); }

	/**
	 * C$ counts here as a preterminal, although PRETERMS holds only C.
	 */
	public static boolean isPreTerm(Symbol s) { return s == C || s == C$; }

	@Override
	public String toString()
	{
		// Printing drops the $, so A$ prints as "A" and C$ prints as "C".
		return equiv().name();
	}

	/**
	 * @return Set of non-terminals used for features
	 */
	public static Set<Symbol> features() { return FEATURES; }

	/**
	 * @return The feature that corresponds to a given state
	 */
	public Symbol equiv()
	{
		// Basically drop the $ in these "index" symbols
		if(this == A$) return A;
		if(this == C$) return C;
		else return this;
	}
}
