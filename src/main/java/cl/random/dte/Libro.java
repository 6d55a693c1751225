package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Libro.java - Libro electronico de compra y venta (LibroCompraVenta)
 *
 */
public class Libro extends Sobre {
  /**
   * Holds the document without an XML declaration; sign() and toString() each prepend one.
   */
  String xml;

  /* Logger Log4J */
  static Logger logger = Logger.getLogger(Sobre.class);

/**
* Arma el XML del libro electronico con las partes entregadas.
*
* @param rutEmisor
* @param rutEnvia
* @param rutReceptor
* @param fchResol
* @param nroResol
* @param part partes XML del libro
*/
  public Libro(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector part) {
   StringBuffer sb = new StringBuffer();
   System.out.println("Antes de StringBuffer");
   sb.append("<LibroCompraVenta xmlns=\"http://www.sii.cl/SiiDte\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sii.cl/SiiDte LibroCV_v10.xsd\" version=\"1.0\">\n");
   sb.append("<EnvioLibro ID=\"IDLibro\">\n");
   // Parts are appended in Vector order with no separator. Each element must be a String, or the
   // cast throws.
   for(int i=0; i<part.size(); i++) {
    sb.append((String)(part.elementAt(i)));
   }
   Vector xmls = new Vector();

   // TmstFirma is left empty inside EnvioLibro; sign() names this element when it signs that node.
   sb.append("<TmstFirma></TmstFirma>\n");
   sb.append("</EnvioLibro>\n"); 
   sb.append("</LibroCompraVenta>\n");
   xml = sb.toString();
   sb = new StringBuffer();

   System.out.println("Despues de StringBuffer");

   xml = Util.replace(xml);
   logger.debug("Sobre en Libro()"+xml);
  }//FIN DEL PUBLIC

  /**
   * Firma el XML del libro (nodo EnvioLibro)
   */
  public void sign() {
   System.out.println("Antes de sign2");
   // XmldSig gets the full document with its declaration, and its result replaces xml. Calling
   // sign() twice prepends a second declaration to the signed text.
   String xml1 = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n";
   xml1 += xml;

   System.out.println("Al medio de sign2");
   xml = XmldSig.sign(xml1, "EnvioLibro", "TmstFirma");  
   System.out.println("Despues de sign2");

   logger.debug("Sobre en sign()"+xml);
  }

  /**
   * Convierte en String el XML de un libro
   *
   * @return String del XML
   */
  public String toString() {
   logger.debug("Sobre en toString()"+Util.replace(xml));
   return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"+Util.replace(xml);
  }
}
