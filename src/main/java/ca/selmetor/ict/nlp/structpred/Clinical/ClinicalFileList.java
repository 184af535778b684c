/*
 * Reads a list file in which each line gives nine space-separated directory paths for one
 * hospital's data, and exposes them as read-only Hospital records.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClinicalFileList {
	/**
	 * Non-static inner class, so each instance belongs to an enclosing ClinicalFileList; the
	 * constructor's argument order follows the columns of a list line.
	 */
	public class Hospital {
		public String sConceptDir;
		public String sTextDir;
		public String sUmlsDir;
		public String sCtakesDir;
		public String sNegexDir;
		
		public String sTagDir1;
		
		public String sWordDir1;
		public String sWordDir2;
		public String sWordDir3;
			
		public Hospital(String sCon, String sText, String sUmls, String sCtakes, String sUmlsSem,
				String sTag1,
				String sWord1, String sWord2, String sWord3){
			sConceptDir = sCon;
			sTextDir = sText;
			sUmlsDir = sUmls;
			sCtakesDir = sCtakes;
			sNegexDir = sUmlsSem;
			
			sTagDir1 = sTag1;
				
			sWordDir1 = sWord1;
			sWordDir2 = sWord2;
			sWordDir3 = sWord3;
		}
	}
	
	List<Hospital> hospitals = new ArrayList<Hospital>();
	
	public ClinicalFileList(String sFileName) {
		for (String sLine : new FileEnum(sFileName)){
			String [] rgsToks = sLine.split(" ");
			// Checked only when assertions are enabled; a shorter line throws
			// ArrayIndexOutOfBoundsException, and any tokens past nine are ignored.
			assert rgsToks.length == 9;
			hospitals.add(new Hospital(rgsToks[0], rgsToks[1], rgsToks[2], rgsToks[3], rgsToks[4], rgsToks[5],rgsToks[6],rgsToks[7],rgsToks[8]));
		}
	}
	
	public List<Hospital> hospitals(){
		return Collections.unmodifiableList(hospitals);
	}

}
