/*
 * Joins the caller's fragments into one string with no envelope and applies Util.replace. sign()
 * does nothing, so toString() returns the content unsigned.
 */
package cl.random.dte;

import cl.random.dte.util.Util;

import java.util.Hashtable;
import java.util.Vector;

public class DTEReceptor extends Sobre {
	String xml = "";

	public DTEReceptor(String rutEmisor, String rutEnvia,
						String rutReceptor, String fchResol,
						String nroResol, Vector xmls) {
		String params = "";
		// This local xml hides the field, which is still "" at this point, so the result is the
		// joined fragments alone.
		String xml = "";
		Hashtable htDTE = new Hashtable();

		for (int i=0; i<xmls.size(); i++)
			xml = xml + (String)xmls.elementAt(i);

		// reemplaza caracteres varios
		this.xml = Util.replace(this.xml + xml);
	}

	public void sign() {
	}

	public String toString() {
		return Util.replace(xml);
	}
}
