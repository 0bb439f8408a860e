package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatZebraMultiLine  implements TemplateMethodModel {
	public static final int VALIGN_TOP=0;
	public static final int VALIGN_BOTTOM=1;
	
	// arguments: text, text command, x, y, width in chars, max lines, rotation,
	// line spacing, (optional) vertical alignment
	
	public TemplateModel exec(List arg) throws TemplateModelException {
		String retVal="";
		int vertAlign=VALIGN_TOP;
		int lineMultiplier=0;
		
		if (arg.size()<8) 
		{
			throw new TemplateModelException("Wrong arguments");
		}
		if (arg.size()>9) 
		{
			throw new TemplateModelException("Wrong arguments");
		}
		
		// parse the arguments
		String drugName = arg.get(0).toString().trim();
		String textCmd = arg.get(1).toString().trim();
		// Commas are removed because numbers can arrive with grouping separators, such as "1,200".
		// The optional alignment argument does not get this treatment.
		int xStart = Integer.valueOf(arg.get(2).toString().replace(",",""));
		int yStart = Integer.valueOf(arg.get(3).toString().replace(",",""));
		int widthChars = Integer.valueOf(arg.get(4).toString().replace(",",""));
		int numLines = Integer.valueOf(arg.get(5).toString().replace(",",""));
		int rotation = Integer.valueOf(arg.get(6).toString().replace(",",""));
		int ySpacing = Integer.valueOf(arg.get(7).toString().replace(",",""));
		if (arg.size()==9) vertAlign = Integer.valueOf(arg.get(8).toString());
		
		// split the input string
		String[] splitDrug = wordWrap(drugName, widthChars);

		// get number of lines. verify that its not too many already
		int lineCnt = splitDrug.length;
		
		if (lineCnt>numLines) lineCnt=numLines;

		if (vertAlign==1) {
			lineMultiplier = numLines-lineCnt;
		} else {
			lineMultiplier=0;
		}
		
		// generate output
		switch (rotation)
		{
		case 0: // normal. text printed normally
			for (int i=0; i<lineCnt; i++)
			{
				if (retVal.length()>0) retVal = retVal + "\n";
				// textCmd must end with the field origin command prefix, since x and y are
				// appended directly as "x,y". Each line becomes a ^FD…^FS field.
				retVal = retVal + textCmd + String.valueOf(xStart) + "," + String.valueOf(yStart + ((i+lineMultiplier)*ySpacing) ) + "^FD" + splitDrug[i].trim() + "^FS";
			}
			break;
		case 90: // text printed vertically
			for (int i=0; i<lineCnt; i++)
			{
				if (retVal.length()>0) retVal = retVal + "\n";
				retVal = retVal + textCmd + String.valueOf(xStart - ((i+lineMultiplier)*ySpacing)) + "," + String.valueOf(yStart) + "^FD" + splitDrug[i].trim() + "^FS";
			}
			break;
		case 180: // upside down text
			for (int i=0; i<lineCnt; i++)
			{
				if (retVal.length()>0) retVal = retVal + "\n";
				retVal = retVal + textCmd + String.valueOf(xStart) + "," + String.valueOf(yStart - ((i+lineMultiplier)*ySpacing) ) + "^FD" + splitDrug[i].trim() + "^FS";
			}
			break;
		// Unknown rotations produce an empty string.
		case 270: // text printed vertically
			for (int i=0; i<lineCnt; i++)
			{
				if (retVal.length()>0) retVal = retVal + "\n";
				retVal = retVal + textCmd + String.valueOf(xStart + ((i+lineMultiplier)*ySpacing)) + "," + String.valueOf(yStart) + "^FD" + splitDrug[i].trim() + "^FS";
			}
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
