/*
 * Word-wraps text into at most numLines lines and emits one "textCmd x y text" line for each,
 * joined by newlines. Each line is offset from (xStart, yStart) by ySpacing times its slot index,
 * along an axis and direction set by the rotation. An optional ninth argument can push a short
 * block down into the last slots. Eight or nine arguments are accepted.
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

public class FormatMultiLine implements TemplateMethodModelEx {

    /**
     * These are the values of the optional ninth argument; any value other than 1 lays the block
     * out from the top.
     */
    public static final int VALIGN_TOP = 0;
    public static final int VALIGN_BOTTOM = 1;

    @SuppressWarnings({"rawtypes", "unchecked", "null"})
    @Override
    public TemplateModel exec(List args) throws TemplateModelException {

        String retVal = "";
        int vertAlign = VALIGN_TOP;
        int lineMultiplier = 0;

        if (args.size() < 8) {
            throw new TemplateModelException("Wrong arguments");
        }

        if (args.size() > 9) {
            throw new TemplateModelException("Wrong arguments");
        }

        String drugName = args.get(0).toString().trim();
        String textCmd = args.get(1).toString().trim();
        // Numeric arguments are parsed untrimmed, so padded or non-numeric text throws
        // NumberFormatException.
        int xStart = Integer.valueOf(args.get(2).toString());
        int yStart = Integer.valueOf(args.get(3).toString());
        int widthChars = Integer.valueOf(args.get(4).toString());
        int numLines = Integer.valueOf(args.get(5).toString());
        int rotation = Integer.valueOf(args.get(6).toString());
        int ySpacing = Integer.valueOf(args.get(7).toString());

        if (args.size() == 9) {
            vertAlign = Integer.valueOf(args.get(8).toString());
        }

        String[] splitDrug = FormatMultiLine.wordWrap(drugName, widthChars);
        int lineCnt = splitDrug.length;

        // Lines past numLines are dropped.
        if (lineCnt > numLines) {
            lineCnt = numLines;
        }

        // Bottom alignment skips the unused slots: numLines 4 with 2 wrapped lines gives
        // lineMultiplier 2, so the lines take slots 2 and 3.
        if (vertAlign == VALIGN_BOTTOM) {
            lineMultiplier = numLines - lineCnt;
        } else {
            lineMultiplier = 0;
        }

        // Rotation 0 adds to y, 90 subtracts from x, 180 subtracts from y and 270 adds to x; any
        // other rotation returns an empty string.
        switch (rotation) {
            case 0:
                for (int i = 0; i < lineCnt; i++) {
                    if (retVal.length() > 0) {
                        retVal = retVal + "\n";
                    }

                    // Example: yStart 100, ySpacing 25 and lineMultiplier 2 put the first line at
                    // y 150.
                    retVal = retVal + textCmd + " " + String.valueOf(xStart) + " "
                            + String.valueOf(yStart + ((i + lineMultiplier) * ySpacing)) + " " + splitDrug[i].trim();
                }
                break;
            case 90:
                for (int i = 0; i < lineCnt; i++) {
                    if (retVal.length() > 0) {
                        retVal = retVal + "\n";
                    }

                    retVal = retVal + textCmd + " " + String.valueOf(xStart - ((i + lineMultiplier) * ySpacing)) + " "
                            + String.valueOf(yStart) + " " + splitDrug[i].trim();
                }
                break;
            case 180:
                for (int i = 0; i < lineCnt; i++) {
                    if (retVal.length() > 0) {
                        retVal = retVal + "\n";
                    }

                    retVal = retVal + textCmd + " " + String.valueOf(xStart) + " "
                            + String.valueOf(yStart - ((i + lineMultiplier) * ySpacing)) + " " + splitDrug[i].trim();
                }
                break;
            case 270:
                for (int i = 0; i < lineCnt; i++) {
                    if (retVal.length() > 0) {
                        retVal = retVal + "\n";
                    }

                    retVal = retVal + textCmd + " " + String.valueOf(xStart + ((i + lineMultiplier) * ySpacing)) + " "
                            + String.valueOf(yStart) + " " + splitDrug[i].trim();
                }
                break;
            default:
                break;
        }

        return new SimpleScalar(retVal);
    }

    private static String[] wordWrap(String str, int maxwidth) {
        // Wraps like the adaptive variant, except that a hyphen can also end a piece and stays on
        // it: "ONE TWO-THREE" at 8 gives "ONE TWO-" and "THREE". A hyphenated word longer than
        // maxwidth still stays whole, because the hyphen counts as a non-space character.
        Pattern wrapRE = Pattern.compile("(\\S\\S{" + maxwidth + ",}|.{1," + maxwidth + "})(\\s+|$|\\-)");
        List<String> list = new LinkedList<String>();
        Matcher m = wrapRE.matcher(str);
        while (m.find()) {
            list.add(m.group());
        }
        return list.toArray(new String[list.size()]);
    }
}
