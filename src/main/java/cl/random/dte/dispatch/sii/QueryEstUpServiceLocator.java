/*
 * Builds Axis SOAP client stubs for the QueryEstUp status query, defaulting to the fixed maullin
 * address. getQueryEstUp() parses that address and hands it to getQueryEstUp(URL), which creates
 * the stub and labels it with the current port name. Both getPort methods build their stubs the
 * same way. The port name field is shared state: the setter affects every stub built after it is
 * called.
 */
package cl.random.dte.dispatch.sii;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

/**
 * Un QueryEstUpService representa QueryEstUp.jws, de donde
 * puede obtenerse un objeto con el cual ejecutar consultas
 * de estado para documentos tributarios, representado por 
 * QueryEstUp. Todos estos objetos corresponden a las interfaces
 * HTTP que implementan acciones sobre el webservicce de *.sii.cl
 */
public class QueryEstUpServiceLocator extends Service implements QueryEstUpService {
    private final String QueryEstUp_address = "https://maullin.sii.cl/DTEWS/QueryEstUp.jws";

    /**
     * Port name stamped on each stub as it is created; changing it later does not relabel stubs
     * already returned.
     */
    private String QueryEstUpWSDDServiceName = "QueryEstUp";

    private HashSet ports = null;

    public String getQueryEstUpAddress() {
        return QueryEstUp_address;
    }

    public String getQueryEstUpWSDDServiceName() {
        return QueryEstUpWSDDServiceName;
    }

    public void setQueryEstUpWSDDServiceName(String name) {
        QueryEstUpWSDDServiceName = name;
    }

    public QueryEstUp getQueryEstUp() throws ServiceException {
        URL urlObj = null;

        try {
            // The address is a constant, so this catch only covers the URL parse.
            urlObj = new URL(QueryEstUp_address);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }

        return getQueryEstUp(urlObj);
    }

    public QueryEstUp getQueryEstUp(URL portAddress)
    throws ServiceException {
        QueryEstUpSoapBindingStub stub = null;

        try {
            // If Axis throws AxisFault here, the caller receives null rather than an exception, so
            // check the result.
            stub = new QueryEstUpSoapBindingStub(portAddress,this);
            stub.setPortName(getQueryEstUpWSDDServiceName());

            return stub;
        } catch (AxisFault e) {
            return null;
        }
    }

    public Remote getPort(Class serviceEndpointInterface)
    throws ServiceException {
        try {
            // Accepts QueryEstUp or any subinterface; a null class makes isAssignableFrom throw,
            // and the catch below wraps that in a ServiceException.
            if (QueryEstUp.class.isAssignableFrom(serviceEndpointInterface)) {
                QueryEstUpSoapBindingStub _stub = new QueryEstUpSoapBindingStub(new URL(QueryEstUp_address),
                                                                                this);
                _stub.setPortName(getQueryEstUpWSDDServiceName());

                return _stub;
            }
        } catch (Throwable t) {
            throw new ServiceException(t);
        }

        throw new ServiceException("There is no stub implementation for the interface:  " +
            ((serviceEndpointInterface == null) ? "null"
                                                : serviceEndpointInterface.getName()));
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface)
    throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }

        String inputPortName = portName.getLocalPart();

        // Only the local part is compared, so QName("any-namespace", "QueryEstUp") takes this path
        // and keeps the configured port name.
        if ("QueryEstUp".equals(inputPortName)) {
            return getQueryEstUp();
        } else {
            // Any other name still yields a stub at the default address, relabelled with the
            // caller's QName.
            Remote stub = getPort(serviceEndpointInterface);
            ((Stub) stub).setPortName(portName);

            return stub;
        }
    }

    public QName getServiceName() {
        return new QName("https://maullin.sii.cl/DTEWS/QueryEstUp.jws",
                         "QueryEstUpService");
    }

    public Iterator getPorts() {
        // Built on first call; later calls iterate the same one-entry set.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("QueryEstUp"));
        }

        return ports.iterator();
    }
}
