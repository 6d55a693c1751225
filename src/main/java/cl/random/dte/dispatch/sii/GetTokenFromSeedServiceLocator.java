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
 * Un GetTokenFromSeedService representa GetTokenFromSeed.jws, de donde
 * puede obtenerse una instancia de GetTokenFromSeed (de esta misma
 * librería) para poder realizar invocaciones remotas al servicio de la página
 * web *.sii.cl donde GetTokenFromSeed.jws se resuelve.
 * 
 * Es suponible que se utilicen por defecto los servicios de PALENA 
 * por lo que invocando a getGetTokenFromSeed() sin parámetro, se puede
 * tener un objecto listo para invocar.
 */
public class GetTokenFromSeedServiceLocator extends Service
                                            implements GetTokenFromSeedService {
    /**
     * Final, so getGetTokenFromSeed() and getPort(Class) always target this host; other hosts need
     * the URL overload.
     */
    private final String GetTokenFromSeed_address = "https://palena.sii.cl/DTEWS/GetTokenFromSeed.jws";

    /**
     * Set as the port name of each stub built here; changing it later leaves existing stubs
     * untouched.
     */
    private String GetTokenFromSeedWSDDServiceName = "GetTokenFromSeed";

    private HashSet ports = null;

    /**
     * Retorna la url del webservice.
     */
    public String getGetTokenFromSeedAddress() {
        return GetTokenFromSeed_address;
    }

    public String getGetTokenFromSeedWSDDServiceName() {
        return GetTokenFromSeedWSDDServiceName;
    }

    public void setGetTokenFromSeedWSDDServiceName(String name) {
        GetTokenFromSeedWSDDServiceName = name;
    }

    /**
     * Crea un objeto para interactuar con el servicio web, por defecto
     * apunta a la capa de servicios PALENA.
     */
    public GetTokenFromSeed getGetTokenFromSeed() throws ServiceException {
        URL urlObj = null;

        try {
            urlObj = new URL(GetTokenFromSeed_address);
        } catch (MalformedURLException e) {
            // Reached only if the constant above stops being a parseable URL.
            throw new ServiceException(e);
        }

        return getGetTokenFromSeed(urlObj);
    }

    /**
     * Crea un objeto para interactuar con el servicio web que indicamos
     * en portAddress. portAddress debe ser GetTokenFromSeed.jws o Error
     * al invocar, servicio a invocar.
     */
    public GetTokenFromSeed getGetTokenFromSeed(URL portAddress)
    throws ServiceException {
        GetTokenFromSeedSoapBindingStub stub = null;

        try {
            // An AxisFault from the constructor or setPortName yields null rather than an
            // exception; check the result before use.
            stub = new GetTokenFromSeedSoapBindingStub(portAddress,this);
            stub.setPortName(getGetTokenFromSeedWSDDServiceName());

            return stub;
        } catch (AxisFault e) {
            return null;
        }
    }

    /**
     * Crea un objeto apuntando a la dirección por defecto cuando la
     * interfaz solicitada corresponde a GetTokenFromSeed.
     */
    public Remote getPort(Class serviceEndpointInterface)
    throws ServiceException {
        try {
            // Subinterfaces also match; a null class makes isAssignableFrom throw, and the catch
            // wraps it.
            if (GetTokenFromSeed.class.isAssignableFrom(serviceEndpointInterface)) {
                GetTokenFromSeedSoapBindingStub _stub = new GetTokenFromSeedSoapBindingStub(new URL(GetTokenFromSeed_address),
                                                                                            this);
                _stub.setPortName(getGetTokenFromSeedWSDDServiceName());

                return _stub;
            }
        } catch (Throwable t) {
            // Wraps every failure, so this overload either returns a stub or throws, never null.
            throw new ServiceException(t);
        }

        throw new ServiceException("There is no stub implementation for the interface:  " +
            ((serviceEndpointInterface == null) ? "null"
                                                : serviceEndpointInterface.getName()));
    }

    /**
     * Obtiene el objeto para el puerto indicado; si el puerto es
     * GetTokenFromSeed se usa getGetTokenFromSeed(), de lo contrario
     * se busca por la interfaz.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface)
    throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }

        String inputPortName = portName.getLocalPart();

        // Match is on the local part only; on a match the stub carries the WSDD name, not
        // portName.
        if ("GetTokenFromSeed".equals(inputPortName)) {
            return getGetTokenFromSeed();
        } else {
            // A non-matching interface throws before the cast, so the cast only sees stubs from
            // getPort(Class).
            Remote stub = getPort(serviceEndpointInterface);
            ((Stub) stub).setPortName(portName);

            return stub;
        }
    }

    public QName getServiceName() {
        // The namespace is the endpoint URL itself; a new QName is built on every call.
        return new QName("https://palena.sii.cl/DTEWS/GetTokenFromSeed.jws",
                         "GetTokenFromSeedService");
    }

    public Iterator getPorts() {
        // Created on first use and reused; every call returns a new iterator.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("GetTokenFromSeed"));
        }

        return ports.iterator();
    }
}
