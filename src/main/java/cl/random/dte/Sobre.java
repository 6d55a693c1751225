package cl.random.dte;

/**
 * Envelope sent to the tax service or to a partner; each kind builds its XML and signs it.
 */
public abstract class Sobre {
	public abstract void sign();
}
