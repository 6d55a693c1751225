/*
 * Sends getEstDte with its eleven strings to the endpoint given at construction. The public method
 * only packs its arguments into an array in declaration order. The private invoke helper then
 * builds a new Call per request, names the parameters by position and returns the reply cast to
 * String.
 */
package cl.random.dte.dispatch.sii;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.XMLType;

/**
 * Axis client for QueryEstDte: each method is an RPC call with string arguments and a string result.
 */
public class QueryEstDteSoapBindingStub extends Stub implements QueryEstDte {
    public QueryEstDteSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super.service = service;
        super.cachedEndpoint = endpointURL;
    }

    public String getEstDte(String rutConsultante, String dvConsultante, String rutCompania,
        String dvCompania, String rutReceptor, String dvReceptor, String tipoDte, String folioDte,
        String fechaEmisionDte, String montoDte, String token) throws RemoteException {
        // Array order fixes the wire names: rutConsultante goes as in0 and token as in10, so
        // reordering the array changes what the server receives.
        return invoke("getEstDte", new Object[] {rutConsultante, dvConsultante, rutCompania,
            dvCompania, rutReceptor, dvReceptor, tipoDte, folioDte, fechaEmisionDte, montoDte, token});
    }

    private String invoke(String operation, Object[] args) throws RemoteException {
        try {
            Call call = _createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            call.setOperationName(new QName("http://DefaultNamespace", operation));
            for (int i = 0; i < args.length; i++) {
                call.addParameter("in" + i, XMLType.XSD_STRING, ParameterMode.IN);
            }
            call.setReturnType(XMLType.XSD_STRING);
            return (String) call.invoke(args);
        } catch (javax.xml.rpc.ServiceException e) {
            // A ServiceException from _createCall becomes an AxisFault, matching the
            // RemoteException in the signature.
            throw AxisFault.makeFault(e);
        }
    }
}
