package com.lorriren.dosis.util.data;

import org.apache.log4j.Logger;

/**
 * This is a utility class..Just contains all the properties of a SiteDrug
 *
 */

public class SiteDrug {

    /**
     * The logger is static but assigned in the constructor, so it stays null until the first
     * SiteDrug is built, and each new instance reassigns it.
     */
    static Logger log;

    public SiteDrug() {
        // Fire up Log4j logging for this class
        log = Logger.getLogger(this.getClass().getName());
    }

	public String drugNumber;
	public String strictMatch;
	public String drugName;
	public String strength;
	public String unit;
	public String manufacturer;
	public String shape;
	public String color;
	public String form;
	public String imprintFront;
	public String imprintBack;
	public String pillCost;
	public String packageCode;
	public String quantity;
	public String barcode;
	public String alternateId;
	public String blackBoxWarning;

}
