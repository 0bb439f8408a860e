package com.lorriren.dosis.util;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j appender that copies each formatted event into one shared JTextArea.
 */
public class TextAreaAppender extends WriterAppender {

    private static JTextArea jTextArea = null;

    public static void setTextArea(JTextArea jTextArea) {
        TextAreaAppender.jTextArea = jTextArea;
    }

    /**
     * Format and then append the loggingEvent to the stored
     * JTextArea.
     */
    @Override
    public void append(LoggingEvent loggingEvent) {
        // Formatting happens on the logging thread. Only the append to the text area is passed to
        // the Swing event thread.
        final String message = layout.format(loggingEvent);

        // Append formatted message to textarea using the Swing Thread.
        SwingUtilities.invokeLater(
                new Runnable() {

                    @Override
                    public void run() {
                        // setTextArea must be called before the first event arrives. Otherwise
                        // this throws on the Swing thread.
                        jTextArea.append(message);
                    }
                }
        );
    }
}
