/*
 * Assembles an EnvioBOLETA envelope: a SetDTE element with ID SetDoc holding a Caratula of sender
 * data and per-type counts, followed by the caller's documents verbatim. The constructor writes
 * the Caratula, tallies the documents by the value Util.get reads from each under TD, adds one
 * SubTotDTE per distinct type, appends the documents and runs Util.replace. sign() sends the text
 * with a declaration to XmldSig.sign, naming SetDTE and TmstFirmaEnv, and keeps the result.
 * toString() puts a declaration in front of Util.replace of xml.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//No lleva el encabezado <DTE version='1.0'> ni despues el termino </DTE>
public class SetBoleta extends Sobre {
    public SetBoleta(String RUTEmisor, String RUTUsuario, String RUTRecibe,
            String FchResol, String NroResol, Vector vDTE) {
        
    	xml = "";
        xml = new StringBuffer().append(xml).append("<EnvioBOLETA "+
				" xmlns=\"http://www.sii.cl/SiiDte\""+
        		" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
        		" xsi:schemaLocation=\"http://www.sii.cl/SiiDte EnvioBOLETA_v11.xsd\" version=\"1.0\">\n").toString();
        xml = new StringBuffer().append(xml).append("<SetDTE ID=\"SetDoc\">\n").toString();
        xml = new StringBuffer().append(xml).append(" <Caratula version=\"1.0\">\n").toString();
        xml = new StringBuffer().append(xml).append("  <RutEmisor>").append(RUTEmisor).append("</RutEmisor>\n").toString();
        xml = new StringBuffer().append(xml).append("  <RutEnvia>").append(RUTUsuario).append("</RutEnvia>\n").toString();
        xml = new StringBuffer().append(xml).append("  <RutReceptor>").append(RUTRecibe).append("</RutReceptor>\n").toString();
        xml = new StringBuffer().append(xml).append("  <FchResol>").append(FchResol).append("</FchResol>\n").toString();
        xml = new StringBuffer().append(xml).append("  <NroResol>").append(NroResol).append("</NroResol>\n").toString();
        // Left empty here; its name is what sign() passes to XmldSig.sign together with SetDTE.
        xml = new StringBuffer().append(xml).append("  <TmstFirmaEnv></TmstFirmaEnv>\n").toString();
        
        String xml1 = "";
        String xml2 = "";

        Hashtable tDTE = new Hashtable();
        // Example: entries whose TD values are 39, 39 and 41 end as 39→2 and 41→1, giving two
        // SubTotDTE blocks. Entries must be Strings, and a null TD value makes Hashtable throw
        // NullPointerException.
        for (int i = 0; i < vDTE.size(); i++) {
            xml2 = new StringBuffer().append(xml2).append((String) vDTE.elementAt(i)).toString();
            String sTipo = Util.get((String) vDTE.elementAt(i),"TD");
            if (tDTE.get(sTipo) == null)  tDTE.put(sTipo, new Integer(1));
            else tDTE.put(sTipo, new Integer(((Integer) tDTE.get(sTipo)).intValue() + 1));
        }

        // Hashtable enumeration order is unspecified, so the SubTotDTE blocks can come out in any
        // order; an empty vDTE writes none.
        for (Enumeration e = tDTE.keys(); e.hasMoreElements();) {
            String tipo = (String) e.nextElement();
            Integer cantidad = (Integer) tDTE.get(tipo);
            xml = new StringBuffer().append(xml).append("  <SubTotDTE>\n").toString();
            xml = new StringBuffer().append(xml).append("    <TpoDTE>").append(tipo).append("</TpoDTE>\n").toString();
            xml = new StringBuffer().append(xml).append("    <NroDTE>").append(cantidad.intValue()).append("</NroDTE>\n").toString();
            xml = new StringBuffer().append(xml).append("  </SubTotDTE>\n").toString();
        }

        xml = new StringBuffer().append(xml).append(" </Caratula>\n").toString();
        // The documents go after the closing Caratula but still inside SetDTE, in the order given.
        xml = new StringBuffer().append(xml).append(xml2).toString();
        xml = new StringBuffer().append(xml).append("</SetDTE>\n").toString();
        xml = new StringBuffer().append(xml).append("</EnvioBOLETA>\n").toString();
        xml = Util.replace(xml);
    }

    public void sign()  {
        xml = XmldSig.sign(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n")
                .append(xml).toString(), "SetDTE", "TmstFirmaEnv");
    }

    public String toString()  {
        return new StringBuffer().append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n")
                .append(Util.replace(xml)).toString();
    }

    String xml;
}
