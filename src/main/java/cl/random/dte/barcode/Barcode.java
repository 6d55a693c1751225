/*
 * Turns an XML fragment into a PDF417 barcode saved as a JPEG, then returns that image as Base64
 * text. saveTimbre compacts the XML onto one line by stripping line breaks, reparsing and
 * reserializing it. It then encodes the result with generateTimbre, writes the image to the given
 * path and records that path only after the encoder returns. toString reads back the file at the
 * recorded path, so it needs a successful saveTimbre call first.
 */
package cl.random.dte.barcode;

import cl.random.dte.util.Util;

import com.PDF417BarcodeLib.pdf417.PDF417;
import com.PDF417BarcodeLib.pdf417.encoder.barCodeEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Barcode {
	/**
	 * Path of the last JPEG written; while it is still empty, toString fails to open it and
	 * returns an empty string.
	 */
	String file = "";
	
	static Logger logger = Logger.getLogger(Barcode.class);
	
	public PDF417 generateTimbre(String xml){
		
		PDF417 pdf417 = new PDF417();
		
		// Error correction level, X dimension, X to Y ratio and column count are fixed here, and
		// together with the data they decide the preferred size used below.
		pdf417.setPDFErrorCorrection(5);
		pdf417.setXDimensionCM(0.017018000000000002);
		pdf417.setXtoYRatio(3);
		pdf417.setPDFColumns(18);
		
		//asigno el XML
		pdf417.setDataToEncode(xml);
		
		// The size is set after the data because the preferred size depends on what was encoded;
		// each side is scaled and truncated, so a preferred width of 300 gives (int)(300 * 2.3) =
		// 690.
		pdf417.setSize((int)(pdf417.getPreferredSize().width * 2.3), (int)(pdf417.getPreferredSize().height * 2.25));
		return pdf417;
	}
	/**
	 * 
	 * Genera el timbre en el formato especificado
	 */
	public void saveTimbre(String xml,String file){
		try {
			
	
			// format drops line breaks and rebuilds the XML as one line, formatFinal removes any
			// line breaks left, and Util.replace1 runs last on that string before encoding.
			String newstring =  Util.replace1(formatFinal(format(xml)));
			logger.debug("----->"+newstring+"<-------");
			
			logger.debug("Generando timbre...");
			
			PDF417 pdf = generateTimbre(newstring);
			new barCodeEncoder(pdf, "JPEG", file);
			
			this.file = file;
		} catch (Exception e) {
			logger.error("Exception",e);
		}
	}
	
	public String toString(){
		// Any failure, including an empty or missing path, is logged and turns into an empty
		// string.
		try (FileInputStream in = new FileInputStream(new File(this.file))) {
			byte[] bytes = new byte[50000];
			StringBuffer s =new StringBuffer();
			int TAM_BYTES = bytes.length;
			
			String x ="";
			int n;
			java.io.ByteArrayOutputStream leidos = new java.io.ByteArrayOutputStream();
			
			
			while ((n = in.read(bytes, 0, bytes.length)) !=-1) {
				String temp = new String(bytes,0,n);
				logger.debug(""+n);
				
				//copio el arreglo
				leidos.write(bytes,0,n);
				
			}
			// The whole file is gathered in 50000-byte reads before encoding, and line breaks in
			// the Base64 text are removed so the result is a single line.
			byte[] newbytes = leidos.toByteArray();
			String b64 = new String(iaik.utils.Util.Base64Encode(newbytes));
			return b64.replaceAll("\n","").replaceAll("\r", "");
		}catch(Exception e){
			logger.error("Exception",e);
			return "";
		}
	
	}
	private String format(String entrada) throws Exception{
		String temp ="";
		// Removing CR and LF first leaves indentation as runs of spaces, which serialize trims
		// away: "<TED>\n  <DD>" becomes "<TED>  <DD>" here and "<TED><DD>" after serializing.
		for(int i=0;i<entrada.length();i++){
			char c = entrada.charAt(i);
			if(c != '\n' && c != '\r'){
				temp += c;
			}
		}
		// The declaration matches the ISO-8859-1 bytes given to the parser; characters outside
		// that charset become '?' at getBytes.
		temp = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + temp ;
		InputStream in =  new ByteArrayInputStream(temp.getBytes("ISO-8859-1"));
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		//no se resuelven entidades externas
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		DocumentBuilder b = f.newDocumentBuilder();
		Document d = b.parse(in);
		Element e = d.getDocumentElement();
		String output =serialize(e);
		
		temp ="";
		for(int i=0;i<output.length();i++){
			char c = output.charAt(i);
			if(c != '\n' && c != '\r'){
				temp += c;
			}
		}
		
		return temp;
	}
	 
    //transforms xml to an string 
  private String serialize(Node n) 
                                   {        
    
      String s = "";
	  // Only elements and text nodes produce output of their own; comments, CDATA sections and
	  // other node types add nothing, though their children are still visited. An empty element is
	  // written as a start and end tag, so <a/> comes out as <a></a>.
	  short type = n.getNodeType();
	  switch (type) {
      case Node.ELEMENT_NODE: {
	  s = s+ "<" + n.getNodeName();
      // Add the attributes to the node
      NamedNodeMap attrs = n.getAttributes();
      if (attrs != null) {
      int len = attrs.getLength();        
	
		for (int i = 0; i < len; i++) {
			Attr attr = (Attr) attrs.item(i);                    
			s = s + ' ' + attr.getNodeName() + "=\"" + attr.getNodeValue() + '"';
		}
	  }
		s = s + ">";              
			break;
		}
	  case Node.TEXT_NODE: {
		// Trimming drops whitespace at both ends of each text node, so whitespace-only text
		// disappears entirely.
		s = s + n.getNodeValue().trim();              
          break;
	  }
	  }
	
	// Output the node's children
	  for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
		s = s+ serialize(child);
	  }        
	
	// Output the end of the element
	if (type == Node.ELEMENT_NODE) {
		s = s+ "</" + n.getNodeName()+ ">";
	}
	
      return s;
  }
      private String formatFinal(String entrada){
        	String temp ="";
        	for(int i=0;i<entrada.length();i++){
        		char c = entrada.charAt(i);
        		if(c != '\n' && c != '\r'){
					
					temp += c;
				}
			}
        	
        	return temp;
           
        }
        
    
}
