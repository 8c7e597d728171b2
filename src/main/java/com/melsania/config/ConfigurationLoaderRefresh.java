package com.melsania.config;

import org.apache.log4j.Logger;

/**
 * Reloads configuration lazily on parameter reads once the interval has passed. No background
 * thread is involved.
 */
public abstract class ConfigurationLoaderRefresh extends ConfigurationLoaderBase 
{
  private final static Logger cat = Logger.getLogger(ConfigurationLoaderRefresh.class);
  private final static boolean debug = cat.isDebugEnabled();
  private long interval = 0;
  private long deadline = 0;
  
  protected ConfigurationLoaderRefresh(ConfigurationLoaderFactory factory, String uri) throws ConfigurationException 
  {
    super(factory, uri);
    
    // Value is in seconds; "60" gives 60000 ms. An unparsable value gives the default 15 minutes.
    String Config_Interval = getParameter(null, "configStoreReload");
    if(Config_Interval != null && !Config_Interval.isEmpty()) 
    {
      long Config_Interval_Long = 0;
      try
      {
        Config_Interval_Long = Long.parseLong(Config_Interval);
      }
      catch(NumberFormatException e)
      {
        System.out.println(e.getMessage());
        Config_Interval_Long = 15 * 60;
      }
      long Config_Interval_Milli = Config_Interval_Long * 1000;
      this.deadline = System.currentTimeMillis() + Config_Interval_Milli;
      this.interval = Config_Interval_Milli;
    }
    else
    {
      // 15 * 60 * 1000 = 900000 ms.
      long Default_Interval_Milli = 15 * 60 * 1000L; // default - reload every 15 minutes
      this.deadline = System.currentTimeMillis() + Default_Interval_Milli;
      this.interval = Default_Interval_Milli;
    }
  }
  
  /**
   * The deadline is re-checked under the lock so only one of several racing threads reloads. It is
   * advanced before reload, so a failed reload waits a full interval before it is retried.
   */
  private synchronized void start(long now)
  {
      if(now < deadline)
      {
        return;
      }
      
      deadline = now + interval;
      
      try
      {
        reload();
      }
      catch(Throwable e)
      {
        cat.error(e.getMessage(), e);
      }
      
  }
  
  @Override
  public String getParameter(String context, String name)
  {
    long now = System.currentTimeMillis();
    
    // This unsynchronized pre-check keeps ordinary reads free of the lock. The deadline is 0 only
    // while the constructors run, and reads made then never reload.
    if(deadline > 0 && now > deadline)
    {
      start(now);
    }
    
    return super.getParameter(context, name);
  }

}
