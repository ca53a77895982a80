/*
 * Sends HTTP requests to one servlet. For each request it sets the thread's context class loader
 * to the loader PiServ stored under the context attribute "classloader". It then attaches an HTTP
 * session found through the "picoHttpSession" cookie and returns a PicoHttpServletResponse built
 * from the servlet, the request and the output stream. Sessions live in a map under the context
 * attribute "httpsessions", shared by every handler whose servlet uses the same context.
 */
package de.bramezo.piserv;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

public class ServletContentHandler extends AbstractContentHandler
{
   private Servlet servlet;
   private File baseDir;
   
   public ServletContentHandler(Servlet servlet)
   {
      this.servlet = servlet;
   }

   @Override
   public Response createResponse(Request request, OutputStream out)
   {
      ClassLoader cl = (ClassLoader) servlet.getServletConfig().getServletContext().getAttribute("classloader");
      if(cl!=null && cl!=Thread.currentThread().getContextClassLoader())
         Thread.currentThread().setContextClassLoader(cl);
      // The cast requires the request to be the PicoHttpServletRequest that createRequest
      // produces.
      handleSession((PicoHttpServletRequest)request);
      return new PicoHttpServletResponse(servlet, request, out);
   }
   @Override
   public Request createRequest()
   {
      return new PicoHttpServletRequest();
   }
   @Override
   public void init()
   {
      baseDir = new File(getParameter("baseDir"));
   }
   
   public void handleSession(PicoHttpServletRequest request)
   {
      // Locking the shared context makes creating the map, looking up a session and adding one
      // atomic across request threads.
      synchronized (servlet.getServletConfig().getServletContext())
      {
         Map<String, PicoHttpSession> ctxMap = (Map) servlet.getServletConfig().getServletContext().getAttribute("httpsessions");
         if(ctxMap==null)
         {
            ctxMap = new HashMap<String, PicoHttpSession>();
            servlet.getServletConfig().getServletContext().setAttribute("httpsessions", ctxMap);
         }
         String cookieHeader = request.getHeader("cookie");
         String sessionId = null;
         if(cookieHeader!=null)
         {
            // Example: "a=1; picoHttpSession=abc" splits into "a=1" and " picoHttpSession=abc",
            // whose trimmed value "abc" becomes the session id; if the cookie appears twice, the
            // last one wins.
            String[] cookies = cookieHeader.split(";");
            for (int i = 0; i < cookies.length; i++)
            {
               String[] pair = cookies[i].split("=");
               if("picoHttpSession".equals(pair[0].trim()) && pair.length > 1)
                  sessionId = pair[1].trim();
            }
         }
         PicoHttpSession session = ctxMap.get(sessionId);
         // A missing cookie or an unknown id starts a new session, stored under the id that the
         // session generates.
         if(session==null)
         {
            session = new PicoHttpSession(null, servlet.getServletConfig().getServletContext());
            ctxMap.put(session.getId(), session);
         }
         request.setSession(session);
      }
   }
}
