/*
 * Stand-in for the HTTP server library (stubs/): reads XML, follows child element paths.
 */
package de.bramezo.http;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class W3CDomUtils
{
   public static Document read(URL url) throws ParserConfigurationException, IOException, SAXException
   {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString());
   }

   /**
    * Follows the '/'-separated child element names down from node; a leading '/' changes nothing.
    */
   public static List selectNodes(Node node, String path)
   {
      List<Node> nodes = Collections.singletonList(node);
      for (String name : path.split("/"))
      {
         if(name.isEmpty())
            continue;
         List<Node> children = new ArrayList<Node>();
         for (Node parent : nodes)
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
               if(child instanceof Element && name.equals(child.getNodeName()))
                  children.add(child);
         nodes = children;
      }
      return nodes;
   }

   public static Node selectSingleNode(Node node, String path)
   {
      List nodes = selectNodes(node, path);
      return nodes.isEmpty() ? null : (Node) nodes.get(0);
   }
}
