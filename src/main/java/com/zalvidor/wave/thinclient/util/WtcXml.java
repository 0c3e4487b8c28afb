package com.zalvidor.wave.thinclient.util;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.xml.WtcDocumentBuilderFactoryPlatform;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Xml helper class for android.
 */
public class WtcXml
{
    private static final String TAG = WtcLog.TAG(WtcXml.class);

    public static class WtcXmlException extends Exception
    {
        private static final long serialVersionUID = 3479626558974922759L;

        /**
         * Only toXmlDoc builds this. The text holds the input after line breaks were stripped and
         * the encoding rewritten.
         */
        private WtcXmlException(Exception innerException, String text)
        {
            this.innerException = innerException;
            this.text = text;
        }

        /* (non-Javadoc)
         * @see java.lang.Throwable#toString()
         */
        @Override
        public String toString()
        {
            // Shows only the wrapped parser exception. The text is kept separately in the text
            // field.
            return innerException.toString();
        }

        public final Exception innerException;

        public final String text;
    }

    /**
     * Create an xml doc from a string
     *
     * @param text Text to create the xml doc from.
     * @return Xml document element, or null if text is null or empty.
     * @throws WtcXmlException If creation of the xml doc fails.
     */
    public static org.w3c.dom.Element toXmlDoc(final String text) throws WtcXmlException
    {
        Element ret = null;

        // Null or empty input returns null without creating a parser. The utf-16 to utf-8 rewrite
        // that follows is needed because getBytes() encodes with the platform default charset, not
        // UTF-16. That rewrite matches case-sensitively and changes only the first occurrence.
        if (!WtcString.isNullOrEmpty(text))
        {
            // First strip line breaks and replace utf-16 with utf-8
            String textCopy = text.replaceFirst("utf-16", "utf-8").replace("\r", "").replace("\n", "");

            // Create the XML parser.
            WtcDocumentBuilderFactoryPlatform docFactory = WtcDocumentBuilderFactoryPlatform.newInstance();
            WtcDocumentBuilderFactoryPlatform.WtcDocumentBuilderPlatform docBuilder;
            try
            {
                docBuilder = docFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException ex)
            {
                WtcLog.error(TAG, "EXCEPTION: toXmlDoc docFactory.newDocumentBuilder()", ex);
                // The log records the original exception before it is wrapped together with the
                // preprocessed text.
                throw new WtcXmlException(ex, textCopy);
            }

            // Parse the XML.
            ByteArrayInputStream xmlStream = new ByteArrayInputStream(textCopy.getBytes());
            Document doc;
            try
            {
                // Parses the bytes from getBytes(), which follow the declaration only once it no
                // longer says utf-16.
                doc = docBuilder.parse(xmlStream);
            }
            catch (SAXException ex)
            {
                WtcLog.error(TAG, "EXCEPTION: toXmlDoc docBuilder.parse(xmlStream)", ex);
                throw new WtcXmlException(ex, textCopy);
            }
            catch (IOException ex)
            {
                WtcLog.error(TAG, "EXCEPTION: toXmlDoc docBuilder.parse(xmlStream)", ex);
                throw new WtcXmlException(ex, textCopy);
            }
            // Returns the root element, not the Document. The owning Document stays reachable
            // through getOwnerDocument().
            ret = doc.getDocumentElement();
        }

        return ret;
    }
}
