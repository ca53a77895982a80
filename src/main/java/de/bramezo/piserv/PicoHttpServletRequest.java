/*
 * Adapts the HTTP library's parsed request (headers, path, query string, body stream and socket,
 * all inherited) to the servlet request interface. Cookies are parsed again from every cookie
 * header on each call, and the requested session id is taken from them. Parameters are parsed
 * lazily on first access from the query string and, for urlencoded form posts, from the body, then
 * cached. The form body is consumed there, so parameters and getInputStream or getReader draw on
 * the same stream. isRequestedSessionIdValid and getRealPath dereference the session, so
 * setSession must run before them.
 */
package de.bramezo.piserv;

import de.bramezo.http.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The servlet's view of a request read by the HTTP server; the session is set by ServletContentHandler.
 */
public class PicoHttpServletRequest extends Request implements HttpServletRequest
{
   /**
    * Set only by setSession; getSession returns it as is, so it is null until then.
    */
   private PicoHttpSession session;
   /**
    * Request attributes live only as long as this object.
    */
   private Map<String, Object> attributes = new HashMap<String, Object>();
   /**
    * Null until getParameterMap first runs; afterwards it holds every value per name, in arrival
    * order.
    */
   private Map<String, String[]> parameters;
   /**
    * Explicit encoding from setCharacterEncoding; while null, getCharacterEncoding falls back to
    * the charset in the Content-Type.
    */
   private String characterEncoding;

   public void setSession(PicoHttpSession session)
   {
      this.session = session;
      // access() raises the session's request count that PicoHttpSession.isNew reads, so calling
      // setSession twice for one request would count it twice.
      session.access();
   }

   public String getAuthType()
   {
      return null;
   }

   public Cookie[] getCookies()
   {
      List<Cookie> cookies = new ArrayList<Cookie>();
      // Each cookie header is split on ";" and each piece on its first "=" only, so "a=1; s=x=y"
      // gives a with "1" and s with "x=y"; pieces without "=" are skipped.
      for (Enumeration<String> values = getHeaders("cookie"); values.hasMoreElements();)
      {
         for (String pair : values.nextElement().split(";"))
         {
            String[] nameValue = pair.split("=", 2);
            if(nameValue.length == 2)
               cookies.add(new Cookie(nameValue[0].trim(), nameValue[1].trim()));
         }
      }
      // Gives null rather than an empty array when no cookie was found, so callers must check for
      // null.
      return cookies.isEmpty() ? null : cookies.toArray(new Cookie[cookies.size()]);
   }

   public long getDateHeader(String name)
   {
      String value = getHeader(name);
      // The value must be in RFC 1123 form, or parse throws DateTimeParseException; -1 means the
      // header is absent.
      return value == null ? -1 : ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
   }

   public Enumeration getHeaders(String name)
   {
      List<String> values = headers.get(name);
      // An unknown header name gives an empty enumeration, not null.
      return Collections.enumeration(values != null ? values : Collections.<String>emptyList());
   }

   public Enumeration getHeaderNames()
   {
      return Collections.enumeration(headers.keySet());
   }

   public int getIntHeader(String name)
   {
      String value = getHeader(name);
      // A non-numeric value throws NumberFormatException; -1 means absent.
      return value == null ? -1 : Integer.parseInt(value);
   }

   public String getPathInfo()
   {
      return null;
   }

   public String getPathTranslated()
   {
      return null;
   }

   public String getContextPath()
   {
      // With an empty context path, getRequestURI and getServletPath both return the whole request
      // path.
      return "";
   }

   public String getRemoteUser()
   {
      return null;
   }

   public boolean isUserInRole(String role)
   {
      return false;
   }

   public Principal getUserPrincipal()
   {
      return null;
   }

   public String getRequestedSessionId()
   {
      String id = null;
      Cookie[] cookies = getCookies();
      // If several picoHttpSession cookies are sent, the last one wins.
      for (int i = 0; cookies != null && i < cookies.length; i++)
         if("picoHttpSession".equals(cookies[i].getName()))
            id = cookies[i].getValue();
      return id;
   }

   public String getRequestURI()
   {
      return path;
   }

   public StringBuffer getRequestURL()
   {
      // Host and port come from getServerName and getServerPort, so the port is always written,
      // even when it is the default.
      return new StringBuffer(getScheme() + "://" + getServerName() + ":" + getServerPort() + path);
   }

   public String getServletPath()
   {
      return path;
   }

   public HttpSession getSession(boolean create)
   {
      // The create flag is ignored.
      return session;
   }

   public HttpSession getSession()
   {
      return session;
   }

   public boolean isRequestedSessionIdValid()
   {
      // True only when the client's cookie names the session given by setSession; a fresh session
      // made for an unknown or missing cookie gives false.
      return session.getId().equals(getRequestedSessionId());
   }

   public boolean isRequestedSessionIdFromCookie()
   {
      // Any picoHttpSession cookie counts here, even one that named an unknown session.
      return getRequestedSessionId() != null;
   }

   public boolean isRequestedSessionIdFromURL()
   {
      return false;
   }

   public boolean isRequestedSessionIdFromUrl()
   {
      return false;
   }

   public Object getAttribute(String name)
   {
      return attributes.get(name);
   }

   public Enumeration getAttributeNames()
   {
      return Collections.enumeration(attributes.keySet());
   }

   public String getCharacterEncoding()
   {
      String type = getContentType();
      // An explicit encoding wins; otherwise the rest of the header after "charset=" is used, so
      // "text/plain; charset=UTF-8" gives "UTF-8".
      if(characterEncoding == null && type != null && type.contains("charset="))
         return type.substring(type.indexOf("charset=") + 8).trim();
      return characterEncoding;
   }

   public void setCharacterEncoding(String env) throws UnsupportedEncodingException
   {
      // The name is stored unchecked; an unknown encoding fails only when something decodes with
      // it.
      characterEncoding = env;
   }

   public int getContentLength()
   {
      return getIntHeader("content-length");
   }

   public String getContentType()
   {
      return getHeader("content-type");
   }

   public ServletInputStream getInputStream()
   {
      // Reads straight from the shared body stream, so bytes read here are gone for parameter
      // parsing and getReader, and the other way round.
      return new ServletInputStream()
      {
         @Override
         public int read() throws IOException
         {
            return body.read();
         }
      };
   }

   public String getParameter(String name)
   {
      String[] values = getParameterValues(name);
      // Only the first of several values is returned.
      return values == null ? null : values[0];
   }

   public Enumeration getParameterNames()
   {
      return Collections.enumeration(getParameterMap().keySet());
   }

   public String[] getParameterValues(String name)
   {
      return (String[]) getParameterMap().get(name);
   }

   public Map getParameterMap()
   {
      // Parsed once and cached, since the body stream can be read only once.
      if(parameters == null)
      {
         parameters = new LinkedHashMap<String, String[]>();
         try
         {
            // The query is parsed first, so its values come before body values of the same name:
            // query "a=1" and body "a=2" give ["1", "2"].
            addParameters(queryString);
            // Only urlencoded form bodies are read; ISO-8859-1 maps each byte to one char, so
            // percent escapes reach URLDecoder unchanged.
            if(getContentType() != null && getContentType().startsWith("application/x-www-form-urlencoded"))
               addParameters(new String(WebAppClassLoader.readAll(body), "ISO-8859-1"));
         }
         catch(IOException e)
         {
            // The map accessor cannot throw IOException, so it is wrapped unchecked.
            throw new IllegalStateException(e);
         }
      }
      return parameters;
   }

   private void addParameters(String query) throws UnsupportedEncodingException
   {
      if(query == null)
         return;
      // Without any charset the escapes are decoded as UTF-8, so "%C3%A4" becomes "ä".
      String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : "UTF-8";
      for (String pair : query.split("&"))
      {
         // Skips the empty pieces left by "&&" or a trailing "&".
         if(pair.isEmpty())
            continue;
         String[] nameValue = pair.split("=", 2);
         String name = URLDecoder.decode(nameValue[0], encoding);
         // A repeated name grows its array by one slot through resizeArray, keeping earlier values
         // in order.
         String[] values = parameters.containsKey(name) ? parameters.get(name) : new String[0];
         values = (String[]) WebAppClassLoader.resizeArray(values, values.length + 1);
         // A name without "=" gets an empty string, not null.
         values[values.length - 1] = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], encoding) : "";
         parameters.put(name, values);
      }
   }

   public String getScheme()
   {
      return "http";
   }

   public String getServerName()
   {
      String host = getHeader("host");
      // Strips a trailing port from the Host header: "localhost:8080" gives "localhost".
      return host == null ? getLocalName() : host.replaceAll(":\\d+$", "");
   }

   public int getServerPort()
   {
      String host = getHeader("host");
      // The port follows the last colon of the Host header, else the socket's local port is used.
      return host != null && host.matches(".*:\\d+") ? Integer.parseInt(host.replaceAll(".*:", "")) : getLocalPort();
   }

   public BufferedReader getReader() throws UnsupportedEncodingException
   {
      // Falls back to ISO-8859-1 here, while parameter decoding falls back to UTF-8.
      return new BufferedReader(new InputStreamReader(body, getCharacterEncoding() != null ? getCharacterEncoding() : "ISO-8859-1"));
   }

   public String getRemoteAddr()
   {
      return socket.getInetAddress().getHostAddress();
   }

   public String getRemoteHost()
   {
      return getRemoteAddr();
   }

   public void setAttribute(String name, Object o)
   {
      attributes.put(name, o);
   }

   public void removeAttribute(String name)
   {
      attributes.remove(name);
   }

   public Locale getLocale()
   {
      String language = getHeader("accept-language");
      // Only the first language range counts: "de-DE,en;q=0.8" gives de_DE, and getLocales returns
      // just this one locale.
      return language == null ? Locale.getDefault() : Locale.forLanguageTag(language.split("[,;]")[0].trim());
   }

   public Enumeration getLocales()
   {
      return Collections.enumeration(Collections.singleton(getLocale()));
   }

   public boolean isSecure()
   {
      return false;
   }

   public RequestDispatcher getRequestDispatcher(String path)
   {
      return null;
   }

   public String getRealPath(String path)
   {
      // Resolved through the session's context, so this needs setSession first.
      return session.getServletContext().getRealPath(path);
   }

   public int getRemotePort()
   {
      return socket.getPort();
   }

   public String getLocalName()
   {
      return socket.getLocalAddress().getHostName();
   }

   public String getLocalAddr()
   {
      return socket.getLocalAddress().getHostAddress();
   }

   public int getLocalPort()
   {
      return socket.getLocalPort();
   }
}
