/*
 * Parses a file with a SAX parser and forwards element starts, element ends and character data to
 * a ZLXMLReaderAdapter. When the adapter asks for namespaces, each start tag's xmlns attributes go
 * into its prefix map before the start handler runs. A handler that returns true throws a private
 * exception that is caught silently, which ends the parse early. Other failures surface as
 * IOException, and the stream is closed in every case.
 */
package org.geometerplus.zlibrary.core.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * Reads an XML file through a ZLXMLReaderAdapter with the platform's SAX parser. External DTDs
 * are not fetched.
 */
public final class ZLXMLProcessor {
	private static final class Stop extends SAXException {
	}

	public static void read(final ZLXMLReaderAdapter reader, ZLFile file, int bufferSize) throws IOException {
		final InputStream stream = new BufferedInputStream(file.getInputStream(), bufferSize);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(stream, new DefaultHandler() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity gets empty content, so the parser never opens the
					// referenced resource.
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if (reader.processNamespaces()) {
						for (int i = 0; i < attributes.getLength(); i++) {
							final String name = attributes.getQName(i);
							// A plain xmlns sets prefix ""; for xmlns:x, substring(6) drops the
							// six characters of "xmlns:" and leaves x.
							if (name.equals("xmlns")) reader.namespaces.put("", attributes.getValue(i));
							else if (name.startsWith("xmlns:")) reader.namespaces.put(name.substring(6), attributes.getValue(i));
						}
					}
					if (reader.startElementHandler(qName, new ZLStringMap(attributes))) throw new Stop();
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					if (reader.endElementHandler(qName)) throw new Stop();
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					reader.characterDataHandler(ch, start, length);
				}
			});
		} catch (Stop e) {
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			stream.close();
		}
	}
}
