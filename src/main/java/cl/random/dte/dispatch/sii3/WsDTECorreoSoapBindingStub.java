/*
 * Exposes seven remote operations at the endpoint given at construction: six take no arguments and
 * reenvioCorreo takes four strings. Every method delegates to the private invoke helper. That
 * helper creates a new Call per request, declares one XSD string input per argument in order and
 * returns the reply cast to String. Beyond the endpoint and service, the stub keeps nothing
 * between calls.
 */
package cl.random.dte.dispatch.sii3;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.XMLType;

/**
 * Axis client for WsDTECorreo_PortType: each method is an RPC call with string arguments and a string result.
 */
public class WsDTECorreoSoapBindingStub extends Stub implements WsDTECorreo_PortType {
    public WsDTECorreoSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super.service = service;
        super.cachedEndpoint = endpointURL;
    }

    public String getState() throws RemoteException {
        return invoke("getState", new Object[] {});
    }

    public String getVersion() throws RemoteException {
        return invoke("getVersion", new Object[] {});
    }

    public String getVersionMayor() throws RemoteException {
        return invoke("getVersionMayor", new Object[] {});
    }

    public String getVersionMenor() throws RemoteException {
        return invoke("getVersionMenor", new Object[] {});
    }

    public String getVersionPatch() throws RemoteException {
        return invoke("getVersionPatch", new Object[] {});
    }

    public String reenvioCorreo(String token, String rutEmpresa, String dvEmpresa,
        String trackId) throws RemoteException {
        // The order token, rutEmpresa, dvEmpresa, trackId becomes in0 to in3, so it must match the
        // order the service expects.
        return invoke("reenvioCorreo", new Object[] {token, rutEmpresa, dvEmpresa, trackId});
    }

    public String getEnv() throws RemoteException {
        return invoke("getEnv", new Object[] {});
    }

    private String invoke(String operation, Object[] args) throws RemoteException {
        try {
            Call call = _createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            call.setOperationName(new QName("http://DefaultNamespace", operation));
            for (int i = 0; i < args.length; i++) {
                // For the six no-argument operations the loop body never runs and the Call
                // declares no parameters.
                call.addParameter("in" + i, XMLType.XSD_STRING, ParameterMode.IN);
            }
            call.setReturnType(XMLType.XSD_STRING);
            return (String) call.invoke(args);
        } catch (javax.xml.rpc.ServiceException e) {
            // AxisFault extends RemoteException, so the ServiceException fits every method
            // signature here.
            throw AxisFault.makeFault(e);
        }
    }
}
