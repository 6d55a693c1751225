package cl.random.dte.dispatch.sii2;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Service;

/**
 * Service for services/QueryEstDteAv; getQueryEstDteAv(URL) gives the port at that address.
 */
public class QueryEstDteAvServiceLocator extends Service {
    private String QueryEstDteAvWSDDServiceName = "QueryEstDteAv";

    public String getQueryEstDteAvWSDDServiceName() {
        return QueryEstDteAvWSDDServiceName;
    }

    /**
     * Returns null, not an exception, when the stub constructor or setPortName throws AxisFault.
     */
    public QueryEstDteAv getQueryEstDteAv(URL portAddress) throws ServiceException {
        try {
            QueryEstDteAvSoapBindingStub stub = new QueryEstDteAvSoapBindingStub(portAddress, this);
            stub.setPortName(getQueryEstDteAvWSDDServiceName());
            return stub;
        } catch (AxisFault e) {
            return null;
        }
    }
}
