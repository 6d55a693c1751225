package cl.random.dte.dispatch.sii;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Generador de Tokens para autenticación con el SII
 * de Chile.
 * 
 * Esta clase representa en su totalidad a GetTokenFromSeed.jws. 
 * Para usarla, debe instanciar GetTokenFromSeedService
 * a partir de la cual se obtiene esta.
 */
public interface GetTokenFromSeed extends Remote {
    /**
     * Retorna la versión del servicio.
     */
    public String getVersion() throws RemoteException;

    /**
     * Toma una semilla y genera un token, para ser usado en la
     * autenticación del usuario del sii.cl correspondiente.
     * 
     * @param semilla
     * @return token
     */
    public String getToken(String semilla) throws RemoteException;
}
