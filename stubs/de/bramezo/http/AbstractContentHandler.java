/*
 * Stand-in for the HTTP server library (stubs/): parameters and path patterns.
 */
package de.bramezo.http;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AbstractContentHandler
{
   private Map<String, String> parameters = new HashMap<String, String>();
   private List<Pattern> patterns = new ArrayList<Pattern>();

   public void setParameter(String name, String value)
   {
      parameters.put(name, value);
   }

   public String getParameter(String name)
   {
      return parameters.get(name);
   }

   public void addPattern(Pattern pattern)
   {
      patterns.add(pattern);
   }

   public boolean matches(String path)
   {
      for (Pattern pattern : patterns)
         if(pattern.matcher(path).matches())
            return true;
      return false;
   }

   public void init()
   {
   }

   public Request createRequest()
   {
      return new Request();
   }

   public abstract Response createResponse(Request request, OutputStream out);
}
