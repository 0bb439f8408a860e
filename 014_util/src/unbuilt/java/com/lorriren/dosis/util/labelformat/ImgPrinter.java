/*
 * Turns a Base64-encoded image into printer-ready label bytes, which it sends to a PrintService,
 * returns to the caller, or writes as a BMP to disk for no-hardware mode. Each path decodes the
 * image in createLabelImage, optionally rotating it 180 degrees. getPrintImageData then encodes it
 * as PCX or BMP and wraps it in a command header and footer chosen by the printer type in
 * settings. That step also saves a copy into a rolling set of label BMP files under the install
 * root's logs folder. Most built-in templates give way to a driver header or footer from settings,
 * and a ${imglen} placeholder in the header is filled with the encoded body length.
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
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.imaging.formats.pcx.PcxImageParser;
import org.apache.log4j.Logger;

public class ImgPrinter {

    static Logger log;
    public DbPrinter settings;
    public boolean printerReady = false;
    private PrintService ps;
    /**
     * Passed unchanged to PcxImageParser.writeImage for each DLX label encoded on Java 8 or later;
     * it holds only the PCX_COMPRESSION key set to 1.
     */
    HashMap<String, Object> prtParams;

    public ImgPrinter(DbPrinter prtset) throws Exception {

        //configure log4j
        log = Logger.getLogger(this.getClass().getName());
        settings = prtset;

        log.debug("ImgPrinter is initialized");

        prtParams = new HashMap<>();
        prtParams.put("PCX_COMPRESSION", 1);

    }

    /**
     * Builds the command text sent before the image body. The ${printheadtype}, ${printspeed} and
     * ${darkness} placeholders are replaced at the end of the non-MCOM branch, while ${imglen} is
     * left for getPrintImageData, which knows the body length.
     */
    private String getPrintHeader(String printerType) {

        String retval = "";
        String imgType = "PCX";

        // A type containing MCOM anywhere is tested before the ZEBRA prefix; its header has no
        // darkness, speed or printhead placeholders and no override from settings.
        if (printerType.contains("MCOM")) {
            retval = "^D629)-0.2,1.5\n"
                    + "^D630)0.04,1.00\n"
                    + "^D345)lbl_001,${imglen}\n";

        } else {
            String dark;
            String speed;
            String type;
            // Defaults are darkness 20, speed 4 and head type D. HIGH, NORMAL and LOW map to 4, 3
            // and 2 ignoring case, other speed text keeps 4, and head type TT switches to T.
            if (printerType.startsWith("ZEBRA")) {
                dark = "20";
                if (settings != null) {
                    dark = String.valueOf(settings.getDarkness());
                }
                if (dark.length() <= 0) {
                    dark = "20";
                }
                speed = "4";
                type = "D";
                if (settings != null) {

                    if (settings.getPrintSpeed() != null) {
                        if (settings.getPrintSpeed().equalsIgnoreCase("HIGH")) {
                            speed = "4";
                        } else if (settings.getPrintSpeed().equalsIgnoreCase("NORMAL")) {
                            speed = "3";
                        } else if (settings.getPrintSpeed().equalsIgnoreCase("LOW")) {
                            speed = "2";
                        }
                    }
                    if (settings.getPrintheadType() != null && settings.getPrintheadType().equalsIgnoreCase("TT")) {
                        type = "T";
                    }
                }
                // The second line ends in the ${imglen} placeholder, which getPrintImageData later
                // fills with the byte count of the encoded image.
                retval = "^XA~TA000~JSN^LT0^MNW^PON^PMN^LH0,0^JMA^MT${printheadtype}^PR${printspeed}~SD${darkness}^JUS^LRN^CI0^XZ\n"
                        + "~DY001,A,B,${imglen},,\n";
            } else {
                // Any type neither containing MCOM nor starting with ZEBRA lands here, including
                // the DLX types. Darkness defaults to 100 with no empty-text fallback, speed
                // becomes HIGHSPEED, NORMAL or LOWSPEED, and head type is DT or TT.
                dark = "100";
                if (settings != null) {
                    dark = String.valueOf(settings.getDarkness());
                }
                speed = "NORMAL";
                type = "DT";
                if (settings != null) {
                    if (settings.getPrintSpeed() != null) {
                        if (settings.getPrintSpeed().equalsIgnoreCase("HIGH")) {
                            speed = "HIGHSPEED";
                        } else if (settings.getPrintSpeed().equalsIgnoreCase("NORMAL")) {
                            speed = "NORMAL";
                        } else if (settings.getPrintSpeed().equalsIgnoreCase("LOW")) {
                            speed = "LOWSPEED";
                        }
                    }
                    if (settings.getPrintheadType() != null && settings.getPrintheadType().equalsIgnoreCase("TT")) {
                        type = "TT";
                    }
                }
                // getPrintImageData also writes BMP instead of PCX below Java 8 using the same
                // getVersion test, so the GRAPHIC line names the format the body really has.
                if (this.getVersion() < 8) {
                    imgType = "BMP";
                }
                String printPitch = "200";
                String dotRows = "400";
                // Only the exact name DLX_RAW_300 gets pitch 300 and 600 dot rows; the footer
                // makes the same test, so the two stay in step.
                if (printerType.equals("DLX_RAW_300")) { //check if dlx uses 300 dpi printer
                    printPitch = "300";
                    dotRows = "600";
                }
                String presentLbl = "OFF";
                if (settings != null && settings.isDlxPresentLblOn()) {
                    presentLbl = "ON 0 0 0"; //for now the 0s are all defaults for the offsets.
                }
                // Example: type DLX_RAW with speed LOW, darkness 80 and head type TT on Java 11
                // yields VARIABLE PRINT_MODE TT, VARIABLE LOWSPEED, VARIABLE DARKNESS 80 and
                // GRAPHIC PCX 0 0.
                retval = "!! 0 0 0 0\r\n"
                        + "VARIABLE PRINT_MODE ${printheadtype}\r\n"
                        + "VARIABLE FEED_TYPE GAP\r\n"
                        + "VARIABLE WIDTH 400\r\n"
                        + "VARIABLE PITCH " + printPitch + "\r\n"
                        + "VARIABLE ${printspeed}\r\n"
                        + "VARIABLE PRESENTLABEL " + presentLbl + "\r\n"
                        + "VARIABLE DARKNESS ${darkness}\r\n"
                        + "END\r\n"
                        + "! 0 100 " + dotRows + " 0\r\n"
                        + "WIDTH 400\r\n"
                        + "GRAPHIC " + imgType + " 0 0\r\n\r\n";
            }
            // A non-empty driver header replaces the whole template, with literal backslash-n
            // pairs turned into newlines. The placeholder replacement below still runs on it, so a
            // custom header can use the same ${...} names.
            if (settings.getPrintDriverHeader() != null && settings.getPrintDriverHeader().length() > 0) {
                retval = settings.getPrintDriverHeader().replace("\\n", "\n");
            }
            retval = retval.replace("${printheadtype}", type)
                    .replace("${printspeed}", speed)
                    .replace("${darkness}", dark);
        }
        return retval;
    }

    /**
     * Builds the command text sent after the image body; haltCmd matters only in the final default
     * branch, where it adds a HALT line before END.
     */
    private String getPrintFooter(String printerType, boolean haltCmd) {

        String retval = "";

        if (printerType.contains("MCOM")) {
            retval = "^A)\n"
                    + "^D564)1\n"
                    + "^D597)1\n"
                    + "^D641)1\n"
                    + "^D642).20\n";
            // MCOM darkness is clamped. Zero or less, or text that does not parse, falls back to
            // 165, and anything above 241 becomes 241; for example 300 gives 241, -5 gives 165 and
            // abc gives 165.
            String dark = "165";
            if (settings != null) {
                dark = String.valueOf(settings.getDarkness());
            }
            try {
                if (Integer.valueOf(dark) <= 0) {
                    dark = "165";
                } else if (Integer.valueOf(dark) > 241) {
                    dark = "241";
                }
            } catch (Exception ex) {
                dark = "165";
            }
            retval += "^D690)${darkness}\n"
                    + "^D200)4.0,2.0,0.125,2,2,2,0,0,0\n"
                    + "^F1)0,0,lbl_001\n"
                    + "^T1)Lbl_001\n"
                    + "^D300)1\n"
                    + "^Z)";
            // Unlike the header, the MCOM footer can be replaced from settings, and ${darkness} is
            // still substituted into the replacement.
            if (settings.getPrintDriverFooter() != null && settings.getPrintDriverFooter().length() > 0) {
                retval = settings.getPrintDriverFooter().replace("\\n", "\n");
            }
            retval = retval.replace("${darkness}", dark);
        } else {

            // Exact type names compared ignoring case; the two footers differ only in their ^PW
            // and ^LL values.
            if (printerType.equalsIgnoreCase("ZEBRA_300_CUPS")) {
                retval = "^XA\n"
                        + "^MMT\n"
                        + "^PW1200\n"
                        + "^LL0600\n"
                        + "^LS0\n"
                        + "^FT0,608^XG001.BMP,1,1^FS\n"
                        + "^PQ1,0,1,Y^XZ\n"
                        + "^XA^ID001.BMP^FS^XZ\n";
            } else if (printerType.equalsIgnoreCase("ZEBRA_200_CUPS")) {
                retval = "^XA\n"
                        + "^MMT\n"
                        + "^PW800\n"
                        + "^LL0400\n"
                        + "^LS0\n"
                        + "^FT0,608^XG001.BMP,1,1^FS\n"
                        + "^PQ1,0,1,Y^XZ\n"
                        + "^XA^ID001.BMP^FS^XZ\n";
            } else {
                // The default footer for the remaining types uses 600 dot rows for DLX_RAW_300 and
                // 400 otherwise, matching the header.
                String dotRows = "400";
                if (printerType.equals("DLX_RAW_300")) { //check if dlx uses 300 dpi printer
                    dotRows = "600";
                }
                retval = "\r\n"
                        + "!+ 0 100 " + dotRows + " 1\r\n"
                        + "WIDTH 400\r\n"
                        + "DELIMIT ~\r\n";
                if (haltCmd) {
                    retval += "HALT\r\n"
                            + "END\r\n";
                } else {
                    retval += "END\r\n";
                }
            }

            // This override gets no placeholder replacement, so any ${...} text in it is sent as
            // written.
            if (settings.getPrintDriverFooter() != null && settings.getPrintDriverFooter().length() > 0) {
                retval = settings.getPrintDriverFooter().replace("\\n", "\n");
            }
        }

        return retval;

    }

    /**
     * Example: wo_id 42 gives <install root>/logs/nohwlabel-42.BMP.
     */
    public File getNoHWFilename(String wo_id) {
        String path = Env.getDosisInstallRoot() + "/logs/nohwlabel";
        File target = new File(path + "-" + wo_id + ".BMP");
        target.setReadable(true, false);
        target.setWritable(true, false);
        return target;
    }

    /**
     * Shifts the numbered label backups up one slot and returns the base file label.BMP for the
     * caller to write. label-20.BMP is deleted, label-19 through label-1 each move one index
     * higher, then label.BMP becomes label-1.BMP. At most 20 numbered copies plus the current one
     * remain.
     */
    public File getRollOverFilename() {

        //get installation directory
        String path = Env.getDosisInstallRoot() + "/logs/label";
        // limit filesizes (log rolling backup)
        File file;
        File target;
        // The oldest slot is removed first so that label-19 can be renamed onto its name.
        int maxBackupIndex = 20;
        file = new File(path + '-' + maxBackupIndex + ".BMP");
        if (file.exists()) {
            file.delete();
        }
        // Rename files,
        // e.g. if maxBackupIndex=3 then rename foo.2 to foo.3, foo.1 to foo.2,
        // and foo to foo.1
        for (int i = maxBackupIndex - 1; i >= 1; i--) {
            file = new File(path + "-" + String.valueOf(i) + ".BMP");
            if (file.exists()) {
                target = new File(path + '-' + String.valueOf(i + 1) + ".BMP");
                file.renameTo(target);
            }
        }
        // Rename file, e.g. foo to foo.1
        target = new File(path + "-1.BMP");
        // A File only names a path, so after renameTo the returned object still names label.BMP,
        // which is now free for the next write.
        file = new File(path + ".BMP");

        file.renameTo(target);
        file.setReadable(true, false);
        file.setWritable(true, false);
        return file;
    }

    /**
     * Decodes the Base64 text and reads the bytes with ImageIO, returning null when no reader
     * accepts them or reading fails; every caller checks for that null. With invert, scaling by
     * -1,-1 after translating by the full size rotates 180 degrees: in an 800 by 400 image, point
     * (10,20) maps to (790,380).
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
            log.error("Error converting byte array to image.",ex);
        }
        if (invert && retval != null) {
            AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
            tx.translate(-retval.getWidth(null), -retval.getHeight(null));
            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            retval = op.filter(retval, null);
        }
        log.debug("in createLabelImage, work is done, returning to caller");
        return retval;

    }

    /**
     * Takes the major version from java.version. 1.8.0_292 keeps the character after "1." and
     * gives 8, 11.0.2 keeps the text before the first dot and gives 11, and 17 with no dot stays
     * 17.
     */
    private static int getVersion() {
        String version = System.getProperty("java.version");
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if (dot != -1) {
                version = version.substring(0, dot);
            }
        }
        return Integer.parseInt(version);
    }

    /**
     * Encodes the image and fills the header, body and footer buffers of a new LabelByteData. DLX
     * types get PCX on Java 8 or later and BMP before that, while other types get BMP. Errors are
     * only logged, so a partly filled result is still returned and the result is never null.
     */
    private LabelByteData getPrintImageData(BufferedImage prtImg, boolean haltCmd) {

        LabelByteData retval = new LabelByteData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            try {
                //Write the image to appropriate buffer stream
                if (settings.getPrinterType().startsWith("DLX")) {
                    // The body is encoded as createLabelImage built it (already inverted when the
                    // caller asks, as it does for DLX). The flip below turns only the rollover BMP
                    // back upright.
                    if (this.getVersion() >= 8) {
                        PcxImageParser imgWriter = new PcxImageParser();
                        imgWriter.writeImage(prtImg, out, prtParams); //only on Java 8 or greater
                    } else {
                        ImageIO.write(prtImg, "BMP", out);
                    }
                    //Rotate for DLX Printers Only - this will flip the image 180 degrees
                    AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
                    tx.translate(-prtImg.getWidth(null), -prtImg.getHeight(null));
                    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                    prtImg = op.filter(prtImg, null);

                } else {
                    ImageIO.write(prtImg, "BMP", out);
                }
                // Runs getRollOverFilename for every label built, so each print, preview or buffer
                // request shifts the backup files by one.
                ImageIO.write(prtImg, "BMP", getRollOverFilename());
            } catch (IOException ex) {
                log.error("Error converting image to bitmap.", ex);
            }

            // OTHER_ anywhere in the type, or exactly DRIVER_CUPS, leaves the header and footer
            // buffers empty, so callers that join the three parts get only the image bytes.
            if (settings.getPrinterType().contains("OTHER_") || settings.getPrinterType().equals("DRIVER_CUPS")) {

                try {
                    //Body only, no header or footer
                    retval.getLblBody().write(out.toByteArray());
                    log.trace("Label Details:" + retval.toString());
                } catch (IOException ex) {
                    log.error("An IO error occurred writing image to array.", ex);
                }
            } else {
                String prtHead = this.getPrintHeader(settings.getPrinterType());
                String prtFoot = this.getPrintFooter(settings.getPrinterType(), haltCmd);

                log.debug("Printheader settings:" + prtHead);
                log.debug("Printfooter settings:" + prtFoot);

                // Example: a 12,345-byte encoded body turns ${imglen} into 12345. A driver header
                // from settings is filled too if it carries the placeholder.
                if (prtHead.contains("${imglen}")) {
                    byte[] imageInBytes = out.toByteArray();
                    int length = imageInBytes.length;
                    prtHead = prtHead.replace("${imglen}", String.valueOf(length));
                }
                try {
                    //Set the header and footer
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
     * Returns true only when a print job was submitted without PrintException; null service or
     * data, an undecodable image or a print failure gives false. The label bytes are built even
     * for DRIVER_CUPS, which prints prtImg instead, so the rollover files still advance.
     */
    public boolean printImage(String data, boolean haltCmd, boolean invertLabel, PrintService ps) {

        DocPrintJob pj;

        boolean retval = false;
        if (ps != null && data != null) {
            SimpleDoc doc;
            log.debug("Sending template to label printer. Contents: " + data);
            BufferedImage prtImg = createLabelImage(data, invertLabel);

            if (prtImg != null) {
                LabelByteData buf = getPrintImageData(prtImg, haltCmd);
                log.debug("Printing Image Label. Buf Size: " + String.valueOf(buf.getLblBody().size()));
                if (prtImg != null) {
                    // DRIVER_CUPS prints the decoded image through the Java print system on Letter
                    // paper. Other types send the label header, body and footer bytes.
                    if (settings.getPrinterType().equals("DRIVER_CUPS")) {
                        try {
                            DocPrintJob printJob = ps.createPrintJob();
                            //here we create the desired paper size
                            DocAttributeSet das = new HashDocAttributeSet();
                            das.add(MediaSizeName.NA_LETTER);
                            // 8.5 by 11 inches matches the Letter media added above, and the
                            // printable area starts at the corner with no margin.
                            float printWidth = 8.5f;
                            float printHeight = 11.0f;

                            // now set the print area
                            das.add(new MediaPrintableArea(0, 0, printWidth, printHeight, MediaPrintableArea.INCH));

                            doc = new SimpleDoc(new ImagePrintable(prtImg), DocFlavor.SERVICE_FORMATTED.PRINTABLE, das);
                            printJob.print(doc, null);
                            retval = true;
                        } catch (PrintException ex) {
                            log.info("Print Exception:", ex);
                        }
                    } else {
                        try {
                            // Header, body and footer are joined in that order into one byte
                            // array; AUTOSENSE leaves the print service to detect the data format.
                            ByteArrayOutputStream lbl = new ByteArrayOutputStream();
                            byte[] part = buf.getLblHeader().toByteArray();
                            lbl.write(part, 0, part.length);
                            part = buf.getLblBody().toByteArray();
                            lbl.write(part, 0, part.length);
                            part = buf.getLblFooter().toByteArray();
                            lbl.write(part, 0, part.length);
                            doc = new SimpleDoc(lbl.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                            pj = ps.createPrintJob();
                            pj.print(doc, null);
                            retval = true;
                        } catch (PrintException ex) {
                            log.info("Print Exception:", ex);
                        }
                    }

                }

            } else {
                log.debug("Image was null. check for errors.");
            }

        }
        return retval;

    }

    /**
     * Joins header, body and footer into one stream. A null data string or an image that cannot be
     * decoded yields an empty stream rather than null.
     */
    public ByteArrayOutputStream getLabelImageBuffer(String data, boolean haltCmd, boolean invertLabel) {

        ByteArrayOutputStream retval = new ByteArrayOutputStream();

        LabelByteData output = null;
        if (data != null) {
            BufferedImage prtImg = createLabelImage(data, invertLabel);
            if (prtImg != null) {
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
            }
        }
        return retval;

    }

    /**
     * Returns the three parts kept apart. It returns null when data is null or the image cannot be
     * decoded, unlike the three-argument form, which returns an empty stream.
     */
    public LabelByteData getLabelImageBuffer(String data, boolean haltCmd, boolean invertLabel, boolean splitResult) {

        LabelByteData retval = null;

        if (data != null) {
            BufferedImage prtImg = createLabelImage(data, invertLabel);
            if (prtImg != null) {
                retval = getPrintImageData(prtImg, haltCmd);
            }
        }
        return retval;
    }

    /**
     * Writes the decoded label as a BMP named after wo_id instead of printing it. The image is
     * rotated 180 degrees after decoding, so with invertLabel true the two rotations cancel and
     * the file is upright as encoded. Returns true once ImageIO.write finishes without an
     * IOException.
     */
    public boolean nohw_WriteLabelImage(String data, boolean invertLabel, String wo_id) {

        boolean retval = false;
        if (data != null) {

            log.debug("Writing label to disk for no hardware mode. Contents: " + data);
            BufferedImage prtImg = createLabelImage(data, invertLabel);
            if (prtImg == null) {
                log.debug("Image was null. check for errors.");
                return retval;
            }

            AffineTransform tx = AffineTransform.getScaleInstance(-1, -1);
            tx.translate(-prtImg.getWidth(null), -prtImg.getHeight(null));
            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            prtImg = op.filter(prtImg, null);

            try {
                ImageIO.write(prtImg, "BMP", this.getNoHWFilename(wo_id));
                retval = true;
            } catch (IOException ex) {
                log.error("Error converting image to bitmap.", ex);
            }
        }
        return retval;

    }

}
