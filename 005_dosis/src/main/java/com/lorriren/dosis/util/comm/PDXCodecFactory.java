package com.lorriren.dosis.util.comm;

import org.apache.mina.filter.codec.prefixedstring.PrefixedStringCodecFactory;

/**
 * Codec for messages sent as a string behind a binary length prefix of 1, 2 or 4 bytes.
 */
public class PDXCodecFactory extends PrefixedStringCodecFactory {

   public PDXCodecFactory() {
      // Keeps the library defaults for charset, prefix length and maximum data length.
      super();
   }
}
