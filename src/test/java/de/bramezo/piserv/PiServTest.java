/*
 * Starts the whole server once through PiServ.main and sends real HTTP requests to localhost on
 * port 8080, so that port must be free and the web app's servlet and static files must be in
 * place. The tests check greetings with visit counts, the session cookie's round trip, and static
 * files with a 404 for missing ones.
 */
package de.bramezo.piserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class PiServTest
{
   @BeforeClass
   public static void start() throws Exception
   {
      PiServ.main(new String[0]);
   }

   /**
    * Writing a form body turns the request into a POST; without one it is a GET. The cookie string
    * is sent as given.
    */
   private static HttpURLConnection request(String path, String cookie, String form) throws IOException
   {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
      if(cookie != null)
         connection.setRequestProperty("Cookie", cookie);
      if(form != null)
      {
         connection.setDoOutput(true);
         connection.getOutputStream().write(form.getBytes("UTF-8"));
      }
      return connection;
   }

   private static String body(HttpURLConnection connection) throws IOException
   {
      // The "\\A" delimiter makes the whole stream one token; trimming drops the trailing newline.
      return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
   }

   @Test
   public void servletGreetsFromTheWebApp() throws IOException
   {
      // The name reaches the servlet from the query and from a form body alike, a path ending in
      // ".greet" is expected to reach it too, and a missing name gives 400.
      assertEquals("Hello, Ann! Visit 1.", body(request("/hello/x?name=Ann", null, null)));
      assertEquals("Hello, Bob! Visit 1.", body(request("/x.greet", null, "name=Bob")));
      assertEquals(400, request("/hello", null, null).getResponseCode());
   }

   @Test
   public void cookieKeepsTheSession() throws IOException
   {
      // Only the name=value part before the first ";" is kept, dropping attributes such as Path.
      String cookie = request("/hello?name=Ann", null, null).getHeaderField("Set-Cookie").split(";")[0];
      // The session cookie sits between other cookies, so the request must pick it out of a
      // multi-cookie header; the second visit is counted and no new cookie is sent.
      HttpURLConnection again = request("/hello?name=Ann", "a=1; " + cookie + "; b=2", null);
      assertEquals("Hello, Ann! Visit 2.", body(again));
      assertNull(again.getHeaderField("Set-Cookie"));
      // An unknown id gets a fresh session with its own id, so the count restarts at 1 and that
      // new cookie then works.
      HttpURLConnection unknown = request("/hello?name=Ann", "picoHttpSession=unknown", null);
      assertEquals("Hello, Ann! Visit 1.", body(unknown));
      String fresh = unknown.getHeaderField("Set-Cookie").split(";")[0];
      assertNotEquals("picoHttpSession=unknown", fresh);
      assertEquals("Hello, Ann! Visit 2.", body(request("/hello?name=Ann", fresh, null)));
   }

   @Test
   public void otherPathsAreStaticFiles() throws IOException
   {
      HttpURLConnection index = request("/", null, null);
      assertEquals("text/html", index.getContentType());
      assertTrue(body(index).contains("<form"));
      assertEquals(404, request("/missing.html", null, null).getResponseCode());
   }
}
