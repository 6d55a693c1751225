/*
 * Makes and checks enveloped XML signatures with the Apache XML security library. sign loads
 * dtekeystore.jks from the working directory and parses the input as ISO-8859-1. It appends an
 * RSA-SHA1 Signature to the root that references, through its ID attribute, the first element
 * named tagNode, optionally timestamping another element first. It returns the canonical result,
 * or null on failure. verify checks a document's last Signature against the key in that
 * signature's own KeyInfo; the Element overload first copies the element under a throwaway root.
 * getCert reads the certificate from the same keystore entry.
 */
package cl.random.dte.sign;

import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import iaik.security.provider.IAIK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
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

public class XmldSig {

  static Logger logger = Logger.getLogger(XmldSig.class);
  
  public static String sign(String xml, String tagNode, String updateTag){
    try {

            // An empty prefix leaves Signature elements unprefixed. The setting is global to the
            // library, so it affects every later signature in the JVM.
            Constants.setSignatureSpecNSprefix("");
      IAIK.addAsProvider(true);

      String KEYSTORE_TYPE = "JKS";
      String KEYSTORE_NAME = "dtekeystore.jks";
      String password = "<keystore-password>";
      String alias = "test";
      String privateKeyPass = "<keystore-password>";
      String aliasPublicCertificate = "test";

      KeyStore ks = KeyStore.getInstance (KEYSTORE_TYPE);

      try (InputStream in = new FileInputStream(KEYSTORE_NAME)) {
        ks.load(in, password.toCharArray());
      }
      // This is null if the alias has no key; sign then fails and the method returns null.
      PrivateKey privateKey = (PrivateKey) ks.getKey(alias, privateKeyPass.toCharArray());
      
      System.out.println("XmldSig1");

      // The text is encoded as ISO-8859-1 before parsing, so characters outside that charset
      // become '?'.
      InputStream is = new ByteArrayInputStream(xml.getBytes("ISO-8859-1"));
      
      System.out.println("tamanno String="+xml.length());
      System.out.println("tamanno Bytes="+xml.getBytes().length);

	  System.out.println("XmldSig2");
      
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      System.out.println("XmldSig2.1");
      
      dbf.setNamespaceAware(true);
      // External entities are off, so the parser fetches nothing that the input refers to.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
      DocumentBuilder builder = dbf.newDocumentBuilder();
      System.out.println("XmldSig2.2");
      Document doc = builder.parse(is);
      
      System.out.println("XmldSig3");

      XMLSignature sig =
        new XMLSignature(doc, "", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

      // Appending to the root makes the signature enveloped and places it last; verify checks the
      // last Signature found.
      doc.getDocumentElement().appendChild(sig.getElement());

      // tag a firmar se obtiene el ID
      // ============
      Element tagElement  = (Element)(doc.getElementsByTagName(tagNode)).item(0);
      // The first element named tagNode supplies the reference: ID "DOC1" becomes "#DOC1". If
      // there is no such element, this throws, and sign logs the error and returns null.
      String id = tagElement.getAttribute("ID");
      
      // si viene algun tag que actualizar con la fecha se actualiza
      if(updateTag!=null){
    	  Element tagFecha = (Element)(doc.getElementsByTagName(updateTag)).item(0);
    	  String fecha = new Now().getCurrentDate();
    	  // getCurrentDate gives yyyy-MM-dd HH:mm:ss. Characters 0-9 (the date) and 11-18 (the
    	  // time) are joined with a T. The stamp is added before sign so the digest covers it.
    	  tagFecha.appendChild(doc.createTextNode(fecha.substring(0, 10)+"T"+fecha.substring(11, 19)));
      }
      
      sig.addDocument("#"+id, null,  "http://www.w3.org/2000/09/xmldsig#sha1");

      X509Certificate publicCert = (X509Certificate)ks.getCertificate(aliasPublicCertificate);
      // Both the public key and the certificate go into KeyInfo, where verify later finds them.
      sig.addKeyInfo(publicCert.getPublicKey());
      sig.addKeyInfo(publicCert);
      sig.sign(privateKey);

      System.out.println("XmldSig4");
              
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Canonical XML is written as UTF-8, hence the UTF-8 decode; comments are kept.
      XMLUtils.outputDOMc14nWithComments(doc, baos);
      String xmlCanonico = baos.toString("UTF-8");
      
      // The ISO-8859-1 round trip turns characters outside that charset into '?' and leaves the
      // rest unchanged.
      String xmlSalida = new String(xmlCanonico.getBytes("ISO-8859-1"), "ISO-8859-1");
        System.out.println("XmldSig5");
      return xmlSalida;

    } catch (Exception e) {
    	logger.error("Exception",e);
    }
    return null;
  }



  /**
   * With no Signature in the document, nl.item(-1) gives null.
   */
  public static boolean verify(Document doc) throws Exception {
    Element nscontext = XMLUtils.createDSctx(doc, "ds", Constants.SignatureSpecNS);
    NodeList nl = XPathAPI.selectNodeList(doc, "//ds:Signature", nscontext);

    // se verifica la ultima firma del documento
    Element sigElement = (Element) (nl.item(nl.getLength() -1));
    XMLSignature sig = new XMLSignature(sigElement, "");
    KeyInfo ki = sig.getKeyInfo();

    if (ki != null) {
      ki.containsX509Data();
      // The signature is checked only when KeyInfo holds an X.509 certificate. The key comes from
      // the signature's own KeyInfo.
      if (sig.getKeyInfo().getX509Certificate() != null){
        PublicKey pk = sig.getKeyInfo().getPublicKey();
        // checkSignatureValue runs once for this log line and again for the return value.
        logger.debug("The XML signature in file lala is " + (sig.checkSignatureValue(pk)?"valid (good)":"invalid !!!!! (bad)"));
        if(pk != null)
          return sig.checkSignatureValue(pk);
        else
          logger.debug("Did not find a public key, so I can't check the signature");
      }
      else logger.debug("nothing");
    } else {
      logger.debug("Did not find a KeyInfo");
    }
    return false;
  }
  
  public static boolean verify(Element el) throws Exception {
	  // The element is deep-copied under a dummy root so the document form can search it. Nodes
	  // outside the element are not copied.
	  Document doc 	= Util.generaDOM("<nada></nada>");
	  Element elClon = (Element)doc.importNode(el, true);
	  ((Element)doc.getFirstChild()).appendChild(elClon);
	  return verify(doc);
  }
  

  /**
   * Uses the same keystore and alias as sign, and returns null after logging any failure.
   */
  public static X509Certificate getCert(){
      try {
          
          Constants.setSignatureSpecNSprefix("");
          IAIK.addAsProvider(true);

          String KEYSTORE_TYPE = "JKS";
          String KEYSTORE_NAME = "dtekeystore.jks";
          String password = "<keystore-password>";
          String alias = "test";
          String privateKeyPass = "<keystore-password>";
          String aliasPublicCertificate = "test";

          KeyStore ks = KeyStore.getInstance (KEYSTORE_TYPE);

          try (InputStream in = new FileInputStream(KEYSTORE_NAME)) {
            ks.load(in, password.toCharArray());
          }
          return (X509Certificate)ks.getCertificate(aliasPublicCertificate);
      } catch (Exception e) {
      	logger.error("Exception",e);
      }
      return null;
  }
  
  
	    
	    

}
