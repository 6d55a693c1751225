package cl.random.dte.dispatch.sii;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * Un CrSeedService representa CrSeed.jws, de donde puede obtenerse
 * una instancia de CrSeed (de esta misma librería) para poder realizar
 * invocaciones remotas al servicio de la página web *.sii.cl donde
 * CrSeed.jws se resuelve.
 * 
 * Es suponible que se utilicen por defecto los servicios de PALENA 
 * por lo que invocando a getCrSeed() sin parámetro, se puede tener un
 * objecto listo para invocar.
 */
public interface CrSeedService extends Service {
    /**
     * Retorna la url del webservice.
     */
    public String getCrSeedAddress();

    /**
     * Crea un objeto para interactuar con el servicio web, por defecto
     * apunta a la capa de servicios PALENA.
     */
    public CrSeed getCrSeed() throws ServiceException;

    /**
     * Crea un objeto para interactuar con el servicio web que indicamos
     * en portAddress. portAddress debe ser CrSeed.jws o Error al invocar,
     * servicio a invocar.
     */
    public CrSeed getCrSeed(URL portAddress) throws ServiceException;
}
