package cl.random.dte;

import cl.random.dte.barcode.Barcode;
import cl.random.dte.dispatch.SII;
import cl.random.dte.mail.EnvioEmail;
import cl.random.dte.mail.EnvioEmailEmisor;
import cl.random.dte.mail.EnvioEmailReceptor;
import cl.random.dte.mail.Mail;
import cl.random.dte.mail.MailIntercambio;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Monitor <carpeta conf> <empresa> [IDDT]: with an IDDT it stamps and signs that document;
 * without one it reads the company's mailboxes and handles its pending requests (FMAEPETE) until
 * none is left.
 */
public class Monitor {
	static Logger logger = Logger.getLogger(Monitor.class);

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Uso: Monitor <carpeta conf> <empresa> [IDDT]");
			return;
		}
		Config.init(args[0], args[1]);
		if (args.length > 2) {
			try {
				firmaDTE(args[2]);
			} catch (Exception e) {
				logger.error("Exception", e);
			}
			return;
		}
		if (!Config.lock()) {
			System.out.println("Otra instancia del monitor esta en ejecucion");
			return;
		}
		SII sii = new SII();
		sii.init();
		leeCorreo("SII", "mail");
		leeCorreo("REC", "mail.intercambio");
		HashSet atendidas = new HashSet();
		String[] pet = Database.getNextPeticion();
		while (pet[0] != null && atendidas.add(pet[0])) {
			try {
				procesa(sii, pet[0], Integer.parseInt(pet[1].trim()), pet[2]);
			} catch (Exception e) {
				logger.error("Exception", e);
			}
			pet = Database.getNextPeticion();
		}
	}

	/**
	 * Stamps the document's TED with its CAF key, signs it and stores it with its barcode.
	 */
	static void firmaDTE(String iddt) throws Exception {
		String[] dt = Database.getDT(iddt);
		DTE dte = new DTE(dt[1]);
		TED ted = dte.getTED();
		ted.sign(Database.getCAFSK(ted.get("RE"), ted.get("TD"), ted.get("D")));
		dte.setTED(ted);
		dte.sign();
		Barcode b = ted.getBarcode();
		Database.saveDTE(iddt, dte.toString(), b.toString(), dt[2], dt[3], dt[4], dt[5]);
	}

	/**
	 * Reads one mailbox under its lease: tipo SII (the tax service's results) or REC (partners).
	 */
	static void leeCorreo(String tipo, String prefijo) {
		String host = Util.getParamConfig(prefijo + ".host");
		if (host == null || host.equals("")) return;
		Database.checkTableMail(Config.empresa, tipo);
		if (!Database.readMail(Config.empresa, Config.getInstanciaConf(), tipo)) return;
		try {
			String user = Util.getParamConfig(prefijo + ".user");
			String pass = Util.getParamConfig(prefijo + ".pass");
			String type = Util.getParamConfig(prefijo + ".type");
			if (tipo.equals("SII")) Mail.main(host, user, pass, type);
			else MailIntercambio.main(host, user, pass, type);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		Database.freeMail(Config.empresa, Config.getInstanciaConf(), tipo);
	}

	static void procesa(SII sii, String idpet, int kopet, String idpetr) throws Exception {
		logger.info("Peticion " + idpet + " KOPET=" + kopet);
		if (kopet == 70) consultaDTERecibido(sii, idpet);
		else if (kopet >= 71 && kopet <= 73) enviaRespuesta(idpet, kopet);
		else if (kopet == 80) reenvioCorreo(sii, idpet);
		else if (kopet == 81) enviaReceptor(idpet);
		else enviaSobre(sii, idpet, kopet, idpetr);
	}

	/**
	 * The Sobre for a request, from the values its getPeticion* query gives.
	 */
	static Sobre sobre(int kopet, Hashtable h) {
		return Factory.getSobre(kopet, (String) h.get("RUTEMI"), (String) h.get("RUTENVI"), (String) h.get("RUTRECEP"),
				(String) h.get("FRESOL"), (String) h.get("NRESOL"), (Vector) h.get("XML"));
	}

	/**
	 * Signs and uploads an envelope (KOPET 10-14, 110, 111), a book (20-24) or a cession (50);
	 * a failed upload is left for a retry, and the alert mail goes out when the retries are used up.
	 */
	static void enviaSobre(SII sii, String idpet, int kopet, String idpetr) {
		Hashtable h = (kopet >= 20 && kopet <= 24) || kopet == 50 ? Database.getPeticionSobre(idpet) : Database.getPeticion(idpet);
		Sobre s = sobre(kopet, h);
		s.sign();
		int idsobe = Database.saveSetDTE(idpet, s.toString());
		String token = sii.getToken((String) h.get("RUTEMI"));
		String nombre = "ENVIO_" + idsobe + ".xml";
		String resp = kopet == 50 ? sii.uploadFileAEC(token, s.toString(), nombre) : sii.uploadFile(token, s.toString(), nombre);
		Database.saveResp(idpet, "" + idsobe, "-1", "Error al enviar al SII", resp, "SII_UPLOAD");
		if (resp == null || !"0".equals(Util.get(resp, "STATUS"))) {
			if (Database.saveReintento(idpetr, idpet, "-1")) EnvioEmail.postMail(s.toString());
		} else if (idpetr != null) {
			Database.saveReintento(idpetr, idpet, "0");
		}
	}

	/**
	 * Asks the tax service about a received document; once every document of its envelope has an
	 * answer, the RespuestaDTE is built, signed and queued for mail (KOPET 71).
	 */
	static void consultaDTERecibido(SII sii, String idpet) throws Exception {
		Hashtable h = Database.getPeticionReceptor(idpet);
		String xml = (String) ((Vector) h.get("XML")).elementAt(0);
		String rut = (String) Database.getConfigP().get("RUT");
		String emisor = Util.get(xml, "RUTEmisor");
		String resp = sii.getEstadoDTEReceptor(sii.getToken(rut), xml, emisor, rut);
		if (resp == null || resp.equals("")) return;
		Database.updateDTERec(idpet, "DOK".equals(Util.get(resp, "ESTADO")) ? "0" : "1", Util.get(resp, "GLOSA"));
		int idsre = Database.getIdSobreRec(idpet);
		if (Database.allDTERec(idsre)) {
			RespEnvio re = new RespEnvio();
			re.generaRespuesta(idsre);
			re.sign();
			Database.savePeticion(71, 0, Config.empresa, 0, 0,
					Database.saveRespFull(idsre, Database.getEmailEmpresa(emisor), re.toString()), "");
		}
	}

	/**
	 * Mails a response (KOPET 71-73) to the emitter of the documents it answers.
	 */
	static void enviaRespuesta(String idpet, int kopet) {
		Hashtable h = Database.getPeticionCorreo(idpet);
		Sobre s = sobre(kopet, h);
		s.sign();
		String xml = s.toString();
		String rut = Util.get(xml, "RutRecibe");
		String estado = "0";
		String glosa = "Correo enviado";
		try {
			EnvioEmailEmisor.postMail(xml, null, Database.getEmailEmpresa(rut), Database.getNombreEmpresa(rut));
		} catch (Exception e) {
			logger.error("Exception", e);
			estado = "-1";
			glosa = e.getMessage();
		}
		Database.saveRespCorreo("" + Database.getIdCorreo(idpet), xml, estado, glosa);
	}

	/**
	 * Asks the tax service to mail an upload's result again (KOPET 80).
	 */
	static void reenvioCorreo(SII sii, String idpet) {
		Hashtable h = Database.getPeticionReenvio(idpet);
		String rut = (String) h.get("RUTEMI");
		String resp = sii.getDTECorreo(sii.getToken(rut), rut, (String) h.get("IDENVIO"));
		Database.saveRespReenvioCorreo(Integer.parseInt(idpet), resp == null || resp.equals("") ? -1 : 0, resp);
	}

	/**
	 * Mails an issued document to its receiver in a signed EnvioDTE (KOPET 81).
	 */
	static void enviaReceptor(String idpet) {
		Hashtable h = Database.getPeticionEmisor(idpet);
		Hashtable c = Database.getConfigP();
		Vector xmls = (Vector) h.get("XML");
		SetDTE s = new SetDTE((String) c.get("RUT"), (String) c.get("FIRMAELEC"), Util.get((String) xmls.elementAt(0), "RUTRecep"),
				(String) c.get("FECHRESOL"), (String) c.get("NRORESOL"), xmls);
		s.sign();
		int estado = 0;
		String glosa = "Correo enviado";
		try {
			EnvioEmailReceptor.postMail(s.toString(), idpet);
		} catch (Exception e) {
			logger.error("Exception", e);
			estado = -1;
			glosa = e.getMessage();
		}
		Database.saveRespReenvioCorreo(Integer.parseInt(idpet), estado, glosa);
	}
}
