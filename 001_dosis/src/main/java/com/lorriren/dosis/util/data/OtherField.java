/*
 * Holds a named field value with a pack card string; the two-argument constructor sets the pack
 * card to "0", the no-argument one leaves all fields null.
 */
package com.lorriren.dosis.util.data;

public class OtherField {
	public String fieldName, fieldValue,packCard;

	public OtherField(){};
	public OtherField(String fldNm, String val) {
		fieldName = fldNm;
		fieldValue = val;
		packCard="0";
	}

	public OtherField(String fldNm, String val, String pack) {
		fieldName = fldNm;
		fieldValue = val;
		packCard = pack;
	}
}
