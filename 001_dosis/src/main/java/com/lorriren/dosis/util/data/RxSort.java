/*
 * Pairs a prescription sort field with its value and a pack card string, which is "0" unless the
 * three-argument constructor sets it.
 */
package com.lorriren.dosis.util.data;

public class RxSort {
	public String rxSortField;
	public String rxSortValue;
	public String packCard;
	
	public RxSort(String rxSortField, String rxSortValue)
	{
		this.rxSortField = rxSortField;
		this.rxSortValue = rxSortValue;
		packCard = "0";
	}
	
	public RxSort(String rxSortField, String rxSortValue, String pack)
	{
		this.rxSortField = rxSortField;
		this.rxSortValue = rxSortValue;
		packCard = pack;
	}
}
