/*
 * Replaces ${name} placeholders with values that a ConfigurationLoader holds under a given
 * context. The Document entry point hands its root element to the recursive element method. That
 * method rewrites every attribute value and text node in place and descends into child elements.
 * Each rewrite goes through injectParam, which does the lookup and substitution. An unresolved
 * name aborts with ConfigNotFoundException, and nodes already rewritten stay changed.
 */
package com.melsania.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigParamInjector {
    
	private static final Logger cat = Logger.getLogger(ConfigParamInjector.class);

    /**
     * The reluctant match makes "${a}x${b}" yield two names, a and b, rather than one name
     * spanning both.
     */
    private static Pattern variablePattern = Pattern.compile("\\$\\{(.+?)\\}");
    ConfigurationLoader configLoader;
    
    public ConfigParamInjector(ConfigurationLoader loader) {
    	configLoader = loader;
    }
  
    /**
     * Method to inject any instances of ${...} tags with parameter values loaded from a config context.
     */
    public void injectConfigParams(Document source, String context) throws ConfigNotFoundException {
    	Element root = source.getDocumentElement();
    	cat.debug("Injecting params from context " + context);
    	injectConfigParams(root, context);
    }

    /**
     * Recursive method to continue through all levels of document elements
     */
    public void injectConfigParams(Element currentElement, String context) throws ConfigNotFoundException {
    	NamedNodeMap nodeMap = currentElement.getAttributes();
    	int size = nodeMap.getLength();
    	for (int i = 0 ; i < size; i++) {
    		Attr attr = (Attr)nodeMap.item(i);
    		attr.setValue(injectParam(attr.getValue(), context));
    	}
    	
    	NodeList children = currentElement.getChildNodes();
    	size= children.getLength();
    	for (int j = 0; j < size; j++) {
    		Node childToProcess = children.item(j);
    		// Only element and text nodes are handled, so placeholders in CDATA sections, comments
    		// or other node types are left as they are.
    		if (childToProcess.getNodeType() == Node.ELEMENT_NODE) {
    			injectConfigParams((Element)childToProcess, context);
    		} else if (childToProcess.getNodeType() == Node.TEXT_NODE) {
    			childToProcess.setTextContent(injectParam(childToProcess.getTextContent(), context));
    		}
    	}
    }    
    
    /**
     * Method to insert config params into a String outside an xml document.
     */
 	public String injectParam(String sourceString, String context) throws ConfigNotFoundException {
		// An empty context is passed to the loader as null, so the two are treated alike.
		if ("".equals(context)) 
			context = null;
		Matcher patternMatcher = variablePattern.matcher(sourceString);
		StringBuffer replacement = new StringBuffer();
		String configValue;
		String currentVariable;
		while (patternMatcher.find()) {
			currentVariable = patternMatcher.group(1);
			configValue = configLoader.getParameter(context, currentVariable);
			cat.debug("Read config value " + configValue + " for paramater " + currentVariable + " from context " + context);
			// A missing value stops the whole string; nothing is returned partly substituted.
			if (configValue == null) {
				throw new ConfigNotFoundException("Could not locate value " + currentVariable + " in context " + context);
			} 
			// quoteReplacement stops a $ or \ inside a value from being read as a group reference
			// by appendReplacement.
			patternMatcher.appendReplacement(replacement, Matcher.quoteReplacement(configValue));
		}
		patternMatcher.appendTail(replacement);
		
		return replacement.toString();
 	}
}
