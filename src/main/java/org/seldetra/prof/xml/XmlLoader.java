/*
 * Reads an XML stream into a DOM tree with default parser settings and hands back its root; any
 * parse or I/O failure propagates.
 */
package org.seldetra.prof.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XmlLoader {

	/**
	 * Parses the stream with the JDK's DOM parser and returns the document's root element.
	 */
	public static Element getXml(InputStream input) throws Exception {
		
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
		
	}

}
