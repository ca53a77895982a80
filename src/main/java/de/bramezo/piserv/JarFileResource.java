package de.bramezo.piserv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Resource for one entry inside a jar, read through the jar's shared JarFile.
 */
class JarFileResource implements Resource
{
   private JarFile jarFile;
   private JarEntry entry;
   private File file;
   private String name;
   
   public JarFileResource(File file, JarFile jarFile, JarEntry entry, String name)
   {
      this.file = file;
      this.jarFile = jarFile;
      this.entry = entry;
      this.name = name;
   }
   
   public URL getURL() throws MalformedURLException, IOException
   {
      return new URL("jar:"+ WebAppClassLoader.createFileURL(file) + "!/" + name);
   }
   /**
    * The stream depends on the shared JarFile staying open.
    */
   public InputStream getInputStream() throws IOException
   {
      return jarFile.getInputStream(entry);
   }
}
