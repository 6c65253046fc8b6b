/*
 * Reads the agent's XML file with SAX and records a ClassConfig for each class element, holding
 * its call class, its imports and the method elements that follow it. The records go into one
 * static map, so the transformer's static lookups see whatever any parser instance loaded.
 */
package com.zoho.instrument.agent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BCIXmlParser extends DefaultHandler {
	/**
	 * Keyed by the class element's name attribute; a second class element with the same name
	 * replaces the first config.
	 */
	private static Map<String, ClassConfig> map = new HashMap<String, ClassConfig>();
	private ClassConfig currentClassConfig;

	/**
	 * Parses the xml file if it exists
	 * 
	 * @throws Exception
	 */
	public void loadFromFile(String filePath) throws Exception {
		File file = new File(filePath);
		// A missing file is not an error: the map stays empty and no class matches.
		if (file.exists()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Turns off resolution of external general and parameter entities while parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(filePath, this);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes att) {
		if (qName.equals("class")) {
			String className = att.getValue("name");
			String callClass = att.getValue("call");
			String imports = att.getValue("imports");
			currentClassConfig = new ClassConfig(className, callClass, imports);
			map.put(className, currentClassConfig);

		} else if (qName.equals("method")) {
			// Method elements attach to the most recent class element, so each must come after
			// one.
			currentClassConfig
					.addMethodToBeInstrumented(att.getValue("name"), att.getValue("operation"), att.getValue("params"),
							att.getValue("setters-at-method-entry"), att.getValue("setters-at-method-exit"), att.getValue("code"));
		}

	}

	/**
	 * Returns the ClassConfig Object of the class given
	 */
	public static ClassConfig getClassConfiguration(String className) {
		return map.get(className);
	}

	/**
	 * 
	 * Returns true if the given class is included in the xml
	 */
	public static boolean isClassToBeInstrumented(String className) {
		return map.containsKey(className);
	}

}
