package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatAdaptiveMultiLine  implements TemplateMethodModel {

	// arguments: text, big text command, small text command, x, y, big width in chars,
	// small width in chars, max lines, rotation, big line spacing, small line spacing
	
	public TemplateModel exec(List arg) throws TemplateModelException {
		String retVal="";
		
		if (arg.size()!=11) 
		{
			throw new TemplateModelException("Wrong arguments");
		}
		
		// parse the arguments
		String drugName = arg.get(0).toString().trim();
		String textCmdBig = arg.get(1).toString().trim();
		String textCmdSmall = arg.get(2).toString().trim();
		int xStart = Integer.valueOf(arg.get(3).toString());
		int yStart = Integer.valueOf(arg.get(4).toString());
		int widthCharsBig = Integer.valueOf(arg.get(5).toString());
		int widthCharsSmall = Integer.valueOf(arg.get(6).toString());
		int numLines = Integer.valueOf(arg.get(7).toString());
		int rotation = Integer.valueOf(arg.get(8).toString());
		int ySpacingBig = Integer.valueOf(arg.get(9).toString());
		int ySpacingSmall = Integer.valueOf(arg.get(10).toString());

		String textCmd;
		String[] splitDrug;
		int ySpacing;
		
		// Picks the big font only when no single word is wider than the big width. A long word
		// forces the small font, even for short text.
		if (canUseBigSize(drugName, widthCharsBig))
		{
			splitDrug = wordWrap(drugName, widthCharsBig);
			textCmd = textCmdBig;
			ySpacing = ySpacingBig;
		} else
		{
			splitDrug = wordWrap(drugName, widthCharsSmall);
			textCmd = textCmdSmall;
			ySpacing = ySpacingSmall;
		}
		// get number of lines and verify that its not too many
		int lineCnt = splitDrug.length;
		// Too many lines at the big size falls back to the small size. The small size may still
		// overflow, so the line count is clipped below.
		if (lineCnt>numLines) 
		{
			splitDrug = wordWrap(drugName, widthCharsSmall);
			textCmd = textCmdSmall;
			ySpacing = ySpacingSmall;
			lineCnt=splitDrug.length;
		}
		if (lineCnt>numLines) {lineCnt=numLines;}
		
		// generate output
		switch (rotation)
		{
		// Only 180 produces output. 0, 90, 270 and any other rotation return an empty string.
		case 0:
			break;
		case 90:
			break;
		case 180:
			for (int i=0; i<lineCnt; i++)
			{
				if (retVal.length()>0) retVal = retVal + "\n";
				// At 180 degrees each line moves up by ySpacing: y 300, spacing 20 gives 300, 280,
				// 260.
				retVal = retVal + textCmd + " " + String.valueOf(xStart) + " " + String.valueOf(yStart - (i*ySpacing)) + " " + splitDrug[i].trim();
			}
			break;
		case 270:
			break;
		}
		
		// return the string
		return new SimpleScalar(retVal);

		
		
	}

	
/** determines whether or not every word of the text fits within the larger width.
 * 
* @param str   String to be checked
	* @param width Maximum allowable width
	* @return Returns true if no word is longer than width
	*/
	
	private static boolean canUseBigSize(String str, int width)
	{
		// Splitting on single spaces gives empty tokens for runs of spaces, and these never fail
		// the check.
		String[] txtSplit = str.split(" ");
		for(int i=0; i<txtSplit.length; i++)
		{
			if (txtSplit[i].trim().length()>width)
			{
				return false;
			}
		}
		return true;		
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
