package cl.random.dte;

/**
 * Declares no fields or methods.
 */
public class  Factory  {
}
