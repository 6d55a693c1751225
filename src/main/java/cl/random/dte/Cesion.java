/*
 * Builds an AEC envelope by wrapping caller-supplied XML fragments in a root element in the SII
 * namespace, and can renumber the cession sequence when a configuration flag is set. sign() then
 * signs three nested levels in turn, innermost first, and replaces the stored text with the
 * result. toString() puts an XML declaration in front of the stored text, so call it after sign()
 * to get the signed output.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Vector;

import org.apache.log4j.Logger;

public class Cesion extends Sobre {
	String xml;

	static Logger logger = Logger.getLogger(Sobre.class);

	public Cesion(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector xmls) {
		StringBuffer sb = new StringBuffer();
		System.out.println("Antes de StringBuffer");

		sb.append("<AEC" + " xmlns=\"http://www.sii.cl/SiiDte\"" +
				  " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
				  " xsi:schemaLocation=\"http://www.sii.cl/SiiDte AEC_v10.xsd\"" +
				  " version=\"1.0\">\n");

		// Fragments are appended as-is, in vector order, and each element is cast to String. An
		// empty vector gives a root element with no children.
		for (int i=0; i<xmls.size(); i++)
			sb.append((String)xmls.elementAt(i));

		Vector attrs = new Vector();

		sb.append("</AEC>\n");
		xml = sb.toString();

		String cesionEspecial = Util.getParamConfig("cesion.especial");
		// Example: with the flag set to exactly "true", a document holding only
		// <SeqCesion>2</SeqCesion> ends up with <SeqCesion>1</SeqCesion>. A document that already
		// contains a sequence 1 is left as it is.
		if(cesionEspecial != null && cesionEspecial.equals("true")) {
			System.out.println("cesion.especial activado...");
			logger.debug("cesion.especial activado...");
			
			if(xml.indexOf("<SeqCesion>1</SeqCesion>") < 0) {
				System.out.println("Cambiando Secuencia Cesion");
				logger.debug("Cambiando Secuencia Cesion");
				xml = xml.replaceAll("\\<SeqCesion\\>2\\<\\/SeqCesion\\>", "<SeqCesion>1</SeqCesion>");
			}
		}
		
		sb = new StringBuffer();
		System.out.println("Despues de StringBuffer");

		// reemplaza caracteres varios
		xml = Util.replace(xml);
		logger.debug("Sobre en Cesion()"+xml);
	}

	public void sign() {
		System.out.println("Antes de sign2");
		String xml1 = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" +xml;
		System.out.println("Al medio de sign2");
		// The DTECedido block is cut out and signed alone, then put back into the document. The
		// Cesion block is taken from that updated text, so its signature covers the already-signed
		// DTECedido. The whole AEC is signed last over both.
		String strDocumento = Util.getXml(xml1,"<DTECedido version=\"1.0\">","</DTECedido>");
		strDocumento = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + strDocumento;
		String strDocFirm= XmldSig.sign(strDocumento,"DocumentoDTECedido","TmstFirma",1);
		String documentoCesiones = Util.setXml(xml1,"<DTECedido version=\"1.0\">","</DTECedido>", strDocFirm);
		String documento = Util.getXml(documentoCesiones,"<Cesion version=\"1.0\">","</Cesion>");
		strDocumento = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + documento;
		documento = XmldSig.sign(strDocumento,"DocumentoCesion","TmstCesion");
		strDocumento = Util.setXml(documentoCesiones,"<Cesion version=\"1.0\">","</Cesion>", documento);
		strDocFirm = XmldSig.sign(strDocumento,"DocumentoAEC","TmstFirmaEnvio");
		xml = strDocFirm;
		System.out.println("Despues de sign2");
		logger.debug("Sobre en sign()"+xml);
	}

	public String toString() {
		logger.debug("Sobre en toString()"+Util.replace(xml));
		// reemplaza caracteres varios
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + Util.replace(xml);
	}

}
