package com.lorriren.dosis.util.comm;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** 
 * Builds versioned file names and filters versioned copies of a file
 */

class FilterFiles implements FileFilter
{
	private String regex;
	private static final Logger log = Logger.getRootLogger();

	public static String buildFileName(String dir, String fname, String extension)
	{
		if(extension !=null && !extension.isEmpty())
		  return new File(dir, fname).toString() + "." + extension;
		else
		  return new File(dir, fname).toString();
	}
	
	/**
	 * Appends the version after the optional extension, e.g. dir, a.txt, DELFAILED, 2 gives
	 * dir/a.txt.DELFAILED.2.
	 */
	public static String buildFileName(String dir, String fname, String extension, String version)
	{
		return buildFileName(dir, fname, extension) + "." + version;
	}
	
	public FilterFiles(String dir, String fname, String extension)
	{
		// The path is matched literally, followed by "." and any version suffix after the name.
		this.regex = Pattern.quote(buildFileName(dir, fname, extension)) + "\\..*";
	}

	@Override
	public boolean accept(File file)
	{
		// Matches against the absolute path, so the dir given to the constructor must be absolute
		// for any file to match.
		if (file.getAbsolutePath().matches(regex))
		{
		   return true;
		}
		else
			return false;
	}
}
