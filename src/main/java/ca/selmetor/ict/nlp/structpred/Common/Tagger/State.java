/*
 * Holds one node of a tagging search: the context reached, its score, the previous state and the
 * operation that led here, and an optional feature vector. States compare by score, so sorting
 * puts the lowest first. When a chart merges another state into this one, updateTo overwrites the
 * fields in place and records a Backpointer, while updateBackOnly records only the alternative.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class State implements Comparable<State>
{
	Context m_con;
	double m_score;
	State m_prev;
	Operation m_op;
	IFeatures m_fv;
	
	List<Backpointer> m_backList;
	
	public State(Context con, State prev, Operation op, double dScore ){
		m_con = con;
		m_score = dScore;
		m_prev = prev;
		m_op = op;
		m_fv = null;
		
		m_backList = new ArrayList<Backpointer>();
		// The list starts with a backpointer to this state itself, so it is never empty.
		m_backList.add(new Backpointer(this));
	
	}
	
	public State(Context con, State prev, Operation op, double dScore, IFeatures fv ) {
		m_con = con;
		m_score = dScore;
		m_prev = prev;
		m_op = op;
		m_fv = fv;
	
		m_backList = new ArrayList<Backpointer>();
		m_backList.add(new Backpointer(this));
	}

	/**
	 * Builds a start state: a context from the order and the start symbol, no predecessor, score 0
	 * and empty features.
	 */
	public State (int miOrder, String msStart){
		this(new Context(miOrder, msStart), null, new Operation(msStart), 0, EmptyFeatures.getInstance());
	}

	public Context context() {
		return m_con;
	}

	public double score() {
		return m_score;
	}

	public State previous(){
		return m_prev;
	}
	
	public Operation op(){
		return m_op;
	}

	@Override
	public int compareTo(State o) {
		// Ascending by score; TagChart.pruneTo relies on this to drop the lowest states first.
		return Double.compare(score(), o.score());
	}
	
	@Override
	public String toString(){
		return String.format("%s+%s:%1.4f", m_con, m_op, m_score);
	}

	public void setScore(double dScore) {
		m_score = dScore;
		
	}

	public IFeatures fv(){
		return m_fv;
	}

	public void setfv(IFeatures fv) {
		m_fv = fv;
	}
	
	/**
	 * Returns the set of backpointers for this state.
	 */
	public List<Backpointer> getBackpointers(){
		// A read-only view that still reflects backpointers added later.
		return Collections.unmodifiableList(m_backList);
		
	}

	/**
	 * Fields are copied rather than the object replaced, so chart entries that hold this object
	 * see the new values, and m_backList keeps growing.
	 */
	public void updateTo(State state) {
		m_con = state.m_con;
		m_score = state.m_score;
		m_prev = state.m_prev;
		m_op = state.m_op;
		m_fv = state.m_fv;
		
		//Add the backpointer for each replacement.
		m_backList.add(new Backpointer(state));
	}

	public void updateBackOnly(State state) {
		
		m_backList.add(new Backpointer(state));
		
	}
}
