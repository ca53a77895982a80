/*
 * Holds one client's session attributes in a Hashtable and counts the requests that used it
 * through access, which the request calls when given the session. The count drives isNew and with
 * it whether the response sends the session cookie. invalidate removes the id from the context's
 * "httpsessions" map and clears the attributes. Nothing here ever expires a session; the inactive
 * interval is only stored.
 */
package de.bramezo.piserv;

import java.util.Hashtable;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Session kept in the context's "httpsessions" map under its id; it does not expire.
 */
public class PicoHttpSession implements HttpSession
{
   private String id;
   private ServletContext servletContext;
   private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
   private long creationTime = System.currentTimeMillis();
   private long lastAccessedTime = creationTime;
   /**
    * -1 by default; stored only and never enforced.
    */
   private int maxInactiveInterval = -1;
   private int requests;

   public PicoHttpSession(String id, ServletContext servletContext)
   {
      // A null id gets a random UUID.
      this.id = id != null ? id : UUID.randomUUID().toString();
      this.servletContext = servletContext;
   }

   void access()
   {
      requests++;
      lastAccessedTime = System.currentTimeMillis();
   }

   public long getCreationTime()
   {
      return creationTime;
   }

   public String getId()
   {
      return id;
   }

   public long getLastAccessedTime()
   {
      return lastAccessedTime;
   }

   public ServletContext getServletContext()
   {
      return servletContext;
   }

   public void setMaxInactiveInterval(int interval)
   {
      maxInactiveInterval = interval;
   }

   public int getMaxInactiveInterval()
   {
      return maxInactiveInterval;
   }

   public HttpSessionContext getSessionContext()
   {
      return null;
   }

   public Object getAttribute(String name)
   {
      return attributes.get(name);
   }

   public Object getValue(String name)
   {
      return getAttribute(name);
   }

   public Enumeration getAttributeNames()
   {
      return attributes.keys();
   }

   public String[] getValueNames()
   {
      return attributes.keySet().toArray(new String[0]);
   }

   public void setAttribute(String name, Object value)
   {
      // A null value removes the name, since a Hashtable rejects null values.
      if(value == null)
         attributes.remove(name);
      else
         attributes.put(name, value);
   }

   public void putValue(String name, Object value)
   {
      setAttribute(name, value);
   }

   public void removeAttribute(String name)
   {
      attributes.remove(name);
   }

   public void removeValue(String name)
   {
      removeAttribute(name);
   }

   public void invalidate()
   {
      // Expects the context attribute "httpsessions" to hold a Map; locking on the context keeps
      // the removal apart from other code that locks the same context around that map.
      synchronized (servletContext)
      {
         ((Map) servletContext.getAttribute("httpsessions")).remove(id);
      }
      attributes.clear();
   }

   /**
    * True until a request brings the session's cookie back.
    */
   public boolean isNew()
   {
      // Counts requests, not cookies: the creating request makes the count 1 (new), the next
      // request with the cookie makes it 2 (not new).
      return requests < 2;
   }
}
