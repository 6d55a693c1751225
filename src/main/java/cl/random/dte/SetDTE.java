/*
 * Assembles an EnvioDTE envelope: a SetDTE element with ID SetDoc holding a Caratula of sender
 * data and per-type counts, followed by the caller's documents unchanged. The constructor writes
 * the Caratula, counts the documents by the value Util.get returns for TD, adds one SubTotDTE per
 * distinct type, appends the documents and runs Util.replace. sign() sends the text with a
 * declaration to XmldSig.sign, naming SetDTE and TmstFirmaEnv, and stores the result. toString()
 * puts a declaration in front of Util.replace of xml.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//No lleva el encabezado <DTE version='1.0'> ni despues el termino </DTE>
public class SetDTE extends Sobre {
    public SetDTE(String RUTEmisor, String RUTUsuario, String RUTRecibe,
            String FchResol, String NroResol, Vector vDTE) {
        
    	xml = "";
        xml = new StringBuffer().append(xml).append("<EnvioDTE "+
				" xmlns=\"http://www.sii.cl/SiiDte\""+
        		" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
        		" xsi:schemaLocation=\"http://www.sii.cl/SiiDte EnvioDTE_v10.xsd\" version=\"1.0\">\n").toString();
        xml = new StringBuffer().append(xml).append("<SetDTE ID=\"SetDoc\">\n").toString();
        xml = new StringBuffer().append(xml).append(" <Caratula version=\"1.0\">\n").toString();
        xml = new StringBuffer().append(xml).append("  <RutEmisor>").append(RUTEmisor).append("</RutEmisor>\n").toString();
        xml = new StringBuffer().append(xml).append("  <RutEnvia>").append(RUTUsuario).append("</RutEnvia>\n").toString();
        xml = new StringBuffer().append(xml).append("  <RutReceptor>").append(RUTRecibe).append("</RutReceptor>\n").toString();
        xml = new StringBuffer().append(xml).append("  <FchResol>").append(FchResol).append("</FchResol>\n").toString();
        xml = new StringBuffer().append(xml).append("  <NroResol>").append(NroResol).append("</NroResol>\n").toString();
        // Empty in the constructor; sign() passes this element name to XmldSig.sign together with
        // SetDTE.
        xml = new StringBuffer().append(xml).append("  <TmstFirmaEnv></TmstFirmaEnv>\n").toString();
        
        String xml1 = "";
        String xml2 = "";

        Hashtable tDTE = new Hashtable();
        // Tally by type: entries with TD values 33, 33 and 52 end as 33→2 and 52→1, giving two
        // SubTotDTE blocks. Each entry must be a String, and a null TD value makes Hashtable throw
        // NullPointerException.
        for (int i = 0; i < vDTE.size(); i++) {
            xml2 = new StringBuffer().append(xml2).append((String) vDTE.elementAt(i)).toString();
            String sTipo = Util.get((String) vDTE.elementAt(i),"TD");
            if (tDTE.get(sTipo) == null)  tDTE.put(sTipo, new Integer(1));
            else tDTE.put(sTipo, new Integer(((Integer) tDTE.get(sTipo)).intValue() + 1));
        }

        // Hashtable enumeration order is unspecified, so the relative order of the SubTotDTE
        // blocks may vary; an empty vDTE writes none.
        for (Enumeration e = tDTE.keys(); e.hasMoreElements();) {
            String tipo = (String) e.nextElement();
            Integer cantidad = (Integer) tDTE.get(tipo);
            xml = new StringBuffer().append(xml).append("  <SubTotDTE>\n").toString();
            xml = new StringBuffer().append(xml).append("    <TpoDTE>").append(tipo).append("</TpoDTE>\n").toString();
            xml = new StringBuffer().append(xml).append("    <NroDTE>").append(cantidad.intValue()).append("</NroDTE>\n").toString();
            xml = new StringBuffer().append(xml).append("  </SubTotDTE>\n").toString();
        }

        xml = new StringBuffer().append(xml).append(" </Caratula>\n").toString();
        // The documents follow the closing Caratula, inside SetDTE, in the order the vector holds
        // them.
        xml = new StringBuffer().append(xml).append(xml2).toString();
        xml = new StringBuffer().append(xml).append("</SetDTE>\n").toString();
        xml = new StringBuffer().append(xml).append("</EnvioDTE>\n").toString();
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
