/*
 * Lets code written against NealLogger write through java.util.logging. Each method hands its
 * arguments to the same-named method of one JDK Logger, so levels, handlers and formatting all
 * come from that logger's setup and nothing is filtered here.
 */
package se.elnolia.cello.emt.nodeservices;

import java.util.logging.Logger;

import se.elnolia.cello.neal.NealLogger;

/**
 * Adapts the NealLogger interface to the java.util.logging logger named "se.elnolia.cello.neal".
 * Every call is forwarded unchanged, so filtering and output follow that logger's configuration.
 */
public class EmNealLog implements NealLogger{
  /**
   * Logger.getLogger returns the logger registered under this name, so every EmNealLog instance,
   * and any other code asking for the same name, shares its level and handlers.
   */
  Logger log = Logger.getLogger("se.elnolia.cello.neal");
    
  public void config(String msg)
  {
          log.config(msg);
  }
  
  public void entering(String sourceClass, String sourceMethod)
  {
          log.entering(sourceClass, sourceMethod);
  }
  
  public void entering(String sourceClass, String sourceMethod, Object param1)
  {
          log.entering(sourceClass, sourceMethod, param1);
  }
  
  public void entering(String sourceClass, String sourceMethod, Object params[])
  {
          log.entering(sourceClass, sourceMethod, params);
  }

  
  public void exiting(String sourceClass, String sourceMethod)
  {
          log.exiting(sourceClass, sourceMethod);
  }
  
  public void exiting(String sourceClass, String sourceMethod, Object result)
  {
          log.exiting(sourceClass, sourceMethod, result);
  }
  
  public void fine(String msg)
  {
          log.fine(msg);
  }

  public void finer(String msg)
  {
          log.finer(msg);
  }

  public void finest(String msg)
  {
          log.finest(msg);
  }

  public void info(String msg)
  {
          log.info(msg);
  }

  public void severe(String msg)
  {
          log.severe(msg);
  }

  public void warning(String msg)
  {
          log.warning(msg);
  }
}
