/*
 * Meets the XMLReader contract without reading any input. Both parse overloads ignore their
 * argument and call the abstract parse(), where a subclass sends its events to the content handler
 * given through setContentHandler. That handler must be set before parsing, because parse() writes
 * to whatever the field holds. The DTD handler, entity resolver, error handler, features and
 * properties are only stored and returned; nothing here acts on them.
 */
package com.fennoria.lib.ucatalog.common.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An XMLReader that reads no input: a subclass produces the SAX events itself in parse(), sending
 * them to handler. Used as the reader of a SAXSource to turn objects into XML.
 */
public abstract class DummyXMLReader implements XMLReader {

	/**
	 * Protected so that a subclass's parse() can write to it directly; it stays null until
	 * setContentHandler is called.
	 */
	protected ContentHandler handler;
	private DTDHandler dtdHandler;
	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;
	private final Map<String, Boolean> features = new HashMap<String, Boolean>();
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Sends the whole document to handler.
	 */
	public abstract void parse() throws SAXException;

	/**
	 * The input source is ignored, so the output depends only on the subclass's state.
	 */
	@Override
	public void parse(InputSource input) throws IOException, SAXException {
		parse();
	}

	@Override
	public void parse(String systemId) throws IOException, SAXException {
		parse();
	}

	@Override
	public boolean getFeature(String name) {
		// A name that was never set and a name set to false both give false, and no name is
		// rejected as unrecognized.
		return Boolean.TRUE.equals(features.get(name));
	}

	@Override
	public void setFeature(String name, boolean value) {
		features.put(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public void setEntityResolver(EntityResolver resolver) {
		this.entityResolver = resolver;
	}

	@Override
	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	@Override
	public void setDTDHandler(DTDHandler handler) {
		this.dtdHandler = handler;
	}

	@Override
	public DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	@Override
	public void setContentHandler(ContentHandler handler) {
		this.handler = handler;
	}

	@Override
	public ContentHandler getContentHandler() {
		return handler;
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	@Override
	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}
}
