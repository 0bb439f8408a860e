package com.lorriren.dosis.util.data;

/**
 * This is a utility class..Just contains all the properties of a WarnLabel
 *
 */

public class WarnLabel {

	public WarnLabel() {

	}

	/**
	 * Sets only the three fields; no value is checked.
	 */
	public WarnLabel(String lblNm, String lblTxt, String imgId) {

		this.labelName = lblNm;
		this.labelText = lblTxt;
		this.imageId = imgId;

	}

	public String labelName;
	public String labelText;
	public String imageId;

}
