package cl.random.dte.dispatch.sii;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * Un QueryEstDteService representa QueryEstDte.jws, de donde
 * puede obtenerse una interfaz remota para operar invocando
 * a QueryEstDte a y utilizando los servicios.
 * 
 * Es suponible que se utilicen por defecto los servicios de MAULLIN
 * por lo que invocando a getQueryEstDte() sin argumentos, se obtiene
 * una interfaz lista para invocar.
 */
public interface QueryEstDteService extends Service {
    /**
     * Returns the default endpoint used by the no-argument factory.
     */
    public String getQueryEstDteAddress();

    public QueryEstDte getQueryEstDte() throws ServiceException;

    /**
     * Same client, but aimed at portAddress instead of the default.
     */
    public QueryEstDte getQueryEstDte(URL portAddress)
        throws ServiceException;
}
