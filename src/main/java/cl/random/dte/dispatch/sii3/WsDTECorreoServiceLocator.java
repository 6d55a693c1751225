/*
 * Builds Axis SOAP client stubs for the single wsDTECorreo port and hands them out through the
 * port interface. Two mutable fields, the endpoint address and the port name, are read each time a
 * stub is created, so the setters must be called before a stub is fetched for the change to reach
 * it. Every factory path, whether the no-argument getter, the getPort overloads or lookup by port
 * name, ends by constructing the same stub type with this locator passed in as its service.
 */
package cl.random.dte.dispatch.sii3;

public class WsDTECorreoServiceLocator extends org.apache.axis.client.Service implements WsDTECorreoService {

    public WsDTECorreoServiceLocator() {
    }


    public WsDTECorreoServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public WsDTECorreoServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for wsDTECorreo
    private java.lang.String wsDTECorreo_address = "https://maullin.sii.cl/DTEWS/services/wsDTECorreo";

    public java.lang.String getwsDTECorreoAddress() {
        return wsDTECorreo_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String wsDTECorreoWSDDServiceName = "wsDTECorreo";

    public java.lang.String getwsDTECorreoWSDDServiceName() {
        return wsDTECorreoWSDDServiceName;
    }

    public void setwsDTECorreoWSDDServiceName(java.lang.String name) {
        wsDTECorreoWSDDServiceName = name;
    }

    /**
     * Parses the current address on each call and then delegates to the URL overload; a malformed
     * address comes back as a ServiceException that wraps the parse error.
     */
    public WsDTECorreo_PortType getwsDTECorreo() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(wsDTECorreo_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getwsDTECorreo(endpoint);
    }

    /**
     * If stub construction throws AxisFault, this returns null instead of throwing, so callers of
     * either getwsDTECorreo overload have to check for null.
     */
    public WsDTECorreo_PortType getwsDTECorreo(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            WsDTECorreoSoapBindingStub _stub = new WsDTECorreoSoapBindingStub(portAddress, this);
            _stub.setPortName(getwsDTECorreoWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * No validation happens here; a malformed address only shows up as a ServiceException at the
     * next stub creation.
     */
    public void setwsDTECorreoEndpointAddress(java.lang.String address) {
        wsDTECorreo_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // isAssignableFrom also accepts supertypes of the port interface, so passing
            // java.rmi.Remote.class yields this stub too; a null argument throws
            // NullPointerException here, which the catch below wraps.
            if (cl.random.dte.dispatch.sii3.WsDTECorreo_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                WsDTECorreoSoapBindingStub _stub = new WsDTECorreoSoapBindingStub(new java.net.URL(wsDTECorreo_address), this);
                _stub.setPortName(getwsDTECorreoWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Unlike the URL overload, a malformed address or an AxisFault during construction is
            // wrapped and thrown here rather than turned into null.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached only when the requested interface is not the port interface or one of its
        // supertypes.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a QName with any namespace and this local name
        // matches; the interface argument is then ignored entirely.
        if ("wsDTECorreo".equals(inputPortName)) {
            return getwsDTECorreo();
        }
        else  {
            // Any other port name still gets a wsDTECorreo stub if the interface matches,
            // relabelled with the caller's QName instead of the WSDD name.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://DefaultNamespace", "wsDTECorreoService");
    }

    private java.util.HashSet ports = null;

    /**
     * The set is built lazily on first call and always holds exactly one QName, the wsDTECorreo
     * port.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://DefaultNamespace", "wsDTECorreo"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Exact, case-sensitive match; a null name takes the else branch and the message ends in "null".
if ("wsDTECorreo".equals(portName)) {
            setwsDTECorreoEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part of the QName is used, so the namespace does not affect which port is
        // updated.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
