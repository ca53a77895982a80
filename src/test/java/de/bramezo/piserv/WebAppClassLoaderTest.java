/*
 * Builds a temporary class path of a directory, a jar and a directory added afterwards, all
 * holding overlapping files, then checks WebAppClassLoader's lookups. The test expects its own
 * entries to be searched in the order given, the parent to supply what they lack, and
 * javax.servlet classes to come from the parent even when a copy is on the path.
 */
package de.bramezo.piserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.Servlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebAppClassLoaderTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private void write(String path, byte[] content) throws IOException
   {
      File file = new File(folder.getRoot(), path);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), content);
   }

   private static String read(InputStream in) throws IOException
   {
      return new String(WebAppClassLoader.readAll(in), "UTF-8");
   }

   @Test
   public void searchesItsPathItemsInOrderBeforeTheParent() throws Exception
   {
      // The platform's file name for library "x", such as libx.so on Linux.
      String library = System.mapLibraryName("x");
      write("dir/a/r.txt", "dir".getBytes());
      // Empty files are enough; findLibrary only has to locate them.
      write("dir/" + library, new byte[0]);
      // Copies the real class bytes into dir so the loader could define these classes itself.
      write("dir/de/bramezo/piserv/Resource.class", WebAppClassLoader.readAll(Resource.class.getResourceAsStream("Resource.class")));
      write("dir/javax/servlet/Servlet.class", WebAppClassLoader.readAll(Servlet.class.getResourceAsStream("Servlet.class")));
      write("late/a/r.txt", "late".getBytes());
      write("late/" + library, new byte[0]);
      File jar = new File(folder.getRoot(), "lib.jar");
      JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
      // The jar holds a/r.txt as well, and top.txt, which nothing else has.
      for (String name : new String[] {"a/r.txt", "top.txt"})
      {
         out.putNextEntry(new JarEntry(name));
         out.write("jar".getBytes());
      }
      out.close();
      WebAppClassLoader loader = new WebAppClassLoader(getClass().getClassLoader(), new String[] {folder.getRoot() + "/dir", jar.getPath()});
      loader.addClassPathElement(folder.getRoot() + "/late");

      // dir comes first, so its copy wins over the jar's and late's.
      assertEquals("dir", read(loader.getResourceAsStream("a/r.txt")));
      assertEquals("jar", read(loader.getResourceAsStream("top.txt")));
      // PiServ.class is not on the loader's path, so it must come from the parent.
      assertNotNull(loader.getResourceAsStream("de/bramezo/piserv/PiServ.class"));
      List<URL> urls = Collections.list(loader.getResources("a/r.txt"));
      // All three copies are listed in path order: dir, then the jar (a jar: URL), then late.
      assertEquals(3, urls.size());
      assertTrue(urls.get(1).toString().startsWith("jar:") && urls.get(2).toString().endsWith("/late/a/r.txt"));
      // Defined by the loader itself, although the parent also has this class.
      assertSame(loader, loader.loadClass("de.bramezo.piserv.Resource").getClassLoader());
      // Comes from the parent despite the copy in dir, so servlet and server share one Servlet
      // type.
      assertSame(Servlet.class, loader.loadClass("javax.servlet.Servlet"));
      // The first directory's library wins over late's.
      assertEquals(new File(folder.getRoot(), "dir/" + library).getAbsolutePath(), loader.findLibrary("x"));
   }
}
