/*
 * Turns a Base64-encoded label image into printer-ready output and either sends it to a
 * javax.print PrintService or writes it to disk. createLabelImage decodes the image and can turn
 * it 180 degrees. getPrintImageData encodes it as BMP, saves a rotating roll-over copy under the
 * install root's logs folder, and wraps the bytes in a header and footer chosen by the printer
 * type. printImage, both getLabelImageBuffer variants and nohw_WriteLabelImage are the entry
 * points. Each reads the printer type from the DbPrinter given to the constructor.
 */
package com.lorriren.dosis.util.labelformat;

import com.lorriren.dosis.util.Env;
import com.lorriren.dosis.util.data.DbPrinter;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * The printer type string in settings decides which command language is wrapped around the image
 * and whether the image is turned before the roll-over copy is saved.
 */
public class ImgPrinter {
    /**
     * Shared by all instances, but each constructor reassigns it to the logger for this class
     * name.
     */
    static Logger log;

    // Print Settings
    public DbPrinter settings;
    public boolean printerReady = false;
    private PrintService ps;
    public ImgPrinter(DbPrinter prtset) throws Exception {
        log = Logger.getLogger(this.getClass().getName());
        settings = prtset;
        log.debug("ImgPrinter is initialized");
    }
    /**
     * Builds the command text sent before the BMP bytes, in one of three families. Any type
     * containing MCOM gets a fixed one-line header whose ${imglen} placeholder is filled later by
     * getPrintImageData. The prefix tested next gets a setup block plus an image download line.
     * Every other type gets the variable block ending in GRAPHIC BMP. Only the last two families
     * read darkness, speed and head type from settings.
     */
    private String getPrintHeader(String printerType) {
        String retval = "";
        if (printerType.contains("MCOM")){ 
            retval = "^D345)lbl_001,${imglen}\n";
        }
        else {
        String darkness;
        String printspeed;
        String printheadtype;
        // Defaults here are darkness 20, speed 4 and head D. A settings speed of HIGH, NORMAL or
        // LOW, in any case, maps to 4, 3 or 2, and TT selects head T; any other text keeps the
        // default.
        if (printerType.startsWith("ZEBRA")) {
        darkness = "20";
        if (settings != null) {
            darkness = String.valueOf(settings.getDarkness());
        }
        // Restores the default of 20 when the settings value renders as an empty string.
        if (darkness.length() <= 0) {
            darkness = "20";
        }
        printspeed = "4";
        printheadtype = "D";
        if (settings != null) {
            if (settings.getPrintSpeed() != null) {
                if (settings.getPrintSpeed().equalsIgnoreCase("HIGH")) {printspeed = "4";}
                else if (settings.getPrintSpeed().equalsIgnoreCase("NORMAL")) {printspeed = "3";}
                else if (settings.getPrintSpeed().equalsIgnoreCase("LOW")) {printspeed = "2";}
            }
            if (settings.getPrintheadType() != null) {
                if (settings.getPrintheadType().equalsIgnoreCase("TT")) {printheadtype = "T";}
            }
            
        }
            retval = "^XA" +
                    "~TA000" +
                    "~JSN" +
                    "^LT0" +
                    "^MNW" +
                    "^PON" +
                    "^PMN" +
                    "^LH0,0" +
                    "^JMA" +
                    "^MT${printheadtype}" +
                    "^PR${printspeed}" +
                    "~SD${darkness}" +
                    "^JUS" +
                    "^LRN" +
                    "^CI0" +
                    "^XZ\n" +
                    "~DY001,A,B,${imglen},," +
                    "\n";
        }
        else {
        // The remaining types default to darkness 100, speed NORMAL and head DT. HIGH becomes
        // HIGHSPEED and LOW becomes LOWSPEED, so a setting of low yields the line VARIABLE
        // LOWSPEED.
        darkness = "100";
        if (settings != null) {
            darkness = String.valueOf(settings.getDarkness());
        }
        printspeed = "NORMAL";
        printheadtype = "DT";
        if (settings != null) {
            if (settings.getPrintSpeed() != null) {
                if (settings.getPrintSpeed().equalsIgnoreCase("HIGH")) {printspeed = "HIGHSPEED";}
                else if (settings.getPrintSpeed().equalsIgnoreCase("NORMAL")) {printspeed = "NORMAL";}
                else if (settings.getPrintSpeed().equalsIgnoreCase("LOW")) {printspeed = "LOWSPEED";}
            }
            if (settings.getPrintheadType() != null) {
                if (settings.getPrintheadType().equalsIgnoreCase("TT")) {printheadtype = "TT";}
            }
        }
        // Only the exact type DLX_RAW_300 switches to pitch 300 and length 600. Every other type,
        // including other DLX names, keeps 200 and 400.
        String printerres = "200";
        String length = "400";
        if (printerType.equals("DLX_RAW_300")) {printerres = "300";length="600";}
            retval =    "!! 0 0 0 0\r\n" +
                        "VARIABLE PRINT_MODE ${printheadtype}\r\n" +
                        "VARIABLE FEED_TYPE GAP\r\n" +
                        "VARIABLE WIDTH 400\r\n" +
                        "VARIABLE PITCH " + printerres + "\r\n" +
                        "VARIABLE ${printspeed}\r\n" +
                        "VARIABLE PRESENTLABEL OFF\r\n" +
                        "VARIABLE DARKNESS ${darkness}\r\n" +
                        "END\r\n" +
                        "! 0 100 "+length+" 0\r\n" +
                        "WIDTH 400\r\n" +
                        "GRAPHIC BMP 0 0\r\n\r\n";
        }
        // A non-empty driver header from settings replaces the whole built header, with each
        // literal backslash-n pair turned into a newline. The substitution below still runs on it,
        // so a custom header may use ${darkness}, ${printspeed} and ${printheadtype}; ${imglen} is
        // left for getPrintImageData.
        if (settings.getPrintDriverHeader() != null) {
            if (settings.getPrintDriverHeader().length() > 0) {
                retval = settings.getPrintDriverHeader().replace("\\n", "\n");
            }
        }
        retval = retval.replace("${printheadtype}", printheadtype)
                .replace("${printspeed}", printspeed)
                .replace("${darkness}", darkness);
        }
        return retval;
    }
    /**
     * Builds the command text sent after the image, using the same type families as the header.
     * haltCmd only changes the default footer of the last family, where it adds HALT before END.
     */
    private String getPrintFooter(String printerType, boolean haltCmd) {
        String retval = "";
        if (printerType.contains("MCOM")){
            retval = "^A)\n"
                    + "^D564)1\n"
                    + "^D597)1\n"
                    + "^D641)1\n"
                    + "^D642).20\n";
            // For MCOM types the try block clamps darkness into 1..100. For example, 0 or a
            // negative value becomes 80, 150 becomes 100, and text that is not an integer also
            // becomes 80.
            String darkness = "80";
            if (settings != null) {
                darkness = String.valueOf(settings.getDarkness());
            }
            try {
                if (Integer.valueOf(darkness) <= 0) {
                    darkness = "80";
                }
                else if (Integer.valueOf(darkness) > 100) {
                    darkness = "100";
                }
            } catch (Exception ex) {
                darkness = "80";
            }
            retval += "^D690)${darkness}\n"
                    + "^D200)4.0,2.0,0.125,2,4,2,0,0,0\n"
                    + "^F1)0,0,lbl_001\n"
                    + "^T1)Lbl_001\n"
                    + "^D300)1\n"
                    + "^Z)";
            // As with the header, a non-empty driver footer replaces the built text, but
            // ${darkness} is still filled in afterwards with the clamped value.
            if (settings.getPrintDriverFooter() != null) {
                if (settings.getPrintDriverFooter().length() > 0) {
                    retval = settings.getPrintDriverFooter().replace("\\n", "\n");
                }
            }
            retval = retval.replace("${darkness}", darkness);
        }
        else {
		// The two CUPS-suffixed types, compared ignoring case, get fixed footers that differ only
		// in their width and label length values, and neither holds placeholders.
		if (printerType.equalsIgnoreCase("ZEBRA_300_CUPS")) {
		  retval = "^XA\n^MMT\n^PW1200\n^LL0600\n^LS0\n^FT0,608^XG001.BMP,1,1^FS\n^PQ1,0,1,Y^XZ\n^XA^ID001.BMP^FS^XZ\n";
		}
		else if (printerType.equalsIgnoreCase("ZEBRA_200_CUPS")) {
		  retval = "^XA\n^MMT\n^PW800\n^LL0400\n^LS0\n^FT0,608^XG001.BMP,1,1^FS\n^PQ1,0,1,Y^XZ\n^XA^ID001.BMP^FS^XZ\n";
		}
		else {	
		// Default footer; its length follows the same DLX_RAW_300 rule as the header.
		String length  = "400";
		if (printerType.equals("DLX_RAW_300")) {length = "600";}

		retval = "\r\n!+ 0 100 " + length +  " 1\r\n" +
                    "WIDTH 400\r\n" +
                    "DELIMIT ~\r\n";
           if (haltCmd){retval += "HALT\r\n"
                          + "END\r\n";}
           else { retval += "END\r\n";}            
	        }
            // For every non-MCOM type, a non-empty driver footer replaces the built text outright,
            // and no placeholder substitution follows.
            if (settings.getPrintDriverFooter() != null) {
                if (settings.getPrintDriverFooter().length() > 0) {
                    retval = settings.getPrintDriverFooter().replace("\\n", "\n");
                }
            }

        }
        return retval;
    }
    /**
     * Names the no-hardware copy logs/nohwlabel-<wo_id>.BMP under the install root, so a later
     * write with the same wo_id replaces the earlier file. The permission calls pass false for
     * ownerOnly, so they target all users.
     */
    public File getNoHWFilename(String wo_id) {
            String LOGFILE = Env.getDosisInstallRoot()+"/logs/nohwlabel";
            File f = new File(LOGFILE + "-"+wo_id+".BMP");
            f.setReadable(true, false);
            f.setWritable(true, false);
	    return f;
    }
    /**
     * Shifts the numbered copies up by one so that the plain label.BMP name is free, then returns
     * that name for the caller to write to. With maxBackupIndex 20, label-20.BMP is deleted,
     * label-19 becomes label-20 and so on down to label-1 becoming label-2, and then label.BMP
     * becomes label-1.BMP. That leaves at most twenty older copies plus the current one.
     */
    public File getRollOverFilename() {
		String LOGFILE = Env.getDosisInstallRoot()+"/logs/label";

	    int maxBackupIndex=20;
     
            // ---------------- check the roll over files   
	File f = null;
	// The oldest slot is removed first and the loop runs from the highest index downward, so each
	// rename targets a name that was just vacated.
	f = new File(LOGFILE + '-' + maxBackupIndex +".BMP");
	if (f.exists()) 
	{
	f.delete();
	}
	// Move existing copies to new location	
		for (int i = maxBackupIndex - 1; i >= 1; i--) 
		{
		f = new File(LOGFILE + "-"+String.valueOf(i)+".BMP");
			
	    		if (f.exists()) 
			{
			File c = new File(LOGFILE + '-' + String.valueOf(i + 1)+".BMP");
			f.renameTo(c);
			}
		}
	// The current copy moves to slot 1, while f keeps the label.BMP path that the method returns.
	File c = new File(LOGFILE + "-1.BMP");
	f = new File(LOGFILE + ".BMP");
	f.renameTo(c);

	
	f.setReadable(true, false);
	f.setWritable(true, false);

        return f;
    }
    /**
     * Decodes the Base64 text and reads it with ImageIO. Returns null when the bytes hold no
     * readable image or reading throws, and every caller treats null as the signal to stop.
     */
    private BufferedImage createLabelImage(String data, boolean invert) {
        BufferedImage retval = null;
        log.debug("in createLabelImage function");
        Base64 decoder = new Base64();
        byte[] imgBytes = decoder.decode(data);
        ByteArrayInputStream bais = new ByteArrayInputStream(imgBytes);
        try {
            retval = ImageIO.read(bais);
        } catch (IOException ex) {
            log.error("Error converting byte array to image.", ex);
        }
        if (invert && retval != null) {
            // Scaling by -1 on both axes plus this translation turns the image 180 degrees within
            // its own bounds. For a width of 400, column 10 ends up as column 389.
            // Nearest-neighbour keeps pixel values exact instead of blending them.
            AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
            tx.translate(-retval.getWidth(null), -retval.getHeight(null));

            AffineTransformOp op;
            op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            retval = op.filter(retval, null);
        }
        log.debug("in createLabelImage, work is done, returning to caller");
        return retval;
    }
    /**
     * Encodes the image as BMP into out first, and only then turns it 180 degrees for DLX types.
     * The turned image goes only to the roll-over file, while out, which feeds the returned parts,
     * keeps the encoding made before the turn. An IOException here is logged and processing
     * continues with whatever out holds. Other exceptions reach the outer catch, and the
     * LabelByteData built so far is returned.
     */
    private LabelByteData getPrintImageData(BufferedImage prtImg, boolean haltCmd) {
        LabelByteData retval = new LabelByteData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            try {
                ImageIO.write(prtImg, "BMP", out);

                //Fix rotation
                if (settings.getPrinterType().startsWith("DLX")) {
			AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
			tx.translate(-prtImg.getWidth(null), -prtImg.getHeight(null));

			AffineTransformOp op;
			op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			prtImg = op.filter(prtImg, null);
                }

                //Write the roll over copy
                ImageIO.write(prtImg, "BMP", getRollOverFilename());

            } catch (IOException ex) {
                log.error("Error converting image to bitmap.", ex);
            }

            // Types containing OTHER_, and the exact type DRIVER_CUPS, get the bare BMP in the
            // body with an empty header and footer. All other types get header and footer text
            // around it.
            if (settings.getPrinterType().contains("OTHER_") || settings.getPrinterType().equals("DRIVER_CUPS")) {
                //*****************************************************
                //Image data only, no header or footer
                //*****************************************************
                try {
                    retval.getLblBody().write(out.toByteArray());
                    log.trace("Label Details:" + retval.toString());
                } catch (IOException ex) {
                    log.error("An IO error occurred writing image to array.", ex);
                }
            } else {
                //*****************************************************
                //Provide header and footer for raw text print engine
                //*****************************************************
                String prtHead = getPrintHeader(settings.getPrinterType());
                String prtFoot = getPrintFooter(settings.getPrinterType(), haltCmd);
                log.debug("Printheader settings:" + prtHead);
                log.debug("Printfooter settings:" + prtFoot);

                //Fill in the image length
                if (prtHead.contains("${imglen}")) {
                    byte[] imageInBytes = out.toByteArray();
                    int len = imageInBytes.length;
                    prtHead = prtHead.replace("${imglen}", String.valueOf(len));
                }

                try {
                    // Header and footer text are encoded with the platform default charset.
                    retval.getLblHeader().write(prtHead.getBytes());
                    retval.getLblBody().write(out.toByteArray());
                    retval.getLblFooter().write(prtFoot.getBytes());
                    log.trace("Label Details:" + retval.toString());
                } catch (IOException ex) {
                    log.error("An IO error occurred writing image to array.", ex);
                }
            }

        } catch (Exception ex) {
            log.error("An unexpected error occurred creating label image.", ex);
        }
        return retval;
    }
    /**
     * Prints the label on the service passed in, not the ps field, and returns true only when the
     * print call finishes without a PrintException. A null service or null data, or an image that
     * cannot be decoded, returns false without printing.
     */
    public boolean printImage(String data, boolean haltCmd, boolean invertLabel, PrintService ps) {
        //Label is base-64 encoded image data
        boolean retval = false;
        if ((ps != null) && (data != null)){
            log.debug("Sending template to label printer. Contents: " + data);
            BufferedImage prtImg = createLabelImage(data, invertLabel);

            if (prtImg != null) {


                // Built for every type, so the roll-over copy is written even on the DRIVER_CUPS
                // path, which does not send these bytes.
                LabelByteData buf = getPrintImageData(prtImg, haltCmd);


                log.debug("Printing Image Label. Buf Size: " + String.valueOf(buf.getLblBody().size()));
                if (prtImg != null) {
                    // DRIVER_CUPS hands the decoded image to the service as a Printable on US
                    // letter media. The printable area covers the whole 8.5 by 11 inch page from
                    // 0,0, and the service does the rendering.
                    if (settings.getPrinterType().equals("DRIVER_CUPS")) {
                        try {

                            DocPrintJob printJob = ps.createPrintJob();

                            DocAttributeSet das = new HashDocAttributeSet();
                            //Set to letter size
                            das.add(MediaSizeName.NA_LETTER);
                            float printWidth = 8.5f;
                            float printHeight = 11.0f;

                            //Printable Area Start X and Y is 0.0
                            das.add(new MediaPrintableArea(0.0f, 0.0f, printWidth, printHeight, Size2DSyntax.INCH));
                          
                            SimpleDoc doc = new SimpleDoc(new ImagePrintable(prtImg),
                                    DocFlavor.SERVICE_FORMATTED.PRINTABLE, das);
                            printJob.print(doc, null);

                            retval = true;
                        } catch (PrintException ex) {
                            log.info("Print Exception:", ex);
                        }
                    } else {
                        // AUTOSENSE with no attributes leaves the format of the command bytes to
                        // the service. An IOException while joining the parts is logged and leaves
                        // the result false.
                        try {
                            // The header, body and footer built by getPrintImageData are sent
                            // together as one job.
                            ByteArrayOutputStream job = new ByteArrayOutputStream();
                            job.write(buf.getLblHeader().toByteArray());
                            job.write(buf.getLblBody().toByteArray());
                            job.write(buf.getLblFooter().toByteArray());
                            SimpleDoc doc = new SimpleDoc(job.toByteArray(),
                                    DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                            DocPrintJob pj = ps.createPrintJob();
                            pj.print(doc, null);
                            retval = true;
                        } catch (PrintException ex) {
                            log.info("Print Exception:", ex);
                        } catch (IOException ex) {
                            log.error("An IO error occurred building the print job.", ex);
                        } // try
                    } //endif
                } //end endif
            } else {
                log.debug("Image was null. check for errors.");
            } // endif    
        }// endif
        return retval;
    }
    //-----------LEGACY METHOD-------------------/
    public  ByteArrayOutputStream getLabelImageBuffer(String data, boolean  haltCmd, boolean invertLabel) {
        // Joins header, body and footer into one stream. When data is null or the image cannot be
        // decoded, the stream comes back empty rather than null.
        ByteArrayOutputStream retval = new ByteArrayOutputStream();
        LabelByteData output = null;
        if (data != null) {
            BufferedImage prtImg = createLabelImage(data, invertLabel);
            if (prtImg != null) {
                //Pass off to helper(s) to build print image buffer and optionally write to disk
                output = getPrintImageData(prtImg, haltCmd);

                if (output != null) {
                    try {
                        retval.write(output.getLblHeader().toByteArray());
                        retval.write(output.getLblBody().toByteArray());
                        retval.write(output.getLblFooter().toByteArray());
                    } catch (Exception ex) {
                        log.error("Exception occurred in getLabelImageBuffer (legacy)", ex);
                    }
                }
            }// end endif
        }//end endif
        return retval;
    } //end method getLabelImageBuffer
    //-----------NEW METHOD, USE THIS-------------------/
    public LabelByteData getLabelImageBuffer(String data, boolean  haltCmd, boolean invertLabel, boolean splitResult) {
        // Returns the three parts separately, or null when data is null or the image cannot be
        // decoded, so callers must check for null.
        LabelByteData retval = null;
        if (data != null) {
            BufferedImage prtImg = createLabelImage(data, invertLabel);
            if (prtImg != null) {
                //Pass off to helper(s) to build print image buffer and optionally write to disk
                retval = getPrintImageData(prtImg, haltCmd);
            } // endif
        } //endif
        return retval;
    } //end method getLabelImageBuffer

    /**
     * Writes the label to the per-work-order file instead of printing, and returns true once
     * ImageIO.write returns without an IOException. The 180 degree turn here is applied on top of
     * the optional invert in createLabelImage. With invertLabel true the two turns cancel, and the
     * file shows the image as decoded.
     */
    public boolean nohw_WriteLabelImage(String data, boolean invertLabel, String wo_id) {
        boolean retval = false;

        if (data != null) {
            log.debug("Writing label to disk for no hardware mode. Contents: " + data);
            //Write image to file on disk
            BufferedImage prtImg = createLabelImage(data, invertLabel);
            AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
	    tx.translate(-prtImg.getWidth(null), -prtImg.getHeight(null));
            AffineTransformOp op;
            op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	    prtImg = op.filter(prtImg, null);

            try {
                ImageIO.write(prtImg, "BMP", getNoHWFilename(wo_id));
                retval = true;
            } catch (IOException ex) {
                log.error("Error converting image to bitmap.", ex);
            } // end try
        }
        return retval;
    }
}
