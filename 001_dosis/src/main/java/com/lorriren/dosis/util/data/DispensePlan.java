/*
 * Groups a card number, a blister label and a pills-per-blister count, all kept as strings exactly
 * as passed to the constructor.
 */
package com.lorriren.dosis.util.data;

public class DispensePlan {
    
    public String cardNumber;
    public String blisterLabel;
    public String pillsPerBlister;
    
    public DispensePlan(String card, String label, String pills){
        cardNumber = card;
        blisterLabel = label;
        pillsPerBlister = pills;
    }
               
}
