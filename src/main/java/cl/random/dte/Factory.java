package cl.random.dte;

import java.util.Vector;

/**
 * Builds the envelope (Sobre) that a request kind (KOPET) sends.
 */
public class  Factory  {
	/**
	 * The Sobre for kopet, built from the request's six values; null for a kind that has none.
	 */
	public static Sobre getSobre(int kopet, String rutEmisor, String rutEnvia, String rutReceptor,
			String fchResol, String nroResol, Vector xmls) {
		switch (kopet) {
		case 10: case 11: case 12: case 13: case 14:
			return new SetDTE(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		case 110: case 111:
			return new SetBoleta(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		case 20: case 24:
			return new Libro(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		case 21:
			return new LibroGuia(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		case 22:
			return new LibroBoleta(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		case 23:
			return new LibroConsumoFolio(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		case 50:
			return new Cesion(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		case 71: case 72: case 73:
			return new DTEReceptor(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
		default:
			return null;
		}
	}
}
