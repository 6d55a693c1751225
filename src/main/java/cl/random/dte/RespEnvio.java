/*
 * Builds a RespuestaDTE reply for a stored received envelope. generaRespuesta loads the record by
 * number and combines three parts inside a Resultado element with ID IDResp: a Caratula, the
 * envelope's reception data and one RecepcionDTE per stored DTE. sign() signs Resultado, so
 * generaRespuesta must run first.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;

public class RespEnvio extends Sobre {
	String xml = "";
	
	public void generaRespuesta(int nsobre) throws Exception {
		// Every section below is appended with +=, so without this reset a second call would
		// repeat the whole reply.
		xml = "";  	//debe estar en blanco al inicio
		Hashtable ht  = Database.getSobreRec(nsobre);
		// The RutEmisor of the stored envelope becomes RutRecibe, so the reply is addressed to
		// whoever sent the envelope.
		String respcaratula = generaCaratula(Util.xml_get((String)ht.get("XML_SOBRE"),"RutEmisor"),nsobre);
		String respsobre = generaRespuestaSobre(nsobre,ht);
    	
		xml += "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\""+
			" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
			" xsi:schemaLocation=\"http://www.sii.cl/SiiDte RespuestaEnvioDTE_v10.xsd\"" +
			" version=\"1.0\">\n";
		xml += " <Resultado ID=\"IDResp\">\n";
		xml+=respcaratula;
		xml+="  <RecepcionEnvio>\n"; // inicia RecepEnvio
		xml+=respsobre;
		xml+=generaRespuestaDetalle(nsobre,ht);
		xml+="  </RecepcionEnvio>\n"; // finaliza RecepEnvio
		xml+=" </Resultado>\n";
		xml+="</RespuestaDTE>\n";
		// reemplaza caracteres varios
		xml = Util.replace(xml);
	}//generaRespuesta

	public String generaCaratula(String rutrecibe, int nsobre) {
		Hashtable params = Database.getConfigP();
		String ret = "";
		ret += "  <Caratula version=\"1.0\">\n";
		ret += "   <RutResponde>" + params.get("RUT") + "</RutResponde>\n";
		ret += "   <RutRecibe>" + rutrecibe + "</RutRecibe>\n";
		ret += "   <IdRespuesta>" + nsobre + "</IdRespuesta>\n";
		// This is fixed at 1 because the reply holds a single RecepcionEnvio block.
		ret += "   <NroDetalles>1</NroDetalles>\n";
		ret += "   <TmstFirmaResp></TmstFirmaResp>\n";
		ret += "  </Caratula>\n";
		return ret;
	}//generaCaratula

	public String generaRespuestaSobre(int nsobre, Hashtable ht1) throws Exception {
		String xml = (String)ht1.get("XML_SOBRE");
		
		String rutEmisor = Util.xml_get(xml,"RutEmisor");
		String rutRecep = Util.xml_get(xml,"RutReceptor");
		// This assumes XML_DTE is present in the record. A missing entry throws
		// NullPointerException here.
		int ndte =((Vector)ht1.get("XML_DTE")).size();
		
		// The envelope is parsed into a DOM only to read the ID attribute of SetDTE.
		Document dom = Util.generaDOM("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + xml);
		String SetDTEID = Util.getTagAttribute(dom,"SetDTE","ID");

		String respuesta="";
		// Turns the stored timestamp shape "yyyy-MM-dd HH:mm:ss..." into "yyyy-MM-ddTHH:mm:ss". A
		// value shorter than 19 characters throws StringIndexOutOfBoundsException.
		String fecharecep = ((String)ht1.get("FECHARE")).substring(0,19).replaceAll(" ", "T");

		// Only the file name and the DTE glosa are escaped. All other values are inserted as they
		// are.
		respuesta+="   <NmbEnvio>" + escapeXml(ht1.get("ARCHIVO")) + "</NmbEnvio>\n";
		respuesta+="   <FchRecep>" + fecharecep + "</FchRecep>\n";
		respuesta+="   <CodEnvio>" + nsobre + "</CodEnvio>\n";
		respuesta+="   <EnvioDTEID>" + SetDTEID + "</EnvioDTEID>\n";
		respuesta+="   <Digest>" + ht1.get("DIGEST") + "</Digest>\n";
		respuesta+="   <RutEmisor>" + rutEmisor + "</RutEmisor>\n";
		respuesta+="   <RutReceptor>" + rutRecep + "</RutReceptor>\n";
		respuesta+="   <EstadoRecepEnv>" + ht1.get("ESACEP_SOBRE") + "</EstadoRecepEnv>\n";
		respuesta+="   <RecepEnvGlosa>" + ht1.get("DESACEP_SOBRE") + "</RecepEnvGlosa>\n";
		respuesta+="   <NroDTE>" + ndte + "</NroDTE>\n";

		return respuesta;
	}//generaRespuestaSobre
	
	public String generaRespuestaDetalle(int n, Hashtable ht) throws Exception {
		String respuesta="";
		if(ht.get("XML_DTE")==null) return respuesta;
		Vector xml = (Vector)ht.get("XML_DTE");
		Vector estadoc = (Vector)ht.get("ESACEP_DTE");
		Vector glosac = (Vector)ht.get("DESACEP_DTE");

		Vector estadocSII = (Vector)ht.get("ESACEPSII_DTE");
		Vector glosacSII = (Vector)ht.get("DESACEPSII_DTE");

		String estado, glosa, estadoSII, glosaSII;
		String strxml;

		for (int i=0; i<xml.size();i++) {
			strxml = (String)xml.elementAt(i);
			// A null or empty DTE string at any position throws away every entry built so far, so
			// RecepcionEnvio gets no RecepcionDTE at all. The state and glosa vectors are read at
			// the same index, so each must be at least as long as XML_DTE.
			if(strxml==null) return "";
			if(strxml.equals("")) return "";
			estado = ((String)estadoc.elementAt(i)).trim();
			glosa = ((String)glosac.elementAt(i)).trim();

			//Validacion con integración SII
			estadoSII = ((String)estadocSII.elementAt(i)).trim();
			glosaSII = ((String)glosacSII.elementAt(i)).trim();

			// un DTE recibido se marca como rechazado si el estado SII no es 0 ni -1
			if (estado.equals("0")){
				// Example: estado "0", estadoSII "5", glosaSII "X" gives estado "99" and glosa
				// "DTE No Recibido - Otros (X)". An SII state of "0" or "-1" keeps the local
				// result, and a local state that isn't "0" is never changed.
				if(!estadoSII.equals("0") && !estadoSII.equals("-1") ) {
					estado = "99";
					glosa = "DTE No Recibido - Otros ("+ glosaSII+ ")";
				}
			}

			respuesta+="   <RecepcionDTE>\n";
			// The summary fields are copied as they are from the stored DTE string with Util.get.
			respuesta+="      <TipoDTE>" + Util.get(strxml,"TipoDTE") + "</TipoDTE>\n";
			respuesta+="      <Folio>" + Util.get(strxml,"Folio") + "</Folio>\n";
			respuesta+="      <FchEmis>" + Util.get(strxml,"FchEmis") + "</FchEmis>\n";
			respuesta+="      <RUTEmisor>" + Util.get(strxml,"RUTEmisor") + "</RUTEmisor>\n";
			respuesta+="      <RUTRecep>" + Util.get(strxml,"RUTRecep") + "</RUTRecep>\n";
			respuesta+="      <MntTotal>" + Util.get(strxml,"MntTotal") + "</MntTotal>\n";
			respuesta+="      <EstadoRecepDTE>"+ estado +"</EstadoRecepDTE>\n";
			respuesta+="      <RecepDTEGlosa>"+ escapeXml(glosa) +"</RecepDTEGlosa>\n";
			respuesta+="   </RecepcionDTE>\n";
		}
		return respuesta;
	} //generaRespuestaDetalle

	 public void sign() {
		String strDocumento = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" +xml;
	    // TmstFirmaResp is the timestamp element that generaCaratula writes out empty.
	    xml = XmldSig.sign(strDocumento,"Resultado","TmstFirmaResp");
	 }

	public String toString() {return Util.replace(xml);}

	/**
	 * Escapes the five XML special characters, so "A&B" becomes "A&amp;B". A null value becomes
	 * the text "null".
	 */
	private static String escapeXml(Object valor) {
		String s = String.valueOf(valor);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}//Class RespEnvio
