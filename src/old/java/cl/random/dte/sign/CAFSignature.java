/*
 * Signs a string with SHA1withRSA using an RSA private key given as PEM-style text and returns the
 * signature in Base64, or null after logging any failure. getData strips the key's header line and
 * "---" footer so sign can Base64-decode the body.
 */
package cl.random.dte.sign;

import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.utils.Util;

import java.security.Signature;

import org.apache.log4j.Logger;

public class CAFSignature {
	
	static Logger logger = Logger.getLogger(CAFSignature.class);

	public static String sign(String data, String privateKey){
	
		try {
		  		IAIK.addAsProvider(true);
		  		RSAPrivateKey rsaPK = RSAPrivateKey.parse (Util.Base64Decode( getData(privateKey).getBytes()));
		  		Signature signature = Signature.getInstance("SHA1withRSA");
		  		signature.initSign (rsaPK);
		  		signature.update(data.getBytes("ISO-8859-1"));
		  		byte[] firma = signature.sign();
		  		
		  		return new String(Util.Base64Encode(firma));
		
		} catch (Exception e) {
			logger.error("Exception",e);
		}
		return null;
		
	}
	
	// quita la primera linea y el pie que empieza con "---"
	static String getData(String entrada){
		int posSalto = entrada.indexOf('\n');
		String salida= entrada.substring(posSalto+1);
		posSalto = salida.indexOf("---");
		// Stops one character before "---", dropping the newline before the footer. Text without
		// "---" makes substring throw.
		salida = salida.substring(0, posSalto-1);
		return salida;
		
	}
	
	    
	    
}
