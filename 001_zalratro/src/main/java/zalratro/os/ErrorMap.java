/*
 * Builds a table from numeric status to message text out of the child nodes named "error" (any
 * letter case) of a configuration node, and holds fixed status code constants. getMessage returns
 * null for a status that was not configured.
 */
package zalratro.os;

import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ErrorMap {
 private Hashtable<Integer,String> map=new Hashtable<Integer,String>();
 public static int STATUS_CODE_OK=0;
 public static int STATUS_CODE_SESSONCLOSE=10;
 public static int STATUS_CODE_HANDLEERROR=20;
 public static int STATUS_CODE_EMPTYRESPONSE=30;
 public static int STATUS_CODE_HANDLEINTERRUPTED=40;
 
 public ErrorMap(Node err_map_node){
	 
  NodeList ndl=err_map_node.getChildNodes();
  for (int i=0;i<ndl.getLength();i++){
   Node n=ndl.item(i);
   if(n.getNodeName().equalsIgnoreCase("error")){
    // The status attribute must parse as an integer; a missing attribute or a non-numeric value
    // throws and stops construction, and a repeated status keeps the text of its last element.
    Integer key=new Integer(n.getAttributes().getNamedItem("status").getNodeValue());
    String text=n.getTextContent();
				if (text == null)
					text = "";
    	map.put(key,text);
   }
  }
 }
 
 public String getMessage(int status){
  return map.get(new Integer(status));
 }
 
 public static String unknowMessage(){
  return "Unknown message";
 }
}
