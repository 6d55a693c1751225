/*
 * Wraps an XML reply that is parsed into a DOM at construction, so the constructor throws on a
 * reply that fails to parse, and flattens parts of that reply into rows of String arrays.
 */
package cl.random.dte.dispatch;

import cl.random.dte.util.Util;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RespuestaSII {
    
    String xml;
    String tipo;
    Document doc;
    
    public RespuestaSII(String xml, String tipo) throws Exception {
        this.xml = xml;
        this.tipo = tipo;
        doc = Util.generaDOM(xml);
    }
    
    public String get(String tag){
        return Util.getAttribute(doc,tag);
    }
    
    public Vector getAllLibro(){
        Vector resultados = new Vector();
        // Each DetErrEnvio occurrence, counted and read through Util, becomes a one-element row.
        int errEnvio = Util.getTotalAttribute(doc,"DetErrEnvio");
        for(int i=0;i<errEnvio;i++){
            String estado = Util.getAttribute(doc,"DetErrEnvio",i);
            resultados.add(new String[]{estado});
        }
        return resultados;
    }
    
    public Vector getAllDte(){
        // getElementsByTagName searches descendants at any depth. Each DETALLE under a REVISIONDTE
        // gives one row of FOLIO, TIPODTE, ESTADO and detail, so a REVISIONDTE without DETALLE
        // adds no row.
        NodeList nl = doc.getElementsByTagName("REVISIONDTE");
        int total = nl.getLength();
        Vector resultados = new Vector();
        for(int i=0;i<total;i++){
            Element e = (Element)nl.item(i);
            String FOLIO = Util.getAttribute(e,"FOLIO");
            String TIPODTE = Util.getAttribute(e,"TIPODTE");
            String ESTADO = Util.getAttribute(e,"ESTADO");
            
            
            NodeList nlDetalle = e.getElementsByTagName("DETALLE");
            int largoDetalle  = nlDetalle.getLength();
            
            for(int j=0;j<largoDetalle;j++){
                Node f = ((Element)nlDetalle.item(j)).getFirstChild();
                // An empty DETALLE gives an empty string; if its first child is an element rather
                // than text, getNodeValue yields null instead.
                String detalle = f == null ? "" : f.getNodeValue();
                resultados.add(new String[]{FOLIO,TIPODTE,ESTADO,detalle});
            }
            
            
            
        }
        return resultados;
    }
}
