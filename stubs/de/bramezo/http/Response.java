/*
 * Stand-in for the HTTP server library (stubs/): status, headers and a buffered body.
 */
package de.bramezo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Response
{
   protected OutputStream out;
   protected int status = 200;
   protected Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
   protected ByteArrayOutputStream body = new ByteArrayOutputStream();

   public Response(OutputStream out)
   {
      this.out = out;
   }

   public OutputStream getBody()
   {
      return body;
   }

   public void setStatus(int status)
   {
      this.status = status;
   }

   public boolean containsHeader(String name)
   {
      return headers.containsKey(name);
   }

   public void setHeader(String name, String value)
   {
      headers.remove(name);
      addHeader(name, value);
   }

   public void addHeader(String name, String value)
   {
      headers.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
   }

   public void send() throws IOException
   {
      setHeader("Content-Length", String.valueOf(body.size()));
      setHeader("Connection", "close");
      StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " \r\n");
      for (Map.Entry<String, List<String>> header : headers.entrySet())
         for (String value : header.getValue())
            head.append(header.getKey()).append(": ").append(value).append("\r\n");
      out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
      body.writeTo(out);
      out.flush();
   }
}
