/*
 * Shared helpers for the DTE code: parsing into namespace-aware DOMs with external entities off,
 * flattening XML to one line, charset and entity conversions, cutting tag text or RUT parts out of
 * plain strings, reading conf/dte.properties, and canonical DOM-to-string output. format,
 * serialize and escape work as a chain: format strips line breaks and parses under an ISO-8859-1
 * declaration, and serialize rebuilds the markup with escape. getParamConfig and getServerSII
 * reopen the properties file on every call, so edits are picked up without a restart.
 */
package cl.random.dte.util;

import iaik.asn1.UTF8String;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {

  static Logger logger = Logger.getLogger(Util.class);

  public static Document generaDOM(String xml) throws Exception{
    // getBytes uses the platform default charset, which must agree with any encoding the XML
    // declares.
    InputStream is = new ByteArrayInputStream(xml.getBytes());
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = dbf.newDocumentBuilder();
    return builder.parse(is);
  }


  public static Document generaDOM(File f) throws Exception{
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = dbf.newDocumentBuilder();
    try (InputStream is = new FileInputStream(f)) {
      return builder.parse(is);
    }
  }

  public static String convertUtf8(String texto, String charset) {
    try {
      // Reads the text's bytes in charset as UTF-8. On any failure, such as an unknown charset
      // name, it retries with UTF-8.
      return UTF8String.getStringFromUTF8Encoding(texto.getBytes(charset));
    } catch (Exception e) {
      return convertUtf8(texto, "UTF-8");
    }
  }

  public static String convertUtf8(String texto) {
    try {
      // Platform-default bytes are read as UTF-8; under a UTF-8 default the text comes back
      // unchanged.
      return UTF8String.getStringFromUTF8Encoding(texto.getBytes());
    } catch (Exception e) {
      return convertUtf8(texto, "UTF-8");
    }
  }
  
  public static String replace(String string) {
    return convertUtf8(string);
  }
  
  public static String format(String xml) throws Exception{
	  String nuevoXML = "";
	  for(int i=0;i<xml.length();i++){
		  char c = xml.charAt(i);
		  if(c!='\n' && c!='\r'){
			  nuevoXML +=c;  
		  }
	  }
	  String encoding = "iso-8859-1";
	  // The input must not carry its own XML declaration, because a second one after this prefix
	  // fails to parse.
	  String salida = "<?xml version=\"1.0\" encoding=\""+encoding+"\"?>\n";
	  salida+=nuevoXML;
	  ByteArrayInputStream is = new ByteArrayInputStream(salida.getBytes(encoding));
	  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	  dbf.setNamespaceAware(true);
	  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  DocumentBuilder builder = dbf.newDocumentBuilder();
	  Document doc = builder.parse(is);
	  // Only the root element is serialized, so the declaration and anything outside the root are
	  // dropped.
	  String xmlRetorno = serialize(doc.getDocumentElement());
	  
	  // se sacan los saltos de linea
	  String xmlRetorno2 = "";
	  // A second pass removes line breaks that serialize kept inside text and attribute values.
	  for(int i=0;i<xmlRetorno.length();i++){
		  	char c = xmlRetorno.charAt(i);
		  	if(c!='\n' && c!='\r'){
			  	xmlRetorno2+=c;  
		  	}
	  }
	  
      return xmlRetorno2;
  }
  
  /**
   * Rebuilds markup recursively: each element becomes a start tag with its attributes, then its
   * children, then an end tag. Text nodes are trimmed and escaped. Comments and CDATA add nothing.
   * For example, <a x="1">  hi  </a> gives <a x="1">hi</a>, and an empty element comes out as
   * <a></a>.
   */
  public static String serialize(Node node) {
    String text = "";
    
    short type = node.getNodeType();
    switch (type) {
       case Node.ELEMENT_NODE: {
    	   // quedará de la forma : <Algo>
          text = text +"<"+node.getNodeName();
          NamedNodeMap attrs = node.getAttributes();
          if (attrs != null) {
             int len = attrs.getLength();
             for (int i = 0; i < len; i++) {
                Attr attr = (Attr)attrs.item(i);
                text = text+" "+attr.getNodeName()+"=\""+escape(attr.getNodeValue())+"\"";
             }
          }
          text = text +">";
          break;
       }
       case Node.TEXT_NODE: {
    	   text = text+escape(node.getNodeValue().trim());
          break;
       }
    }

    if (type == Node.ELEMENT_NODE) {
       
       for (Node child = node.getFirstChild(); child !=null; child = child.getNextSibling()) {
          text = text+serialize(child);    
       }
       // quedarà de la forma: </Algo>
       text = text+"</"+node.getNodeName()+">";
    }else {        
       for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          text = text + serialize(child); 
       }
    }
    return text;
 }
  
  // el parser entrega los textos y atributos sin escapar, se vuelven a escapar
  private static String escape(String s) {
    // & is replaced first so the entities added after it are not escaped again: "a<b" gives
    // "a&lt;b", not "a&amp;lt;b".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Removes line breaks only; nothing is parsed.
   */
  public static String formatFinal(String entrada) {
	  String salida = "";
	  for(int i=0;i<entrada.length();i++){
		  char c = entrada.charAt(i);
		  if(c!='\n' && c!='\r'){
			  salida = salida+c; 
		  }
	  }
	  
      return salida;
  }
 
  public static String replace1(String buf) {
    // & comes first for the same reason as in escape. The lower-case accented letters become
    // numeric references, e.g. "ñ" gives "&#241;", and upper-case ones pass through unchanged.
    String aux = buf.replaceAll("&", "&amp;");
    aux = aux.replaceAll("'", "&apos;");
    aux = aux.replaceAll("á", "&#225;");
    aux = aux.replaceAll("é", "&#233;");
    aux = aux.replaceAll("í", "&#237;");
    aux = aux.replaceAll("ó", "&#243;");
    aux = aux.replaceAll("ú", "&#250;");
    aux = aux.replaceAll("ñ", "&#241;");

    return aux;

    // &apos; en vez de #39;
  }

  /**
   * Cuts the text between the first <tag> and the first </tag> without parsing:
   * ("<a><Folio>12</Folio></a>", "Folio") gives "12". A tag with attributes is not matched. If the
   * closing tag is missing, substring throws and null comes back after logging.
   */
  public static String get(String data, String tag) {
    try {
      String stag = "<"+tag+">";
      String stag2 = "</"+tag+">";
      int tag2=0;
      int tag1=0;
            
      tag1 = data.indexOf(stag);
      tag2 = data.indexOf(stag2);          
      return data.substring(tag1+stag.length(), tag2);
    } catch (Exception e) {
    	logger.error("Exception",e);
    }
    return null;
  }
  
  
  public static String getRut(String strRutConDV) {
	  
	  // Returns everything before the first '-': "76123456-K" gives "76123456". Without a '-', it
	  // throws.
	  return strRutConDV.substring(0, strRutConDV.indexOf("-"));			  
  }
  
  public static String getDV(String strRutConDV) {
	  
	  // Returns everything after the first '-': "76123456-K" gives "K". Without a '-', indexOf
	  // gives -1, so the whole string comes back.
	  return strRutConDV.substring(strRutConDV.indexOf("-")+1);			  
  }
  
  public static String getServerSII() {
	  
	  try{
	      Properties prop = new Properties();
	      try (FileInputStream in = new FileInputStream("conf/dte.properties")) {
	        prop.load(in);
	      }
	      return prop.getProperty("sii.server");  
	  }catch(Exception e){
		  logger.error("Exception",e);
	  }
	  return null;
  }


  public static String getAttribute(Document doc, String attribute){
    try {
      // Reads the text of the first element with that name. No such element, or one with no child,
      // yields null.
      return doc.getElementsByTagName(attribute).item(0).getFirstChild().getNodeValue();
    } catch (Exception e) {
      return null;
    }
  }
  
  public static String getAttribute(Document doc, String attribute, int posicionDoc){
	    // Unlike the two-argument form, failures here are thrown rather than turned into null.
	    return ((Element)doc.getElementsByTagName(attribute).item(posicionDoc)).getFirstChild().getNodeValue();
  }
	  
  public static int getTotalAttribute(Document doc, String attribute){
	    return doc.getElementsByTagName(attribute).getLength();
	  }
  
  public static String getAttribute(Element doc, String attribute){
	  try {
	      return doc.getElementsByTagName(attribute).item(0).getFirstChild().getNodeValue();
	    } catch (Exception e) {
	      return null;
	    }
	  }
 
  /**
   * The path is relative to the working directory. A missing file or key yields null.
   */
  public static String getParamConfig(String p){
  	
  	try{
	      Properties prop = new Properties();
	      try (FileInputStream in = new FileInputStream("conf/dte.properties")) {
	        prop.load(in);
	      }
	      return prop.getProperty(p);
  	}catch(Exception e){
  	  logger.error("Exception",e);
  	}
	return null;
  	
  }

  public static org.w3c.dom.Element[] getDTE(org.w3c.dom.Document doc){
  	
      // Finds DTE elements at any depth, in document order.
      NodeList nl = doc.getElementsByTagName("DTE");
      logger.debug("Se encontro total="+nl.getLength());
      org.w3c.dom.Element[] retorno = new Element[nl.getLength()];
      for(int i=0;i<nl.getLength();i++){
      	logger.debug("Se encontro el i="+i);
      	retorno[i] = (Element)nl.item(i);
      }
      return retorno;
  	  
    }

  public static String toString(Document doc) throws Exception{
    ByteArrayOutputStream   baos           = new ByteArrayOutputStream();                

    // The canonical form keeps comments; its bytes are decoded as ISO-8859-1.
    XMLUtils.outputDOMc14nWithComments(doc, baos);
    return baos.toString("ISO-8859-1");
  }
  
  public static String toString(Element elemento) throws Exception{
	    ByteArrayOutputStream   baos           = new ByteArrayOutputStream();                

	    XMLUtils.outputDOMc14nWithComments(elemento, baos);
	    return baos.toString("ISO-8859-1");
	  }
  
  



}
