package cl.random.dte.util;

import java.net.InetAddress;

public class Network {
	/**
	 * This machine's address as text, or 127.0.0.1 when it cannot be found.
	 */
	public static String getIP(){
		try{
			return InetAddress.getLocalHost().getHostAddress();
		}catch(Exception e){
			return "127.0.0.1";
		}
	}
}
