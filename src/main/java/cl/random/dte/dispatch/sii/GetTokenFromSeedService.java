package cl.random.dte.dispatch.sii;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * Un GetTokenFromSeedService representa GetTokenFromSeed.jws, de donde
 * puede obtenerse una instancia de GetTokenFromSeed (de esta misma
 * librería) para poder realizar invocaciones remotas al servicio de la página
 * web *.sii.cl donde GetTokenFromSeed.jws se resuelve.
 * 
 * Es suponible que se utilicen por defecto los servicios de PALENA 
 * por lo que invocando a getGetTokenFromSeed() sin parámetro, se puede
 * tener un objecto listo para invocar.
 */
public interface GetTokenFromSeedService extends Service {
    /**
     * Default endpoint as a string; the no-argument factory parses and uses it.
     */
    public String getGetTokenFromSeedAddress();

    public GetTokenFromSeed getGetTokenFromSeed() throws ServiceException;

    /**
     * Builds the same client but aimed at portAddress instead of the default.
     */
    public GetTokenFromSeed getGetTokenFromSeed(URL portAddress)
        throws ServiceException;
}
