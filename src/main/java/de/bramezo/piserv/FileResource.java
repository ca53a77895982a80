/*
 * Presents a plain file from a class path directory as a Resource, with a file URL built by
 * WebAppClassLoader.createFileURL and a stream over its bytes.
 */
package de.bramezo.piserv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class FileResource implements Resource
{
   private File file;
   public FileResource(File file)
   {
      this.file = file;
   }
   public URL getURL() throws MalformedURLException, IOException
   {
      return WebAppClassLoader.createFileURL(file);
   }
   /**
    * Each call opens a new stream, which the caller has to close.
    */
   public InputStream getInputStream() throws FileNotFoundException
   {
      return new FileInputStream(file);
   }
}
