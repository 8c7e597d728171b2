/*
 * Keeps configuration as named contexts, each a map of parameter names to values, filled by the
 * subclass's load(uri) and optionally chained to a parent loader whose URI is stored under the
 * system context. Reads fall back from this loader to the parent chain and then to the default
 * context, while in this class writes and removals touch only this loader's in-memory maps. The
 * constructor loads data before resolving the parent, so the parent link depends on what load
 * returns. Reload repeats the load here and then up the chain. Export helpers turn the data into
 * another loader's parameters or a DOM document.
 */
package com.melsania.config;

import com.melsania.utils.DOMUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ConfigurationLoaderBase implements ConfigurationLoader
{
  private final static Logger cat = Logger.getLogger(ConfigurationLoaderBase.class);
  private final static boolean debug = cat.isDebugEnabled();
  
  /**
   * Two reserved context keys: DEFAULT_CONTEXT stands for a null context, and SYSTEM_CONTEXT holds
   * the loader's own settings such as the parent URI; getContexts hides both.
   */
  protected final static String DEFAULT_CONTEXT = "##DEFAULT##CONTEXT##";
  protected final static String SYSTEM_CONTEXT = "##SYSTEM##CONTEXT##";
  
  protected final static String PARENT_LOADER = "ParentLoader";
  
  /**
   * Replaced wholesale by load on construction and on reload, so an inner map obtained before a
   * reload no longer reflects this loader afterwards.
   */
  protected Map<String, Map<String, String>> data = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
  protected ConfigurationLoaderFactory factory;
  protected ConfigurationLoader parent;
  protected String uri;
  
  /**
   * Runs load(uri) inside this constructor, before any subclass constructor body, so a subclass's
   * load cannot rely on fields that its own constructor sets.
   */
  protected ConfigurationLoaderBase(ConfigurationLoaderFactory factory, String uri) throws ConfigurationException
  {
    this.factory = factory;
    this.uri = uri;
    
    this.data = load(uri);
    
    // The parent is still null here, so only this loader's system context is searched, then its
    // default context through the fallback in getParameter.
    String parentURI = getParameter(SYSTEM_CONTEXT, PARENT_LOADER);
    if(parentURI != null && parentURI.length() > 0)
    {
      try
      {
        this.parent = factory.getConfigurationLoader(parentURI);
      }
      catch(ConfigurationException e)
      {
        // A parent that cannot be built is logged and dropped, so construction still succeeds,
        // just without a parent.
        this.parent = null;
        cat.error("Unable to create parent loader for " + toString() + " from URI " + parentURI + " using factory " + factory + ": " + e.getMessage(), e);
      }
    }
  }
  
  public ConfigurationLoader getParent()
  {
    return parent;
  }
  
  /**
   * Passing the current parent's URI again does nothing. A non-empty URI builds the new parent
   * before recording it, and a null or empty URI detaches the parent. Both branches then reload
   * this loader and, through reload, the new parent chain.
   */
  public void setParent(String uri) throws ConfigurationException
  {
    if(uri != null && this.parent != null && uri.equals(this.parent.getURI()))
    {
      return;
    }
    
    if(uri != null && uri.length() > 0)
    {
      ConfigurationLoader oldParent = this.parent;
      
      try
      {
        // Built first so that a bad URI fails before the stored parameter or the parent field is
        // changed.
        ConfigurationLoader parent = factory.getConfigurationLoader(uri);
        setParameter(SYSTEM_CONTEXT, PARENT_LOADER, uri);
        this.parent = parent;
        reload();
      }
      catch(ConfigurationException e)
      {
        // A failure in creation, recording or reload lands here; the old parent and its recorded
        // URI are put back before the exception is rethrown.
        this.parent = oldParent;
        if(this.parent != null)
        {
          setParameter(SYSTEM_CONTEXT, PARENT_LOADER, this.parent.getURI());
        }
        else
        {
          removeParameter(SYSTEM_CONTEXT, PARENT_LOADER);
        }
        
        throw new ConfigurationException("Unable to create parent loader for " + toString() + " from URI " + uri + ": " + e.getMessage(), e);
      }
    }
    else
    {
      try
      {
        removeParameter(SYSTEM_CONTEXT, PARENT_LOADER);
        this.parent = null;
        reload();
      }
      catch(ConfigurationException e)
      {
        throw new ConfigurationException("Unable to reload configuration for " + toString() + " after having removed the parent loader: " + e.getMessage(), e);
      }
    }
  }
  
  public String getURI()
  {
    return uri;
  }
  
  abstract protected Map<String, Map<String, String>> load(String uri) throws ConfigurationException;
  
  /**
   * Synchronized on this loader only; the parent reloads under its own lock after this loader's
   * data has already been swapped.
   */
  public synchronized void reload() throws ConfigurationException
  {
    data = load(uri);
    
    if(parent != null)
    {
      parent.reload();
    }
  }
  
  /**
   * A null context means the default context. A missing context is created empty and stored, so
   * merely reading an unknown context adds it to data and to later getContexts and document
   * output. The second lookup under the lock keeps two threads from storing two maps for the same
   * context.
   */
  protected Map<String, String> findMap(String context)
  {
    if(context == null)
    {
      context = DEFAULT_CONTEXT;
    }
    Map<String, String> map = data.get(context);
    if(map == null)
    {
      synchronized(this)
      {
        map = data.get(context);
        if(map == null)
        {
          map = Collections.synchronizedMap(new HashMap<String, String>());
          data.put(context, map);
        }
      }
    }
    
    return map;
  }
  
  /**
   * Returns a new map with parent values first and local ones on top, so parent {a=1, b=2} and
   * local {b=3} give {a=1, b=3}. Unlike getParameter, it does not fall back to the default
   * context.
   */
  public Map<String,String> getMap(String context)
  {
    Map<String,String> map = findMap(context);
    Map<String,String> result = new HashMap<String,String>();
    if(parent != null)
    {
      result.putAll(parent.getMap(context));
    }
    result.putAll(map);
    return result;
  }
  
  /**
   * Checks this loader alone without creating the context, and treats an empty string the same as
   * no value.
   */
  public boolean isLocalParameter(String name, String context)
  {
    if(null == context)
    {
      context = DEFAULT_CONTEXT;
    }
    Map<String, String> values = data.get(context);
    if (null == values) 
    {
      return false;
    }
    String value = values.get(name);
    
    return (null != value && value.length() > 0);  
  }
  
  public String getParameter(String name)
  {
    return getParameter(null, name);
  }
  
  /**
   * Lookup order is the local context, then the whole parent chain (skipped for the system
   * context), then this loader's default context. Because the parent's own lookup already falls
   * back to the parent's default context, a parent default wins over a local default for a named
   * context. With local default x=1, parent default x=2 and no "web" entries, getParameter("web",
   * "x") returns 2 while getParameter(null, "x") returns 1. An empty string counts as a value.
   */
  public String getParameter(String context, String name)
  {
    String value = findMap(context).get(name);
    if(value != null) return value;
    
    if(parent != null && !SYSTEM_CONTEXT.equals(context))
    {
      value = parent.getParameter(context, name);
      if(value != null) return value;
    }
    
    // A null context was already served from the default map, so that lookup ends here with null.
    if(context != null && !DEFAULT_CONTEXT.equals(context))
    {
      return getParameter(DEFAULT_CONTEXT, name);
    }
    
    return null;
  }
  
  public void setParameter(String name, String value) throws ConfigurationException
  {
    setParameter(null, name, value);
  }
  
  /**
   * Changes only this loader's in-memory map and leaves the parent untouched; a later reload
   * replaces the map with whatever load returns.
   */
  public void setParameter(String context, String name, String value) throws ConfigurationException
  {
    findMap(context).put(name, value);
  }
  
  public void removeParameter(String name) throws ConfigurationException
  {
    removeParameter(null, name);
  }
  
  public void removeParameter(String context, String name) throws ConfigurationException
  {
    findMap(context).remove(name);
  }
  
  /**
   * Union of local and parent context names with both reserved contexts removed; removing through
   * the returned iterator changes only its private copy.
   */
  public Iterator<String> getContexts() throws ConfigurationException
  {
    Set<String> contexts = new HashSet<String>();
    
    contexts.addAll(data.keySet());
    if(parent != null)
    {
      Iterator<String> pContexts = parent.getContexts();
      while(pContexts.hasNext())
      {
        contexts.add(pContexts.next());
      }
    }
    
    contexts.remove(SYSTEM_CONTEXT);
    contexts.remove(DEFAULT_CONTEXT);
    
    return new ContextFilterIterator(contexts.iterator());
  }
  
  private class ContextFilterIterator implements Iterator<String>
  {
    private Iterator<String> base;
    
    public ContextFilterIterator(Iterator<String> contextIterator)
    {
      Set<String> set = new HashSet<String>();
      while(contextIterator.hasNext())
      {
        String context = contextIterator.next();
        if(!DEFAULT_CONTEXT.equals(context)) set.add(context);
      }
      
      this.base = set.iterator();
    }
    
    public boolean hasNext()
    {
      return base.hasNext();
    }
    
    public String next()
    {
      return base.next();
    }
    
    public void remove()
    {
      base.remove();
    }
  }
  
  public Iterator<String> getParameters() throws ConfigurationException
  {
    return getParameters(null);
  }
  
  /**
   * Union of this context's names across the chain. No default-context fallback applies, so a name
   * defined only in the default context is not listed for a named context.
   */
  public Iterator<String> getParameters(String context) throws ConfigurationException
  {
    Set<String> parameters = new HashSet<String>();
    
    if(parent != null)
    {
      Iterator<String> pKeys = parent.getParameters(context);
      while(pKeys.hasNext())
      {
        parameters.add(pKeys.next());
      }
    }
    
    parameters.addAll(findMap(context).keySet());
    
    return parameters.iterator();
  }
  
  /**
   * Copies only this loader's own non-null values, not the parent's. The system context is left
   * out, and the default context is written last through the context-less setParameter.
   */
  public void migrateTo(ConfigurationLoader other) throws ConfigurationException
  {
    Iterator<String> contexts = data.keySet().iterator();
    {
      while(contexts.hasNext())
      {
        String context = contexts.next();
        if(context.equals(SYSTEM_CONTEXT) || context.equals(DEFAULT_CONTEXT)) continue;
        
        Map<String, String> map = data.get(context);
        Iterator<String> names = map.keySet().iterator();
        while(names.hasNext())
        {
          String name = names.next();
          String value = map.get(name);
          if(value != null) other.setParameter(context, name, value);
        }
      }
    }
    
    {
      Map<String, String> map = findMap(DEFAULT_CONTEXT);
      Iterator<String> names = map.keySet().iterator();
      while(names.hasNext())
      {
        String name = names.next();
        String value = map.get(name);
        if(value != null) other.setParameter(name, value);
      }
    }
  }
  
  /**
   * Appends one Context element with a Parameter child per name under the document's root element,
   * which must already exist.
   */
  private void writeContextToDocument(Document doc, String context)
  {
    Element configurationEl = doc.getDocumentElement();
    Map<String, String> paramsMap = findMap(context);
    Element contextEl = doc.createElement("Context");
    configurationEl.appendChild(contextEl);
    contextEl.setAttribute("Name", context);
    Iterator<String> names = paramsMap.keySet().iterator();
    while(names.hasNext())
    {
        String name = names.next();
        String value = paramsMap.get(name);
        Element parameterEl = doc.createElement("Parameter");
        contextEl.appendChild(parameterEl);
        parameterEl.setAttribute("Name", name);
        parameterEl.setAttribute("Value", value);
    }
  }

  /**
   * Exports this loader's local data only: system context first, then default, then the rest in
   * map order. Returns null after logging if a parser configuration error stops the document from
   * being created.
   */
  public Document getConfigurationAsDocument() throws ConfigurationException
  {
    try
    {
      Document doc = DOMUtilities.newDocument();
      Element configurationEl = doc.createElement("Configuration");
      doc.appendChild(configurationEl);
      
      writeContextToDocument(doc, SYSTEM_CONTEXT);
      writeContextToDocument(doc, DEFAULT_CONTEXT);
      // Taken after the two writes above, which may add the system and default maps to data.
      Iterator<String> contexts = data.keySet().iterator();
      
      while(contexts.hasNext())
      {
        String context = contexts.next();
        if(context.equals(SYSTEM_CONTEXT) || context.equals(DEFAULT_CONTEXT)) continue;
        writeContextToDocument(doc, context);
      }
      return doc;         
    }
    catch (FactoryConfigurationError e)
    {

      cat.error("Error: Problem getting parameter from database, " + e.getStackTrace());
    }
    catch (ParserConfigurationException e)
    {
      cat.error("Error: Problem getting parameter from database, " + e.getStackTrace());
    }
    return null;
  }
  
  /**
   * Flattens the whole chain into other. Loaders are visited child first and a name already put is
   * kept, so for a name set at several levels the value from the loader nearest the child is
   * written, as getParameter reads it. Loaders not derived from this class are skipped, but their
   * parents are still visited.
   * The system context is never copied.
   */
  public void dumpTo(ConfigurationLoader other) throws ConfigurationException
  {
    // A fresh accumulator that shadows the field; the loaders' own maps are only read.
    Map<String, Map<String, String>> data = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    
    for(ConfigurationLoader loader = this; loader != null; loader = loader.getParent())
    {
      cat.error("Scanning loader " + loader);
      
      if(!(loader instanceof ConfigurationLoaderBase)) continue;
      
      ConfigurationLoaderBase base = (ConfigurationLoaderBase) loader;
      
      Iterator<String> contexts = base.data.keySet().iterator();
      while(contexts.hasNext())
      {
        String context = contexts.next();
        
        cat.error("Scanning " + context);
        
        // Only the system context is skipped; the default context is merged like any other and
        // later written under its reserved key.
        if(context.equals(SYSTEM_CONTEXT)) continue;
        
        Map<String, String> tomap = data.get(context);
        if(tomap == null)
        {
          tomap = new HashMap<String, String>();
          data.put(context, tomap);
        }
        
        Map<String, String> frommap = base.data.get(context);
        Iterator<String> names = frommap.keySet().iterator();
        while(names.hasNext())
        {
          String name = names.next();
          String value = frommap.get(name);
          
          cat.error("Setting " + name);
          
          if(value != null && !tomap.containsKey(name)) tomap.put(name, value);
        }
      }
    }
    
    // The second pass writes each merged value with its own context key, including DEFAULT_CONTEXT
    // itself.
    Iterator<String> contexts = data.keySet().iterator();
    {
      while(contexts.hasNext())
      {
        String context = contexts.next();
        
        Map<String, String> map = data.get(context);
        Iterator<String> names = map.keySet().iterator();
        while(names.hasNext())
        {
          String name = names.next();
          String value = map.get(name);
          if(value != null) other.setParameter(context, name, value);
        }
      }
    }
    
  }
  /**
   * Always false in this class.
   */
  public boolean isRefreshRequired()
  {
    return false;
  }
  
  /**
   * Formats as the runtime class name followed by the URI in brackets, for use in log messages.
   */
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append(getClass().getName());
    buf.append("[");
    buf.append(uri);
    buf.append("]");
    return buf.toString();
  }
}
