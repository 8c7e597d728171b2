package com.melsania.utils.logging;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.logging.rules.Rule;
import com.melsania.utils.logging.rules.RuleFactory;
import com.melsania.utils.serialisers.SafeSerialiser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base class for all loggers which automatically takes
 * care of applying the appropriate obscuring rules to loggable XML
 */
public abstract class SerialiserBase implements Serialiser
{

    private static final Logger logger = Logger.getLogger(SerialiserBase.class);
    private static final boolean debug = logger.isDebugEnabled();

    /**
     * Never null after construction; an empty array means output is written without obscuring.
     */
    private Rule[] rules;

    /**
     * Generates a filename identifying the XML that contains
     * rules on how loggable data might be obfuscated
     * @return the absolute filename required
     */
    protected abstract String getFileName();

    /**
     * Creates a Serialiser instance, with logging rules as specified from the
     * file specified by getFileName.
     */
    protected SerialiserBase()
    {
        // getFileName runs from this constructor before subclass fields are initialised, so
        // implementations must not depend on them.
        String path = getFileName();
        try
        {
            RuleFactory factory = new RuleFactory(path);
            rules = factory.getRules();
        }
        catch (Throwable e)
        {
            // Any failure, errors included, leaves the serialiser usable with no rules.
            logger.error("Unable to initialise log scrambling rules: " + e.getMessage());
            if (debug) logger.debug(e.getMessage(), e);
            this.rules = new Rule[0];
        }
    }

    /**
     * Rules are applied to a copy so the caller's node is left unchanged; returns null for other
     * node types or on failure.
     */
    private Document clone(Node node)
    {
        Document ret;
        try
        {
            if (node.getNodeType() == Node.DOCUMENT_NODE)
                ret = DOMUtilities.clone((Document) node);
            else if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                ret = DOMUtilities.newDocument();

                // importNode makes a deep copy owned by the new document; a node from another
                // document cannot be appended directly.
                Element clone = (Element) ret.importNode(node, true);
                ret.appendChild(clone);
            }
            else
            {
                logger.error("Unable to clone and serialise non-document, non-element XML node.");
                ret = null;
            }
        }
        catch (ParserConfigurationException e)
        {
            logger.error("Unable to clone document to be logged: " + e.getMessage());
            ret = null;
        }
        return ret;
    }

    /**
     * Serialises a node to the given output stream
     * @param node the node to serialise
     * @param ostr the output stream to use
     * @throws IOException if there's an IO exception
     */
    @Override
    public void serialise(Node node, OutputStream ostr) throws IOException
    {
        if (rules == null || rules.length == 0)
        {
            if (debug) logger.debug("No logging rules specified - using standard logging.");
            new SafeSerialiser().serialise(node, ostr);
        }
        else
        {
            Document clone = clone(node);
            if (clone == null)
            {
                // When cloning fails, the original node is written without any rules applied.
                new SafeSerialiser().serialise(node, ostr);
            }
            else
            {
                if (debug) logger.debug("Applying " + rules.length + " logging rules.");
                // Rules run in array order, each seeing the changes made by earlier ones.
                for (int i = 0; i < rules.length; i++)
                    rules[i].apply(clone);

                new SafeSerialiser().serialise(clone, ostr);
            }
        }
    }

    /**
     * Serialises the given node to a UTF-8 encoded String
     * @param node the node to serialise; often a
     *        org.w3c.dom.Document instance
     * @return the serialised XML
     * @throws IOException if and IOException occurred
     */
    @Override
    public String serialise(Node node) throws IOException
    {
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        serialise(node, ostr);
        ostr.flush();
        // The buffered bytes are decoded as UTF-8.
        return new String(ostr.toByteArray(), "UTF-8");
    }

    /**
     * Serialises a node to the given writer
     * @param node the node to serialise
     * @param writer the writer to use
     * @throws IOException if there's an IO exception
     */
    @Override
    public void serialise(Node node, Writer writer) throws IOException
    {
        // Same flow as the stream version, writing characters to the writer instead.
        if (rules == null || rules.length == 0)
        {
            if (debug) logger.debug("No logging rules specified - using standard logging.");
            new SafeSerialiser().serialise(node, writer);
        }
        else
        {
            Document clone = clone(node);
            if (clone == null)
            {
                new SafeSerialiser().serialise(node, writer);
            }
            else
            {
                if (debug) logger.debug("Applying " + rules.length + " logging rules.");
                for (int i = 0; i < rules.length; i++)
                    rules[i].apply(clone);

                new SafeSerialiser().serialise(clone, writer);
            }
        }
    }

    /**
     * Returns the rules used by this logger
     * @return the rules used by this logger
     */
    public Rule[] getLoggingRules()
    {
        return rules;
    }
}
