/*
 * Drives an optional coverage library through reflection, with all state held in static fields.
 * loadFramework finds the class named by className, stores each declared method in methods under a
 * key built from its name and parameter type names, and calls its initialise method. The public
 * methods then invoke entries by key through runBooleanMethod and turn exceptions into a false
 * return. coverageActive records whether coverage is currently on.
 */
package com.melsania.utils.xsl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Proxy class to enable code coverage functionality, where it is supported.
 * The calling code does not need to be aware or deal with any exceptions.
 */
public class XSLCodeCoverageProxy {

	private static final Logger CAT = Logger.getLogger(XSLCodeCoverageProxy.class);
	/**
	 * Read once, when the class loads, so later log-level changes do not affect the debug logging
	 * here.
	 */
	private static final boolean DEBUG = XSLCodeCoverageProxy.CAT.isDebugEnabled();

	private static boolean coverageActive = false;

	// Implementation class
	private static boolean initialised = false;
	private static Class framework;
	/**
	 * Changed by setClassName; a new name is used only when the framework is next loaded.
	 */
	private static String className = "com.cakupan.xslt.util.XSLTCakupanUtil";

	// Used to cache method lookups
	private static final Hashtable methods = new Hashtable();

	public static synchronized boolean startCoverage()
	{
		// The first call, and any call after initialise has failed, loads the framework, and a
		// successful initialise switches coverage on without calling enable.
		if (!coverageActive && !initialised)
		{
			coverageActive = loadFramework();
			return coverageActive;
		}
		else if (!coverageActive)
		{
			try
			{
				// After stopCoverage, coverage resumes through enable; its return value is
				// ignored.
				runBooleanMethod("enable", null);
				coverageActive = true;
			}
			catch(Exception e)
			{
				if (DEBUG) CAT.error("Error invoking method startCoverage", e);
				return false;
			}
		}
		return coverageActive;
	}

	public static synchronized boolean stopCoverage()
	{
		try
		{
			// If suspend fails, coverageActive keeps its previous value.
			runBooleanMethod("suspend", null);
			coverageActive = false;
			
			return true;
		}
		catch(Exception e)
		{
			if (DEBUG) CAT.error("Error invoking method startCoverage", e);
			return false;
		}
	}

	/**
	 * Determine if class version of this framework is available on
	 * the classpath.
	 */
	public static boolean available()
	{
		try {
			// Also stores the class in framework, which loadFramework then reads its methods from.
			framework = Class.forName(className);
			return true;
		}
		catch (ClassNotFoundException cnfe)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("The class ").append(className).append(" was not found, unable to load XSLT coverage framework. ");
			sb.append("Please ensure that melsania-testcommon.jar is on the classpath");
			CAT.info( sb.toString() );
			if (DEBUG) CAT.error("XSL Coverage Framework not found", cnfe);
			return false;
		}
	}

	/**
	 * Check status of coverage
	 */
	public static synchronized boolean isSuspend() throws Exception
	{
		try
		{
			Boolean retval = (Boolean)runBooleanMethod("isSuspended", null);
			// Keeps coverageActive in step with the library's own suspended state.
			coverageActive = !retval.booleanValue();
			return retval.booleanValue();
		}
		catch(Exception e)
		{
			if (DEBUG) CAT.error("Error invoking method isSuspend", e);
			return false;
		}
	}

	/**
	 * Explicit call to reset the cache
	 */
	public static boolean resetCache(boolean save)
	{
		try
		{
			Boolean retval = (Boolean)runBooleanMethod("cleanCoverageStats",null);
			return retval.booleanValue();
		}
		catch(Exception e)
		{
			// Throw away
			if (DEBUG) CAT.error("Error invoking method resetCache", e);
			return false;
		}
	}

	/**
	 * Explicit call to log the cache
	 */
	public static boolean logCache()
	{
		try
		{
			runBooleanMethod("dumpCoverageStats", null);
			return true;
		}
		catch(Exception e)
		{
			// Throw away
			if (DEBUG) CAT.error("Error invoking method logCache", e);
			return false;
		}
	}

	/**
	 * Explicit call to log the cache
	 */
	public static boolean logCache(String filename)
	{
		try
		{
			Object[] values = { filename };
			// The one-String overload is registered under its name plus "_java.lang.String".
			runBooleanMethod("dumpCoverageStats_java.lang.String", values);
			return true;
		}
		catch(Exception e)
		{
			// Throw away
			if (DEBUG) CAT.error("Error invoking method logCache(String)", e);
			return false;
		}
	}

	/**
	 * Reflection class mechanics to load the class framework and method list
	 */
	private static boolean loadFramework()
	{
		if (available())
		{
			try
			{
				Method[] methodList = framework.getDeclaredMethods();

				for (int i = 0; i < methodList.length; i++)
				{
					Method method = methodList[i];
					Class[] paramTypes = method.getParameterTypes();
					String key = method.getName();
					// For example, foo(String, int) is stored as "foo_java.lang.String_int", while
					// a method with no parameters keeps its plain name, such as "enable".
					for (int j = 0; j < paramTypes.length; j++)
					{
						if (key.length() > 0)
						{
							key = key + "_";
						}
						key = key + paramTypes[j].getName();
					}
					methods.put(key, method);
					if (DEBUG) CAT.debug("Method : " + key );
				}

				// Call the init method
				Method init = (Method)methods.get("initialise");
				if (init == null)
				{
					CAT.error("Framework method not found : initialise");
					return false;
				}
				// initialise is called as a static method with no arguments, and its Boolean
				// result becomes initialised.
				Boolean retval = (Boolean) init.invoke(null, null);
				initialised = retval.booleanValue();
				return initialised;
			}
			catch (IllegalArgumentException e)
			{
				CAT.info("Incorrect arguments for method initialise");
				return false;
			}
			catch (IllegalAccessException e)
			{
				CAT.info("Error invoking method initialise");
				return false;
			}
			catch (InvocationTargetException e)
			{
				CAT.info("Error invoking method initialise");
				return false;
			}
		}
		return false;
	}

	/**
	 * Call the boolean method in the class framework
	 */
	private static Object runBooleanMethod(String name, Object[] argsValue) throws Exception
	{
		try
		{
			Method method = (Method)methods.get(name);
			if (method == null)
			{
				throw new Exception("Framework method not found : " + name);
			}
			// The null target means only static methods can be called; argsValue null means no
			// arguments.
			Object retval = method.invoke(null, argsValue);
			return retval;
		}
		catch (IllegalArgumentException e)
		{
			CAT.info("Incorrect arguments for method " + name);
			throw e;
		}
		catch (IllegalAccessException e)
		{
			CAT.info("Error invoking method " + name);
			throw e;
		}
		catch (InvocationTargetException e)
		{
			CAT.info("Error invoking method " + name);
			throw e;
		}
		catch (Exception e)
		{
			CAT.info("Error invoking method " + name);
			throw e;
		}
	}

	public static void setClassName(String cName)
	{
		className = cName;
	}
}
