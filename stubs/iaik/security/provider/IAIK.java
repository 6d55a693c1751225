/*
 * Stand-in for the IAIK JCE provider class, which no registry serves. The program only asks it to
 * register itself; the JDK's own providers do the RSA and SHA-1 work, so nothing is added.
 */
package iaik.security.provider;

public class IAIK {
	public static void addAsProvider(boolean first) {
	}
}
