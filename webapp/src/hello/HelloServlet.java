/*
 * Answers GET and POST alike with a plain-text greeting for the "name" parameter and counts that
 * caller's visits in the HTTP session, taking the greeting word from the first line of
 * greeting.txt on the context class loader.
 */
package hello;

import java.io.IOException;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HelloServlet extends HttpServlet
{
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      String name = request.getParameter("name");
      if(name == null || name.isEmpty())
      {
         // A missing or empty name ends here with 400, before any session is touched, so rejected
         // calls neither create a session nor count as a visit.
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, "name is missing");
         return;
      }
      HttpSession session = request.getSession();
      Integer visits = (Integer) session.getAttribute("visits");
      // The first visit stores 1; a session already holding 3 stores 4.
      visits = visits == null ? 1 : visits + 1;
      session.setAttribute("visits", visits);
      Scanner greeting = new Scanner(Thread.currentThread().getContextClassLoader().getResourceAsStream("greeting.txt"), "UTF-8");
      response.setContentType("text/plain; charset=UTF-8");
      response.getWriter().println(greeting.nextLine() + ", " + name + "! Visit " + visits + ".");
      greeting.close();
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      // POST runs the same path, so it also needs a name and counts a visit.
      doGet(request, response);
   }
}
