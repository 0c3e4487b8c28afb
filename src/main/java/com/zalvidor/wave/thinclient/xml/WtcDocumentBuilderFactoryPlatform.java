/*
 * Wraps the standard JAXP factory and builder so callers get a DOM Document from a stream through
 * two small types. newInstance makes the factory, newDocumentBuilder makes a builder from it, and
 * that builder's parse reads the stream.
 */
package com.zalvidor.wave.thinclient.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class WtcDocumentBuilderFactoryPlatform
{
    private final DocumentBuilderFactory factory;

    private WtcDocumentBuilderFactoryPlatform(DocumentBuilderFactory factory)
    {
        this.factory = factory;
    }

    public static WtcDocumentBuilderFactoryPlatform newInstance()
    {
        // Uses the default DocumentBuilderFactory with no features set, so namespace awareness and
        // validation stay at their defaults.
        return new WtcDocumentBuilderFactoryPlatform(DocumentBuilderFactory.newInstance());
    }

    public WtcDocumentBuilderPlatform newDocumentBuilder() throws ParserConfigurationException
    {
        // Each call yields a new builder, and a ParserConfigurationException from the factory
        // passes straight through.
        return new WtcDocumentBuilderPlatform(factory.newDocumentBuilder());
    }

    public static class WtcDocumentBuilderPlatform
    {
        private final DocumentBuilder builder;

        private WtcDocumentBuilderPlatform(DocumentBuilder builder)
        {
            this.builder = builder;
        }

        public Document parse(InputStream inputStream) throws SAXException, IOException
        {
            return builder.parse(inputStream);
        }
    }
}
