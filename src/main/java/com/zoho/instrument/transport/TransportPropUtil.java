/*
 * Serialises properties to text in Properties.store format, which starts with a date comment line,
 * and appends a blank line. On failure, it returns whatever text was written.
 */
package com.zoho.instrument.transport;

import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Logger;

public class TransportPropUtil {

  public static String getPropertyAsString(Properties prop, Logger logger) {
    StringWriter writer = new StringWriter();
    try {
      prop.store(writer, null);
      writer.write("\n");
      writer.close();
    } catch (Exception e) {
      logger.info("Exception during constructing property object");
    }
    return writer.toString();
  }
}
