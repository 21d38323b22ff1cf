/*
 * Parses an XML string into a DOM Document. parse encodes the text as UTF-8 and passes it to a
 * builder from newDocumentBuilder. Every failure becomes an IOException, after the message and the
 * whole source are logged line by line through logLines.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import com.belrito.core.Logger;

public final class XmlParser {

  public static Document parse(String source, boolean aware) throws IOException {
    DocumentBuilder builder = newDocumentBuilder(aware);
    ByteArrayInputStream input = null;

    try {
      input = new ByteArrayInputStream(source.getBytes("utf-8"));

      return builder.parse(input);
    } catch (Exception e) {
      // The full source goes to the log, one entry per line. The rethrown IOException keeps only
      // the message, not the original exception as its cause.
      logLines("XMLUtils", "Failed to parse XML source(" + e.getMessage() + ") [" +
          source + "]");

      throw new IOException(e.getMessage());
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          // its ok - resource clean up
        }
      }
    }

  }

  private static DocumentBuilder newDocumentBuilder(boolean aware) throws IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(aware);

    try {
      // External general and parameter entities are turned off where the parser supports it; if it
      // does not, the builder is made with its defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // parser does not support these features
    }

    try {
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IOException(e.getMessage());
    }
  }

  private static void logLines(String tag, String message) {
    // CRLF is tried before the single characters, so a Windows line break splits once and does not
    // leave an empty line.
    String[] lines = message.split("\r\n|\r|\n");

    for (String line : lines) {
      Logger.info(tag, line);
    }
  }
}
