/*
 * Wraps an XML status reply, keeping one DOM of the full text and one with its error elements
 * stripped. getAllDte reads state and folio from the stripped copy, pairs them with each error
 * description from the full copy, and matches those rows against the documents the database lists
 * for the reply's trackid, giving each stored document at least one outcome row.
 */
package cl.random.dte.dispatch;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RespuestaSIIBoleta {

	public RespuestaSIIBoleta(String x, String tipo) throws Exception {
		xml = x;
		this.tipo = tipo;
		doc = Util.generaDOM(xml);
		
		// Util.setXml is applied once per counted error element, each pass blanking the error
		// tags; doc_sin_error is parsed from the result.
		int error = Util.xml_getTotal(xml, "error");
		String sin_error = xml;
		for (int i=0; i<error; i++) {
			sin_error = Util.setXml(sin_error, "<error>", "</error>", "");
		}
		xml_sin_error = sin_error;
		doc_sin_error = Util.generaDOM(xml_sin_error);
	}
	
	public String get(String nodo) {
		return Util.getAttribute(doc, nodo);
	}
	
	
	public Vector getAllLibro() {
		Vector v = new Vector();
		int tot_detalle_rep_rech = Util.getTotalAttribute(doc, "detalle_rep_rech");
		for (int i=0; i< tot_detalle_rep_rech; i++) {
			String id_dte = Util.getAttribute(doc, "detalle_rep_rech", i);
			v.add(new String [] {id_dte});
		}
		return v;
	}
	
	
	public Vector getAllDte() {

		NodeList nlDetalle = doc_sin_error.getElementsByTagName("detalle_rep_rech");
		NodeList nlEstadistica = doc_sin_error.getElementsByTagName("estadistica");
		if (nlDetalle.getLength() == 0 && nlEstadistica.getLength() == 0) {
			return new Vector();
		}
		else {
			// The test is indexOf > 0, so a literal null body at offset 0 does not count; both
			// sections must read null to return no rows.
			if (xml.indexOf("<detalle_rep_rech>null</detalle_rep_rech>")>0 &&
					xml.indexOf("<estadistica>null</estadistica>")>0) {
				return new Vector();
			}
		}
		int i_detalle_rep_rech = nlDetalle.getLength();
		Vector v = new Vector();
		
		
		String estadoGlobal = null;
		String folio = null, tipo = null;
		for (int i=0; i<i_detalle_rep_rech; i++) {
			Element e = (Element) nlDetalle.item(i);
			String estado = Util.getAttribute(e, "estado");
			String error = Util.getAttribute(e, "descripcion");
			
			// Overwritten on every iteration, including entries without a folio, so only the last
			// detail's state and description survive.
			estadoGlobal = estado + " - " + error;
			
			System.out.println("estado="+estadoGlobal);
			String folioTmp = Util.getAttribute(e, "folio");
			System.out.println("folio="+folioTmp);
			if (folioTmp == null || folioTmp.equals("null")) {
				continue;
			}
			
			// The round trip through int drops leading zeros, e.g. "0015" becomes "15"; a
			// non-numeric folio throws NumberFormatException.
			folio = Integer.parseInt(folioTmp) +"";
			tipo = Util.getAttribute(e, "tipo");
		}
		
		String errorLibro = null;
		NodeList nlError = doc.getElementsByTagName("error");
		int i_error = nlError.getLength();
		for (int j=0; j<i_error; j++) {
			Element err = (Element) nlError.item(j);
			errorLibro = Util.getAttribute(err, "descripcion");
			// One row per error element, keyed folio-tipo, e.g. folio 15 and tipo 39 give "15-39";
			// with no error elements v stays empty.
			String [] info = { folio + "-" + tipo, folio, tipo, estadoGlobal, errorLibro };
			if (folio != null)
				v.add(info);
		}
		
		
		String trackid = Util.xml_get(xml, "trackid");
		Vector dtes = Database.getDteFromTrackId(trackid);
		Vector result = new Vector();
		
		for (int j=0; j<dtes.size(); j++) {
			String [] dte = (String[]) dtes.get(j);
			String idDte = dte[0];
			String conFolio = dte[1];
			String conTipo = dte[2];
			boolean procesadoOK = false;
			
			for (int k=0; k<v.size(); k++) {
				String row[] = (String[]) v.get(k);
				String idDte2 = row[0];
				String folio2 = row[1];
				String tipo2 = row[2];
				String estado2 = row[3];
				String error2 = row[4];
				
				// continue does not end the inner loop, so every matching row adds its own result.
				if (idDte.equals(idDte2)) {
					procesadoOK = true;
					result.add(new String [] { folio2, tipo2, estado2, error2 });
					continue;	
				}
			}
			if (!procesadoOK) {
				// Unmatched documents get "0" and "DTE Revisado OK" when no detail was read,
				// otherwise the last state and last error description, which may be null.
				if (estadoGlobal == null)
					result.add(new String [] { conFolio, conTipo, "0", "DTE Revisado OK" });
				else
					result.add(new String [] { conFolio, conTipo, estadoGlobal, errorLibro });
			}
		}
		
		
		
		return result;
	}
	
	String xml,
	xml_estado,
	xml_detalle_rechazo,
	xml_error,
	xml_estadistica,
	tipo;
Document doc,
	doc_estado,
	doc_detalle_rechazo,
	doc_error,
	doc_estadistica;


String xml_sin_error;
Document doc_sin_error;
	
}
