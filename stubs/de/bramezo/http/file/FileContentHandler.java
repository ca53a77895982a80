/*
 * Stand-in for the HTTP server library (stubs/): the file under baseDir at the request path.
 */
package de.bramezo.http.file;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

public class FileContentHandler extends AbstractContentHandler
{
   private File baseDir;

   @Override
   public void init()
   {
      baseDir = new File(getParameter("baseDir"));
   }

   @Override
   public Response createResponse(Request request, OutputStream out)
   {
      File file = new File(baseDir, request.getPath());
      if(file.isDirectory())
         file = new File(file, "index.html");
      Response response = new Response(out);
      try
      {
         response.getBody().write(Files.readAllBytes(file.toPath()));
         String type = URLConnection.guessContentTypeFromName(file.getName());
         response.setHeader("Content-Type", type != null ? type : "application/octet-stream");
      }
      catch(IOException e)
      {
         response.setStatus(404);
      }
      return response;
   }
}
