package cl.random.dte.dispatch.sii;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * Un QueryEstUpService representa QueryEstUp.jws, de donde
 * puede obtenerse un objeto con el cual ejecutar consultas
 * de estado para documentos tributarios, representado por 
 * QueryEstUp. Todos estos objetos corresponden a las interfaces
 * HTTP que implementan acciones sobre el webservicce de *.sii.cl
 */
public interface QueryEstUpService extends Service {
    /**
     * Default endpoint used by the no-argument factory.
     */
    public String getQueryEstUpAddress();

    public QueryEstUp getQueryEstUp() throws ServiceException;

    /**
     * Client for portAddress; the caller picks the host.
     */
    public QueryEstUp getQueryEstUp(URL portAddress)
        throws ServiceException;
}
