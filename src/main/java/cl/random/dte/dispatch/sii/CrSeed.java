package cl.random.dte.dispatch.sii;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Generador de semillas para autenticación con el SII
 * de Chile.
 * 
 * Esta clase representa en su totalidad a CrSeed.jws. 
 * Para usarla, debe crear una instancia de CrSeedService
 * a partir de la cual se obtiene esta.
 */
public interface CrSeed extends Remote {
    /**
     * Crea una semilla para ser usada en la creación de un
     * token mediante GetTokenFromSeed.jws.
     * 
     * @return seed
     */
    public String getSeed() throws RemoteException;
}
