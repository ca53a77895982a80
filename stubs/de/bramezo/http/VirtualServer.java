/*
 * Stand-in for the HTTP server library (stubs/): one request per connection, to the first matching handler.
 */
package de.bramezo.http;

import de.bramezo.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class VirtualServer
{
   private static final Log LOG = Log.getLogger(VirtualServer.class);

   String host;
   int port;
   private List<AbstractContentHandler> contentHandlers = new ArrayList<AbstractContentHandler>();

   public VirtualServer(String host, int port)
   {
      this.host = host;
      this.port = port;
   }

   public void addContentHandler(AbstractContentHandler contentHandler)
   {
      contentHandlers.add(contentHandler);
   }

   void serve(Socket socket)
   {
      try
      {
         InputStream in = new BufferedInputStream(socket.getInputStream());
         String[] line = readLine(in).split(" ");
         int query = line[1].indexOf('?');
         String path = query < 0 ? line[1] : line[1].substring(0, query);
         AbstractContentHandler handler = null;
         for (int i = 0; i < contentHandlers.size() && handler == null; i++)
            if(contentHandlers.get(i).matches(path))
               handler = contentHandlers.get(i);
         Request request = handler != null ? handler.createRequest() : new Request();
         request.method = line[0];
         request.path = path;
         request.queryString = query < 0 ? null : line[1].substring(query + 1);
         request.protocol = line[2];
         request.socket = socket;
         for (String header = readLine(in); !header.isEmpty(); header = readLine(in))
         {
            String name = header.substring(0, header.indexOf(':')).trim();
            request.headers.computeIfAbsent(name, key -> new ArrayList<String>()).add(header.substring(header.indexOf(':') + 1).trim());
         }
         String length = request.getHeader("Content-Length");
         byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
         new DataInputStream(in).readFully(body);
         request.body = new ByteArrayInputStream(body);
         OutputStream out = new BufferedOutputStream(socket.getOutputStream());
         Response response = handler != null ? handler.createResponse(request, out) : new Response(out);
         if(handler == null)
            response.setStatus(404);
         response.send();
      }
      catch(Exception e)
      {
         LOG.warn("Request failed", e);
      }
      finally
      {
         try
         {
            socket.close();
         }
         catch(IOException e)
         {
         }
      }
   }

   private static String readLine(InputStream in) throws IOException
   {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
         if(c != '\r')
            line.write(c);
      return line.toString("ISO-8859-1");
   }
}
