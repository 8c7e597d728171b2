package com.melsania.utils;

import com.melsania.utils.xsl.URIResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Caches compiled XSL stylesheets and performs transformations with them.
 */
public class TemplateCache extends URIResolver {

    /**
     * Log4j Category
     */
    private static final Logger cat = Logger.getLogger(TemplateCache.class);

    /**
     * Are we in debug mode?
     */
    private static final boolean debug = cat.isDebugEnabled();

    /*
    * Are stylesheets cached?
    */
    private boolean caching;

    /*
    * XSL Transformation Factory
    */
    private final TransformerFactory factory;

    /**
     * Cache of compiled stylesheets
     */
    protected final Map cache = new ConcurrentHashMap();

    /*
    * Switch which indicates whether or not to use the XSL compiler
    * (defaults to true)
    */
    private boolean compiled = true;

    /**
     * Error handler class for stylesheet compilation errors
     */
    private class CompilerErrors implements ErrorListener {

        /**
         * Name of stylesheet being compiled
         */
        private String stylesheet;

        /**
         * Constructor
         * @param stylesheet the name of the stylesheet being compiled
         */
        public CompilerErrors(String stylesheet) {
            // One listener is built per compile, so every logged message names the stylesheet that
            // produced it.
            this.stylesheet = stylesheet;
        }

        /**
         * @see javax.xml.transform.ErrorListener#warning(TransformerException)
         */
        @Override
        public void warning(TransformerException e) {
            // We only log warnings if we are in debug mode
            if (debug) {
				// Warnings are logged only if debug was enabled at class load. The flag is read
				// once, so later level changes have no effect here.
				cat.debug(xslCompilerError(e, stylesheet));
			}
        }

        /**
         * @see javax.xml.transform.ErrorListener#error(TransformerException)
         */
        @Override
        public void error(TransformerException e) throws TransformerException {
					// Errors are logged and rethrown naming the stylesheet, so compilation stops
					// and nothing broken is cached.
					cat.error(xslCompilerError(e, stylesheet));
					throw new TransformerConfigurationException(xslCompilerError(e, stylesheet), e);
        }

        /**
         * @see javax.xml.transform.ErrorListener#fatalError(TransformerException)
         */
        @Override
        public void fatalError(TransformerException e) throws TransformerException {
            // A fatal error is logged and rethrown the same way.
            cat.error(xslCompilerError(e, stylesheet));
            throw new TransformerConfigurationException(xslCompilerError(e, stylesheet), e);
        }
    }

    /**
     * Contructor
     *
     * @param root The root directory under which stylesheets are stored
     * @param caching Whether compiled stylesheets are cached
     */
    public TemplateCache(String root, boolean caching) {
        // The base resolver keeps the root under which stylesheet names are looked up.
        super(root);

        this.caching = caching;

        // One factory per cache, reused by compile() for every stylesheet. It is separate from the
        // factory transform() creates when compiled mode is off.
        this.factory = TransformerFactory.newInstance();

        // Registering this cache as the factory's resolver makes xsl:include and xsl:import inside
        // a stylesheet resolve through the same root during compilation.
        factory.setURIResolver(this);
    }

    /**
     * Contructor
     *
     * Turn caching on by default.
     *
     * @param root The root directory under which stylesheets are stored
     */
    public TemplateCache(String root) {
        this(root, true);
    }

    /**
     * Enable stylesheet caching
     */
    public void enableCache() {
        caching = true;
    }

    /**
     * Disable stylesheet caching
     */
    public void disableCache() {
        // Turning caching off leaves existing entries in place. Enabling it again reuses them
        // unless reset() was called in between.
        caching = false;
    }

    /**
     * Reset the cache
     */
    public void reset() {
        // Clearing forces the next getTemplates call for each name to recompile from source, so
        // later edits to stylesheet files are picked up.
        cache.clear();
    }

    /**
     * Compile a stylesheet
     *
     * @param xsl Name of the stylesheet to compile
     * @return Template object representing compilation result
     * @throws TransformerException if there was a problem compiling the stylesheet
     */
    private synchronized Templates compile(String xsl) throws TransformerException {
        CompilerErrors errors = new CompilerErrors(xsl);

        // The listener stays installed on the shared factory until the next compile replaces it;
        // compiles take this cache's lock, so each one reports through its own listener.
        factory.setErrorListener(errors);

        return factory.newTemplates(resolve(xsl, null));
    }

    /**
     * Obtain or create a Templates object for a stylesheet
     *
     * @param xsl    Name of the stylesheet for which to obtain Templates
     * @return Templates object used for stylesheet transformations
     * @throws TransformerException if there was a problem compiling a stylesheet
     */
    public Templates getTemplates(String xsl)
            throws TransformerException {
        // With caching off, every call compiles afresh and the cache is neither read nor filled.
        if (!caching)
            return compile(xsl);

        // Lookup is by the exact name string, so "a.xsl" and "./a.xsl" are cached and compiled
        // separately.
        Templates templates = (Templates) cache.get(xsl);

        if (templates != null)
            return templates;

        // The first lookup avoids the lock when the stylesheet is already cached. The second
        // lookup under the lock makes only one thread compile a missing stylesheet; the others
        // wait and then reuse it.
        synchronized (this) {
            templates = (Templates) cache.get(xsl);

            if (templates != null)
                return templates;

            // If compilation throws, nothing is stored and the next call tries again.
            templates = compile(xsl);

            // Compiled Templates are shared by all callers. Each transform makes its own
            // Transformer from them.
            cache.put(xsl, templates);

            return templates;
        }
    }

    /**
     * Set the parameters to use in a transformation
     *
     * @param transformer   The stylesheet transformer
     * @param params        A table containing the parameters to use.
     *                      Individual entries keyed to the parameter name.
     */
    private void setParameters(Transformer transformer, Hashtable params) {
        // If we have parameters - set them up
        if (params != null) {
            // Keys must be Strings, or the cast below throws ClassCastException. A Hashtable
            // already rejects null keys and values.
            Iterator names = params.keySet().iterator();

            while (names.hasNext()) {
                String name = (String) names.next();

                Object value = params.get(name);

                transformer.setParameter(name, value);
            }
        }
    }

    /**
     * Set the output properties to use in a transformation
     *
     * @param transformer   The stylesheet transformer
     * @param props         The output properties to use.
     */
    private void setProperties(Transformer transformer, Properties props) {
        if (props != null) {
            // Properties given here override the stylesheet's own xsl:output settings for the same
            // keys.
            transformer.setOutputProperties(props);
        }
    }

    /**
     * Create a DOMResult backed by a new document, or an empty one if no
     * document can be created.
     */
    private DOMResult newDOMResult() {
        try {
            // If no document can be built, an empty DOMResult lets the transformer create its own
            // Document, so callers still get a node back.
            return new DOMResult(DOMUtilities.newDocument());
        } catch (ParserConfigurationException e) {
            return new DOMResult();
        }
    }

    /**
     * Transform some XML
     *
     * @param xml    The XML to transform
     * @param result The destination of the transformation
     * @param xsl    The stylesheet to use (Compiled)
     * @param params A table used to supply stylesheet parameters.
     *               Individual entries are keyed to the parameter name. This
     *               can be null meaning 'no parameters'
     * @param props  Output properties; receives the transformer's output properties afterwards
     * @throws TransformerException if there was a problem during the transformation
     */
    public void transform(Source xml, Result result, String xsl, Hashtable params,
                          Properties props)
            throws TransformerException {
        Transformer transformer = null;

        // Compiled Stylesheet transformation (get or create a Templates object to use)

        if (compiled) {
            // Compiled mode goes through getTemplates, so the caching switch applies. A new
            // Transformer is made per call because Transformers are not shared between threads.
            Templates templates = getTemplates(xsl);
            transformer = templates.newTransformer();
        } else {
            // Without the compiled cache, generate a new Transformer.
            TransformerFactory factory = TransformerFactory.newInstance();

            // This path builds a fresh factory per call. It has no cache, no CompilerErrors
            // listener, and no resolver for the stylesheet's own includes and imports.
            transformer = factory.newTransformer(resolve(xsl, null));
        }

        // Runtime lookups made during the transformation, such as document(), go through this
        // resolver in both modes.
        transformer.setURIResolver(this);

        setParameters(transformer, params);

        // Parameters and output properties must be set before transform() for them to take effect.
        setProperties(transformer, props);

        // Do the transformation

        transformer.transform(xml, result);

        if (props != null) {
            // The caller's Properties object is updated in place with the effective output
            // properties, so it can be read back after the call.
            props.putAll(transformer.getOutputProperties());
        }
    }

    /**
     * Transform some XML
     *
     * @param xml    The XML to transform
     * @param result The destination of the transformation
     * @param xsl    The stylesheet to use
     * @throws TransformerException if there was a problem during the transformation
     */
    public void transform(Source xml, Result result, String xsl)
            throws TransformerException {
        // Null params and props mean no parameters, the stylesheet's own output settings, and
        // nothing copied back.
        transform(xml, result, xsl, null, null);
    }

    /**
     * Transform an XML document and return the output as a DOM Document
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @param params A table used to supply stylesheet parameters.
     *               Individual entries are keyed to the parameter name. This
     *               can be null meaning 'no parameters'
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     */
    public Document transform(Document xml, String xsl, Hashtable params, Properties props)
            throws TransformerException {
        DOMSource xmlSource = new DOMSource(xml);

        // Get the results as a DOM...
        DOMResult result = newDOMResult();

        transform(xmlSource, result, xsl, params, props);

        // The cast holds because the result node is either the new Document or one the transformer
        // created.
        return (Document) result.getNode();
    }

    /**
     * Transform an XML document and return the output as a DOM document
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @return The transformed XML as a DOM document
     * @throws TransformerException if there was a problem during the transformation
     */
    public Document transform(Document xml, String xsl)
            throws TransformerException {
        return transform(xml, xsl, null, null);
    }

    /**
     * Transform some XML to a string
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @param params A table used to supply stylesheet parameters.
     *               Individual entries are keyed to the parameter name. This
     *               can be null meaning 'no parameters'
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     */
    public String transform2String(Document xml, String xsl, Hashtable params,
                                   Properties props)
            throws TransformerException {
        DOMSource xmlSource = new DOMSource(xml);

        StringWriter writer;

        writer = new StringWriter();

        // Get the results as to String...
        StreamResult result = new StreamResult(writer);

        transform(xmlSource, result, xsl, params, props);

        writer.flush();

        return writer.toString();
    }

    /**
     * Transform some XML to a string
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     */
    public String transform2String(Document xml, String xsl)
            throws TransformerException {
        return transform2String(xml, xsl, null, null);
    }

    /**
     * Transform some XML
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @param params A table used to supply stylesheet parameters.
     *               Individual entries are keyed to the parameter name. This
     *               can be null meaning 'no parameters'
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     */
    public Document transform(String xml, String xsl, Hashtable params, Properties props)
            throws TransformerException {
        StringReader reader = new StringReader(xml);

        StreamSource xmlSource = new StreamSource(reader);

        // Get the results as a DOM...

        DOMResult result = newDOMResult();

        transform(xmlSource, result, xsl, params, props);

        return (Document) result.getNode();
    }

    /**
     * Transform some XML
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     */
    public Document transform(String xml, String xsl)
            throws TransformerException {
        return transform(xml, xsl, null, null);
    }

    /**
     * Transform some XML to a string
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @param params A table used to supply stylesheet parameters.
     *               Individual entries are keyed to the parameter name. This
     *               can be null meaning 'no parameters'
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     */
    public String transform2String(String xml, String xsl, Hashtable params,
                                   Properties props)
            throws TransformerException {
        StringReader reader = new StringReader(xml);

        StreamSource xmlSource = new StreamSource(reader);

        StringWriter writer = new StringWriter();

        // Get the results as to String...
        StreamResult result = new StreamResult(writer);

        transform(xmlSource, result, xsl, params, props);

        writer.flush();

        return writer.toString();
    }

    /**
     * Transform some XML to a string
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     */
    public String transform2String(String xml, String xsl)
            throws TransformerException {
        return transform2String(xml, xsl, null, null);
    }

    /**
     * Transform some XML
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @param params A table used to supply stylesheet parameters.
     *               Individual entries are keyed to the parameter name. This
     *               can be null meaning 'no parameters'
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     * @throws FileNotFoundException if the file was not found
     */
    public Document transform(File xml, String xsl, Hashtable params, Properties props)
            throws TransformerException, FileNotFoundException {
        // A missing file throws FileNotFoundException before any stylesheet is compiled.
        FileInputStream istr = new FileInputStream(xml);

        BufferedInputStream bistr = new BufferedInputStream(istr);

        StreamSource xmlSource = new StreamSource(bistr);

        // Get the results as a DOM...

        DOMResult result = newDOMResult();

        try {
            transform(xmlSource, result, xsl, params, props);
        }
        finally {
            try {
                bistr.close();
            }
            catch (IOException e) {
                cat.warn("Could not close " + xml, e);
            }
        }

        return (Document) result.getNode();
    }

    /**
     * Transform some XML
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     * @throws FileNotFoundException if the file was not found
     */
    public Document transform(File xml, String xsl)
            throws TransformerException, FileNotFoundException {
        return transform(xml, xsl, null, null);
    }

    /**
     * Transform the contents of an XML file and generate a String
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @param params A table used to supply stylesheet parameters.
     *               Individual entries are keyed to the parameter name. This
     *               can be null meaning 'no parameters'
     * @return The results as a String
     * @throws TransformerException if there was a problem during the transformation
     * @throws FileNotFoundException if the file was not found
     */
    public String transform2String(File xml, String xsl, Hashtable params,
                                   Properties props)
            throws TransformerException, FileNotFoundException {
        FileInputStream istr = new FileInputStream(xml);
        BufferedInputStream bistr = new BufferedInputStream(istr);
        StreamSource xmlSource = new StreamSource(bistr);
        StringWriter writer = new StringWriter();

        // Get the results as to String...
        StreamResult result = new StreamResult(writer);

        try {
            transform(xmlSource, result, xsl, params, props);
        }
        finally {
            try {
                bistr.close();
            }
            catch (IOException e) {
                cat.warn("Could not close " + xml, e);
            }
        }

        writer.flush();

        return writer.toString();
    }

    /**
     * Transform some XML to a string
     *
     * @param xml    The XML to transform
     * @param xsl    The stylesheet to use
     * @return The transformed XML
     * @throws TransformerException if there was a problem during the transformation
     * @throws FileNotFoundException if the file was not found
     */
    public String transform2String(File xml, String xsl)
            throws TransformerException, FileNotFoundException {
        return transform2String(xml, xsl, null, null);
    }

    /**
     * Disable the use of compiled XSL
     */
    public void disableCompiled() {
        // Affects later transform calls only; Templates already cached are kept.
        compiled = false;
    }

    /**
     * Enable the use of compiled XSL
     */
    public void enableCompiled() {
        compiled = true;
    }

    // /////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////

    /**
     * Build a message describing an XSL compilation problem
     *
     * @param e      The TransformerException we caught
     * @param xsl    The stylesheet whose compilation failed
     *
     * @return A String describing the stylesheet, location and cause
     */
    private static String xslCompilerError(TransformerException e, String xsl) {
        // Without a locator this builds, e.g., "Error compiling stylesheet 'a.xsl'. Source:
        // unknown. Cause: msg". With one, the source part lists system id, public id, line and
        // column, and either id may print as null.
        SourceLocator source = e.getLocator();
        StringBuilder buf = new StringBuilder();

        buf.append("Error compiling stylesheet '");
        buf.append(xsl);
        buf.append("'. ");

        buf.append("Source: ");

        if (source == null) {
            buf.append("unknown");
        } else {
            buf.append("file=");
            buf.append(source.getSystemId());
            buf.append(", file=");
            buf.append(source.getPublicId());
            buf.append(", line=");
            buf.append(source.getLineNumber());
            buf.append(", column=");
            buf.append(source.getColumnNumber());
        }

        buf.append(". Cause: ");

        buf.append(e.getMessage());

        return buf.toString();
    }

    /**
     * Resolve a stylesheet against the given base before it is handed to a
     * TransformerFactory.
     */
    public Source preProcess(String xsl, String base) throws TransformerException {

        // Create instance of URIResolver
        URIResolver tmpResolver = new URIResolver(base);

        // A fresh resolver rooted at base is used, so this cache's root and compiled stylesheets
        // play no part.
        return tmpResolver.resolve(xsl, base);
    }
}
