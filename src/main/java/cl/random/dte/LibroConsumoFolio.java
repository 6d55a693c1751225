/*
 * Wraps caller-supplied XML fragments in a ConsumoFolios document whose DocumentoConsumoFolios
 * element has ID IDConsumoFolio, and lets the caller sign it and render it. The constructor joins
 * the fragments in order and runs Util.replace over the result. sign() puts a declaration in front
 * of the stored text, hands it to XmldSig.sign and keeps what comes back. toString() puts a
 * declaration in front of a fresh Util.replace of xml, so call sign() first to get the signed
 * form.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;

public class LibroConsumoFolio  extends Sobre{
	public LibroConsumoFolio (	String RUTEmisor, String RUTUsuario, String RUTRecibe,
								String FchResol, String NroResol, java.util.Vector vDTE)
	{
		StringBuffer buffer = new StringBuffer();
        System.out.println("Antes de StringBuffer");
        buffer.append("<ConsumoFolios "+
				" xmlns=\"http://www.sii.cl/SiiDte\""+
        		" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
        		" xsi:schemaLocation=\"http://www.sii.cl/SiiDte ConsumoFolio_v10.xsd\" version=\"1.0\">\n");
        buffer.append("<DocumentoConsumoFolios ID=\"IDConsumoFolio\">\n");        
        // Each vDTE element must be a String or the cast throws ClassCastException; entries are
        // joined with no separator, and an empty vector leaves DocumentoConsumoFolios empty.
        for (int i = 0; i < vDTE.size(); i++) buffer.append((String) vDTE.elementAt(i));
        buffer.append("</DocumentoConsumoFolios>\n");
        buffer.append("</ConsumoFolios>\n");
        xml = buffer.toString();
		 StringBuffer buffer2 = new StringBuffer();
        System.out.println("Despues de StringBuffer");
        xml = Util.replace(xml);
        log.debug(new StringBuffer().append("Sobre en LibroConsumoFolio()").append(xml).toString());		
	}

	public void sign() {
        System.out.println("Antes de sign2");
        String semi = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n").append(xml)
                .toString();
        System.out.println("Al medio de sign2");
        xml = XmldSig.sign(semi, "DocumentoConsumoFolios", "TmstFirmaEnv");
        System.out.println("Despues de sign2");
        log.debug(new StringBuffer().append("Sobre en sign()").append(xml).toString());
    }

    public String toString()  {
        log.debug(new StringBuffer().append("Sobre en toString()").append(Util.replace(xml)).toString());
        return new StringBuffer().append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n").append(Util.replace(xml)).toString();
    }

    String xml;
    static Logger log;

	static  {
    	// Logs under the Sobre class name, not this class.
    	log = Logger.getLogger(Sobre.class);
    }

}
