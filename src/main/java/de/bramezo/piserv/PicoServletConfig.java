/*
 * Gives a servlet only the shared PicoServletContext. The servlet name, every init parameter and
 * the enumeration of parameter names all come back as null, so servlets see no init parameters.
 */
package de.bramezo.piserv;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class PicoServletConfig implements ServletConfig
{

   private PicoServletContext ctx;
   
   public PicoServletConfig(PicoServletContext ctx)
   {
      this.ctx = ctx;
   }

   @Override
   public String getServletName()
   {
      return null;
   }

   @Override
   public ServletContext getServletContext()
   {
      return ctx;
   }

   @Override
   public String getInitParameter(String name)
   {
      return null;
   }

   @Override
   public Enumeration getInitParameterNames()
   {
      return null;
   }

}
