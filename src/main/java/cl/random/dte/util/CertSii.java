/*
 * Holds one X.509 certificate, either given through setCert or decoded from Base64 text by parse,
 * and reads a RUT string out of its subject alternative names. parse or setCert must run before
 * getRut; otherwise cert is null and getRut prints the exception and returns null. Both methods
 * print progress and catch exceptions instead of throwing.
 */
package cl.random.dte.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.GeneralName;

import java.util.Base64;

public class CertSii {
	
	X509Certificate cert;
	
	public void setCert(X509Certificate cert){
		this.cert=cert;
	}
	
	public void parse(String cEnBytes){
		
		try {
			// The MIME decoder skips characters outside the Base64 alphabet, so text wrapped over
			// several lines still decodes.
			byte[] bCert =  Base64.getMimeDecoder().decode(cEnBytes);
			ByteArrayInputStream is = new ByteArrayInputStream(bCert);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			Collection c = cf.generateCertificates(is);
			Iterator i = c.iterator();
			// When the data holds several certificates, each one is printed and the last one is
			// kept in cert.
			while (i.hasNext()) {
				cert = (X509Certificate)i.next();
				System.out.println(cert);
			}
		} catch (Exception ex) {
			// On a decode or parse failure, cert keeps whatever value it had before.
			ex.printStackTrace();
		}
    	
    }
	
	public String getRut(){
		
		try{
			// el RUT viene como otherName en los nombres alternativos del sujeto
		    Collection c = cert.getSubjectAlternativeNames();
		    Iterator it = c.iterator();
		    System.out.println("Total="+c.size());
		    while (it.hasNext()) {
		        // Each entry is a list holding the name type number and then the value; for
		        // otherName the value is DER-encoded bytes.
		        List list = (List) it.next();
		        Integer num = (Integer) list.get(0);
		        
		        System.out.println("Revisando...");
		        if (num.intValue() == GeneralName.otherName) {
		            Object val = list.get(1);
		      	    ASN1InputStream aIn = null;
		    		aIn = new ASN1InputStream((byte[])val);
		    		DERSequence seq = null;
		    		DERString s = null;
		    		DEROctetString o = null;
		    		DERObject derO = null;
		    		String sRUT = "";
		    		DERObjectIdentifier oIdf = null;
		    		// The otherName is read as a sequence of an OID followed by a tagged value
		    		// that wraps one more tagged layer, so two getObject calls unwrap it down to
		    		// the string.
		    		seq 			= (DERSequence)aIn.readObject();
		    		aIn.close();
		    		Enumeration en 	= seq.getObjects();
		    		oIdf = (DERObjectIdentifier)en.nextElement();
		    		derO = ((ASN1TaggedObject)en.nextElement()).getObject();
		    	    derO = ((ASN1TaggedObject)derO).getObject();
		    		if (derO instanceof DERString) {
		    			sRUT = ((DERString)derO).getString();
		    		} else if(derO instanceof DEROctetString) {
		    			o = (DEROctetString)derO;
		    			sRUT = new String(o.getOctets(), "ISO-8859-1");
		    		}
		    		// Only an entry with this OID is returned; other entries are skipped and the
		    		// loop moves on.
		    		if(oIdf.getId().equals("1.3.6.1.4.1.8321.1")){
		    			return sRUT;
		    		}
		    		
		    		
		        } // if (num.intValue()...

		    }
		    
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Reached when no entry matches or when any step throws.
		return null;
		
	}


}
