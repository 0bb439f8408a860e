/*
 * Pairs a LabelQueueItem with its string sort values, storing both references as given.
 */
package com.lorriren.dosis.util.data;

import java.util.ArrayList;

public class SortLabelQueueItem {
	
	public LabelQueueItem label;
	public ArrayList<String> sortVals;
	
	public SortLabelQueueItem(LabelQueueItem label, ArrayList<String> sortVals){
		
		this.label = label;
		this.sortVals = sortVals;
		
	}

}
