/*
 * Holds one sig's text, code, schedule and dose quantities; by default the language is 1, labels
 * are 1 and quantities are 0.
 */
package com.lorriren.dosis.util.data;

public class Sig {
	public int 		sigLanguageId = 1;
	public int 		sigNumber;
	public String	sigText;
	public String	sigCode;
	public String	adminSchedule;
	public String	hoa;

	public int		numLabels = 1;
	
	public float	qtyPerDose = 0;
	public float	qtyPerDay = 0;
	
	public Sig() {
	}
	
	public Sig(int langid, String sigtxt) {
		sigLanguageId = langid;
		sigText = sigtxt;
	}
	
}
