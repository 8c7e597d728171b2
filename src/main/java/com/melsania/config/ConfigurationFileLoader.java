/*
 * Keeps configuration parameters in a directory of XML files. Each file is one Configuration
 * document for a context, holding Parameter children with Name and Value attributes. load parses
 * every .xml file in the directory into a context-to-parameters map and records which file backs
 * each context. setParameter and removeParameter rewrite the matching file and update the base
 * class's cached values. The modification time of a separate system-context file serves as the
 * change stamp: each write touches it, and isRefreshRequired compares its current time with the
 * last recorded stamp.
 */
package com.melsania.config;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.serialisers.IndentSerialiser;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationFileLoader extends ConfigurationLoaderBase {

	private static final Logger cat = Logger.getLogger(ConfigurationFileLoader.class);
	private static final boolean debug = cat.isDebugEnabled();

	/**
	 * Set by load to the directory named in the URI; getPath builds default file paths under it.
	 */
	private File dir;
	/**
	 * Volatile so that a refresh check sees the latest stamp written by load or by a write. This
	 * and files are set by load(), which the base constructor runs, so they have no initialiser.
	 */
	private volatile long lastModifiedTimeStamp; 
	private Map<String, String> files;
	
	
	public ConfigurationFileLoader(ConfigurationLoaderFactory factory, String uri) throws ConfigurationException {
		super(factory, uri);
	}
	
	/**
	 * Method to load the configurations, used to load during initialisation.
	 *
	 * @return Map A map of context to name value pairs. 
	 * @throws ConfigurationException
	 */
	@Override
	protected Map<String, Map<String, String>> load(String uri) throws ConfigurationException {
		
		Map<String, Map<String, String>> cache = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
		Map<String, String> filemap = Collections.synchronizedMap(new HashMap<String, String>());
		
		// The path is everything from the first slash onward, so a URI such as file:/etc/conf
		// gives /etc/conf.
		int slash = uri.indexOf('/');
		dir = new File(uri.substring(slash));
		if (!dir.exists()) {
			throw new ConfigurationException("Configured configuration store [" + uri + "] does not exist!");
		}
		if (!dir.isDirectory()) {
			throw new ConfigurationException("Configured configuration store [" + uri + "] must be a directory!");
		}

		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String path = file.getAbsolutePath();
			if (!path.endsWith(".xml"))
				continue;
			String context = parse(file, cache);
			// If two files declare the same context, their parameters merge into one map, and the
			// file reached later keeps the mapping.
			filemap.put(context, file.getAbsolutePath());
		}
		
		// Keep the context to file mapping
		this.files = filemap;
		
		// set lastModifiedTimestamp to current
		lastModifiedTimeStamp = getLastModifiedTimeStamp();
		
		return cache;
	}

	private String parse(File file, Map<String, Map<String, String>> cache) throws ConfigurationException {
		try {
			Document doc = DOMUtilities.parse(file);
			Element root = doc.getDocumentElement();
			if (root == null) {
				throw new ConfigurationException("Document is empty!");
			}
			
			String local = root.getLocalName();
			if (!"Configuration".equals(local)) {
				throw new ConfigurationException("Document root element must be <Configuration/>.");
			}
			
			// getAttribute returns an empty string when the attribute is absent, so a file without
			// Context falls into the default context.
			String context = root.getAttribute("Context");
			if (context == null || context.length() == 0) {
				context = "##DEFAULT##CONTEXT##";	
			}
			
			Map<String, String> map = cache.get(context);
			if (map == null) {
				map = Collections.synchronizedMap(new HashMap<String, String>());
				cache.put(context, map);
			}
			
			NodeList children = DOMUtilities.getChildElementsByTagName(root, "Parameter");
			for (int i = 0; i < children.getLength(); i++) {
				Element parameter = (Element)children.item(i);
				String name = parameter.getAttribute("Name");
				String value = parameter.getAttribute("Value");
				// A repeated Name in one file keeps the last Value, and a missing Name or Value is
				// stored as an empty string.
				map.put(name, value);
			}

			return context;
		} catch (Throwable e) {
			throw new ConfigurationException("Unable to load file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}
	
	private String getPath(String context) {
		// A context with no loaded file maps to dir/context.xml, so context Mail under /etc/conf
		// gives /etc/conf/Mail.xml, and that path is cached in files.
		String path = (String)files.get(context);
		if (path == null) {
			StringBuilder buf = new StringBuilder();
			buf.append(dir.getAbsolutePath());
			buf.append(File.separator);
			buf.append(context);
			buf.append(".xml"); 
			path = buf.toString();
			files.put(context, path);
		}
		return path;
	}
	
	private long getLastModifiedTimeStamp() {
		// File.lastModified returns 0 for a missing file, so without a system-context file the
		// stamp stays 0 and no refresh is detected.
		File systemContextFile = new File(getPath("##SYSTEM##CONTEXT##"));
		return systemContextFile.lastModified();
	}
	
	private void updateLastModifiedTimeStamp() {
		File systemContext = new File(getPath("##SYSTEM##CONTEXT##"));
		// The file's own time is read back instead of storing currentTimeMillis, because the
		// filesystem may round it, and isRefreshRequired compares against the file's time. If the
		// touch fails, the old stamp is kept.
		if (systemContext.setLastModified(System.currentTimeMillis())) {
			lastModifiedTimeStamp = systemContext.lastModified();
		} else {
			cat.debug("Failed to set last modified on file " + systemContext);
		}
	}
	
	@Override
	public boolean isRefreshRequired() {
		boolean refreshRequired = false;
		// Any difference counts, not only a newer time, so a system-context file that is deleted
		// or set back also triggers a refresh.
		if (getLastModifiedTimeStamp() != lastModifiedTimeStamp) { 
			refreshRequired = true;
		}
		return refreshRequired;
	}
	
	/**
	 * Returns true if the configuration store is read-only.
	 */
	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	/**
	 * Allows for the setting of individual parameter values. Parameter values are persisted to the store immediately.
	 */
	@Override
	public void setParameter(String context, String name, String value) throws ConfigurationException {
		// Null and empty contexts both become the default context, which is how load names files
		// that have no Context attribute.
		if (context == null || context.length() == 0) {
			context = "##DEFAULT##CONTEXT##";
		}
		Document doc = null;

		File file = new File(getPath(context));
		if (file.exists()) {
			try {
				doc = DOMUtilities.parse(file);
			} catch (Throwable e) {
				// Writing a fresh document would lose the file's other parameters.
				cat.error("Failed to parse configuration store file " + file, e);
				throw new ConfigurationException("Unable to read configuration store file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}
		
		if (doc == null) {
			try {
				doc = DOMUtilities.newDocument();
			} catch (Throwable x) {
				cat.error("Failed to create new document for configuration store", x);
			}
		}
		
		Element root = doc.getDocumentElement();
		if (root == null) {
			root = doc.createElement("Configuration");
			// The default context is written without a Context attribute, so load maps the file
			// back to the default name.
			if (!"##DEFAULT##CONTEXT##".equals(context)) {
				root.setAttribute("Context", context);
			}
			doc.appendChild(root);
		}
		
		boolean found = false;
		
		NodeList children = DOMUtilities.getChildElementsByTagName(root, "Parameter");
		for (int i = 0; i < children.getLength(); i++) {
			Element parameter = (Element)children.item(i);
			String dname = parameter.getAttribute("Name");
			// Only the first Parameter with a matching Name is updated.
			if (dname.equals(name)) {
				parameter.setAttribute("Value", value);
				found = true;
				break;
			}
		}
		if (!found) {
			Element parameter = doc.createElement("Parameter");
			parameter.setAttribute("Name", name);
			parameter.setAttribute("Value", value);
			root.appendChild(parameter);
		}

		try {
			// The file is written before the base cache is updated, so the cache changes only if
			// persisting succeeds. Touching the system-context file then records a stamp, so this
			// loader does not treat its own write as a change that needs a refresh.
			new IndentSerialiser().serialise(doc, file);
			// update the last timestamp
			updateLastModifiedTimeStamp();
			super.setParameter(context, name, value);
			return;
		} catch (Throwable e) {
			throw new ConfigurationException("Unable to persist configuration parameter " + name + " to file " + file.getAbsolutePath());
		}
	}
	
	/**
	 * Allows for the removal of a parameter.
	 */
	@Override
	public void removeParameter(String context, String name) throws ConfigurationException {	
		
		// Unlike setParameter, this drops the cached value before the file is touched, so the
		// value leaves the cache even if rewriting the file fails.
		super.removeParameter(context, name);
		
		if (context == null || context.length() == 0) {
			context = "##DEFAULT##CONTEXT##";
		}
		Document doc = null;

		File file = new File(getPath(context));
		if (file.exists()) {
			try {
				doc = DOMUtilities.parse(file);
			} catch (Throwable e) {
				cat.error("Failed to parse configuration store file " + file, e);
			}
		}
		
		if (doc == null) {
			try {
				doc = DOMUtilities.newDocument();
			} catch (Throwable x) {
				cat.error("Failed to create new document for configuration store", x);
			}
		}
		
		Element root = doc.getDocumentElement();
		if (root == null) {
			root = doc.createElement("Configuration");
			if (!"##DEFAULT##CONTEXT##".equals(context)) {
				root.setAttribute("Context", context);
			}
			doc.appendChild(root);
		}
		
		NodeList children = DOMUtilities.getChildElementsByTagName(root, "Parameter");
		for (int i = 0; i < children.getLength(); i++) {
			Element parameter = (Element)children.item(i);
			String dname = parameter.getAttribute("Name");
			if (dname.equals(name)) {
				root.removeChild(parameter);
				break;
			}
		}
		
		children = DOMUtilities.getChildElementsByTagName(root, "Parameter");
		// When the last parameter is removed, the file is deleted and its context is dropped from
		// files, so a later getPath rebuilds the default dir/context.xml path.
		if (children.getLength() > 0) {
			try {
				new IndentSerialiser().serialise(doc, file);
			} catch (Throwable e) {
				throw new ConfigurationException("Unable to persist configuration parameter " + name + " to file " + file.getAbsolutePath());
			}
		} else {
			files.remove(context);
			file.delete();
		}
		// update the last timestamp
		updateLastModifiedTimeStamp();

	}
}
