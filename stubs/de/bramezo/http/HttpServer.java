/*
 * Stand-in for the HTTP server library (stubs/): a listening socket per virtual server, a thread per connection.
 */
package de.bramezo.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class HttpServer
{
   private List<VirtualServer> virtualServers = new ArrayList<VirtualServer>();

   public void loadConfiguration(URL url) throws Exception
   {
      for (Object node : W3CDomUtils.selectNodes(W3CDomUtils.read(url), "/config/virtualServer"))
      {
         Element element = (Element) node;
         virtualServers.add(new VirtualServer(element.getAttribute("host"), Integer.parseInt(element.getAttribute("port"))));
      }
   }

   public List getVirtualServers()
   {
      return virtualServers;
   }

   public void startAsThread() throws IOException
   {
      for (final VirtualServer vServer : virtualServers)
      {
         final ServerSocket serverSocket = new ServerSocket(vServer.port, 50, InetAddress.getByName(vServer.host));
         new Thread(() ->
         {
            while (true)
            {
               try
               {
                  final Socket socket = serverSocket.accept();
                  new Thread(() -> vServer.serve(socket)).start();
               }
               catch(IOException e)
               {
                  return;
               }
            }
         }).start();
      }
   }
}
