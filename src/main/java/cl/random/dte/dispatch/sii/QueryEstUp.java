package cl.random.dte.dispatch.sii;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Verificador de existencia y estados de un DTE en el SII
 * de Chile.
 * 
 * Esta clase representa a QueryEstUp.jws, para usar
 * un servicio debe instanciarse QueryEstUpService.
 */
public interface QueryEstUp extends Remote {
    /**
     * Retorna la versión mayor del servicio.
     */
    public String getVersionMayor() throws RemoteException;

    /**
     * Retorna la versión menor del servicio.
     */
    public String getVersionMenor() throws RemoteException;

    /**
     * Retorna la versión patch del servicio.
     */
    public String getVersionPatch() throws RemoteException;

    /**
     * Retorna la respuesta de la consulta de estado como texto.
     */
    public String getEstUp(String rutEnviador,String dvEnviador,
        String rutCompania,String dvCompania) throws RemoteException;
}
