/*
 * Stand-in for IAIK's RSA private key: parse reads a PKCS#1 RSAPrivateKey structure and the key is
 * handed to the JDK's Signature as a java.security RSA private key.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class RSAPrivateKey implements RSAPrivateCrtKey {
	private final RSAPrivateCrtKey key;

	private RSAPrivateKey(RSAPrivateCrtKey key) {
		this.key = key;
	}

	public static RSAPrivateKey parse(byte[] pkcs1) throws Exception {
		byte[] pkcs8 = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				ASN1Object.fromByteArray(pkcs1).getDERObject()).getEncoded();
		return new RSAPrivateKey((RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
	}

	public BigInteger getPublicExponent() { return key.getPublicExponent(); }
	public BigInteger getPrimeP() { return key.getPrimeP(); }
	public BigInteger getPrimeQ() { return key.getPrimeQ(); }
	public BigInteger getPrimeExponentP() { return key.getPrimeExponentP(); }
	public BigInteger getPrimeExponentQ() { return key.getPrimeExponentQ(); }
	public BigInteger getCrtCoefficient() { return key.getCrtCoefficient(); }
	public BigInteger getPrivateExponent() { return key.getPrivateExponent(); }
	public BigInteger getModulus() { return key.getModulus(); }
	public String getAlgorithm() { return key.getAlgorithm(); }
	public String getFormat() { return key.getFormat(); }
	public byte[] getEncoded() { return key.getEncoded(); }
}
