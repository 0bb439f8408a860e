package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatSig implements TemplateMethodModel {
    
	private static final String ULTRA_FONT_FAMILY = "A";

	private static final int BIG_SIG_FONT_SIZE = 50;
	private static final int BIG_SIG_FONT_WIDTH = 28;
	private static final int BIG_SIG_FONT_BOLDING = 5;
	private static final int BIG_SIG_FONT_SPACING = 13;
	private static final int MID_SIG_FONT_SIZE = 30;
	private static final int MID_SIG_FONT_WIDTH = 17;
	private static final int MID_SIG_FONT_BOLDING = 3;
	private static final int MID_SIG_FONT_SPACING = 10;
	private static final int TINY_SIG_FONT_SIZE = 20;
	private static final int TINY_SIG_FONT_WIDTH = 11;
	private static final int TINY_SIG_FONT_BOLDING = 2;
	private static final int TINY_SIG_FONT_SPACING = 10;

	private static final int ALL_FONT_LEAD_SPACE = 10;
	
	private enum sigSize  {BIG, MIDDLE, TINY};
	
	public TemplateModel exec(List arg) throws TemplateModelException {
		String retVal="";
		if (arg.size()!=6) 
		{
			throw new TemplateModelException("Wrong arguments");
		}
		
		// parse the arguments
		String sig = arg.get(0).toString().trim();
		int xStart = Integer.valueOf(arg.get(1).toString());
		int yStart = Integer.valueOf(arg.get(2).toString());
		int width = Integer.valueOf(arg.get(3).toString());
		int height = Integer.valueOf(arg.get(4).toString());
		int rotation = Integer.valueOf(arg.get(5).toString());

		// Line counts and chars per line derive from the box: height 200 and width 560 give the
		// big size 4 lines of 20 chars.
		int bigSigNumLines = height / BIG_SIG_FONT_SIZE;
		int midSigNumLines = height / MID_SIG_FONT_SIZE;
		int tinySigNumLines = height / TINY_SIG_FONT_SIZE;
		int bigSigLineWidth = width / BIG_SIG_FONT_WIDTH;
		int midSigLineWidth = width / MID_SIG_FONT_WIDTH;
		int tinySigLineWidth = width / TINY_SIG_FONT_WIDTH;
		
		// split the input string
		// first try to fit the sig into the big font size. verify that the lines will still fit on one line
		String[] splitSig;
		sigSize printSize;
		
		// The first check is on total length only. The wrap can still need more lines, which
		// triggers the step down to the middle size.
		if (sig.length() <= (bigSigLineWidth * bigSigNumLines)) {
			// attempt to print in bigSigLineWidth
			splitSig = wordWrap(sig, bigSigLineWidth-1);
			printSize = sigSize.BIG;
			if (splitSig.length>bigSigNumLines) {
				// try next one down
				splitSig = wordWrap(sig, midSigLineWidth-1);
				printSize = sigSize.MIDDLE;
			}
			boolean tooLong = false;
			// check and see if any of the words are too long
			for (int i=0; i<splitSig.length; i++)
			{
				// The wrapper keeps an unbreakable word longer than maxwidth whole, so a line over
				// the big width means such a word is present. The step down to the middle size
				// repeats the wrap and does not re-check.
				if (splitSig[i].length()>bigSigLineWidth){tooLong=true;}
			}
			// check to see if any of the words were too long. if so try smaller size
			if (tooLong) {
				// try next one down
				splitSig = wordWrap(sig, midSigLineWidth-1);
				printSize = sigSize.MIDDLE;
			}
		} else if (sig.length() <= (midSigLineWidth * midSigNumLines)) {
				// jump to the middle size
				splitSig = wordWrap(sig, midSigLineWidth-1);
				printSize = sigSize.MIDDLE;
				// The middle branch mirrors the big one, one size smaller. Tiny is the last size
				// and never re-checks lines or width.
				if (splitSig.length>midSigNumLines) {
					// try next one down
					splitSig = wordWrap(sig, tinySigLineWidth-1);
					printSize = sigSize.TINY;
				}
				boolean tooLong = false;
				// check and see if any of the words are too long
				for (int i=0; i<splitSig.length; i++)
				{
					if (splitSig[i].length()>midSigLineWidth){tooLong=true;}
				}
				// check to see if any of the words were too long. if so try smaller size
				if (tooLong) {
					// try next one down
					splitSig = wordWrap(sig, tinySigLineWidth-1);
					printSize = sigSize.TINY;
				}
		} else {
					// printed sig is too long for the middle size. just jump to the tiny size
					splitSig = wordWrap(sig, tinySigLineWidth-1);
					printSize = sigSize.TINY;
		}
		
		// generate output
		int firstLineX;
		int firstLineY;
		// Only rotations 0 and 180 produce output. Other rotations return an empty string.
		switch (rotation)
		{
		case 0:
			firstLineX = xStart + ALL_FONT_LEAD_SPACE;
			if (printSize==sigSize.BIG) {firstLineY=yStart + BIG_SIG_FONT_SPACING;}else
			if (printSize==sigSize.MIDDLE) {firstLineY=yStart + MID_SIG_FONT_SPACING;}else
					{firstLineY=yStart + TINY_SIG_FONT_SPACING;}
			for (int i=0; i<splitSig.length; i++)
			{
				// Every line, including the last, ends with a newline, unlike the multi-line
				// formatters.
				if (printSize==sigSize.BIG) {retVal = retVal + "U " + ULTRA_FONT_FAMILY + BIG_SIG_FONT_SIZE + " (" + BIG_SIG_FONT_BOLDING + ",N," 
				+ String.valueOf(rotation) + ") " 
				+ String.valueOf(firstLineX) + " " 
				+ String.valueOf(firstLineY + (i*BIG_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n" ; }else
				if (printSize==sigSize.MIDDLE) {retVal = retVal + "U " + ULTRA_FONT_FAMILY + MID_SIG_FONT_SIZE + " (" + MID_SIG_FONT_BOLDING + ",N," 
				+ String.valueOf(rotation) + ") " 
				+ String.valueOf(firstLineX) + " " 
				+ String.valueOf(firstLineY + (i*MID_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n" ; }else
					{retVal = retVal + "U " + ULTRA_FONT_FAMILY + TINY_SIG_FONT_SIZE + " (" + TINY_SIG_FONT_BOLDING + ",N," 
					+ String.valueOf(rotation) + ") " 
					+ String.valueOf(firstLineX) + " " 
					+ String.valueOf(firstLineY + (i*TINY_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n" ; }
			}
			break;
		case 90:
			break;
		case 180:
			// At 180 degrees the first line is anchored from the far corner of the box, inset by
			// the lead space and one line height, and later lines step back toward the start.
			firstLineX = (width + xStart) - ALL_FONT_LEAD_SPACE;
			if (printSize==sigSize.BIG) {firstLineY=(height + yStart) - BIG_SIG_FONT_SIZE - BIG_SIG_FONT_SPACING;}else
			if (printSize==sigSize.MIDDLE) {firstLineY=(height + yStart) - MID_SIG_FONT_SIZE - MID_SIG_FONT_SPACING;}else
					{firstLineY=(height + yStart) - TINY_SIG_FONT_SIZE - TINY_SIG_FONT_SPACING;}
			for (int i=0; i<splitSig.length; i++)
			{
				if (printSize==sigSize.BIG) {retVal = retVal + "U " + ULTRA_FONT_FAMILY + BIG_SIG_FONT_SIZE + " (" + BIG_SIG_FONT_BOLDING + ",N," 
				+ String.valueOf(rotation) + ") " 
				+ String.valueOf(firstLineX) + " " 
				+ String.valueOf(firstLineY - (i*BIG_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n" ; }else
				if (printSize==sigSize.MIDDLE) {retVal = retVal + "U " + ULTRA_FONT_FAMILY + MID_SIG_FONT_SIZE + " (" + MID_SIG_FONT_BOLDING + ",N," 
				+ String.valueOf(rotation) + ") " 
				+ String.valueOf(firstLineX) + " " 
				+ String.valueOf(firstLineY - (i*MID_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n" ; }else
					{retVal = retVal + "U " + ULTRA_FONT_FAMILY + TINY_SIG_FONT_SIZE + " (" + TINY_SIG_FONT_BOLDING + ",N," 
					+ String.valueOf(rotation) + ") " 
					+ String.valueOf(firstLineX) + " " 
					+ String.valueOf(firstLineY - (i*TINY_SIG_FONT_SIZE)) + " " + splitSig[i].trim() + "\n" ; }
			}
			break;
		case 270:
			break;
		}
		
		// return the string
		return new SimpleScalar(retVal);

	}

	/**
	* Wraps words of a specified string into an array of lines by maximum
	* allowable width.
	*
	* @param  str      String to be wrapped
	* @param  maxwidth Maximum allowable width
	* @return Returns string broken into pieces as array of strings
	*/
	private static String[] wordWrap(String str, int maxwidth)
	{
			Pattern wrapRE = Pattern.compile(
			"(\\S\\S{" + maxwidth +",}|.{1,"+ maxwidth +"})(\\s+|$)");
			List<String> list = new LinkedList<String>();
			Matcher m = wrapRE.matcher(str);
	
			while(m.find())
			{
					list.add(m.group());
			}
			return (String[])(list.toArray(new String[list.size()]));

	}	


}
