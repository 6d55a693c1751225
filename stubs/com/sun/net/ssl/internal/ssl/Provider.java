/*
 * Stand-in for the JRE's old name of the JSSE provider (SunJSSE), gone from Java 17. Inserting it
 * beside the installed SunJSSE changes nothing, as it did on the JREs the program was written for.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
	public Provider() {
		super("SunJSSE", "1.0", "SunJSSE under its old class name");
	}
}
