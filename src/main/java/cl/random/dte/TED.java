package cl.random.dte;

import cl.random.dte.barcode.Barcode;
import cl.random.dte.sign.CAFSignature;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;

/**
 * Holds the TED XML and edits it in place, filling in the timestamp and the signature.
 */
public class TED {
	
    
    public TED(String xml) {
    	this.xml = xml;
    }

    /**
     * Returns the text between the first opening tag and the first closing tag. A tag carrying
     * attributes does not match, and a missing tag makes indexOf return -1.
     */
    public String get(String tag) {
        String xmlTag = "<" + tag + ">";
        String xmlTagX = "</" + tag + ">";
        int desde = xml.indexOf(xmlTag);
        int hasta = xml.indexOf(xmlTagX);
        return xml.substring(desde + xmlTag.length(), hasta);
    }

    public String getAll(String tag) {
        String xmlTag  = "<"+tag+">";
        String xmlTagX = "</"+tag+">";
        int desde=xml.indexOf(xmlTag);
        int hasta=xml.indexOf(xmlTagX);
        return xml.substring(desde,hasta+xmlTagX.length());
    }

    /**
     * addDate() runs first so the timestamp lies inside the DD that gets signed. Exceptions are
     * logged and thrown on, so a TED that could not be signed is not used.
     */
    public void sign( String caf ) throws Exception {
        // Creo DD
        try {
	        addDate();
	        String sDD = Util.replaceEspecial(Util.formatFinal(Util.format(getAll("DD"))));
	        logger.debug("-->" + sDD);
	        String sTED = CAFSignature.sign(sDD, caf);
	        if (sTED == null) throw new Exception("No se pudo firmar el TED");
	        addSign(sTED);
	        logger.debug("QRS - Firma TED=" + xml);
		}catch(Exception e) {		
			logger.error("Exception",e);
			throw e;
		}
    }

	private void addSign(String ted){
		// The signature is inserted just before </FRMT>, which must be present.
		int posicion=xml.indexOf("</FRMT>");		
		xml= xml.substring(0,posicion)+ted+xml.substring(posicion);
	}
	
    private void addDate(){

    	// The date goes just before </TSTED>, so TSTED is expected to be empty.
    	int posicion=xml.indexOf("</TSTED>");

		String fch=new Now().getCurrentDate();
		// Needs at least 19 characters. It joins characters 0–9 and 11–18 with a T.
		String fchDD=fch.substring(0,10)+"T"+fch.substring(11,19);
		xml= xml.substring(0,posicion)+fchDD+xml.substring(posicion);
	}
	
    public Barcode getBarcode() {
        Barcode codebarra=new Barcode();
        // One file per document type and folio, so a later TED does not overwrite this barcode.
        codebarra.saveTimbre(xml, "tmp/timbre_" + get("TD") + "_" + get("F") + ".jpg" );
        return codebarra;
    }

    public String toString() {
        return xml;
    }

    //------ VARIABLES -------
    String xml;
    static Logger logger;
    
    static  {
       logger = Logger.getLogger(TED.class);
    }

    
}
