/*
 * Builds a LibroBoleta document that holds an EnvioLibro element with the caller's fragments and
 * an empty TmstFirma element. sign() signs EnvioLibro and then removes the namespace declaration
 * from the Signature start tag. toString() puts an XML declaration in front of the stored text.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Vector;

import org.apache.log4j.Logger;

public class LibroBoleta extends Sobre {
	String xml;

	static Logger logger = Logger.getLogger(Sobre.class);

	public LibroBoleta(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector xmls) {
		StringBuffer sb = new StringBuffer();
		System.out.println("Antes de StringBuffer");

		sb.append("<LibroBoleta" + " xmlns=\"http://www.sii.cl/SiiDte\"" +
				  " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
				  " xsi:schemaLocation=\"http://www.sii.cl/SiiDte LibroBOLETA_v10.xsd\"" +
				  " version=\"1.0\">\n");
		
		sb.append("<EnvioLibro ID=\"IDLibro\">\n");

		for (int i=0; i<xmls.size(); i++)
			sb.append((String)xmls.elementAt(i));

		Vector attrs = new Vector();
		// The empty TmstFirma is the element that sign() names as the timestamp tag. It is placed
		// after all the fragments.
		sb.append("<TmstFirma></TmstFirma>\n");
		sb.append("</EnvioLibro>\n");
		sb.append("</LibroBoleta>\n");
		xml = sb.toString();
		sb = new StringBuffer();
		System.out.println("Despues de StringBuffer");

		// reemplaza caracteres varios
		xml = Util.replace(xml);
		logger.debug("Sobre en LibroBoleta()"+xml);
	}

	public void sign() {
		System.out.println("Antes de sign2");
		String xml1 = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" +xml;
		System.out.println("Al medio de sign2");
		xml = XmldSig.sign(xml1,"EnvioLibro","TmstFirma");
		System.out.println("Despues de sign2");
		// This runs after signing, and replaceAll changes every Signature start tag that carries
		// the xmldsig namespace into a bare <Signature>.
		xml = xml.replaceAll("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">", "<Signature>");
		logger.debug("Sobre en sign()"+xml);
	}

	public String toString() {
		logger.debug("Sobre en toString()"+Util.replace(xml));
		// reemplaza caracteres varios
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + Util.replace(xml);
	}

}
