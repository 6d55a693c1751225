/*
 * Holds one DTE XML fragment as a plain string and works on it with index and substring lookups.
 * It reads the text of a tag, replaces the TED block and signs the fragment after wrapping it in a
 * DTE element. Static helpers check an XML string's emitter RUT, receiver RUT and folio range.
 */
package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

public class DTE {
	String xml;

	public DTE(String xml) {
		this.xml = xml;
	}

	/**
	 * Returns the text between the first opening tag and the first closing tag, so both must be
	 * present. Example: "<Folio>12</Folio>" with "Folio" gives i=0, start 7, end 9, result "12".
	 */
	public String get(String tag) {
		String tag1 = "<" + tag + ">";
		String tag2 = "</" + tag + ">";
		int i = xml.indexOf(tag1);
		int i2 = xml.indexOf(tag2);
		return xml.substring(i + tag1.length(), i2);
	}

	public TED getTED() {
		// The span starts at "<TED" so that attributes on the start tag are included, and it ends
		// after "</TED>", which is 6 characters long.
		int i = xml.indexOf("<TED");
		int f = xml.indexOf("</TED>");
		return new TED(xml.substring(i, f + 6));
	}

	public void setTED(TED ted) {
		int i = xml.indexOf("<TED");
		int f = xml.indexOf("</TED>");
		xml = xml.substring(0, i) + ted.toString() + xml.substring(f + 6);
	}

	/**
	 * The declaration comes first, so a match for any element is at an index above 0. The
	 * reference is chosen in order: Documento, then Liquidacion, then Exportaciones. If none of
	 * them appears, xml stays unsigned.
	 */
	public void sign() {
		String documento = "<DTE version=\"1.0\">" + xml + "</DTE>";
		String xml1 = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + documento;
		xml1 = Util.replaceEspecial(xml1);
		
		if (xml1.indexOf("<Documento") > 0) {
			xml = XmldSig.sign(xml1,"Documento","TmstFirma");
		} else if (xml1.indexOf("<Liquidacion" ) > 0) {
			xml = XmldSig.sign(xml1,"Liquidacion","TmstFirma");
		} else if (xml1.indexOf("<Exportaciones") > 0 ) {
			xml = XmldSig.sign(xml1,"Exportaciones","TmstFirma");
		}
	}

	public String toString() {
		// Stores the result of replaceEspecial back into the field, so each call changes the
		// object's state.
		xml = Util.replaceEspecial(xml);
		return Util.replace(xml);
	}

	public static boolean validaEmisor(String xml, String rut) {
		if (Util.get(xml,"RUTEmisor").equals(rut)) { 
			return true;
		} else {
			return false;
		}
	}

	public static boolean validaReceptor(String xml, String rut) {
		if (Util.get(xml,"RUTRecep").equals(rut)) { 
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The folio must lie in the range D to H, with both ends included. Example: folio 5, D 1, H 10
	 * gives true. A value that isn't a number throws NumberFormatException.
	 */
	public static boolean validaCAF(String xml) {
		long folio = Long.parseLong(Util.get(xml,"Folio"));
		long desde = Long.parseLong(Util.get(xml,"D"));
		long hasta = Long.parseLong(Util.get(xml,"H"));
		if (folio >= desde && folio <= hasta) {
			return true;
		} else {
			return false;
		}
	}
}
