/*
 * Stand-in for the tax service (SII): its web services (seed, token, document status, mail
 * resend) and its upload pages, over HTTPS on this machine. Every answer is computed from the
 * requests it has seen: seeds, tokens and track ids it issued, and the documents it was sent.
 * Uploads are read as multipart/form-data with the boundary their Content-Type names; answers go
 * out gzip-compressed to a client that accepts gzip.
 *
 *   java -cp <classpath> standin.SiiServer <port> [key store]
 *
 * The key store (default sii-standin.jks, alias sii, password standin) holds the server's key
 * pair for localhost; it is made with keytool when missing. Clients trust it by pointing
 * javax.net.ssl.trustStore at the same file (javax.net.ssl.trustStorePassword=standin).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiiServer implements HttpHandler {
	public static final String ALIAS = "sii", PASS = "standin";
	static final String NS = "xmlns:SII=\"http://www.sii.cl/XMLSchema\"";

	private final SecureRandom random = new SecureRandom();
	private final Set<String> seeds = new HashSet<>(), tokens = new HashSet<>();
	/** Track id of each upload, and the documents it held: "rut-dv|type|folio|amount". */
	private final Map<String, List<String>> uploads = new HashMap<>();

	public static void main(String[] args) throws Exception {
		HttpsServer s = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "sii-standin.jks"));
		System.out.println("SII stand-in on https://localhost:" + s.getAddress().getPort());
	}

	/** Starts the stand-in on the loopback address (port 0: a free one), making jks when missing. */
	public static HttpsServer start(int port, File jks) throws Exception {
		Keytool.keyPair(jks, ALIAS, PASS, "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(jks)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new SiiServer());
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String answer, type = "text/xml; charset=utf-8";
		int code = 200;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ex.getRequestURI().getPath().startsWith("/cgi_")) {
				answer = upload(new String(body, StandardCharsets.ISO_8859_1), ex.getRequestHeaders().getFirst("Content-Type"),
						ex.getRequestHeaders().getFirst("Cookie"));
				type = "text/html";
			} else {
				answer = soap(parse(body));
			}
		} catch (Exception e) {
			code = 500;
			answer = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape("" + e)
					+ "</faultstring></soapenv:Fault>");
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
			java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
			try (java.util.zip.GZIPOutputStream g = new java.util.zip.GZIPOutputStream(z)) {
				g.write(out);
			}
			out = z.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** An RPC call: the operation is the first element in Body, its child elements the arguments. */
	String soap(Document req) throws Exception {
		Element body = (Element) req.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		Element op = firstElement(body.getFirstChild());
		List<String> a = new ArrayList<>();
		for (Element e = firstElement(op.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
			a.add(e.getTextContent());
		String name = op.getLocalName(), result;
		switch (name) {
		case "getSeed":
			String seed = number(12);
			seeds.add(seed);
			result = respuesta("<SII:RESP_BODY><SEMILLA>" + seed + "</SEMILLA></SII:RESP_BODY>", "00", null);
			break;
		case "getToken":
			result = token(a.get(0));
			break;
		case "getEstDte": // rutConsultante, dv, rutCompania, dv, rutReceptor, dv, tipo, folio, fecha, monto, token
			result = estado(a.get(2) + "-" + a.get(3), a.get(6), a.get(7), a.get(9), a.get(10));
			break;
		case "getEstDteAv": // rutEmpresa, dv, rutReceptor, dv, tipo, folio, fecha, monto, firma, token
			result = estado(a.get(0) + "-" + a.get(1), a.get(4), a.get(5), a.get(7), a.get(9));
			break;
		case "reenvioCorreo": // token, rut, dv, track id
			if (!tokens.contains(a.get(0))) result = respuesta("", "-1", "Token no valido");
			else if (!uploads.containsKey(a.get(3))) result = respuesta("", "-2", "Envio " + a.get(3) + " no existe");
			else result = respuesta("", "0", "Correo del envio " + a.get(3) + " reenviado a " + a.get(1) + "-" + a.get(2));
			break;
		default:
			throw new IllegalArgumentException("no operation " + name);
		}
		String ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI();
		return envelope("<ns1:" + name + "Response xmlns:ns1=\"" + ns + "\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<" + name + "Return xsi:type=\"xsd:string\">" + escape(result) + "</" + name + "Return></ns1:" + name + "Response>");
	}

	/** A token for a signed getToken document whose seed was issued here and not used yet. */
	String token(String signed) {
		String seed;
		try {
			Document doc = parse(signed.getBytes(StandardCharsets.UTF_8));
			seed = doc.getElementsByTagName("Semilla").item(0).getTextContent().trim();
			if (!verify(doc)) return respuesta("", "-3", "Firma no valida");
		} catch (Exception e) {
			return respuesta("", "-2", "Documento no valido: " + e.getMessage());
		}
		if (!seeds.remove(seed)) return respuesta("", "-1", "Semilla no valida o ya usada");
		String token = number(8) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
		tokens.add(token);
		return respuesta("<SII:RESP_BODY><TOKEN>" + token + "</TOKEN></SII:RESP_BODY>", "00", "Token Creado");
	}

	/** Checks the document's XML signature with the public key in its KeyInfo. */
	static boolean verify(Document doc) throws Exception {
		NodeList ids = doc.getElementsByTagName("*");
		for (int i = 0; i < ids.getLength(); i++)
			if (((Element) ids.item(i)).hasAttribute("ID")) ((Element) ids.item(i)).setIdAttribute("ID", true);
		Node sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		if (sig == null) return false;
		KeySelector keyValue = new KeySelector() {
			public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws javax.xml.crypto.KeySelectorException {
				for (Object o : ki.getContent())
					if (o instanceof KeyValue) try {
						Key k = ((KeyValue) o).getPublicKey();
						return () -> k;
					} catch (java.security.KeyException e) {
						throw new javax.xml.crypto.KeySelectorException(e);
					}
				throw new javax.xml.crypto.KeySelectorException("no KeyValue");
			}
		};
		DOMValidateContext ctx = new DOMValidateContext(keyValue, sig);
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the program signs with SHA-1
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}

	/** The multipart upload of an envelope, with the token in the TOKEN cookie. */
	String upload(String body, String contentType, String cookie) {
		Map<String, String> parts = new HashMap<>();
		String file = "";
		java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)").matcher("" + contentType);
		if (!boundary.find()) throw new IllegalArgumentException("multipart/form-data sin boundary: " + contentType);
		String delimiter = "--" + boundary.group(1);
		for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end), value = part.substring(end + 4);
			String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
			parts.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			if (head.contains("filename=\"")) file = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
		}
		String token = "";
		for (String c : (cookie == null ? "" : cookie).split(";"))
			if (c.trim().startsWith("TOKEN=")) token = c.trim().substring(6);
		String status = "0", trackId = null;
		List<String> docs = new ArrayList<>();
		if (!tokens.contains(token)) status = "5"; // this stand-in's codes: 5 token, 6 file
		else try {
			Document sobre = parse(parts.getOrDefault("archivo", "").trim().getBytes(StandardCharsets.ISO_8859_1));
			NodeList ds = sobre.getElementsByTagNameNS("*", "Documento");
			for (int i = 0; i < ds.getLength(); i++) {
				Element d = (Element) ds.item(i);
				docs.add(text(d, "RUTEmisor") + "|" + text(d, "TipoDTE") + "|" + text(d, "Folio") + "|" + text(d, "MntTotal"));
			}
		} catch (Exception e) {
			status = "6";
		}
		if (status.equals("0")) {
			do trackId = number(10); while (uploads.containsKey(trackId));
			uploads.put(trackId, docs);
		}
		return "<?xml version=\"1.0\"?>\n<RECEPCIONDTE>\n<RUTSENDER>" + parts.get("rutSender") + "-" + parts.get("dvSender")
				+ "</RUTSENDER>\n<RUTCOMPANY>" + parts.get("rutCompany") + "-" + parts.get("dvCompany") + "</RUTCOMPANY>\n<FILE>"
				+ escape(file) + "</FILE>\n<TIMESTAMP>" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())
				+ "</TIMESTAMP>\n<STATUS>" + status + "</STATUS>\n" + (trackId == null ? "" : "<TRACKID>" + trackId + "</TRACKID>\n")
				+ "</RECEPCIONDTE>\n";
	}

	/** DOK when an upload held a document from that emitter with that type, folio and amount. */
	String estado(String emisor, String tipo, String folio, String monto, String token) {
		if (!tokens.contains(token)) return respuesta("", "TKN", "Token no valido");
		String key = emisor + "|" + tipo + "|" + folio + "|" + monto;
		for (Map.Entry<String, List<String>> u : uploads.entrySet())
			if (u.getValue().contains(key))
				return respuesta("", "DOK", "Documento Recibido por el SII. Datos Coinciden (envio " + u.getKey() + ")");
		for (List<String> docs : uploads.values())
			for (String d : docs)
				if (d.startsWith(emisor + "|" + tipo + "|" + folio + "|"))
					return respuesta("", "DNK", "Documento Recibido por el SII pero Datos No Coinciden");
		return respuesta("", "FAU", "Documento No Recibido por el SII");
	}

	static String respuesta(String body, String estado, String glosa) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SII:RESPUESTA " + NS + ">" + body + "<SII:RESP_HDR><ESTADO>" + estado
				+ "</ESTADO>" + (glosa == null ? "" : "<GLOSA>" + escape(glosa) + "</GLOSA>") + "</SII:RESP_HDR></SII:RESPUESTA>";
	}

	static String envelope(String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body>" + content + "</soapenv:Body></soapenv:Envelope>";
	}

	String number(int digits) {
		StringBuilder s = new StringBuilder().append(1 + random.nextInt(9));
		while (s.length() < digits) s.append(random.nextInt(10));
		return s.toString();
	}

	static String text(Element e, String tag) {
		Node n = e.getElementsByTagNameNS("*", tag).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
		return (Element) n;
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
