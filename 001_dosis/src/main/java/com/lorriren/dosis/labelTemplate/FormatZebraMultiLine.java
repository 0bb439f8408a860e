/*
 * Word-wraps text into at most numLines lines and emits each as textCmd followed directly by
 * "x,y", then the text between ^FD and ^FS markers, with lines joined by newlines. Line positions
 * follow the same rotation and alignment rules as FormatMultiLine. Each line moves by ySpacing per
 * slot, and bottom alignment skips the unused slots. Eight or nine arguments are accepted.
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

public class FormatZebraMultiLine implements TemplateMethodModelEx {

    /**
     * These are the values of the optional ninth argument; anything other than 1 aligns to the
     * top.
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
        // Commas are stripped before parsing, so a number rendered with grouping separators, such
        // as "1,200", reads as 1200.
        int xStart = Integer.valueOf(args.get(2).toString().replace(",", ""));
        int yStart = Integer.valueOf(args.get(3).toString().replace(",", ""));
        int widthChars = Integer.valueOf(args.get(4).toString().replace(",", ""));
        int numLines = Integer.valueOf(args.get(5).toString().replace(",", ""));
        int rotation = Integer.valueOf(args.get(6).toString().replace(",", ""));
        int ySpacing = Integer.valueOf(args.get(7).toString().replace(",", ""));

        if (args.size() == 9) {
            // The alignment argument is parsed without comma stripping or trimming.
            vertAlign = Integer.valueOf(args.get(8).toString());
        }

        String[] splitDrug = FormatZebraMultiLine.wordWrap(drugName, widthChars);
        int lineCnt = splitDrug.length;

        // Lines past numLines are dropped.
        if (lineCnt > numLines) {
            lineCnt = numLines;
        }

        // numLines 3 with 1 wrapped line gives lineMultiplier 2, placing the line in the last
        // slot.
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

                    // Example: textCmd "T", xStart 50, yStart 100 and one line "ASPIRIN" give
                    // "T50,100^FDASPIRIN^FS". No space separates the command from the coordinates.
                    retVal = retVal + textCmd + String.valueOf(xStart) + "," + String.valueOf(yStart + ((i + lineMultiplier) * ySpacing))
                            + "^FD" + splitDrug[i].trim() + "^FS";
                }
                break;
            case 90:
                for (int i = 0; i < lineCnt; i++) {
                    if (retVal.length() > 0) {
                        retVal = retVal + "\n";
                    }

                    retVal = retVal + textCmd + String.valueOf(xStart - ((i + lineMultiplier) * ySpacing)) + "," + String.valueOf(yStart)
                            + "^FD" + splitDrug[i].trim() + "^FS";
                }
                break;
            case 180:
                for (int i = 0; i < lineCnt; i++) {
                    if (retVal.length() > 0) {
                        retVal = retVal + "\n";
                    }

                    retVal = retVal + textCmd + String.valueOf(xStart) + "," + String.valueOf(yStart - ((i + lineMultiplier) * ySpacing))
                            + "^FD" + splitDrug[i].trim() + "^FS";
                }
                break;
            case 270:
                for (int i = 0; i < lineCnt; i++) {
                    if (retVal.length() > 0) {
                        retVal = retVal + "\n";
                    }

                    retVal = retVal + textCmd + String.valueOf(xStart + ((i + lineMultiplier) * ySpacing)) + "," + String.valueOf(yStart)
                            + "^FD" + splitDrug[i].trim() + "^FS";
                }
                break;
            default:
                break;
        }

        return new SimpleScalar(retVal);
    }

    private static String[] wordWrap(String str, int maxwidth) {
        // Unlike FormatMultiLine's wrapper, a hyphen doesn't end a piece here. A word longer than
        // maxwidth stays whole, and trailing whitespace is kept, then trimmed on output.
        Pattern wrapRE = Pattern.compile("(\\S\\S{" + maxwidth + ",}|.{1," + maxwidth + "})(\\s+|$)");
        List<String> list = new LinkedList<String>();
        Matcher m = wrapRE.matcher(str);
        while (m.find()) {
            list.add(m.group());
        }
        return list.toArray(new String[list.size()]);
    }
}
