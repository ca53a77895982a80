/*
 * Stand-in for the HTTP server library (stubs/): what VirtualServer read.
 */
package de.bramezo.http;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Request
{
   protected String method;
   protected String path;
   protected String queryString;
   protected String protocol;
   protected Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
   protected InputStream body;
   protected Socket socket;

   public String getMethod()
   {
      return method;
   }

   public String getPath()
   {
      return path;
   }

   public String getQueryString()
   {
      return queryString;
   }

   public String getProtocol()
   {
      return protocol;
   }

   public String getHeader(String name)
   {
      List<String> values = headers.get(name);
      return values == null ? null : values.get(0);
   }
}
