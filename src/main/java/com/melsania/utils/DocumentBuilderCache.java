package com.melsania.utils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Holds one DocumentBuilder for each thread. A builder is taken with
 * getCachedBuilder() and given back with release(); a nested use while the
 * thread's builder is taken gets a fresh one.
 */
public class DocumentBuilderCache {

    private static final ThreadLocal<DocumentBuilderCache> cache
        = new ThreadLocal<DocumentBuilderCache>();

    private final DocumentBuilder builder;

    private boolean inUse = false;

    private DocumentBuilderCache(DocumentBuilder builder) {
        this.builder = builder;
    }

    /**
     * Takes the current thread's builder, or a fresh one while it is in use.
     * @throws ParserConfigurationException
     *             Throws ParserConfigurationException
     * @return DocumentBuilderCache
     *            Returns a DocumentBuilderCache to release after use
     */
    public static DocumentBuilderCache getCachedBuilder()
        throws ParserConfigurationException {

        DocumentBuilderCache cb = cache.get();
        if (cb == null) {
            cb = new DocumentBuilderCache(DOMUtilities.getBuilder());
            cache.set(cb);
        }
        else if (cb.inUse) {
            cb = new DocumentBuilderCache(DOMUtilities.getBuilder());
        }
        cb.inUse = true;
        return cb;
    }

    public DocumentBuilder getDocumentBuilder() {
        return builder;
    }

    /**
     * Resets the builder, so that nothing set for one parse stays for the
     * next, and frees it.
     */
    public void release() {
        builder.reset();
        inUse = false;
    }
}
