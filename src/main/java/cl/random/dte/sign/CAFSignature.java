/*
 * Produces Base64 SHA1withRSA signatures over a message with an RSA private key given as text,
 * using the IAIK provider. sign2 expects the key as bare Base64, while sign expects PEM-style text
 * and first strips its header and footer with getData. Each method returns null and logs when any
 * step fails.
 */
package cl.random.dte.sign;

import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.utils.Util;

import java.security.Signature;

import org.apache.log4j.Logger;

public class CAFSignature{
  static Logger logger = Logger.getLogger(CAFSignature.class);
  public static String sign2(String msg, String clave){
  	  try{
  	  	// Registers IAIK as a security provider so that its RSAPrivateKey parser and SHA1withRSA
  	  	// implementation are available.
  	  	IAIK.addAsProvider(true);
      	RSAPrivateKey privateKey = RSAPrivateKey.parse(Util.Base64Decode(clave.getBytes()));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        // The message is signed as ISO-8859-1 bytes; characters outside that charset become '?'
        // and are signed as such.
        signature.update(msg.getBytes("ISO-8859-1"));
        byte[] bytes = signature.sign();
        return new String(Util.Base64Encode(bytes));
      }catch(Exception e){
      	logger.error("Exception", e);
      	e.printStackTrace();
      	return null;
      }
  }
  public static String sign(String msg, String clave){
  	  try{
  	  	IAIK.addAsProvider(true);
  	  	logger.info("0000000");
      	// getData removes the header and footer lines before Base64 decoding.
      	RSAPrivateKey privateKey = RSAPrivateKey.parse(Util.Base64Decode(getData(clave).getBytes()));
        logger.info("1111111");
      	Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        logger.info("2222222");
        signature.update(msg.getBytes("ISO-8859-1"));
        logger.info("Antes de signature.sign");
        byte[] bytes = signature.sign();
        logger.info("Despues de signature.sign");
        return new String(Util.Base64Encode(bytes));
      }catch(Exception e){
      	logger.error("Exception", e);
      	e.printStackTrace();
      	return null;
      }
  }
  // Strips the PEM header line and the trailing "---" footer, leaving the Base64 body
  static String getData(String clave){
  	int startPos = clave.indexOf(0x0A)+1;
  	String partialClave = clave.substring(startPos);
  	// Subtracting one also drops the character just before the "---" footer, the line break that
  	// ends the body.
  	int endPos = partialClave.indexOf("---")-1;
  	return partialClave.substring(0,endPos);
  }
}
