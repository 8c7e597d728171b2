package com.melsania.utils;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * This class is used to provide objects with access to the
 * servlet context. A single servlet context instance is held
 * statically and made available here.
 */
public class ContextHolder {


    private static Logger cat = Logger.getLogger(ContextHolder.class);

    /**
     * Sets the servlet context.
     *
     * @param context the servlet context
     */
    public static void setContext(ServletContext context)
    {
       cat.debug("ContextHolder setting context to " + context);
       // There is one static value for the whole class loader, and a later call replaces it.
       ContextHolder.context = context;
    }

    /**
     * Gets the servlet context.
     *
     * @return the servlet context
     */
    public static ServletContext getContext()
    {
       cat.debug("ContextHolder returning context " + context);
       // Returns null until setContext has been called.
       return context;
    }

    /**
     * The context holder.
     */
    private static ServletContext context;
}
