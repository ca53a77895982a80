/*
 * Wraps the library response so that sending it runs the servlet. send calls service and turns any
 * exception into a logged 500 with output and headers cleared. It then flushes the writer into the
 * body buffer and adds Content-Type and, for a new session, the session cookie before the library
 * writes everything out. Output from getOutputStream and getWriter collects in the inherited body
 * buffer, so reset and resetBuffer can drop it any time before send. The character encoding
 * defaults to ISO-8859-1 and reaches the writer only if set before the first getWriter call.
 */
package de.bramezo.piserv;

import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Runs the servlet when the server sends it; the body is buffered until the servlet returns.
 */
public class PicoHttpServletResponse extends Response implements HttpServletResponse
{
   private Servlet servlet;
   private HttpServletRequest request;
   private String contentType;
   private String characterEncoding = "ISO-8859-1";
   private PrintWriter writer;
   private int bufferSize = 8192;
   private Locale locale = Locale.getDefault();
   /**
    * Set only by sendError and sendRedirect; writing to the body never sets it.
    */
   private boolean committed;
   private ServletOutputStream outputStream = new ServletOutputStream()
   {
      @Override
      public void write(int b)
      {
         body.write(b);
      }
   };

   /**
    * The request must be an HttpServletRequest, or the cast throws ClassCastException.
    */
   public PicoHttpServletResponse(Servlet servlet, Request request, OutputStream out)
   {
      super(out);
      this.servlet = servlet;
      this.request = (HttpServletRequest) request;
   }

   @Override
   public void send() throws IOException
   {
      try
      {
         servlet.service(request, this);
      }
      catch(Exception e)
      {
         servlet.getServletConfig().getServletContext().log("Servlet failed", e);
         // reset runs before the 500 is set, so partial output, headers and cookies the servlet
         // had added are dropped.
         reset();
         setStatus(SC_INTERNAL_SERVER_ERROR);
      }
      // The writer buffers characters; without this flush, text written through getWriter would
      // not reach the body before super.send.
      flushBuffer();
      // Set after service so it reflects the last setContentType and setCharacterEncoding:
      // "text/html" with the default encoding gives "text/html; charset=ISO-8859-1".
      if(contentType != null)
         setHeader("Content-Type", getContentType());
      HttpSession session = request.getSession();
      // isNew stays true until the session's second request, so the cookie goes out until the
      // client returns it; path "/" makes the client send it back for every path.
      if(session != null && session.isNew())
      {
         Cookie cookie = new Cookie("picoHttpSession", session.getId());
         cookie.setPath("/");
         addCookie(cookie);
      }
      super.send();
   }

   public void addCookie(Cookie cookie)
   {
      String header = cookie.getName() + "=" + cookie.getValue();
      if(cookie.getPath() != null)
         header += "; Path=" + cookie.getPath();
      if(cookie.getDomain() != null)
         header += "; Domain=" + cookie.getDomain();
      // Cookie's default max age is -1, which leaves out Max-Age and makes a browser-session
      // cookie.
      if(cookie.getMaxAge() >= 0)
         header += "; Max-Age=" + cookie.getMaxAge();
      if(cookie.getSecure())
         header += "; Secure";
      addHeader("Set-Cookie", header);
   }

   public String encodeURL(String url)
   {
      return url;
   }

   public String encodeRedirectURL(String url)
   {
      return url;
   }

   public String encodeUrl(String url)
   {
      return url;
   }

   public String encodeRedirectUrl(String url)
   {
      return url;
   }

   public void sendError(int sc, String msg) throws IOException
   {
      // Earlier output is dropped and the message becomes the whole body, in the current encoding;
      // headers stay.
      resetBuffer();
      setStatus(sc);
      if(msg != null)
         body.write(msg.getBytes(characterEncoding));
      committed = true;
   }

   public void sendError(int sc) throws IOException
   {
      sendError(sc, null);
   }

   public void sendRedirect(String location)
   {
      // The location is sent as given, relative paths included.
      resetBuffer();
      setStatus(SC_FOUND);
      setHeader("Location", location);
      committed = true;
   }

   public void setDateHeader(String name, long date)
   {
      setHeader(name, formatDate(date));
   }

   public void addDateHeader(String name, long date)
   {
      addHeader(name, formatDate(date));
   }

   private static String formatDate(long date)
   {
      // Formatted in UTC in the RFC 1123 form that the request's getDateHeader parses.
      return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC));
   }

   public void setIntHeader(String name, int value)
   {
      setHeader(name, String.valueOf(value));
   }

   public void addIntHeader(String name, int value)
   {
      addHeader(name, String.valueOf(value));
   }

   public void setStatus(int sc, String sm)
   {
      // The status message is ignored.
      setStatus(sc);
   }

   public String getCharacterEncoding()
   {
      return characterEncoding;
   }

   public String getContentType()
   {
      return contentType == null ? null : contentType + "; charset=" + characterEncoding;
   }

   public ServletOutputStream getOutputStream()
   {
      return outputStream;
   }

   public PrintWriter getWriter() throws UnsupportedEncodingException
   {
      if(writer == null)
         writer = new PrintWriter(new OutputStreamWriter(outputStream, characterEncoding));
      return writer;
   }

   public void setCharacterEncoding(String charset)
   {
      characterEncoding = charset;
   }

   public void setContentLength(int len)
   {
      setIntHeader("Content-Length", len);
   }

   public void setContentType(String type)
   {
      // A charset in the type overrides the encoding, and only the media type is kept: "text/html;
      // charset=UTF-8" stores "text/html" and "UTF-8".
      if(type.contains("charset="))
         characterEncoding = type.substring(type.indexOf("charset=") + 8).trim();
      contentType = type.split(";")[0].trim();
   }

   public void setBufferSize(int size)
   {
      // Only recorded; the body buffer does not depend on it.
      bufferSize = size;
   }

   public int getBufferSize()
   {
      return bufferSize;
   }

   public void flushBuffer()
   {
      if(writer != null)
         writer.flush();
   }

   public void resetBuffer()
   {
      // Flushing first moves pending writer text into the body so the reset clears it too instead
      // of letting it appear later.
      flushBuffer();
      body.reset();
   }

   public boolean isCommitted()
   {
      return committed;
   }

   public void reset()
   {
      resetBuffer();
      // The encoding and locale survive a reset; status, headers and content type do not.
      headers.clear();
      status = SC_OK;
      contentType = null;
   }

   public void setLocale(Locale loc)
   {
      locale = loc;
   }

   public Locale getLocale()
   {
      return locale;
   }
}
