/*
 * Declares one remote operation, getEstDte, which takes eleven string arguments ending with a
 * token and returns a string; stubs implement it over RPC.
 */
package cl.random.dte.dispatch.sii;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Consulta del estado de un DTE (QueryEstDte.jws).
 */
public interface QueryEstDte extends Remote {
    public String getEstDte(String rutConsultante, String dvConsultante, String rutCompania,
        String dvCompania, String rutReceptor, String dvReceptor, String tipoDte, String folioDte,
        String fechaEmisionDte, String montoDte, String token) throws RemoteException;
}
