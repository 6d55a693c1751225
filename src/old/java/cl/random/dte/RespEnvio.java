/*
 * Builds a RespuestaDTE that marks an incoming envelope and every listed document as received
 * without error, then signs and prints it. The constructor writes a Caratula, then a
 * RecepcionEnvio header with the fixed state 0 and a fixed glosa, then one RecepcionDTE per vDTE
 * entry, and runs Util.replace. sign() sends the text with a declaration to XmldSig.sign, naming
 * Resultado and TmstFirmaEnv, and keeps the result. toString() puts a declaration in front of
 * Util.replace of xml.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Vector;

/**
 * Builds a RespuestaDTE. The vDTE entries are not copied into it; each one is only read for its
 * TipoDTE, Folio, FchEmis, RUTs and MntTotal and yields one RecepcionDTE block.
 */
public class RespEnvio extends Sobre{
    /**
     * Holds the response text; sign() reassigns it and toString() reads it.
     */
    String xml;
    
    public RespEnvio( String RUTEmisor, String RUTUsuario, String RUTRecibe, String FchResol, String NroResol, java.util.Vector vDTE ){
        String sDTE;
        xml = "";
        xml = new StringBuffer().append(xml).append("<RespuestaDTE "+
        											" xmlns=\"http://www.sii.cl/SiiDte\""+
        											" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
        											" xsi:schemaLocation=\"http://www.sii.cl/SiiDte RespuestaEnvioDTE_v10.xsd\" version=\"1.0\">\n").toString();
        xml = new StringBuffer().append(xml).append(" <Resultado ID=\"SetDoc\">\n").toString();
        xml = new StringBuffer().append(xml).append("  <Caratula version=\"1.0\">\n").toString();
        xml = new StringBuffer().append(xml).append("   <RutEmisor>").append(RUTEmisor).append("</RutEmisor>\n").toString();
        xml = new StringBuffer().append(xml).append("   <RutEnvia>").append(RUTUsuario).append("</RutEnvia>\n").toString();
        xml = new StringBuffer().append(xml).append("   <RutReceptor>").append(RUTRecibe).append("</RutReceptor>\n").toString();
        xml = new StringBuffer().append(xml).append("   <FchResol>").append(FchResol).append("</FchResol>\n").toString();
        xml = new StringBuffer().append(xml).append("   <NroResol>").append(NroResol).append("</NroResol>\n").toString();
        // Empty here; sign() passes this element name to XmldSig.sign.
        xml = new StringBuffer().append(xml).append("   <TmstFirmaEnv></TmstFirmaEnv>\n").toString();
        xml = new StringBuffer().append(xml).append("  </Caratula>\n").toString();
        xml = new StringBuffer().append(xml).append("  <RecepcionEnvio>\n").toString();
        // NmbEnvio, CodEnvio, EnvioDTEID and Digest all take the NroResol argument as their value.
        xml = new StringBuffer().append(xml).append("   <NmbEnvio>").append(NroResol).append("</NmbEnvio>\n").toString();
        // Every space in the current date is turned into 'T', giving the same date-T-time form TED
        // builds for TSTED.
        String fchRecep = new cl.random.dte.util.Now().getCurrentDate().replace(' ', 'T');
        xml = new StringBuffer().append(xml).append("   <FchRecep>").append(fchRecep).append("</FchRecep>\n").toString();
        xml = new StringBuffer().append(xml).append("   <CodEnvio>").append(NroResol).append("</CodEnvio>\n").toString();
        xml = new StringBuffer().append(xml).append("   <EnvioDTEID>").append(NroResol).append("</EnvioDTEID>\n").toString();
        xml = new StringBuffer().append(xml).append("   <Digest>").append(NroResol).append("</Digest>\n").toString();
        // The answered envelope came from RUTRecibe to RUTEmisor and is taken as received
        xml = new StringBuffer().append(xml).append("   <RutEmisor>").append(RUTRecibe).append("</RutEmisor>\n").toString();
        xml = new StringBuffer().append(xml).append("   <RutReceptor>").append(RUTEmisor).append("</RutReceptor>\n").toString();
        xml = new StringBuffer().append(xml).append("   <EstadoRecepEnv>").append("0").append("</EstadoRecepEnv>\n").toString();
        xml = new StringBuffer().append(xml).append("   <RecepEnvGlosa>").append("Envio Recibido Conforme").append("</RecepEnvGlosa>\n").toString();
        // NroDTE is the vector size, so it matches the number of RecepcionDTE blocks the loop
        // writes; an empty vector gives 0 and no blocks.
        xml = new StringBuffer().append(xml).append("   <NroDTE>").append(vDTE.size()).append("</NroDTE>\n").toString();
        // Each entry must be a String or the cast throws ClassCastException; every RecepcionDTE
        // gets EstadoRecepDTE 0 and the same glosa whatever the entry holds.
        for( int i=0; i<vDTE.size(); i++ ) {
            sDTE = (String)vDTE.elementAt(i);
            xml = new StringBuffer().append(xml).append("   <RecepcionDTE>\n").toString();
            xml = new StringBuffer().append(xml).append("      <TipoDTE>").append(Util.get(sDTE,"TipoDTE")).append("</TipoDTE>\n").toString();
							xml = new StringBuffer().append(xml).append("      <Folio>").append(Util.get(sDTE,"Folio")).append("</Folio>\n").toString();
							xml = new StringBuffer().append(xml).append("      <FchEmis>").append(Util.get(sDTE,"FchEmis")).append("</FchEmis>\n").toString();
		 					xml = new StringBuffer().append(xml).append("      <RUTEmisor>").append(Util.get(sDTE,"RUTEmisor")).append("</RUTEmisor>\n").toString();
		 					xml = new StringBuffer().append(xml).append("      <RUTRecep>").append(Util.get(sDTE,"RUTRecep")).append("</RUTRecep>\n").toString();
		 					xml = new StringBuffer().append(xml).append("      <MntTotal>").append(Util.get(sDTE,"MntTotal")).append("</MntTotal>\n").toString();
		 					xml = new StringBuffer().append(xml).append("      <EstadoRecepDTE>").append("0").append("</EstadoRecepDTE>\n").toString();
		 					xml = new StringBuffer().append(xml).append("      <RecepDTEGlosa>").append("DTE Recibido OK").append("</RecepDTEGlosa>\n").toString();
		            xml = new StringBuffer().append(xml).append("   </RecepcionDTE>\n").toString();
        }
        xml = new StringBuffer().append(xml).append("  </RecepcionEnvio>\n").toString();
        xml = new StringBuffer().append(xml).append(" </Resultado>\n").toString();
        xml = new StringBuffer().append(xml).append("</RespuestaDTE>\n").toString();
        xml=Util.replace(xml);
    }

    /**
     * Resultado is the element that carries ID SetDoc; the declaration is added before signing,
     * and xml is replaced by what XmldSig.sign returns.
     */
    public void sign() {
	    xml = XmldSig.sign( new StringBuffer().append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n").append(xml).toString(),"Resultado", "TmstFirmaEnv" );        
    }

    /**
     * Util.replace runs again on every call, over the signed text if sign() ran first.
     */
    public String toString() {
			return new StringBuffer().append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n").append(Util.replace(xml)).toString();        
    }
}
