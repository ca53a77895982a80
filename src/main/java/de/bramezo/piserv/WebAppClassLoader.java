/*
 * Loads classes and resources for the web app from its own class path first, and falls back to the
 * parent loader. Path items ending in ".jar" are opened through cached JarCacheObject instances
 * keyed by the path string; all other items are searched as directories. Every lookup goes through
 * findResourcesInternal, which walks the items in order and wraps each hit as a FileResource or
 * JarFileResource. Class loading reads the bytes of the first hit and defines the class, while
 * resource lookups turn hits into URLs or streams.
 */
package de.bramezo.piserv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class WebAppClassLoader extends ClassLoader
{
   /**
    * The class path in search order, so the earliest item holding a name wins; addClassPathElement
    * appends new items at the end.
    */
   private String[] pathItems;
   
   /**
    * Shared across threads and guarded by synchronizing on the map itself. A path whose file does
    * not exist is never cached, so it is checked again on every lookup.
    */
   private Map<String, JarCacheObject> jarFiles = new HashMap<String, JarCacheObject>();
   
   public WebAppClassLoader(ClassLoader parent, String[] pathItems)
   {
      super(parent);
      this.pathItems = pathItems;
   }
   
   public String toString()
   {
      return getClass().getName();
   }
   
   /**
    * Example: "com.x.A" is looked up here first and only then in the parent.
    * "javax.servlet.Servlet" and any name ending in "WebAppClassLoader" skip this loader, so
    * servlets and the server use the parent's copy of those classes.
    */
   public Class<?> loadClass(String className) throws ClassNotFoundException
   {
      Class clazz = findLoadedClass(className);

      if (clazz != null)
         return clazz;
    
      // Servlet API classes and this class loader itself are only loaded
      // by the parent class loader.

      if(!className.startsWith("javax.servlet") && !className.endsWith(WebAppClassLoader.class.getSimpleName()))
      {
         // Returns null rather than throwing when no path item holds the class file, which lets
         // the parent be tried next.
         clazz = loadClassInternal(className);
      }

      if (clazz != null)
         return clazz;

      clazz = getParent().loadClass(className);
      
      return clazz;
   }
   
   /**
    * Synchronized, and it checks findLoadedClass again, so two threads cannot define the same
    * class twice, which defineClass would reject.
    */
   public synchronized Class<?> loadClassInternal(String name) throws ClassNotFoundException
   {
      // First, check if the class has already been loaded
      Class clazz = findLoadedClass(name);
      if (clazz != null)
         return clazz;
      
      // For example, "com.x.A" becomes "com/x/A.class".
      String resource = name.replace('.', '/') + ".class";
      try
      {
         Resource res = findResourceInternal(resource);
         if (res != null)
         {
            // Load the class
            InputStream is = res.getInputStream();
            if (is != null)
            {
               byte[] classBytes = readAll(is);
               is.close();
               
               clazz = defineClass(name, classBytes, 0, classBytes.length);
            }
         }
      }
      catch (Exception e)
      {
         // Any failure while reading or defining the class becomes a ClassNotFoundException, so
         // the parent is not tried for that class.
         throw new ClassNotFoundException(name, e);
      }
      
      return clazz;
   }
   
   /**
    * Searches its own class path first and then the parent; an I/O error while locating the
    * resource counts as not found.
    */
   public URL getResource(String name)
   {
      URL url = findResource(name);
      if (url == null)
      {
         url = getParent().getResource(name);
      }
      return url;
   }
   
   public InputStream getResourceAsStream(String name)
   {
      InputStream res = null;
      try
      {
         res = getResourceAsStreamInternal(name);
      }
      catch(IOException e)
      {}
      // An IOException from the local lookup is swallowed, and the parent is asked instead.
      return res != null ? res : getParent().getResourceAsStream(name);
   }
   
   private InputStream getResourceAsStreamInternal(String name) throws IOException
   {
      Resource res = findResourceInternal(name);
      if(res!=null)
         return res.getInputStream();
      
      return null;
   }
   
   /**
    * When this loader finds any match, only its own matches are returned; the parent's matches are
    * not merged in.
    */
   public Enumeration<URL> getResources(String name) throws IOException
   {
      Enumeration<URL> resources = findResources(name, false);
      
      // Fall back to the parent class loader if nothing was found here
      if (resources == null || !resources.hasMoreElements())
      {
         resources = getParent().getResources(name);
      } 
      return resources;
   }
   
   private Enumeration<URL> getResourcesFromDirInternal(String name) throws IOException
   {
      Enumeration<URL> resources = findResources(name, true);
      
      // Fall back to the parent class loader if nothing was found here
      if (resources == null || !resources.hasMoreElements())
      {
         resources = getParent().getResources(name);
      } 
      return resources;
   }
   
   /**
    * Collects every match across all path items in order. dirOnly lists the children of a matching
    * directory instead of the directory itself, and it has no effect on jars.
    */
   protected Enumeration<URL> findResources(String name, boolean dirOnly) throws IOException
   {
      Vector result = new Vector();
      List<Resource> res = findResourcesInternal(name, false, dirOnly);
      for (Iterator iterator = res.iterator(); iterator.hasNext();)
      {
         result.add(((Resource)iterator.next()).getURL());
      }
      return result.elements();
   }
   
   protected URL findResource(String name)
   {
      URL url = null;
      try
      {
         Resource res = findResourceInternal(name);
         if(res!=null)
            url = res.getURL();
      }
      catch(IOException e)
      {}
      return url;
   }
   
   /**
    * Returns null when no item matches; getFirst stops the search at the first hit.
    */
   private Resource findResourceInternal(String name) throws IOException
   {
      List<Resource> res = findResourcesInternal(name, true, false);
      if(res.size()>0)
         return res.get(0);
      return null;
   }
   
   private List<Resource> findResourcesInternal(String name, boolean getFirst, boolean listDirResources) throws IOException
   {
      JarFileResource result = null;
      List<Resource> resources = new ArrayList<Resource>();
      
      if(name == null)
         return resources;
      
      // Jar path items are searched through the cached jar index, all others as directories
      for(int iter = 0; iter < pathItems.length; iter++)
      {
         if(pathItems[iter].endsWith(".jar") || pathItems[iter].startsWith("jar:"))
         {
            File tempFile = null;
            synchronized (jarFiles)
            {
               JarCacheObject container = jarFiles.get(pathItems[iter]);
               if(container == null)
               {
                  tempFile = new File(pathItems[iter]);
                  if(tempFile.exists())
                  {
                     container = new JarCacheObject(tempFile);
                     jarFiles.put(pathItems[iter], container);
                  }
               }
               if(container != null)
               {
                  // A jar is searched only when the name's directory exists in it: "com/x/A.class"
                  // needs "com/x/" in the package set, and a name that is itself a listed
                  // directory matches directly. A name with no slash, or with only a leading one,
                  // is looked up in every jar.
                  boolean check = false;
                  Set<String> directories = container.getPackages();
                  if(directories.contains(name))
                     check = true;
                  else
                  {
                     int pathLimit = name.lastIndexOf('/');
                     if(pathLimit > 0)
                     {
                        String pathToFileInJar = name.substring(0, pathLimit + 1);
                        check = directories.contains(pathToFileInJar);
                     }
                     else
                        check = true;
                  }
                  if(check)
                  {
                     container.getJarFile();
                     result = container.getResource(name);
                     if(result != null)
                     {
                        resources.add(result);
                        if(getFirst)
                           return resources;
                     }
                  }
               }
            }
         }
         else
         {
            File itemCheck = new File(pathItems[iter], name);
            if(itemCheck.exists())
            {
               // Reached only from findResources with dirOnly set; every child of the directory is
               // added, and getFirst does not stop the loop.
               if(listDirResources)
               {
                  File[] files = itemCheck.listFiles();
                  for (int i = 0; i < files.length; i++)
                     resources.add(new FileResource(files[i]));
               }
               else
               {
                  resources.add(new FileResource(itemCheck));
                  if(getFirst)
                     return resources;
               }
            }
         }
      }
      return resources;
   }
   
   public static URL createFileURL(String fullFilePath) throws IOException, MalformedURLException
   {
      return createFileURL(new File(fullFilePath));
   }
   
   public static URL createFileURL(File file) throws IOException, MalformedURLException
   {
      String path = file.getCanonicalPath();
      // Hack for Windows...
      path = path.replace('\\', '/');
      String rc = "file://";
      if(!path.startsWith("/"))
      {
         rc += "/";
      }
      rc += path;
      if(file.isDirectory())
         rc += "/";
      rc = rc.replace(" ", "%20");
      return new URL(rc);
   }

   /**
    * Reads the stream to its end into an array of exactly the bytes read, and an empty stream
    * gives a zero-length array. Example: 250000 bytes fill the 100000-byte buffer, which grows to
    * 200000 and fills again, then grows to 400000. The last 50000 bytes are read there, and the
    * result is trimmed to 250000. The stream is not closed here.
    */
   public static byte[] readAll(InputStream stream) throws IOException
   {
      int bufferSize = 100000;
      byte[] result = new byte[bufferSize];
      int read = stream.read(result, 0, bufferSize);
      int offset = 0;
      while (read != -1)
      {
         offset += read;
         // Growing only when the buffer is exactly full keeps each read's requested length above
         // zero; a zero-length read would return 0 instead of -1, and the loop would never end.
         if (offset == bufferSize)
         {
            bufferSize *= 2;
            result = (byte[])resizeArray(result, bufferSize);
         }
         read = stream.read(result, offset, bufferSize - offset);
      }

     result = (byte[])resizeArray(result, offset);
     return result;
  }
  
  public void addClassPathElement(String element) {
     pathItems = (String[]) resizeArray(pathItems, pathItems.length + 1);
     pathItems[pathItems.length - 1] = element;
  }

   /**
    * Copies min(old, new) elements into a new array of the same component type, truncating or
    * padding with default values; it serves both the byte and the String arrays here.
    */
   public static Object resizeArray(Object oldArray, int newSize)
   {
     int oldSize = Array.getLength(oldArray);

     Class elementType = oldArray.getClass().getComponentType();
     Object newArray = Array.newInstance(
         elementType, newSize);
     int preserveLength = Math.min(oldSize, newSize);
     if (preserveLength > 0)
         System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
     return newArray;
  } 

   /**
    * Find a native library for the given name <code>name</code>.
    * The library file name is built by mapping <code>name</code> with
    * {@link System#mapLibraryName(String)}, i.e.
    * <code>libFoo.so</code> is built from <code>Foo</code>.
    * Only directory path items are searched and the file must exist.
    * 
    * @param name the library name.
    * @return the path to the library including the directory element, or null if it was not found.
    */
   @Override
   protected String findLibrary(String name)
   {
      File file = null;
      String libName = System.mapLibraryName(name);
      for (int iter = 0; iter < pathItems.length; iter++)
      {
         if(pathItems[iter].endsWith(".jar"))
            continue;
         File libfile = new File(pathItems[iter], libName);
         // The first directory with the library wins, as in every other lookup.
         if(libfile.exists())
         {
            file = libfile;
            break;
         }
      }
      return file != null ? file.getAbsolutePath() : null;
  }
}
