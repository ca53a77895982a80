/*
 * Serves the servlet context of one web app rooted at a base directory. Resource lookups resolve
 * paths against that directory on the file system, attributes live in a Hashtable, and logging
 * goes to the library logger. Dispatchers, named servlets, init parameters and the context name
 * give null or empty enumerations. PicoHttpSession reads the "httpsessions" map from these
 * attributes.
 */
package de.bramezo.piserv;

import de.bramezo.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * The one context of the web app: its attributes and the files under its base directory.
 */
public class PicoServletContext implements ServletContext
{
   private static final Log LOG = Log.getLogger(PicoServletContext.class);

   private File baseDir;
   private String contextPath;
   private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

   public PicoServletContext(File baseDir, String contextPath)
   {
      this.baseDir = baseDir;
      this.contextPath = contextPath;
   }

   public String getContextPath()
   {
      return contextPath;
   }

   public ServletContext getContext(String uripath)
   {
      return null;
   }

   public int getMajorVersion()
   {
      // Together with getMinorVersion this reports servlet API 2.5.
      return 2;
   }

   public int getMinorVersion()
   {
      return 5;
   }

   public String getMimeType(String file)
   {
      // Guesses from the file name alone: "index.html" gives "text/html", and an unknown extension
      // gives null.
      return URLConnection.guessContentTypeFromName(file);
   }

   public Set getResourcePaths(String path)
   {
      // listFiles gives null for a missing path or a plain file, and that null is returned as is.
      // Otherwise each child is joined to the path, a trailing "/" marking directories: "/" gives
      // "/index.html" and "/WEB-INF/". Only one level is listed.
      File[] files = new File(baseDir, path).listFiles();
      if(files == null)
         return null;
      Set<String> paths = new HashSet<String>();
      String folder = path.endsWith("/") ? path : path + "/";
      for (int i = 0; i < files.length; i++)
         paths.add(folder + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
      return paths;
   }

   public URL getResource(String path) throws MalformedURLException
   {
      File file = new File(baseDir, path);
      // A missing file gives null instead of an exception.
      return file.exists() ? file.toURI().toURL() : null;
   }

   public InputStream getResourceAsStream(String path)
   {
      try
      {
         // The caller must close the stream; a missing file gives null.
         return new FileInputStream(new File(baseDir, path));
      }
      catch(FileNotFoundException e)
      {
         return null;
      }
   }

   public RequestDispatcher getRequestDispatcher(String path)
   {
      return null;
   }

   public RequestDispatcher getNamedDispatcher(String name)
   {
      return null;
   }

   public Servlet getServlet(String name)
   {
      return null;
   }

   public Enumeration getServlets()
   {
      return Collections.emptyEnumeration();
   }

   public Enumeration getServletNames()
   {
      return Collections.emptyEnumeration();
   }

   public void log(String msg)
   {
      LOG.info(msg);
   }

   public void log(Exception exception, String msg)
   {
      // Both exception overloads log at warn level.
      LOG.warn(msg, exception);
   }

   public void log(String message, Throwable throwable)
   {
      LOG.warn(message, throwable);
   }

   public String getRealPath(String path)
   {
      // Absolute path under the base directory, whether or not the file exists.
      return new File(baseDir, path).getAbsolutePath();
   }

   public String getServerInfo()
   {
      return "PiServ";
   }

   public String getInitParameter(String name)
   {
      return null;
   }

   public Enumeration getInitParameterNames()
   {
      return Collections.emptyEnumeration();
   }

   public Object getAttribute(String name)
   {
      return attributes.get(name);
   }

   public Enumeration getAttributeNames()
   {
      return attributes.keys();
   }

   public void setAttribute(String name, Object object)
   {
      // A null value removes the name, since a Hashtable rejects null values.
      if(object == null)
         attributes.remove(name);
      else
         attributes.put(name, object);
   }

   public void removeAttribute(String name)
   {
      attributes.remove(name);
   }

   public String getServletContextName()
   {
      return null;
   }
}
