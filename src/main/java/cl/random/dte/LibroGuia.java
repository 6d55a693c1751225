/*
 * Builds a LibroGuia document whose EnvioLibro element (ID IDLibro) holds the caller's fragments
 * in order, followed by an empty TmstFirma element. The constructor assembles the text and runs
 * Util.replace over it. sign() puts a declaration in front, passes the text to XmldSig.sign with
 * EnvioLibro and TmstFirma, and replaces xml with the result. toString() puts a declaration in
 * front of Util.replace of xml, showing the signed text only if sign() ran before it.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;

public class LibroGuia extends Sobre {
    public LibroGuia(String RUTEmisor, String RUTUsuario, String RUTRecibe,
            String FchResol, String NroResol, java.util.Vector vDTE) {
        StringBuffer buffer = new StringBuffer();
        System.out.println("Antes de StringBuffer");
        buffer.append("<LibroGuia "+
				" xmlns=\"http://www.sii.cl/SiiDte\""+
        		" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
        		" xsi:schemaLocation=\"http://www.sii.cl/SiiDte LibroGuia_v10.xsd\" version=\"1.0\">\n");
        buffer.append("<EnvioLibro ID=\"IDLibro\">\n");
        // Entries must be Strings and are copied verbatim with no separator between them.
        for (int i = 0; i < vDTE.size(); i++)  buffer.append((String) vDTE.elementAt(i));
        // The empty TmstFirma after the entries is the element name sign() passes to XmldSig.sign,
        // so renaming it here needs the same change there.
        buffer.append("<TmstFirma></TmstFirma>\n");
        buffer.append("</EnvioLibro>\n");
        buffer.append("</LibroGuia>\n");
        xml = buffer.toString();
        StringBuffer buffer2 = new StringBuffer();
        System.out.println("Despues de StringBuffer");
        xml = Util.replace(xml);
        log.debug(new StringBuffer().append("Sobre en LibroGuia()").append(xml).toString());
    }

    public void sign()  {
        System.out.println("Antes de sign2");
        String semi = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n").append(xml).toString();
        System.out.println("Al medio de sign2");
        xml = XmldSig.sign(semi,"EnvioLibro","TmstFirma");
        System.out.println("Despues de sign2");
        log.debug(new StringBuffer().append("Sobre en sign()").append(xml).toString());
    }

    public String toString()  {
        log.debug(new StringBuffer().append("Sobre en toString()").append(Util.replace(xml)).toString());
        return new StringBuffer().append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n")
                .append(Util.replace(xml)).toString();
    }

    String xml;
    static Logger log;

    static  {
    	// Messages go to the Sobre logger category.
    	log = Logger.getLogger(Sobre.class);
    }

}
