/*
 * Describes one drug's identity and appearance as string fields plus an ordered list of WarnLabel
 * objects, and renders them as a single pipe-delimited line.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.util.ArrayList;

public class Drug implements Globals{
    
    public String   drugNumber;
    public String   drugNumType;
    public String   drugName;
    public String   prescribedDrugName;
    public String   genericName;
    public String   manufacturer;
    public String   imprintFront;
    public String   imprintBack;
    public String   strength;
    public String   unit;
    public String   dosageForm;
    public String   schedule;
    public String   drugColor;
    public String   drugShape;
    public String   drugFlavor;
    public String   barcode;
    public String   alternateId;
    
    public ArrayList<WarnLabel> warnLabels;

    public Drug(){
        // The list is created here so toString and callers can append labels without a null check.
        warnLabels  = new ArrayList<WarnLabel>();
    }
    
        @Override
    public String toString() {
        // Each listed field becomes "Label:=value|", and a null field prints as "null"; barcode
        // and alternateId are not included. Example: drugName "X" with labels "a" and "b" yields
        // "...|Drug Name:=X|...|Warn Label0:=a|Warn Label1:=b|".
        String ret = "";
        ret = ret + "Drug Number:="+drugNumber+"|";
        ret = ret + "Drug Number Type:="+drugNumType+"|";
        ret = ret + "Drug Name:="+drugName+"|";
        ret = ret + "Prescribed Drug Name:="+prescribedDrugName+"|";
        ret = ret + "Generic Name:="+genericName+"|";
        ret = ret + "Manufacturer:="+manufacturer+"|";
        ret = ret + "Front Imprint:="+imprintFront+"|";
        ret = ret + "Back Imprint:="+imprintBack+"|";
        ret = ret + "Strength:="+strength+"|";
        ret = ret + "Unit:="+unit+"|";
        ret = ret + "Dosage Form:="+dosageForm+"|";
        ret = ret + "Schedule:="+schedule+"|";
        ret = ret + "Drug Color:="+drugColor+"|";
        ret = ret + "Drug Shape:="+drugShape+"|";
        ret = ret + "Drug Flavor:="+drugFlavor+"|";
        for (int i = 0; i < warnLabels.size(); i++) {
            ret = ret +"Warn Label"+String.valueOf(i)+":="+warnLabels.get(i).labelText+"|";
        }
        return ret;
   }    
    
}
