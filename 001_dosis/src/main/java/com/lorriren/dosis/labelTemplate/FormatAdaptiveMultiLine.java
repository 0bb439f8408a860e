/*
 * Word-wraps a drug name into printer text lines for a FreeMarker template, choosing between a big
 * and a small text command, each with its own line width and spacing. The big command is used only
 * when every word fits the big width and the wrapped text needs no more than numLines lines.
 * Otherwise the name is rewrapped at the small width, and lines past numLines are dropped. Only
 * rotation 180 produces output, one "command x y text" line per wrapped line; other rotations
 * return an empty string.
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

public class FormatAdaptiveMultiLine implements TemplateMethodModelEx {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public TemplateModel exec(List args) throws TemplateModelException {

		String retVal = "";

		if (args.size() != 11) {
			throw new TemplateModelException("Wrong arguments");
		}

		String drugName = args.get(0).toString().trim();
		String textCmdBig = args.get(1).toString().trim();
		String textCmdSmall = args.get(2).toString().trim();
		int xStart = Integer.valueOf(args.get(3).toString());
		int yStart = Integer.valueOf(args.get(4).toString());
		int widthCharsBig = Integer.valueOf(args.get(5).toString());
		int widthCharsSmall = Integer.valueOf(args.get(6).toString());
		int numLines = Integer.valueOf(args.get(7).toString());
		int rotation = Integer.valueOf(args.get(8).toString());
		int ySpacingBig = Integer.valueOf(args.get(9).toString());
		int ySpacingSmall = Integer.valueOf(args.get(10).toString());

		String[] splitDrug;
		String textCmd;
		int ySpacing;

		// canUseBigSize rejects the big width when any word is longer than it, because wordWrap
		// keeps such a word whole on one line longer than the width.
		if (canUseBigSize(drugName, widthCharsBig)) {
			splitDrug = FormatAdaptiveMultiLine.wordWrap(drugName, widthCharsBig);
			textCmd = textCmdBig;
			ySpacing = ySpacingBig;
		} else {
			splitDrug = FormatAdaptiveMultiLine.wordWrap(drugName, widthCharsSmall);
			textCmd = textCmdSmall;
			ySpacing = ySpacingSmall;
		}

		int lineCnt = splitDrug.length;

		if (lineCnt > numLines) {
			splitDrug = FormatAdaptiveMultiLine.wordWrap(drugName, widthCharsSmall);
			textCmd = textCmdSmall;
			ySpacing = ySpacingSmall;
			lineCnt = splitDrug.length;
		}

		if (lineCnt > numLines) {
			lineCnt = numLines;
		}

		switch (rotation) {
		case 90:
			break;
		case 180:
			// Lines step upward from yStart: yStart 500 and spacing 30 give y values 500, 470 and
			// 440, joined by newlines with none trailing.
			for (int i = 0; i < lineCnt; i++) {
				if (retVal.length() > 0) {
					retVal = retVal + "\n";
				}

				retVal = retVal + textCmd + " " + String.valueOf(xStart) + " " + String.valueOf(yStart - (i * ySpacing))
						+ " " + splitDrug[i].trim();
			}
			break;
		case 270:
			break;
		default:
			break;
		}

		return new SimpleScalar(retVal);
	}

	private static boolean canUseBigSize(String str, int width) {
		String[] txtSplit = str.split(" ");
		for (int i = 0; i < txtSplit.length; i++) {
			if (txtSplit[i].trim().length() > width) {
				return false;
			}
		}
		return true;
	}

	private static String[] wordWrap(String str, int maxwidth) {
		// A run of more than maxwidth non-space characters is taken whole. Otherwise a piece is up
		// to maxwidth characters ending at whitespace or the end of the string. Trailing spaces
		// stay in each piece, so callers trim. "ASPIRIN 81 MG" at 8 gives "ASPIRIN " and "81 MG".
		Pattern wrapRE = Pattern.compile("(\\S\\S{" + maxwidth + ",}|.{1," + maxwidth + "})(\\s+|$)");
		List<String> list = new LinkedList<String>();
		Matcher m = wrapRE.matcher(str);
		while (m.find()) {
			list.add(m.group());
		}
		return list.toArray(new String[list.size()]);
	}
}
