package cl.random.dte.dispatch.sii2;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Consulta avanzada del estado de un DTE (services/QueryEstDteAv), con su firma.
 */
public interface QueryEstDteAv extends Remote {
    public String getEstDteAv(String rutEmpresa, String dvEmpresa, String rutReceptor,
        String dvReceptor, String tipoDte, String folioDte, String fechaEmisionDte,
        String montoDte, String firmaDte, String token) throws RemoteException;
}
