/*
 * Drives ServletContentHandler without a socket: each servlet gets a PicoServletConfig over a
 * context on the webapp/war folder, and the response to a fresh request is sent into a byte buffer
 * whose raw HTTP text is checked. The other tests check parameter parsing on a request built in
 * memory and file lookups in the context.
 */
package de.bramezo.piserv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ServletContentHandlerTest
{
   private PicoServletContext ctx = new PicoServletContext(new File("webapp/war"), "");

   private String respond(GenericServlet servlet) throws Exception
   {
      servlet.init(new PicoServletConfig(ctx));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ServletContentHandler handler = new ServletContentHandler(servlet);
      handler.createResponse(handler.createRequest(), out).send();
      // ISO-8859-1 turns each byte into one char, so the raw status line and headers can be
      // searched as text.
      return out.toString("ISO-8859-1");
   }

   @Test
   public void servletOutcomesReachTheClient() throws Exception
   {
      String redirect = respond(new GenericServlet()
      {
         // Invalidating only empties "httpsessions" if the handler registered a session there; the
         // redirect's status and Location must survive next to a cookie added earlier.
         public void service(ServletRequest request, ServletResponse response) throws IOException
         {
            ((HttpServletRequest) request).getSession().invalidate();
            ((HttpServletResponse) response).addCookie(new Cookie("a", "b"));
            ((HttpServletResponse) response).sendRedirect("/elsewhere");
         }
      });
      assertTrue(redirect.startsWith("HTTP/1.1 302 "));
      assertTrue(redirect.contains("Location: /elsewhere\r\n") && redirect.contains("Set-Cookie: a=b\r\n"));
      assertTrue(((Map) ctx.getAttribute("httpsessions")).isEmpty());
      // An exception from service must become a 500 through PicoHttpServletResponse.send.
      assertTrue(respond(new GenericServlet()
      {
         public void service(ServletRequest request, ServletResponse response)
         {
            throw new IllegalStateException("broken");
         }
      }).startsWith("HTTP/1.1 500 "));
   }

   @Test
   public void parametersComeFromQueryAndFormBody()
   {
      // The instance initializer of an anonymous subclass sets the inherited request fields
      // directly.
      PicoHttpServletRequest request = new PicoHttpServletRequest()
      {
         {
            // In "x+y%21" the plus decodes to a space and %21 to "!".
            queryString = "a=1&b=x+y%21";
            headers.put("Content-Type", Arrays.asList("application/x-www-form-urlencoded"));
            // The body is plain ASCII, so the default charset of getBytes does not matter; with no
            // charset given, "%C3%A4" is decoded as UTF-8.
            body = new ByteArrayInputStream("a=2&c=%C3%A4".getBytes());
         }
      };
      // Query values come before the body's value for the same name.
      assertArrayEquals(new String[] {"1", "2"}, request.getParameterValues("a"));
      assertEquals("x y!", request.getParameter("b"));
      assertEquals("\u00e4", request.getParameter("c"));
   }

   @Test
   public void contextServesTheWebAppFolder() throws IOException
   {
      // Directory entries end in "/", as getResourcePaths marks them.
      assertTrue(ctx.getResourcePaths("/").containsAll(Arrays.asList("/index.html", "/WEB-INF/")));
      assertNotNull(ctx.getResourceAsStream("/index.html"));
      assertNull(ctx.getResource("/missing.html"));
      assertEquals("text/html", ctx.getMimeType("index.html"));
   }
}
