/*
 * Builds and checks XML digital signatures for tax documents. sign parses the XML, optionally
 * writes a timestamp into a date element, and adds an RSA signature whose reference is the element
 * carrying the given tag's ID attribute. The key, certificate and passwords come from the
 * company's dtekeystore.jks under alias "test". The signed document is returned as canonical text.
 * verify checks the last Signature element in a document using the public key from its KeyInfo,
 * and getCert loads just the certificate.
 */
package cl.random.dte.sign;

import cl.random.dte.util.Config;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import iaik.security.provider.IAIK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmldSig{
	static Logger logger = Logger.getLogger(XmldSig.class);
 static{
  IAIK.addAsProvider(true);
 }
 /**
  * The timestamp, if requested, goes into the first tagDate element.
  */
 public static String sign(String boleta, String tag, String tagDate){
 	return sign(boleta, tag, tagDate, 0);
 }
 public static String sign(String boleta, String tag, String tagDate, int index){
  try{
  	// An empty prefix makes the Signature elements appear without a namespace prefix.
  	Constants.setSignatureSpecNSprefix("");
  	IAIK.addAsProvider(true);
  	logger.info("0000000");
  String keyStoreType = "JKS";
  String keyStoreFile = Config.getRandomConfEmpresa()+"/dtekeystore.jks";
  String keyStorePassword = Util.getParamConfig("dte.keystore.pass");
  String privateKeyAlias = "test";
  String privateKeyPassword = Util.getParamConfig("dte.keystore.key.pass");

  String certificateAlias = "test";


  KeyStore ks = KeyStore.getInstance(keyStoreType);
  FileInputStream fis = new FileInputStream(keyStoreFile);
  logger.info("11111111");
  ks.load(fis,keyStorePassword.toCharArray());
  fis.close();
  PrivateKey privateKey =(PrivateKey)ks.getKey(privateKeyAlias,privateKeyPassword.toCharArray());
  System.out.println("XmldSig1");
  logger.info("22222222");
  // The XML is read as ISO-8859-1 bytes, and the parser then decodes them by the document's own
  // declaration.
  ByteArrayInputStream bais = new ByteArrayInputStream(boleta.getBytes("ISO-8859-1"));
  System.out.println("tamanno String="+boleta.length());
  System.out.println("tamanno Bytes="+boleta.getBytes().length);
  System.out.println("XmldSig2");
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  System.out.println("XmldSig2.1");
   dbf.setNamespaceAware(true);
   // Do not resolve external entities from the incoming document
   dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
   dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   DocumentBuilder db = dbf.newDocumentBuilder();
   logger.info("33333333");
   System.out.println("XmldSig2.2");
   Document doc = db.parse(bais);

  System.out.println("XmldSig3");
  // The signature uses RSA with SHA-1 and an empty base URI.
  XMLSignature sig=new XMLSignature(doc, "", org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_RSA);
  // The Signature element becomes the last child of the root element.
  doc.getDocumentElement().appendChild(sig.getElement());
  // Only the first element with the tag is used. If there is none, the cast result is null, and
  // the NullPointerException ends in the catch that returns null.
  String uri = ((Element) doc.getElementsByTagName(tag).item(0)).getAttribute("ID");
  logger.info("44444444");
  // The timestamp is appended before signing, so it is covered by the digest when the date element
  // lies inside the referenced element.
  if (tagDate != null){
  	Element fecha = (Element) doc.getElementsByTagName(tagDate).item(index);
	Now now=new Now();
  	String date=now.getCurrentDate();
  	// The format is "2010-01-02 13:48:01" → "2010-01-02T13:48:01", in the fixed GMT-4 zone from
  	// Now.
  	String dateXMLSig=date.substring(0,10)+"T"+date.substring(11,19);
  	fecha.appendChild(doc.createTextNode(dateXMLSig));
  }
  // The reference points to that one ID with a SHA-1 digest and no transforms.
  sig.addDocument("#"+uri, null, Constants.ALGO_ID_DIGEST_SHA1);

  Certificate cert = ks.getCertificate(certificateAlias);

  

  X509Certificate xcert = (X509Certificate)cert;
  logger.info("55555555");
    // Both the bare public key and the certificate are put in KeyInfo; verify later takes the key
    // from there.
    sig.addKeyInfo(xcert.getPublicKey());
    sig.addKeyInfo(xcert);
    

    logger.info("Antes de signature.sign");
    sig.sign(privateKey);
    logger.info("Despues de signature.sign");
    System.out.println("XmldSig4");
    ByteArrayOutputStream bao=new ByteArrayOutputStream();
    XMLUtils.outputDOMc14nWithComments(doc, bao);
    // The output is decoded as UTF-8. The ISO-8859-1 round trip then leaves characters up to
    // U+00FF unchanged and turns any others into '?'.
    String temp=bao.toString("UTF-8");
    temp=new String(temp.getBytes("ISO-8859-1"), "ISO-8859-1");
    System.out.println("XmldSig5");
    return temp;
  }catch(Exception e){
  	logger.error("Exception", e);
    // Any failure, such as a missing keystore, a wrong password or a bad tag, yields null instead
    // of an exception.
    return null;
  }
 }
 /**
  * Only the last ds:Signature found anywhere in the document is checked. The result is false when
  * there is no KeyInfo, no X509 certificate or no public key. Otherwise it is the result of
  * checkSignatureValue.
  */
 public static boolean verify(Document documento) throws Exception{
  XMLSignature firma;
  Element nsEl = XMLUtils.createDSctx(documento, "ds", "http://www.w3.org/2000/09/xmldsig#");
  NodeList list = XPathAPI.selectNodeList(documento, "//ds:Signature", nsEl);
  // Checks the last signature in the document
  Element sigElement = (Element) list.item(list.getLength()-1);
  firma=new XMLSignature(sigElement,"");
  KeyInfo ki=firma.getKeyInfo();
  if (ki != null){
    if (ki.containsX509Data()){
    }
    if(firma.getKeyInfo().getX509Certificate()!=null){
    	PublicKey key=firma.getKeyInfo().getPublicKey();
    	boolean valida=firma.checkSignatureValue(key);
    	logger.debug("The XML signature in file is "+(valida? "valid (good)": "invalid !!!!! (bad)") );
    	// The value is checked a second time; this second result is the one returned.
    	if(key!=null) return firma.checkSignatureValue(key);
    	else{
    		logger.debug("Did not find a public key, so I can't check the signature");
    		return false;
    	}
    }
    else logger.debug("nothing");
    return false;
  }
  logger.debug("Did not find a KeyInfo");
  return false;
 }
 /**
  * The element is deep-copied under a throwaway root so that the XPath search in verify(Document)
  * can find its Signature; the caller's tree is not changed.
  */
 public static boolean verify(Element boleta) throws Exception{
 	Document temp=Util.generaDOM("<nada></nada>");
  	Element e=(Element)temp.getFirstChild();
  	e.appendChild(temp.importNode(boleta,true));
 	return verify(temp);
 }
 /**
  * Loads the same keystore as sign and returns the certificate under alias "test", or null on any
  * failure.
  */
 public static X509Certificate getCert(){
 	try{
 	  	Constants.setSignatureSpecNSprefix("");
 	  	IAIK.addAsProvider(true);
		String keyStoreType = "JKS";
		
		String keyStoreFile = Config.getRandomConfEmpresa()+"/dtekeystore.jks";
		String keyStorePassword = Util.getParamConfig("dte.keystore.pass");
		String privateKeyAlias = "test";
		String privateKeyPassword = Util.getParamConfig("dte.keystore.key.pass");
		String certificateAlias = "test";
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
			ks.load(fis,keyStorePassword.toCharArray());
		}
		return (X509Certificate)ks.getCertificate(certificateAlias);
	  }catch(Exception e){
	  	logger.error("Exception",	 e);
		return null;
	  }
 }
 /**
  * The same as getCert(), but with the keystore path given by the caller.
  */
 public static X509Certificate getCert(String file){
 	try{
 	  	Constants.setSignatureSpecNSprefix("");
 	  	IAIK.addAsProvider(true);
		String keyStoreType = "JKS";
		
		String keyStoreFile = file;
		String keyStorePassword = Util.getParamConfig("dte.keystore.pass");
		String privateKeyAlias = "test";
		String privateKeyPassword = Util.getParamConfig("dte.keystore.key.pass");
		String certificateAlias = "test";
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
			ks.load(fis,keyStorePassword.toCharArray());
		}
		return (X509Certificate)ks.getCertificate(certificateAlias);
	  }catch(Exception e){
	  	logger.error("Exception",	 e);
		return null;
	  }
 }
}
