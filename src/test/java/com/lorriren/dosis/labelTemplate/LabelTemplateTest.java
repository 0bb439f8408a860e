/*
 * Checks the label template functions by rendering short FreeMarker templates and comparing the
 * exact printer text they produce. render() puts each function object in the data model under the
 * name a template calls it by, plus a fixed sig string, and returns the output. Each test then
 * compares that output with fixed strings, and the last test checks that a bad width makes
 * processing throw.
 */
package com.lorriren.dosis.labelTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.junit.Test;

/**
 * The label template functions, registered under the names the label printer gives them and run
 * through a FreeMarker template.
 */
public class LabelTemplateTest {

    private static String render(String template) throws Exception {
        HashMap<String, Object> lblMap = new HashMap<String, Object>();
        lblMap.put("formatSig", new FormatSig());
        lblMap.put("formatName", new FormatName());
        lblMap.put("formatMultiLine", new FormatMultiLine());
        lblMap.put("formatZebraMultiLine", new FormatZebraMultiLine());
        lblMap.put("formatAdaptiveMultiLine", new FormatAdaptiveMultiLine());
        lblMap.put("leftCrop", new LeftCrop());
        lblMap.put("rightCrop", new RightCrop());
        lblMap.put("dateAdd", new DateAdd());
        lblMap.put("dateDiff", new DateDiff());
        lblMap.put("sig", "TAKE ONE TABLET BY MOUTH DAILY");
        Configuration cfg = new Configuration();
        cfg.setObjectWrapper(new DefaultObjectWrapper());
        StringWriter out = new StringWriter();
        new Template("label", new StringReader(template), cfg).process(lblMap, out);
        return out.toString();
    }

    @Test
    public void formatSigFitsTheBoxAtBothRotations() throws Exception {
        assertEquals("U A50 (5,N,0) 20 33 TAKE ONE TABLET BY\nU A50 (5,N,0) 20 83 MOUTH DAILY\n",
                render("${formatSig(sig, 10, 20, 560, 150, 0)}"));
        // too few big lines in a 60 dot box: the middle size, still one line per text line
        assertEquals("U A30 (3,N,0) 20 30 TAKE ONE TABLET BY MOUTH DAILY\n",
                render("${formatSig(sig, 10, 20, 560, 60, 0)}"));
        assertEquals("U A50 (5,N,180) 560 107 TAKE ONE TABLET BY\nU A50 (5,N,180) 560 57 MOUTH DAILY\n",
                render("${formatSig(sig, 10, 20, 560, 150, 180)}"));
    }

    @Test
    public void textFunctions() throws Exception {
        // With width 15 the first name is cut to 3, the middle name becomes an initial and the
        // last name fills the rest ("JOH Q SMITHSONI" is exactly 15 characters). With width 20 the
        // whole name fits and the empty middle name is left out.
        assertEquals("JOH Q SMITHSONI|JOHN SMITH", render("${formatName('JOHN', 'QUINCY', 'SMITHSONIAN', 15, 3)}|"
                + "${formatName('JOHN', '', 'SMITH', 20, 3)}"));
        // The text breaks at a word boundary to fit width 15, and each line is 30 dots lower.
        assertEquals("T 10 100 ACETAMINOPHEN\nT 10 130 500 MG TABLET",
                render("${formatMultiLine('ACETAMINOPHEN 500 MG TABLET', 'T', 10, 100, 15, 2, 0, 30)}"));
        // bottom aligned: one line drops to the last of three
        assertEquals("T 10 160 ASPIRIN",
                render("${formatMultiLine('ASPIRIN', 'T', 10, 100, 15, 3, 0, 30, 1)}"));
        assertEquals("^FO1200,100^FDACETAMINOPHEN^FS\n^FO1200,130^FD500 MG TABLET^FS",
                render("${formatZebraMultiLine('ACETAMINOPHEN 500 MG TABLET', '^FO', 1200, 100, 15, 2, 0, 30)}"));
        // The short text fits on one line in font 'B'. The long one at width 10 switches to font
        // 'S' and wraps, with y dropping from 300 to 280.
        assertEquals("B 10 300 ASPIRIN 81 MG|S 10 300 ACETAMINOPHEN 500 MG\nS 10 280 TABLET",
                render("${formatAdaptiveMultiLine('ASPIRIN 81 MG', 'B', 'S', 10, 300, 15, 20, 2, 180, 40, 20)}|"
                + "${formatAdaptiveMultiLine('ACETAMINOPHEN 500 MG TABLET', 'B', 'S', 10, 300, 10, 20, 2, 180, 40, 20)}"));
        // leftCrop keeps "&amp;" whole while counting characters.
        assertEquals("A&amp;B|CDEF|ABC", render("${leftCrop('A&amp;BCD', 3)}|${rightCrop('ABCDEF', 3)}|"
                + "${rightCrop('ABC', 0)}"));
    }

    @Test
    public void rightCropCountsAnEntityAsOneCharacter() throws Exception {
        // An entity is kept or dropped whole and never split.
        assertEquals("CDE&amp;F|BCD", render("${rightCrop('ABCDE&amp;F', 3)}|${rightCrop('A&amp;BCD', 3)}"));
    }

    @Test
    public void formatNameOneColumnTooLongIsShortened() throws Exception {
        // With no middle name and an 11-wide column, the first name drops to 3 letters, giving
        // exactly 11 characters.
        assertEquals("JOH SMITHSO", render("${formatName('JOHN', '', 'SMITHSO', 11, 3)}"));
    }

    @Test
    public void dateFunctions() throws Exception {
        // Adding a month to 01/31/24 gives 02/29/24, the last day of February in that leap year. A
        // day difference with the later date first gives 0, and an unreadable date renders as
        // empty text.
        assertEquals("02/29/24|01/31/25|3|0|", render("${dateAdd('01/31/24', 'M', 1)}|${dateAdd('01/31/24', 'Y', 1)}|"
                + "${dateDiff('01/01/24', '03/15/24', 'M')}|${dateDiff('03/15/24', '01/01/24', 'D')}|"
                + "${dateAdd('bad', 'D', 1)}"));
    }

    @Test
    public void formatNameTooNarrowFailsTheTemplate() throws Exception {
        // Any exception passes, because the width of 3 is below the 5 asked for the short first
        // name.
        try {
            render("${formatName('JOHN', '', 'SMITHSONIAN', 3, 5)}");
            fail("a width below the short first name must fail the template");
        } catch (Exception expected) {
        }
    }
}
