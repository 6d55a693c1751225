/*
 * Remote interface that the locator's SOAP stubs implement and that the binding implementation
 * class also implements; it declares seven operations, all returning strings and all able to throw
 * RemoteException.
 */
package cl.random.dte.dispatch.sii3;

public interface WsDTECorreo_PortType extends java.rmi.Remote {

    public java.lang.String getState() throws java.rmi.RemoteException;

    public java.lang.String getVersion() throws java.rmi.RemoteException;

    public java.lang.String getVersionMayor() throws java.rmi.RemoteException;

    public java.lang.String getVersionMenor() throws java.rmi.RemoteException;

    public java.lang.String getVersionPatch() throws java.rmi.RemoteException;

    public java.lang.String reenvioCorreo(java.lang.String token, java.lang.String rutEmpresa, java.lang.String dvEmpresa, java.lang.String trackId) throws java.rmi.RemoteException;

    public java.lang.String getEnv() throws java.rmi.RemoteException;
}
