package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Receptor {
	public static void procesaSobre(Document dom,
									String ip, String archivo) throws Exception {
		procesaSobre(dom, ip, archivo, false);
	}

	/**
	 * Records the envelope with a status code. A nonzero status stores only the envelope and a
	 * response. Otherwise every DTE is stored with its own status.
	 */
	public static void procesaSobre(Document dom,
									String ip, String archivo, boolean omitirValidacionFirma) throws Exception {
		//Extrae el Digest-Value
		String strSobre = Util.toString(dom);
		strSobre = Util.replaceEspecial(strSobre);
		String digest_tag = "DigestValue";
		int digest_indice = Util.xml_getTotal(strSobre,digest_tag);
		String digest = Util.xml_get(strSobre,digest_tag,digest_indice);
		System.out.println("digest="+digest);
		// solo del sobre
		String digest_sobre = Util.xml_get(strSobre.substring(strSobre.indexOf("</SetDTE>")),digest_tag);
		System.out.println("digest_sobre="+digest_sobre);

		String emp = Config.empresa;
		String statuscode = "0";
		String statustext = "Envio Recibido Conforme";

		if (!omitirValidacionFirma) {
			//Verifica la validez de la firma
			if (XmldSig.verify(dom) == false) {
				statuscode = "2";
				statustext = "Envio Rechazado - Error de Firma";
				System.out.println("Firma Invalida");
			}
		} else {
			System.out.println("Validacion Firma Ignorada");
		}

		// Valida RUT Receptor del Sobre
		// se agrega cero
		String rut = (String)Database.getConfigP().get("RUT");
		// Accepts the envelope RutReceptor with or without a leading zero. Envelope "7654321-0"
		// matches a configured "07654321-0". A failure here overwrites status 2 with 3.
		if (! (Util.get(strSobre,"RutReceptor").equals(rut) ||
			   ("0" + Util.get(strSobre,"RutReceptor")).equals(rut)) ) {
			statuscode = "3";
			statustext = "Envio Rechazado - RUT Receptor No Corresponde";
		}

		System.out.println("sobre:" + statuscode + "," + statustext) ;

		// verifica si existe el sobre
		// no se valida si se omite la validacion de firma
		if ( (!omitirValidacionFirma &&
			  Database.hayDigestSobre(digest)) ||
			 (!omitirValidacionFirma &&
			  Database.hayDigestSobre(digest_sobre)) ) {
			System.out.println("sobre ya existe, no se procesa");
			return;
		}

		//Graba sobre en la base de datos
		int nd = Database.saveSetDTERec(statuscode,statustext,ip,strSobre,digest_sobre,archivo,emp);

		// Si el statusCode no es 0, debe finalizar el procesamiento del sobre
		if( !statuscode.equals("0") ){
			// Errors while building the response are only printed, and the method still returns
			// without storing any DTE.
			try{
				//Genera respuesta
				RespEnvio re = new RespEnvio();
				re.generaRespuesta(nd);
				Database.savePeticion(71, 0, emp, 0, 0,
									  Database.saveRespFull(nd, archivo, re.toString()), "");
			}catch (Exception e){
				e.printStackTrace();
			}
			return;
		}

		// Each DTE gets the status of the first failing check: signature, emitter, receptor, CAF,
		// then repeat. It is saved whatever the result.
		Element dte[] = Util.getDTE(dom);
		//	Guarda cada dte
		for (int i=0; i<dte.length; i++) {
			// Extrae el digest del dte
			strSobre = Util.toString(dte[i]);
			String st = "0";
			String sd = "DTE Recibido OK";
			String digest_dte = Util.xml_get(strSobre,"DigestValue");

			// These values are read from the whole document by index i, which assumes it matches
			// the order of dte[].
			String tipo_dte = Util.getAttribute(dom,"TipoDTE",i);
			String folio = Util.getAttribute(dom,"Folio",i);
			String emisor = Util.getAttribute(dom,"RUTEmisor",i);
			String receptor = Util.getAttribute(dom,"RUTRecep",i);
			String folio_ant = Util.getAttribute(dte[i],"Folio");

			// Verifica la firma del dte
			if ( !omitirValidacionFirma &&
				 !XmldSig.verify(dte[i]) ) {
				st = "1";
				sd = "DTE No Recibido - Error de Firma";
				System.out.println(folio_ant + "," + sd + "," + st);
			}

			// Valida RUT Emisor del DTE
			else if( !DTE.validaEmisor(strSobre,Util.getAttribute(dom,"RutEmisor")) ) {
				st = "2";
				sd = "DTE No Recibido - Error en RUT Emisor";
				System.out.println(folio_ant + "," + sd + "," + st);
			}

			// Valida RUT Receptor del DTE
			else if( !DTE.validaReceptor(strSobre,Util.getAttribute(dom,"RutReceptor")) ) {
      			st = "3";
      			sd = "DTE No Recibido - Error en RUT Receptor";
				System.out.println(folio_ant + "," + sd + "," + st);
      		}

			// Valida CAF
			else if( !DTE.validaCAF(strSobre) ){
				st = "99";
				sd = "DTE No Recibido - Otros";
				System.out.println(folio_ant + "," + sd + "," + st);
			}

			// Valida si el DTE ya ha sido recibido
			else if( Database.existeDTERecep(tipo_dte, folio, emisor) ) {
				st = "4";
				sd = "DTE No Recibido - DTE Repetido";
				System.out.println(folio_ant + "," + sd + "," + st);
			}

			// graba y registra la peticion
			int nd1 = Database.saveDTERec(""+nd,st,sd,Util.toString(dte[i]),digest_dte,tipo_dte,folio,emisor);
			Database.savePeticion(70,0,
								  emp,
								  0,
								  nd1,
								  0,
								  receptor);

			System.out.println("dte:" + folio_ant + "," + sd + "," + st);
		}

        } //procesaSobre
}
