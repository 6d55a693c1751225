/*
 * Implements the port interface directly rather than through a stub: each of its seven operations,
 * including the four-argument reenvioCorreo, returns null without reading its arguments or
 * contacting any endpoint, so a caller holding this class gets no state, version or environment
 * values back.
 */
package cl.random.dte.dispatch.sii3;

public class WsDTECorreoSoapBindingImpl implements cl.random.dte.dispatch.sii3.WsDTECorreo_PortType{
    public java.lang.String getState() throws java.rmi.RemoteException {
        return null;
    }

    public java.lang.String getVersion() throws java.rmi.RemoteException {
        return null;
    }

    public java.lang.String getVersionMayor() throws java.rmi.RemoteException {
        return null;
    }

    public java.lang.String getVersionMenor() throws java.rmi.RemoteException {
        return null;
    }

    public java.lang.String getVersionPatch() throws java.rmi.RemoteException {
        return null;
    }

    public java.lang.String reenvioCorreo(java.lang.String token, java.lang.String rutEmpresa, java.lang.String dvEmpresa, java.lang.String trackId) throws java.rmi.RemoteException {
        return null;
    }

    public java.lang.String getEnv() throws java.rmi.RemoteException {
        return null;
    }

}
