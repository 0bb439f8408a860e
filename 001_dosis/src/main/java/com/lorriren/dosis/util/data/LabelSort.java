/*
 * Holds one label sort key: field name and value, its position among keys, and a direction that is
 * ascending unless the four-argument constructor says otherwise.
 */
package com.lorriren.dosis.util.data;

public class LabelSort {
	public String fieldName;
	public String fieldValue;
	public int fieldOrder;
	public boolean ascendingSort = true;
	
	public LabelSort(String fieldName, String fieldValue, int fieldOrder) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.fieldOrder = fieldOrder;
		ascendingSort = true;
	}

	public LabelSort(String fieldName, String fieldValue, int fieldOrder, boolean ascending) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.fieldOrder = fieldOrder;
		ascendingSort = ascending;
	}
}
