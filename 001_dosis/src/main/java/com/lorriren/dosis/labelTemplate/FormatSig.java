/*
 * Fits directions text into a box of width by height units as printer text commands in one of
 * three font sizes. From the box it derives the lines and characters per line each size allows,
 * and starts with the largest size whose capacity holds the text. It drops a size when the wrap
 * needs too many lines or leaves an overlong line. Each wrapped line becomes a "U A<size>
 * (<bolding>,N,<rotation>) x y text" command ending in a newline. Rotation 0 lays lines downward
 * from the top-left, 180 upward from the opposite corner, and other rotations return an empty
 * string.
 */
package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatSig implements TemplateMethodModelEx {
    
    /**
     * This font family letter is written directly before the size, forming names such as "A50".
     */
    private final static String ULTRA_FONT_FAMILY = "A";
    
    /**
     * For each size, SIZE is the line height, used both to count lines per box and as the gap
     * between lines. WIDTH is the character width that sets characters per line. BOLDING is
     * written inside the parentheses. SPACING offsets the first line from the box edge.
     */
    private final static int BIG_SIG_FONT_SIZE = 50;
    private final static int BIG_SIG_FONT_WIDTH = 28;
    private final static int BIG_SIG_FONT_BOLDING = 5;
    private final static int BIG_SIG_FONT_SPACING = 13;
    
    private final static int MID_SIG_FONT_SIZE = 30;
    private final static int MID_SIG_FONT_WIDTH = 17;
    private final static int MID_SIG_FONT_BOLDING = 3;
    private final static int MID_SIG_FONT_SPACING = 10;
    
    private final static int TINY_SIG_FONT_SIZE = 20;
    private final static int TINY_SIG_FONT_WIDTH = 11;
    private final static int TINY_SIG_FONT_BOLDING = 2;
    private final static int TINY_SIG_FONT_SPACING = 10;
    
    /**
     * This is the horizontal inset of every line from the box edge, for all sizes.
     */
    private final static int ALL_FONT_LEAD_SPACE = 10;
    
    /**
     * Records which size was chosen, so the layout below can pick the matching constants.
     */
    private enum sigSize {BIG, MIDDLE, TINY};
    
    @SuppressWarnings({"rawtypes", "null"})
    @Override
    public TemplateModel exec(List args) throws TemplateModelException {
        
        String retVal = "";
        String [] splitSig;
        
        if (args.size() != 6) {
            throw new TemplateModelException("Wrong arguments");
        }
        
        String sig = args.get(0).toString().trim();
        int xStart = Integer.valueOf(args.get(1).toString());
        int yStart = Integer.valueOf(args.get(2).toString());        
        int width = Integer.valueOf(args.get(3).toString());
        int height = Integer.valueOf(args.get(4).toString());
        int rotation = Integer.valueOf(args.get(5).toString());
        
        // Example: a 560 by 200 box allows 4 lines of 20 characters in big, 6 lines of 32 in
        // middle and 10 lines of 50 in tiny; integer division rounds down.
        int bigSigNumLines = height / BIG_SIG_FONT_SIZE;
        int midSigNumLines = height / MID_SIG_FONT_SIZE;
        int tinySigNumLines = height / TINY_SIG_FONT_SIZE;
        
        int bigSigLineWidth = width / BIG_SIG_FONT_WIDTH;
        int midSigLineWidth = width / MID_SIG_FONT_WIDTH;
        int tinySigLineWidth = width / TINY_SIG_FONT_WIDTH;
        
        sigSize printSize;
        
        // A first filter compares the raw length with each size's capacity; with the example box,
        // text of up to 80 characters tries big.
        if (sig.length() <= bigSigLineWidth * bigSigNumLines) {
            // Each piece holds at most bigSigLineWidth - 1 characters before its kept trailing
            // whitespace. The exception is a word too long to split, which stays whole.
            splitSig = FormatSig.wordWrap(sig, bigSigLineWidth - 1);
            printSize = sigSize.BIG;
            if (splitSig.length > bigSigNumLines) {
                splitSig = FormatSig.wordWrap(sig, midSigLineWidth - 1);
                printSize = sigSize.MIDDLE;
            }
            
            boolean tooLong = false;

            // Lengths are measured before trimming, so a whole overlong word plus its trailing
            // whitespace can exceed the big width and force the middle size.
            for (int i = 0; i < splitSig.length; i++) {
                if (splitSig[i].length() > bigSigLineWidth) {
                    tooLong = true;
                }
            }
            
            if (tooLong) {
                splitSig = FormatSig.wordWrap(sig, midSigLineWidth - 1);
                printSize = sigSize.MIDDLE;
            }
            
        } else if (sig.length() <= midSigLineWidth * midSigNumLines) {
            // The same two checks apply one size down: too many middle lines or an overlong line
            // falls back to tiny.
            splitSig = FormatSig.wordWrap(sig, midSigLineWidth - 1);
            printSize = sigSize.MIDDLE;
            if (splitSig.length > midSigNumLines) {
                splitSig = FormatSig.wordWrap(sig, tinySigLineWidth - 1);
                printSize = sigSize.TINY;
            }            
            
            boolean tooLong = false;

            for (int i = 0; i < splitSig.length; i++) {
                if (splitSig[i].length() > midSigLineWidth) {
                    tooLong = true;
                }
            }
            
            if (tooLong) {
                splitSig = FormatSig.wordWrap(sig, tinySigLineWidth - 1);
                printSize = sigSize.TINY;
            }
            
        } else {
            // Text longer than the middle capacity goes straight to tiny, with no line-count or
            // width check.
            splitSig = FormatSig.wordWrap(sig, tinySigLineWidth - 1);
            printSize = sigSize.TINY;
        }     
        
        int firstLineX;
        int firstLineY;
        
        switch (rotation) {
            case 0:
                // Rotation 0 starts inside the top-left corner, and each line moves down by the
                // font size. Big with xStart 0 and yStart 0 puts lines at y 13, 63 and 113.
                firstLineX = xStart + ALL_FONT_LEAD_SPACE;
                
                if (printSize == sigSize.BIG) {
                    firstLineY = yStart + BIG_SIG_FONT_SPACING;
                } else if (printSize == sigSize.MIDDLE) {
                    firstLineY = yStart + MID_SIG_FONT_SPACING;
                } else {
                    firstLineY = yStart + TINY_SIG_FONT_SPACING;
                }
                
                for (int i = 0; i < splitSig.length; i++) {
                    if (printSize == sigSize.BIG) {
                        // Example line: "U A50 (5,N,0) 10 13 TAKE ONE TABLET".
                        retVal = retVal + "U " + ULTRA_FONT_FAMILY + BIG_SIG_FONT_SIZE + " (" + BIG_SIG_FONT_BOLDING + ",N," + String.valueOf(rotation) + ") " 
                                + String.valueOf(firstLineX) + " " + String.valueOf(firstLineY + (i * BIG_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n";
                    } else if (printSize == sigSize.MIDDLE) {
                        retVal = retVal + "U " + ULTRA_FONT_FAMILY + MID_SIG_FONT_SIZE + " (" + MID_SIG_FONT_BOLDING + ",N," + String.valueOf(rotation) + ") " 
                                + String.valueOf(firstLineX) + " " + String.valueOf(firstLineY + (i * MID_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n";
                    } else {
                        retVal = retVal + "U " + ULTRA_FONT_FAMILY + TINY_SIG_FONT_SIZE + " (" + TINY_SIG_FONT_BOLDING + ",N," + String.valueOf(rotation) + ") " 
                                + String.valueOf(firstLineX) + " " + String.valueOf(firstLineY + (i * TINY_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n";
                    }
                }

                break;
                
            case 180:
                // Rotation 180 starts from the opposite corner and moves lines back toward the
                // origin. A 200-high box at yStart 0 in big gives y 137, 87 and 37.
                firstLineX = width + xStart - ALL_FONT_LEAD_SPACE;

                if (printSize == sigSize.BIG) {
                    firstLineY = height + yStart - BIG_SIG_FONT_SIZE - BIG_SIG_FONT_SPACING;
                } else if (printSize == sigSize.MIDDLE) {
                    firstLineY = height + yStart - MID_SIG_FONT_SIZE - MID_SIG_FONT_SPACING;
                } else {
                    firstLineY = height + yStart - TINY_SIG_FONT_SIZE - TINY_SIG_FONT_SPACING;
                }
                
                for (int i = 0; i < splitSig.length; i++) {
                    if (printSize == sigSize.BIG) {
                        retVal = retVal + "U " + ULTRA_FONT_FAMILY + BIG_SIG_FONT_SIZE + " (" + BIG_SIG_FONT_BOLDING + ",N," + String.valueOf(rotation) + ") " 
                                + String.valueOf(firstLineX) + " " + String.valueOf(firstLineY - (i * BIG_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n";
                    } else if (printSize == sigSize.MIDDLE) {
                        retVal = retVal + "U " + ULTRA_FONT_FAMILY + MID_SIG_FONT_SIZE + " (" + MID_SIG_FONT_BOLDING + ",N," + String.valueOf(rotation) + ") " 
                                + String.valueOf(firstLineX) + " " + String.valueOf(firstLineY - (i * MID_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n";
                    } else {
                        retVal = retVal + "U " + ULTRA_FONT_FAMILY + TINY_SIG_FONT_SIZE + " (" + TINY_SIG_FONT_BOLDING + ",N," + String.valueOf(rotation) + ") " 
                                + String.valueOf(firstLineX) + " " + String.valueOf(firstLineY - (i * TINY_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n";
                    }
                }
                
                break;
            default:
                break;
        }
        
        return new SimpleScalar(retVal);
    }
    
    private static String[] wordWrap(String str, int maxwidth) {
        // Uses the same pattern as the other wrappers: a word longer than maxwidth stays whole.
        // Otherwise a piece is up to maxwidth characters ending at whitespace or the end, and
        // trailing whitespace is kept in each piece.
        Pattern wrapRE = Pattern.compile("(\\S\\S{"+maxwidth+",}|.{1,"+maxwidth+"})(\\s+|$)");
        List<String> list = new LinkedList<String>();
        Matcher m = wrapRE.matcher(str);
        while (m.find())
            list.add(m.group());
        return list.toArray(new String[list.size()]);
    }    
}
