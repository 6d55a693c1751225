/*
 * Service contract the locator implements: reports the endpoint address and yields a port proxy
 * for that address or a caller-given URL.
 */
package cl.random.dte.dispatch.sii3;

public interface WsDTECorreoService extends javax.xml.rpc.Service {
    public String getwsDTECorreoAddress();

    public WsDTECorreo_PortType getwsDTECorreo() throws javax.xml.rpc.ServiceException;

    public WsDTECorreo_PortType getwsDTECorreo(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
