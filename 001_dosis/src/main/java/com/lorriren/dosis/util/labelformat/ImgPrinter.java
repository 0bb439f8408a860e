/*
 * Turns label template text into a printer-ready byte stream and either sends it to a print
 * service or hands it back. createLabelImage has the shared LabelImager parse the template and
 * render an image, and flips it 180 degrees when asked. getPrintImageData encodes the image as
 * BMP, wraps it between a header and footer chosen by settings.printerType, and saves a copy into
 * a rotating set of log files. Because one LabelImager is reused, the label dimensions read for
 * Zebra 300 DPI scaling come from the most recent loadFormat call.
 */
package com.lorriren.dosis.util.labelformat;

import com.lorriren.dosis.util.data.PrinterSettings;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;

import org.apache.log4j.Logger;

public class ImgPrinter 
{
	/**
	 * Static, yet reassigned by every constructor call.
	 */
	static Logger log;
	public PrinterSettings settings;
	public boolean printerReady;
	private PrintService ps;
	private LabelImager lblImage;
	
	public ImgPrinter(PrinterSettings prtset)
	{
		printerReady = false;
		log = Logger.getLogger(this.getClass().getName());
		settings = prtset;
		lblImage = new LabelImager();	
	}
	
	/**
	 * Picks a Zebra command template or the other printer template, fills its placeholders from
	 * the settings and returns the text that goes before the image bytes.
	 */
	private String getPrintHeader(String printerType)
	{
		String retval = "";
		String dark = "", speed = "", type = "";
		
		if(printerType.startsWith("Zebra"))
		{
			dark = "20";
			if(settings != null)
				dark = String.valueOf(settings.darkness);
			// Falls back to darkness 20 when the settings give empty text.
			if(dark.length() <= 0)
				dark = "20";
			speed = "4";
			type = "D";
			if(settings != null)
			{
				if(settings.printSpeed != null)
				{
					if(settings.printSpeed.equalsIgnoreCase("HIGH"))
						speed = "4";
					else if(settings.printSpeed.equalsIgnoreCase("NORMAL"))
						speed = "3";
					else if(settings.printSpeed.equalsIgnoreCase("LOW"))
						speed = "2";
				}
				if(settings.printHeadType != null)
				{	
					if(settings.printHeadType.equalsIgnoreCase("TT"))
						type = "T";
				}
			}
			// ${imglen} is left in place here and filled in by getPrintImageData once the BMP byte
			// count is known.
			retval = "^XA~TA000~JSN^LT0^MNW^PON^PMN^LH0,0^JMA^MT${printheadtype}^PR${printspeed}~SD${darkness}^JUS^LRN^CI0^XZ\n~DY001,A,B,${imglen},,\n";
		}
		else
		{
			dark = "100";
			if(settings != null)
				dark = String.valueOf(settings.darkness);
			speed = "NORMAL";
			type = "DT";
			if(settings != null)
			{
				if(settings.printSpeed != null)
				{
					if(settings.printSpeed.equalsIgnoreCase("HIGH"))
						speed = "HIGHSPEED";
					else if(settings.printSpeed.equalsIgnoreCase("NORMAL"))
						speed = "NORMAL";
					else if(settings.printSpeed.equalsIgnoreCase("LOW"))
						speed = "LOWSPEED";
				}
				
				if(settings.printHeadType != null)
				{	
					if(settings.printHeadType.equalsIgnoreCase("TT"))
						type = "TT";
				}
			}
			retval = "! 0 0 0 0\r\nVARIABLE PRINT_MODE ${printheadtype}\r\nVARIABLE FEED_TYPE GAP\r\nVARIABLE WIDTH 400\r\nVARIABLE PITCH 200\r\nVARIABLE ${printspeed}\r\nVARIABLE PRESENTLABEL OFF\r\nVARIABLE DARKNESS ${darkness}\r\nEND\r\n! 0 100 400 0\r\nWIDTH 400\r\nGRAPHIC BMP 0 0\r\n\r\n";
		}
		
		// A non-empty custom driver header replaces the built-in template, but the substitution
		// below still runs, so a custom header may use the same placeholders.
		if(settings.printDriverHeader != null && settings.printDriverHeader.length() > 0)
			retval = settings.printDriverHeader;
		
		// Example: a Zebra printer with printSpeed "normal", printHeadType "tt" and darkness 15
		// yields ^MTT^PR3~SD15.
		retval = retval.replace("${printheadtype}", type).replace("${printspeed}", speed).replace("${darkness}", dark);
		
		return retval;
	}
	
	/**
	 * The two Zebra footers recall the stored graphic 001.BMP and then delete it; they have no
	 * ${haltcmd}, so haltCmd only changes the other footer or a custom one.
	 */
	private String getPrintFooter(String printerType, boolean haltCmd)
	{
		String retval = "";
		if(printerType.equalsIgnoreCase("Zebra (300 DPI)"))
			retval = "^XA\n^MMT\n^PW1200\n^LL0600\n^LS0\n^FT0,608^XG001.BMP,1,1^FS\n^PQ1,0,1,Y^XZ\n^XA^ID001.BMP^FS^XZ\n";
		else if(printerType.equalsIgnoreCase("Zebra (200 DPI)")) 
			retval = "^XA\n^MMT\n^PW800\n^LL0400\n^LS0\n^FT0,608^XG001.BMP,1,1^FS\n^PQ1,0,1,Y^XZ\n^XA^ID001.BMP^FS^XZ\n";
		else
			retval = "\r\n!+ 0 100 400 1\r\nWIDTH 400\r\nDELIMIT ~\r\n${haltcmd}END\r\n";
		if(settings.printDriverFooter != null && settings.printDriverFooter.length() > 0)
			retval = settings.printDriverFooter;
			
		if(haltCmd)
			retval = retval.replace("${haltcmd}", "HALT\r\n");
		else
			retval = retval.replace("${haltcmd}", "\r\n");
			
		return retval;
	}
	
	/**
	 * Keeps up to 20 older copies, label-1.BMP to label-20.BMP, and returns the path label.BMP
	 * after moving the previous label.BMP to label-1.BMP, so the caller writes the newest copy
	 * there.
	 */
	public File getRollOverFilename()
	{
		String path = "../logs/label";
		int maxBackupIndex = 20;
		File file = new File(path + '-' + maxBackupIndex + ".BMP");
		if (file.exists()) 
			file.delete();
		// Runs from high to low indexes so each rename's target has already been moved out of the
		// way.
		for (int i = maxBackupIndex - 1; i >= 1; i--) 
		{
			file = new File(path + "-" + String.valueOf(i) + ".BMP");
			if (file.exists()) 
			{
				File target = new File(path + '-' + String.valueOf(i + 1) + ".BMP");
				file.renameTo(target);
			}
		}
		File target = new File(path + "-1.BMP");
		file = new File(path + ".BMP");
		file.renameTo(target);
		file.setReadable(true, false);
        file.setWritable(true, false);
		
		return file;
	}
	
	private BufferedImage createLabelImage(String data, boolean invert)
	{
		BufferedImage retval = null;
		// Short-circuit: buildLabelImage runs only after loadFormat succeeds; if either fails the
		// method returns null.
		if(lblImage.loadFormat(data, settings.xOffset, settings.yOffset) && lblImage.buildLabelImage())
		{
		    retval = lblImage.getLabelImage();
		    if (invert) 
	        {
	        	// Rotate the image 180 degrees
	        	AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
	        	// The scale maps a pixel at x to -x; translating by the width first puts it at
	        	// width minus x, inside the image again.
	        	tx.translate(-retval.getWidth(null), -retval.getHeight(null));
	        	AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	        	retval = op.filter(retval, null);
	        }
		}
		return(retval);
	}
	
	private ByteArrayOutputStream getPrintImageData(BufferedImage prtImg, boolean haltCmd)
	{
		ByteArrayOutputStream retval = new ByteArrayOutputStream();		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try
		{
			// Write the image to a buffer
			if(settings.printerType.equalsIgnoreCase("Zebra (300 DPI)"))
			{
				// Target size is width / (pitch / 100) * 3 in integer arithmetic; for example,
				// width 400 and pitch 200 give 400 / 2 * 3 = 600. A pitch below 100 divides by
				// zero, and the outer catch then leaves the result empty.
				BufferedImage scaledImage = new BufferedImage(
						(lblImage.getLabelData().getWidth() / (lblImage.getLabelData().getPitch() / 100)) * 3, 
						(lblImage.getLabelData().getHeight() / (lblImage.getLabelData().getPitch() / 100)) * 3, 
						BufferedImage.TYPE_BYTE_BINARY);
	            Graphics2D g2d = scaledImage.createGraphics();
	            g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
	            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            g2d.drawImage(prtImg, 0, 0, (lblImage.getLabelData().getWidth() / (lblImage.getLabelData().getPitch() / 100)) * 3, (lblImage.getLabelData().getHeight() / (lblImage.getLabelData().getPitch() / 100)) * 3, null);
	            g2d.dispose();
	            try 
	            {
	            	// The scaled BMP goes to the print buffer and a copy goes to the rollover
	            	// file; an IOException is only logged, and the method carries on with whatever
	            	// reached out.
	            	ImageIO.write(scaledImage, "BMP", out);
	            	ImageIO.write(scaledImage, "BMP", getRollOverFilename());
	            } 
	            catch(IOException ex) 
	            {
	                log.error("Error converting image to bitmap.", ex);
	            }
			}
			else
			{
				try 
	            {
	                ImageIO.write(prtImg, "BMP", out);
	                // The flip happens after out was written, so only the saved copy is rotated
	                // and the printed bytes are not.
	                if(settings.printerType.equalsIgnoreCase("Cognitive"))
	                {
	                	AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
	                	tx.translate(-prtImg.getWidth(null), -prtImg.getHeight(null));
	                	AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	                	prtImg = op.filter(prtImg, null);
	                } 
	                ImageIO.write(prtImg, "BMP", getRollOverFilename());
	            } 
	            catch(IOException ex) 
	            {
	                log.error("Error converting image to bitmap.", ex);
	            }
			}
			String prtHead = getPrintHeader(settings.printerType);
			String prtFoot = getPrintFooter(settings.printerType, haltCmd);
			// Only a header holding ${imglen} (the Zebra template or a custom one) gets the BMP
			// length; for example, a 48,062-byte BMP turns the placeholder into 48062.
			if(prtHead.contains("${imglen}"))
	        {
				byte[] imageInBytes = out.toByteArray();
				int length = imageInBytes.length;
				prtHead = prtHead.replace("${imglen}", String.valueOf(length));
	        }
			
			// Copy the byte array to the output buffer
			try 
	        {
				// Order matters: header, raw BMP, footer. The strings are encoded with the
				// platform default charset.
				retval.write(prtHead.getBytes());
				retval.write(out.toByteArray());
				retval.write(prtFoot.getBytes());
				
				log.trace("Label Details:" + retval.toString());
	        } 
	        catch (IOException ex) 
	        {
	           log.error("An IO error occurred writing image to array.", ex);
	        }
		} 
		catch( Exception ex) 
		{
        	log.error("An unexpected error occurred creating label image.", ex);
        }
		
		try 
        {
        	if(out != null)
        		out.close();
        } 
        catch (IOException ex) 
        {
        	log.error("An IO error occurred closing output image stream.", ex);
        }
		
		return retval;
	}
	
	/**
	 * Returns true only when a label image was built and the print service accepted the job
	 * without a PrintException; a null service or null data returns false at once.
	 */
	public boolean printImage(String data, boolean haltCmd, boolean invertLabel, PrintService ps)
	{
		boolean retval = false;
		DocPrintJob pj = null;
		
		// Only process input when a print service and data are given
		if (ps == null || data == null)
		{
			return retval;
		}
		
		log.debug("Sending template to label printer. Contents: " + data);

        // Generate the print image
		BufferedImage prtImg = createLabelImage(data, invertLabel);
		if(prtImg != null)
		{
			ByteArrayOutputStream buf = getPrintImageData(prtImg, haltCmd);
		
			log.debug("Printing Image Label. Buf Size: " + String.valueOf(buf.size()));
			if (prtImg != null)
			{
				try 
				{
					// AUTOSENSE leaves it to the print service to interpret the raw command and
					// image bytes.
					SimpleDoc doc = new SimpleDoc(buf.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
		
					// Create the print job and then the print out the image
					pj = ps.createPrintJob();
					pj.print(doc, null);
					retval = true;
				} 
				catch (PrintException ex) 
				{
					log.info("Print Exception:", ex);
				}
			}
			
			
			try 
	        {
	            if(buf != null)
	                buf.close();
	        } 
	        catch (IOException ex) 
	        {
	            log.debug("Error closing image buffer in print image", ex);
	        }
		}
		else
			log.debug("Image was null. check for errors.");
		
		return retval;
	}
	
	/**
	 * Builds the same bytes as printImage, including the rollover file copy, without printing
	 * them. Returns null for null data or when the image cannot be built.
	 */
	public ByteArrayOutputStream getLabelImageBuffer(String data, boolean haltCmd, boolean invertLabel)
	{
		ByteArrayOutputStream retval = null;
		
		// Only process input when data is given
		if (data == null)
		{
			return retval;
		}
		log.debug("Sending template to label printer. Contents: " + data);

        // Generate the print image
		BufferedImage prtImg = createLabelImage(data, invertLabel);
		if(prtImg != null)
		{
			retval = getPrintImageData(prtImg, haltCmd);
		}
		return retval;
	}
}
