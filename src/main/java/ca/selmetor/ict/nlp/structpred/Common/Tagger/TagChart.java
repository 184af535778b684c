/*
 * Holds the states of a left-to-right tagging search: one map per position from Context to State,
 * plus a single final state. Positions -1 and iLen are boundaries; for them the getters return a
 * new start state on every call instead of a stored entry. setState and setFinal merge into an
 * existing entry through State.updateTo, the update*Back methods only add backpointers, and
 * pruneTo trims a position to its best iBeam states.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TagChart {
	int m_iOrder = 0;
	int m_iLen = 0;
	String m_sStart;
	ArrayList<HashMap<Context, State> > m_chart;
	State m_final;
	
	public TagChart(int order, String sStart, int iLen){
		m_iOrder = order;
		m_sStart = sStart; 
		m_iLen = iLen;
		
		m_chart = new ArrayList<HashMap<Context, State>>();
		for(int i = 0; i < iLen; i++){
			m_chart.add(new HashMap<Context, State>());
		}
	}

	public Collection<State> getStates(int iIndex) {
		
		// Nothing is stored for these indices, and each call builds a separate start state.
		if(iIndex == -1 || iIndex == m_iLen){
			//Create the base case 
			ArrayList<State> lToRet = new ArrayList<State>(1);
			lToRet.add(new State(m_iOrder, m_sStart));
			return lToRet;
		}
		
		
		return m_chart.get(iIndex).values();
	}

	public State getState(int iIndex, Context con) {
		if(iIndex == -1 || iIndex == m_iLen){
			//Create the base case 
			return new State(m_iOrder, m_sStart);
		}
		
		return m_chart.get(iIndex).get(con);
	}

	public void setState(int iIndex, Context con, State state) {
		
		HashMap<Context, State> map = m_chart.get(iIndex);
		// An existing entry is overwritten whatever its score, so any best-score comparison has to
		// happen before this call.
		if(map.containsKey(con)){
			map.get(con).updateTo(state);
		}else{
			map.put(con, state);
		}
	}

	
	public State getFinal(){
		return m_final;
	}
	
	public void setFinal(State state) {
		
		if(m_final == null){
			m_final = state;
		}else{
			m_final.updateTo(state);
		}
	}

	public void pruneTo(int iIndex, int iBeam) {
		
		HashMap<Context, State> entry = m_chart.get(iIndex);
		
		// With 5 states and iBeam 3, the states are sorted ascending and the first 2, the lowest
		// scores, are removed by their context.
		if(entry.values().size() > iBeam){
			//Greater than beam
			List<State> lStates = new ArrayList<State>(entry.values());
			Collections.sort(lStates);
			
			for(int i = 0; i < lStates.size() - iBeam; i++){
				entry.remove(lStates.get(i).context());
			}
		}
		
	}

	public void updateFinalBack(State state) {
		// Requires setFinal to have been called first.
		assert(m_final != null);
		m_final.updateBackOnly(state);
	}

	public void updateStateBack(int iIndex, Context con, State state) {
		HashMap<Context, State> map = m_chart.get(iIndex);
		assert(map.containsKey(con));
		
		map.get(con).updateBackOnly(state);
		
	}
}
