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
 * Un QueryEstDteService representa QueryEstDte.jws, de donde
 * puede obtenerse una interfaz remota para operar invocando
 * a QueryEstDte a y utilizando los servicios.
 * 
 * Es suponible que se utilicen por defecto los servicios de MAULLIN
 * por lo que invocando a getQueryEstDte() sin argumentos, se obtiene
 * una interfaz lista para invocar.
 */
public class QueryEstDteServiceLocator extends Service implements QueryEstDteService {
    /**
     * Default endpoint; being final, the URL overload is the only way to reach another host.
     */
    private final String QueryEstDte_address = "https://maullin.sii.cl/DTEWS/QueryEstDte.jws";

    /**
     * Port name for each new stub; setting it later does not touch stubs already built.
     */
    private String QueryEstDteWSDDServiceName = "QueryEstDte";

    private HashSet ports = null;

    public String getQueryEstDteAddress() {
        return QueryEstDte_address;
    }
    
    public String getQueryEstDteWSDDServiceName() {
        return QueryEstDteWSDDServiceName;
    }

    public void setQueryEstDteWSDDServiceName(String name) {
        QueryEstDteWSDDServiceName = name;
    }

    /**
     * Parses the fixed address; a MalformedURLException is rethrown as ServiceException.
     */
    public QueryEstDte getQueryEstDte() throws ServiceException {
        URL urlObj = null;

        try {
            urlObj = new URL(QueryEstDte_address);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }

        return getQueryEstDte(urlObj);
    }

    /**
     * Returns null, not an exception, when the stub constructor or setPortName throws AxisFault.
     */
    public QueryEstDte getQueryEstDte(URL portAddress)
    throws ServiceException {
        QueryEstDteSoapBindingStub stub = null;

        try {
            stub = new QueryEstDteSoapBindingStub(portAddress,this);
            stub.setPortName(getQueryEstDteWSDDServiceName());

            return stub;
        } catch (AxisFault e) {
            return null;
        }
    }

    /**
     * Crea un objeto apuntando a la dirección por defecto cuando la
     * interfaz solicitada corresponde a QueryEstDte.
     */
    public Remote getPort(Class serviceEndpointInterface)
    throws ServiceException {
        try {
            // Subinterfaces also match; a null class throws inside the try and is wrapped.
            if (QueryEstDte.class.isAssignableFrom(serviceEndpointInterface)) {
                QueryEstDteSoapBindingStub _stub = new QueryEstDteSoapBindingStub(new URL(QueryEstDte_address),
                                                                                  this);
                _stub.setPortName(getQueryEstDteWSDDServiceName());

                return _stub;
            }
        } catch (Throwable t) {
            // Wraps every failure, so getPort(Class) either returns a stub or throws.
            throw new ServiceException(t);
        }

        throw new ServiceException("There is no stub implementation for the interface:  " +
            ((serviceEndpointInterface == null) ? "null"
                                                : serviceEndpointInterface.getName()));
    }

    /**
     * Obtiene el objeto para el puerto indicado; si el puerto es
     * QueryEstDte se usa getQueryEstDte(), de lo contrario se busca
     * por la interfaz.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface)
    throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }

        String inputPortName = portName.getLocalPart();

        // Match is on local part only; the stub keeps the WSDD name rather than portName.
        if ("QueryEstDte".equals(inputPortName)) {
            return getQueryEstDte();
        } else {
            // Throws for a non-QueryEstDte interface before the cast is reached.
            Remote stub = getPort(serviceEndpointInterface);
            ((Stub) stub).setPortName(portName);

            return stub;
        }
    }

    public QName getServiceName() {
        return new QName("https://maullin.sii.cl/DTEWS/QueryEstDte.jws",
                         "QueryEstDteService");
    }

    public Iterator getPorts() {
        // Created lazily and reused by later calls.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("QueryEstDte"));
        }

        return ports.iterator();
    }
}
