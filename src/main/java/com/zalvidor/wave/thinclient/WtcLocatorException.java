/*
 * Groups the checked exceptions raised while fetching and parsing a locator reply under one base
 * type. The base class holds an optional wrapped exception. The nested subclasses signal an empty
 * reply, a nonzero server error code, or an unusable reply whose XML is kept as text through
 * xmlToString for diagnostics.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.util.StringWriterPlatform;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class WtcLocatorException extends Exception
{
    private static final long serialVersionUID = 2549854582528627988L;

    /**
     * Kept in its own field and not passed to Exception, so getCause() does not return it.
     */
    public final Exception innerException;

    protected WtcLocatorException()
    {
        innerException = null;
    }

    protected WtcLocatorException(Exception innerException)
    {
        this.innerException = innerException;
    }

    protected WtcLocatorException(String message)
    {
        super(message);
        this.innerException = null;
    }

    /**
     * Thrown by WtcLocator.locate when the request returns no XML root.
     */
    public static class WtcLocatorResponseEmptyException extends WtcLocatorException
    {
        private static final long serialVersionUID = 6234595494305402324L;
    }

    public static class WtcLocatorErrorException extends WtcLocatorException
    {
        private static final long serialVersionUID = -2792764847097376908L;
        /**
         * The raw code from the ServerResponse Error attribute; toString shows it together with
         * its name from WtcLocatorErrorCodes.
         */
        public final int errorCode;

        public WtcLocatorErrorException(int errorCode)
        {
            this.errorCode = errorCode;
        }

        public String toString()
        {
            return "WtcLocatorErrorException [errorCode=" + WtcLocatorErrorCodes.toString(errorCode) + "]";
        }
    }

    public static class WtcLocatorResponseInvalidException extends WtcLocatorException
    {
        private static final long serialVersionUID = -8172904600287497520L;

        public final String response;

        public WtcLocatorResponseInvalidException(String message, Node response)
        {
            super(message);
            // Keeps the reply as text. A null node gives null, and the text is also null when the
            // DOM cannot serialize it.
            this.response = (response != null) ? xmlToString(response) : null;
        }

        public WtcLocatorResponseInvalidException(Exception innerException, String response)
        {
            super(innerException);
            this.response = response;
        }

        // This function is ONLY meant to be used for logging/debugging. DO NOT RELY ON THE RESULT! Requires DOM3 API to work
        public static String xmlToString(Node node)
        {
            if (node == null)
                throw new IllegalArgumentException("node cannot be null");

            String s = null;

            // Serializes the node's owner document, so the text covers the whole document
            // containing node and not only that node.
            Document document = node.getOwnerDocument();
            DOMImplementation domImplementation = document.getImplementation();

            // Without DOM Level 3 Load and Save support, or when pretty printing cannot be
            // enabled, the method returns null instead of throwing.
            if (domImplementation.hasFeature("LS", "3.0") && domImplementation.hasFeature("Core", "2.0"))
            {
                DOMImplementationLS domImplementationLS = (DOMImplementationLS) domImplementation.getFeature("LS", "3.0");
                LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
                DOMConfiguration domConfiguration = lsSerializer.getDomConfig();

                if (domConfiguration.canSetParameter("format-pretty-print", Boolean.TRUE))
                {
                    lsSerializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);

                    LSOutput lsOutput = domImplementationLS.createLSOutput();
                    // An encoding is declared, but the output goes to a character stream, so the
                    // result is an ordinary Java String.
                    lsOutput.setEncoding("UTF-8");

                    StringWriterPlatform stringWriter = new StringWriterPlatform();
                    lsOutput.setCharacterStream(stringWriter);

                    lsSerializer.write(document, lsOutput);

                    s = stringWriter.toString();
                }
            }

            return s;
        }
    }
}
