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
 * Un CrSeedService representa CrSeed.jws, de donde puede obtenerse
 * una instancia de CrSeed (de esta misma librería) para poder realizar
 * invocaciones remotas al servicio de la página web *.sii.cl donde
 * CrSeed.jws se resuelve.
 * 
 * Es suponible que se utilicen por defecto los servicios de PALENA 
 * por lo que invocando a getCrSeed() sin parámetro, se puede tener un
 * objecto listo para invocar.
 */
public class CrSeedServiceLocator extends Service implements CrSeedService {
    /**
     * Final, so getCrSeed() and getPort(Class) always target this host; reaching another host
     * takes getCrSeed(URL).
     */
    private final String CrSeed_address = "https://palena.sii.cl/DTEWS/CrSeed.jws";

    /**
     * Set as the port name of each stub built here; the setter affects only stubs created
     * afterwards.
     */
    private String CrSeedWSDDServiceName = "CrSeed";

    private HashSet ports = null;

    /**
     * Retorna la url del webservice.
     */
    public String getCrSeedAddress() {
        return CrSeed_address;
    }

    public String getCrSeedWSDDServiceName() {
        return CrSeedWSDDServiceName;
    }

    public void setCrSeedWSDDServiceName(String name) {
        CrSeedWSDDServiceName = name;
    }

    /**
     * Crea un objeto para interactuar con el servicio web, por defecto
     * apunta a la capa de servicios PALENA.
     */
    public CrSeed getCrSeed() throws ServiceException {
        URL urlObj = null;

        try {
            urlObj = new URL(CrSeed_address);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }

        return getCrSeed(urlObj);
    }

    /**
     * Crea un objeto para interactuar con el servicio web que indicamos
     * en portAddress. portAddress debe ser CrSeed.jws o Error al invocar,
     * servicio a invocar.
     */
    public CrSeed getCrSeed(URL portAddress) throws ServiceException {
        CrSeedSoapBindingStub stub = null;

        try {
            // An AxisFault from the constructor or setPortName yields null instead of an
            // exception, so callers must check the result.
            stub = new CrSeedSoapBindingStub(portAddress,this);
            stub.setPortName(getCrSeedWSDDServiceName());

            return stub;
        } catch (AxisFault e) {
            return null;
        }
    }

    /**
     * Crea un objeto apuntando a la dirección por defecto cuando la
     * interfaz solicitada corresponde a CrSeed.
     */
    public Remote getPort(Class serviceEndpointInterface)
    throws ServiceException {
        try {
            // Subinterfaces of CrSeed also match; a null class makes isAssignableFrom throw, which
            // the catch wraps.
            if (CrSeed.class.isAssignableFrom(serviceEndpointInterface)) {
                CrSeedSoapBindingStub _stub = new CrSeedSoapBindingStub(new URL(CrSeed_address),
                                                                        this);
                _stub.setPortName(getCrSeedWSDDServiceName());

                return _stub;
            }
        } catch (Throwable t) {
            // Any failure, bad URL or AxisFault alike, becomes a ServiceException, so this
            // overload never returns null.
            throw new ServiceException(t);
        }

        throw new ServiceException("There is no stub implementation for the interface:  " +
            ((serviceEndpointInterface == null) ? "null"
                                                : serviceEndpointInterface.getName()));
    }

    /**
     * Obtiene el objeto para el puerto indicado; si el puerto es CrSeed
     * se usa getCrSeed(), de lo contrario se busca por la interfaz.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface)
    throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }

        String inputPortName = portName.getLocalPart();

        // Only the local part is compared; the namespace is ignored and the stub keeps the WSDD
        // name, not portName.
        if ("CrSeed".equals(inputPortName)) {
            return getCrSeed();
        } else {
            // A non-CrSeed interface throws here before the cast, so the cast only sees stubs from
            // getPort(Class).
            Remote stub = getPort(serviceEndpointInterface);
            ((Stub) stub).setPortName(portName);

            return stub;
        }
    }

    public QName getServiceName() {
        return new QName("https://palena.sii.cl/DTEWS/CrSeed.jws","CrSeedService");
    }

    /**
     * Built once and reused; each call returns a fresh iterator over the same set.
     */
    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("CrSeed"));
        }

        return ports.iterator();
    }
}
