/*
 * Parses a response XML into a DOM once at construction and reads values from it. getAllLibro
 * collects error details, while getAllDte matches per-DTE review details against the DTEs the
 * database lists for the response's TRACKID, so each DTE of the track yields at least one row.
 */
package cl.random.dte.dispatch;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RespuestaSII
{
   String xml;
   String tipo;
   /**
    * Built from xml in the constructor; getAllDte still reads TRACKID from the raw xml string.
    */
   Document doc;

   public
   RespuestaSII ( String xml, String tipo )
   throws Exception
   {
      this.xml = xml;
      this.tipo = tipo;
      this.doc = Util.generaDOM(xml);
   }

   public String
   get ( String attributeName )
   {
      return Util.getAttribute(doc,attributeName);
   }

   public Vector
   getAllLibro ()
   {
      Vector result = new Vector();
      int total = Util.getTotalAttribute(doc,"DetErrEnvio");
      for(int i=0;i<total;i++)
      {
         // Each entry is a one-element array holding the i-th DetErrEnvio value.
         result.add(new String[]{Util.getAttribute(doc,"DetErrEnvio",i)});
      }
      return result;
   }

   public Vector
   getAllDte ()
   {
      NodeList nl = doc.getElementsByTagName("REVISIONDTE");
      int nl_length = nl.getLength();
      Vector rows = new Vector();
      for(int i=0;i<nl_length;i++)
      {
         Element e = (Element) nl.item(i);
         String folio = Util.getAttribute(e, "FOLIO");
         // Strips leading zeros, for example "007" becomes "7"; a non-numeric folio throws
         // NumberFormatException.
         folio = Integer.parseInt(folio)+"";
         String tipoDte = Util.getAttribute(e, "TIPODTE");
         String estado = Util.getAttribute(e, "ESTADO");
         // A REVISIONDTE with no DETALLE children adds no row here, so its DTE falls to the
         // default below.
         NodeList nl_detalle = e.getElementsByTagName("DETALLE");
         int nl_detalle_length = nl_detalle.getLength();
         for(int j=0;j<nl_detalle_length;j++)
         {
            Element e_detalle = (Element) nl_detalle.item(j);
            // A DETALLE element with no child node gives empty text.
            String detalleText = e_detalle.getFirstChild() == null ? "" : e_detalle.getFirstChild().getNodeValue();
            // Key is folio and type joined by a hyphen, for example "7-33", and is compared with
            // the first column of each database row.
            rows.add(new String[]{folio+"-"+tipoDte,folio,tipoDte,estado,detalleText});
         }
      }

      String trackId = Util.xml_get(xml,"TRACKID");
      Vector trackDtes = Database.getDteFromTrackId(trackId);

      Vector result = new Vector();
      for(int i=0;i<trackDtes.size();i++)
      {
         String[] trackDte = (String[])trackDtes.get(i);
         String td_key = trackDte[0];
         String td_folio = trackDte[1];
         String td_tipoDte = trackDte[2];

         boolean found = false;
         for(int j=0;j<rows.size();j++)
         {
            String[] row = (String[])rows.get(j);
            String key = row[0];
            String folio = row[1];
            String tipoDte = row[2];
            String estado = row[3];
            String detalleText = row[4];

            // Every matching detail is added, so one DTE can produce several rows.
            if(td_key.equals(key))
            {
               found = true;
               result.add(new String[]{folio,tipoDte,estado,detalleText});
            }
         }
         // DTEs of the track without reported details are taken as accepted
         if(!found)
         {
            result.add(new String[]{td_folio,td_tipoDte,"0","DTE Revisado OK"});
         }
      }

      return result;
   }
}
