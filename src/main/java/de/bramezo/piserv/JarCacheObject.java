/*
 * Holds one jar from the class path and opens it lazily, once, so every later lookup reuses the
 * same open JarFile. getPackages builds, once, the set of directory prefixes in the jar.
 * WebAppClassLoader checks that set before it asks getResource for an entry. The class does no
 * locking of its own; WebAppClassLoader only calls it while synchronized on its jar cache.
 */
package de.bramezo.piserv;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarCacheObject
{
   public long lastAccessTime;
   public File file;
   private JarFile jarFile;
   private Set<String> packages;
   
   public JarCacheObject(File file)
   {
      this.lastAccessTime = System.currentTimeMillis();
      this.file = file;
   }
   
   /**
    * Returns null when no entry has exactly this name; the access time is updated either way.
    */
   public JarFileResource getResource(String key) throws IOException
   {
      JarFile jarFile = getJarFile();
      JarEntry entry = jarFile.getJarEntry(key);
      lastAccessTime = System.currentTimeMillis();
      if(entry!=null)
         return new JarFileResource(file, jarFile, entry, key);
      else
         return null;
   }
   public Set<String> getPackages() throws IOException
   {
      if(packages==null)
      {
         packages = new HashSet<String>();
         Enumeration<JarEntry> entries = getJarFile().entries();
         while(entries.hasMoreElements())
         {
            JarEntry entry = entries.nextElement();
            // Directory entries are kept as named. For a file, the prefix up to and including its
            // last slash is kept, so "com/x/A.class" adds "com/x/", and a root entry such as
            // "A.class" adds nothing.
            if(entry.isDirectory())
            {
               packages.add(entry.getName().replace('\\', '/'));
            }
            else
            {
               String name = entry.getName().replace('\\', '/');
               int index = name.lastIndexOf('/');
               if(index>=0)
               {
                  packages.add(name.substring(0, index+1));
               }
            }
         }
      }
      return packages;
   }
   public JarFile getJarFile() throws IOException
   {
      if(jarFile==null)
      {
         jarFile = new JarFile(file);
      }
      return jarFile;
   }
}
