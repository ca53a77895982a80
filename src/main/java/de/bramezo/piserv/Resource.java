/*
 * Common view of a class path entry, whether in a directory or a jar, as a URL plus a readable
 * stream.
 */
package de.bramezo.piserv;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

interface Resource
{
   public URL getURL() throws MalformedURLException, IOException;
   public InputStream getInputStream() throws IOException;
}
