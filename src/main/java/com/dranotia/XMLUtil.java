package com.dranotia;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>XMLUtil</code> class prints XML nodes to standard output.
 */
public class XMLUtil {

	private static int depth = 0;

	/**
	 * Print the XML node which is specified as a parameter, together with its attributes and children.
	 * @param node The XML node you want to print.
	 */
    public static void printNode(Node node) {


       // Whitespace-only text nodes, such as indentation between elements, are skipped so they
       // print no blank lines.
       if (node.getNodeName().equals ("#text")
          && node.getNodeValue ().trim ().length () == 0) {
             return;
       }

	   // Depth starts at 0, so even the root gets one leading space and each nesting level adds
	   // one more.
	   for (int i = 0; i <= depth; i++)
		   System.out.print(" ");

       if (node.getNodeName().equals ("#text"))
          System.out.println(node.getNodeValue().trim());
       else
          System.out.print(node.getNodeName());



	   NamedNodeMap attributes = node.getAttributes ();



	   if (attributes != null && attributes.getLength () > 0) {
		   for (int i = 0 ; i < attributes.getLength () ; i++) {
			   System.out.print (new StringBuffer ()
			     .append (" :")
			     .append (attributes.item(i).getNodeName())
				 .append ("='")
				 .append (attributes.item(i).getNodeValue())
				 .append ("' ")
				 .toString ());
			}
	   }

	   System.out.println();

	   if (node.hasChildNodes()) {

		   // Depth is raised only while the children print and lowered afterwards, so siblings
		   // share the same indentation.
		   depth++;
		   NodeList cl = node.getChildNodes();


		   for (int i = 0 ; i < cl.getLength () ; i++) {
		       printNode (cl.item(i));
		   }
		   depth--;
	   }
   }
}
