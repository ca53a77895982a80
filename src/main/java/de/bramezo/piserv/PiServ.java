/*
 * Starts the HTTP server from config.xml and serves the web application in webapp/war on the first
 * configured virtual server. loadWebApp builds a WebAppClassLoader over WEB-INF/classes and every
 * file in WEB-INF/lib, then reads WEB-INF/web.xml. For each declared servlet it creates and
 * initializes an instance with one shared PicoServletContext, and registers a
 * ServletContentHandler when the servlet has a url-pattern. main then adds a file handler for
 * static content and starts the server on its own thread.
 */
package de.bramezo.piserv;

import de.bramezo.http.HttpServer;
import de.bramezo.http.VirtualServer;
import de.bramezo.http.W3CDomUtils;
import de.bramezo.http.file.FileContentHandler;
import de.bramezo.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PiServ
{
   private static final Log LOG = Log.getLogger(PiServ.class);
   
   public static void main(String[] args) throws MalformedURLException, Exception
   {
      HttpServer server = new HttpServer();
      server.loadConfiguration(new File("config.xml").toURI().toURL());
      
      // Only the first virtual server gets the web app, so the configuration has to define at
      // least one.
      VirtualServer vServer = (VirtualServer) server.getVirtualServers().get(0);
      
      loadWebApp(vServer);
      
      // Added after the servlet handlers; its pattern ".*" matches every path and serves files
      // from webapp/war.
      FileContentHandler fileContentHandler = new FileContentHandler();
      fileContentHandler.setParameter("baseDir", "webapp/war");
      fileContentHandler.addPattern(Pattern.compile(".*"));
      fileContentHandler.init();
      vServer.addContentHandler(fileContentHandler);

      server.startAsThread();
   }
   
   @SuppressWarnings("unchecked")
   public static void loadWebApp(VirtualServer vServer) throws ParserConfigurationException, IOException, SAXException
           , InstantiationException, IllegalAccessException, ClassNotFoundException, ServletException
   {
      // The fixed relative paths resolve against the working directory, while lib files are added
      // as absolute paths; the class loader opens only names ending in ".jar" as jars.
      List<String> cp = new ArrayList<String>();
      cp.add("webapp/war/WEB-INF/classes");
      File libDir = new File("webapp/war/WEB-INF/lib");
      File[] files = libDir.listFiles();
      for (int i = 0; i < files.length; i++)
         cp.add(files[i].getAbsolutePath());
      WebAppClassLoader classLoader = new WebAppClassLoader(PiServ.class.getClassLoader(), cp.toArray(new String[cp.size()]));
      
      
      Document doc = W3CDomUtils.read(new File("webapp/war/WEB-INF/web.xml").toURI().toURL());
      
      List<Element> servletNodes = W3CDomUtils.selectNodes(doc, "/web-app/servlet");
      // These are the servlet-name children of the servlet-mapping elements; the url-pattern is
      // read from the parent of the one that matches.
      List<Element> servletMappingNodes = W3CDomUtils.selectNodes(doc, "/web-app/servlet-mapping/servlet-name");
      PicoServletContext ctx = new PicoServletContext(new File("webapp/war"), "");
      // ServletContentHandler reads this attribute to set the context class loader of each request
      // thread.
      ctx.setAttribute("classloader", classLoader);
      
      for (int i = 0; i < servletNodes.size(); i++)
      {
         Element servletNode = servletNodes.get(i);
         String servletName = W3CDomUtils.selectSingleNode(servletNode, "/servlet-name").getTextContent();
         Servlet servlet = (Servlet)classLoader.loadClass(W3CDomUtils.selectSingleNode(servletNode, "/servlet-class").getTextContent()).newInstance();
         String urlPattern = null;
         // Only the first mapping that names this servlet is used; any later mapping for it is
         // ignored.
         for (int j = 0; j < servletMappingNodes.size(); j++)
         {
            Element mappingEl = servletMappingNodes.get(j);
            if(servletName.equals(mappingEl.getTextContent()))
            {
               urlPattern = W3CDomUtils.selectSingleNode(mappingEl.getParentNode(), "url-pattern").getTextContent();
               break;
            }
         }

         // A servlet without a mapping is still created and initialized, but no handler routes
         // requests to it.
         servlet.init(new PicoServletConfig(ctx));
         if(urlPattern == null)
            continue;
         ServletContentHandler contentHandler = new ServletContentHandler(servlet);
         // The url-pattern from web.xml is used as a Java regular expression, "*.ext" and "/path/*"
         // as in a servlet mapping.
         contentHandler.addPattern(Pattern.compile(urlPattern.replaceFirst("^\\*\\.", ".*\\\\.").replaceFirst("/\\*$", "(/.*)?")));
         vServer.addContentHandler(contentHandler);
         LOG.info(servletName + " : " + urlPattern);
      }
   }
}
