/*
 * Stand-in for the HTTP server library's logger (stubs/), on java.util.logging.
 */
package de.bramezo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
   private Logger logger;

   public static Log getLogger(Class<?> clazz)
   {
      Log log = new Log();
      log.logger = Logger.getLogger(clazz.getName());
      return log;
   }

   public void info(String message)
   {
      logger.info(message);
   }

   public void warn(String message, Throwable throwable)
   {
      logger.log(Level.WARNING, message, throwable);
   }
}
