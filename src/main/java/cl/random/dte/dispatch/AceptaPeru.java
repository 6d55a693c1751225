/*
 * Sends electronic tax documents to remote HTTP endpoints and asks web services for their status.
 * The upload methods build a request body by hand and post it. uploadFile sends a URL-encoded form
 * to the url given at construction, and the other three send multipart/form-data with a fixed
 * boundary. The status methods take fields out of an XML string with Util helpers and split each
 * RUT into a body and a check digit with Util.getRut and Util.getDV. They then call a service stub
 * whose WSDL URL is built from Util.getServerSII(). Failures are logged and turned into a null or
 * empty-string result, so callers see no exception. init changes JVM-wide SSL and protocol
 * settings rather than instance state.
 */
package cl.random.dte.dispatch;

import cl.random.dte.dispatch.sii2.QueryEstDteAvServiceLocator;
import cl.random.dte.dispatch.sii.QueryEstDteServiceLocator;
import cl.random.dte.dispatch.sii3.WsDTECorreoServiceLocator;
import cl.random.dte.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class AceptaPeru {

    /**
     * One logger shared by every instance. The multipart senders log full response bodies at debug
     * level, and uploadFile_old also logs the outgoing payload.
     */
    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(AceptaPeru.class);

    public String token = null;
    /**
     * Only uploadFile and uploadFile_old read this field. The other methods build their own URLs.
     * A null or malformed value makes new URL throw, and those two methods catch that and return
     * null.
     */
    public String url = "";

    /**
     * Affects the whole process, not this object: the handler property and the provider order
     * apply to every later URL and security lookup in the JVM.
     */
    public void init(){
	      // Registra el proveedor SSL de Sun y lista los proveedores instalados
	       String protocolo = "com.sun.net.ssl.internal.www.protocol";
         // java.net.URL caches the protocol handlers it has already resolved, so this property
         // only affects protocols not yet looked up in this JVM.
         java.lang.System.setProperty("java.protocol.handler.pkgs",protocolo);
         // Position 1 puts this provider ahead of all installed ones, so it is asked first for any
         // algorithm it supports.
         java.security.Security.insertProviderAt(new com.sun.net.ssl.internal.ssl.Provider(),1);
         java.security.Provider[] pro = java.security.Security.getProviders();
         // Only logs the resulting provider order at debug level. Nothing here changes state.
         for(int i=0;i<pro.length;i++){
             logger.debug(""+ pro[i]);
         }

     }

     public AceptaPeru(String url) {
         this.url = url;
     }


    /**
     * Posts four form fields to url: docid from the ID element, comando from the Comando element,
     * an empty parametros, and the whole XML as datos. The reply comes back as one string with
     * each line ended by '\r'. Any exception, including a null xml, yields null.
     */
    public String uploadFile(String xml) {
        HttpURLConnection conn = null;
        try {
          String id = "";
          String comando = "";
          // When the tag is absent, id stays empty and the form carries "docid=" with no value.
          // Util.xml_get is called only for tags the text contains.
          if(xml.indexOf("<ID>")>=0){
              id = Util.xml_get(xml, "ID");
          }
          if(xml.indexOf("<Comando>")>=0){
              comando = Util.xml_get(xml, "Comando");
          }

          // Each value is URL-encoded, so '&' or '=' inside the XML cannot split fields. For
          // example, a datos value of "<a/>" is sent as "%3Ca%2F%3E".
          String parameters = "docid="+URLEncoder.encode(id, "UTF-8")
          +"&comando="+URLEncoder.encode(comando, "UTF-8")
          +"&parametros="+URLEncoder.encode("", "UTF-8")
          +"&datos="+URLEncoder.encode(xml, "UTF-8")
          ;

      		//Create connection
          URL url_ = new URL(url);
          conn = (HttpURLConnection) url_.openConnection();
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type",
           "application/x-www-form-urlencoded");

          // After URLEncoder the body holds only ASCII characters. The default-charset byte count
          // therefore equals the number of bytes that writeBytes actually sends.
          conn.setRequestProperty("Content-Length", "" +
                   Integer.toString(parameters.getBytes().length));
          conn.setRequestProperty("Content-Language", "en-US");

          conn.setUseCaches (false);
          conn.setDoInput(true);
          // setDoOutput(true) must come before getOutputStream, which otherwise throws a
          // ProtocolException.
          conn.setDoOutput(true);

          //Send request
          DataOutputStream wr = new DataOutputStream (
                      conn.getOutputStream ());
          // writeBytes sends the low byte of each char. That is lossless here only because
          // parameters is pure ASCII.
          wr.writeBytes (parameters);
          wr.flush ();
          wr.close ();

          //Get Response
          InputStream is = conn.getInputStream();
          // getInputStream throws for HTTP error statuses, and the catch below turns that into
          // null. The reply is decoded with the platform default charset.
          BufferedReader rd = new BufferedReader(new InputStreamReader(is));

          StringBuffer response = new StringBuffer();
          String line;
          // readLine strips line terminators and each line is ended again with '\r'. A reply of
          // "a\nb" becomes "a\rb\r", and an empty reply gives "".
          while((line = rd.readLine()) != null) {
            response.append(line);
            response.append('\r');
          }
          rd.close();
          return response.toString();


        } catch (Exception e) {
          e.printStackTrace();
          // Callers must check for null: every failure, from a bad URL to a read error, ends here
          // after printing the stack trace.
          return null;
        } finally {
          // The finally block runs after the return value has been built, so the connection is
          // released on success and on failure. conn is still null only if the failure came before
          // openConnection.
          if(conn != null){
            conn.disconnect();
          }

        }
    }

    /**
     * Sends the same four fields as uploadFile, but as multipart/form-data to url. Values are
     * written raw instead of URL-encoded, and the body is encoded as ISO-8859-1. The reply lines
     * are joined with "\n", or null is returned on any exception.
     */
    public String uploadFile_old(String datos, String id, String comando) {
        try  {
            String data = "";
            // The Content-Type header declares this string minus two leading dashes. Multipart
            // delimiter lines are "--" plus the declared boundary, and the closing one also ends
            // with "--".
            String boundary = "-----------------------------7d23e2a11301c4";
            String CRLF = "\r\n";

            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"docid\"" + CRLF;
            data += "" + CRLF;
            // Field values go in verbatim, so none may contain a CRLF followed by the boundary
            // line, or the receiver would see a new part.
            data += id + CRLF;

            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"comando\"" + CRLF;
            data += "" + CRLF;
            data += comando + CRLF;

            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"parametros\"" + CRLF;
            data += "" + CRLF;
            // The parametros part is present but empty: a blank separator line followed by an
            // empty content line.
            data += "" + CRLF;

            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"datos\"" + CRLF;
            data += "" + CRLF;

			// The datos payload is the value of the datos part.
			String sobre = datos;

            logger.debug("---sobre:" + sobre);
			data += sobre + CRLF;



            // This extra CRLF leaves one blank line at the end of the datos value, just before the
            // closing delimiter.
            data += "" + CRLF;
            data += "" + boundary + "--" + CRLF;

          URL url_ = new URL(url);
          URLConnection conn = url_.openConnection();
          conn.setAllowUserInteraction(true);
          conn.setDoOutput(true);

          conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
          conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------7d23e2a11301c4");
          conn.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");
          conn.setRequestProperty("Referer", "http://dte-vendor.example");
          // Because gzip and deflate are advertised, the reply is read through SII.decoded(conn)
          // below instead of conn.getInputStream().
          conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
          conn.setRequestProperty("Connection", "Keep-Alive");
          conn.setRequestProperty("Cache-Control", "no-cache");


          java.io.OutputStream out = conn.getOutputStream();
          // ISO-8859-1 maps each char to one byte. String.getBytes replaces any character outside
          // that set with '?'.
          out.write(data.getBytes("ISO-8859-1"));
          out.flush();
          out.close();

          java.io.InputStream is = SII.decoded(conn);
          BufferedReader rd = new BufferedReader(new InputStreamReader(is));

          String response = "";
          String line = "";
          String strRespon = "";
          // Lines are joined with "\n" here, unlike the '\r' terminator used by uploadFile.
          while ((line = rd.readLine()) != null) {
            strRespon += line + "\n";
          }
          rd.close();
          logger.debug("salida:" + strRespon);
          return strRespon;
        } catch (Exception e) {
          logger.error("Exception", e);
          e.printStackTrace();
          return null;
        }
    }


    /**
     * Posts a cession file as multipart to the RTC annotation path on the configured server. It
     * sends the cesion.mail address, the RUT and check digit taken from RutCedente, and the aec
     * XML as a text/xml file part named nombreArchivo. strCookie goes out as the TOKEN cookie.
     * Returns the reply joined with "\n", or null on failure.
     */
    public String uploadFileAEC(String strCookie, String aec, String nombreArchivo) {
        try  {
            String data = "";
            String boundary = "-----------------------------7d23e2a11301c4";
            String CRLF = "\r\n";

            String rut   = "";
            String dv = "";
            // Without a RutCedente tag, rut and dv stay empty and the rutCompany and dvCompany
            // parts are sent empty.
            if(aec.indexOf("<RutCedente>")>=0){
              rut = Util.getRut(Util.get(aec, "RutCedente"));
              dv = Util.getDV(Util.get(aec, "RutCedente"));
            }
            String email = Util.getParamConfig("cesion.mail");
            // A missing cesion.mail is logged and the emailNotif part is sent empty.
            if(email==null){
              logger.debug("Error, correo no esta definido en cesion.mail");
              email = "";
            }


            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"emailNotif\"" + CRLF;
            data += "" + CRLF;
            data += email + CRLF;

            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"rutCompany\"" + CRLF;
            data += "" + CRLF;
            data += rut + CRLF;

            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"dvCompany\"" + CRLF;
            data += "" + CRLF;
            data += dv + CRLF;

            data += "" + boundary + CRLF;
            // nombreArchivo is placed inside a quoted header value as-is, so it must not contain a
            // double quote or a line break.
            data += "Content-Disposition: form-data; name=\"archivo\"; filename=\""+nombreArchivo+"\"" + CRLF;
            data += "Content-Type: text/xml" + CRLF;
            data += "" + CRLF;



						data += aec + CRLF;

            data += "" + CRLF;
            data += "" + boundary + "--" + CRLF;


								String servidor = Util.getServerSII();


                                // The host comes from Util.getServerSII() and the url field is
                                // ignored.
                                URL url_ = new URL("https://"+servidor+"/cgi_rtc/RTC/RTCAnotEnvio.cgi");
			          URLConnection conn = url_.openConnection();
			          conn.setAllowUserInteraction(true);
			          conn.setDoOutput(true);

			          conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
			          conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------7d23e2a11301c4");
			          conn.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");
			          conn.setRequestProperty("Referer", "http://dte-vendor.example");
			          conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			          conn.setRequestProperty("Connection", "Keep-Alive");
			          conn.setRequestProperty("Cache-Control", "no-cache");

                // The caller's token is the only cookie sent. No other session handling happens on
                // this connection.
                conn.setRequestProperty("Cookie", "TOKEN="+strCookie);


			          java.io.OutputStream out = conn.getOutputStream();
			          out.write(data.getBytes("ISO-8859-1"));
			          out.flush();
			          out.close();

			          java.io.InputStream is = SII.decoded(conn);
			          BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			          String response = "";
			          String line = "";
			          String strRespon = "";
			          while ((line = rd.readLine()) != null) {
			            strRespon += line + "\n";
			          }
			          rd.close();
			          logger.debug("salida:" + strRespon);
			          return strRespon;
        } catch (Exception e) { logger.error("Exception", e); return null; }
    }

    /**
     * Uploads sobreAEC as a text/xml file part named nombreArchivo to the DTEUpload path. The
     * sender and company RUT fields are fixed literals in the body rather than values read from
     * the document, and the host is fixed instead of configured. Returns the reply joined with
     * "\n", or null on failure.
     */
    public String uploadFileold(String strCookie, String sobreAEC, String nombreArchivo)  {
            try{

            String data = "";
            String boundary = "-----------------------------7d23e2a11301c4";
            String CRLF = "\r\n";

            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"rutSender\"" + CRLF;
            data += "" + CRLF;
            data += "12345678" + CRLF;
            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"dvSender\"" + CRLF;
            data += "" + CRLF;
            data += "5" + CRLF;
            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"rutCompany\"" + CRLF;
            data += "" + CRLF;
            data += "76543210" + CRLF;
            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"dvCompany\"" + CRLF;
            data += "" + CRLF;
            data += "3" + CRLF;


            data += "" + boundary + CRLF;
            data += "Content-Disposition: form-data; name=\"archivo\"; filename=\""+nombreArchivo+"\"" + CRLF;
            data += "Content-Type: text/xml" + CRLF;
            data += "" + CRLF;



						data += sobreAEC + CRLF;

            data += "" + CRLF;
            data += "" + boundary + "--" + CRLF;


								String servidor = "maullin.sii.cl";

                            URL url_ = new URL("https://"+servidor+"/cgi_dte/UPL/DTEUpload");
			          URLConnection conn = url_.openConnection();
			          conn.setAllowUserInteraction(true);
			          conn.setDoOutput(true);

			          conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
			          conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------7d23e2a11301c4");
			          conn.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");
			          conn.setRequestProperty("Referer", "http://integrator.example");
			          conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                conn.setRequestProperty("Host","https://"+servidor);
			          conn.setRequestProperty("Connection", "Keep-Alive");
			          conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Cookie", "TOKEN="+strCookie);


			          java.io.OutputStream out = conn.getOutputStream();
			          out.write(data.getBytes("ISO-8859-1"));
			          out.flush();
			          out.close();

			          java.io.InputStream is = SII.decoded(conn);
			          BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			          String response = "";
			          String line = "";
			          String strRespon = "";
			          while ((line = rd.readLine()) != null) {
			            strRespon += line + "\n";
			          }
			          rd.close();
			          logger.debug("salida:" + strRespon);
			          return strRespon;
            }
            catch (Exception e) {logger.error("Exception", e);
              return null;
            }

    }


    /**
     * Reads TpoDoc, NroDoc, FchDoc, MntTotal and RUTDoc from xmlDTE and calls getEstDte on the
     * QueryEstDte service. The split rutEmisor argument fills the receptor slot and rutSolicita
     * fills the requester slot. Returns the service's string, or "" when anything fails.
     */
    public String getEstadoDTE(String cookie, String xmlDTE, String rutSolicita, String rutEmisor) {
			String retorno="";

			logger.debug("Validando estado DTE...");
			String rut = "";
			String dv = "";
			String servidor = Util.getServerSII();

			String rutSolicitarest = rutSolicita;
			String rutSolicitarest_ = Util.getRut(rutSolicitarest);
			String digitoSolicitarest_ = Util.getDV(rutSolicitarest);

			// The issuer RUT given to the service is the document's RUTDoc, not the rutEmisor
			// argument of this method.
			String rutDocumento = Util.xml_get( xmlDTE, "RUTDoc");
			String rutEmisor_ = Util.getRut( rutDocumento );
			String digitoEmisor_ = Util.getDV( rutDocumento );

			String tipoDTE    = Util.xml_get( xmlDTE, "TpoDoc");
			String folioDTE   = Util.xml_get( xmlDTE, "NroDoc");
			String fechaDTE   = Util.xml_get( xmlDTE, "FchDoc");
			String totalDTE   = Util.xml_get( xmlDTE, "MntTotal");
			String firma        = "";

			String rutEmisorest = rutEmisor;
			String rutEmisorest_ = Util.getRut(rutEmisorest);
			String digitoEmisorest_ = Util.getDV(rutEmisorest);

			// TODO: utilizar el rut receptor adecuadamente.
			String rutReceptor = rutEmisorest_;
			String dvReceptor = digitoEmisorest_;

			rut = rutSolicitarest_;
			dv = digitoSolicitarest_;
			// Util.getFecha reformats the date before the call. The Adv variant uses getFecha2
			// instead.
			fechaDTE = Util.getFecha(fechaDTE);


            try {
							URL url2 = new URL("https://" + servidor + "/DTEWS/QueryEstDte.jws?WSDL");
							// The locator receives the WSDL URL on the configured server. retorno
							// stays "" if the URL, the stub lookup or the remote call throws.
							retorno = new QueryEstDteServiceLocator().getQueryEstDte(url2)
									.getEstDte(rutReceptor,dvReceptor, rut, dv, rutEmisor_, digitoEmisor_, tipoDTE, folioDTE, fechaDTE, totalDTE, cookie);


            } catch (Exception e) {
					// Errors are printed to stdout and logged, and the caller receives the initial
					// "".
					System.out.println("Error: " + e);
					logger.error("Exception", e);
            }
			return retorno;
    }


    /**
     * Makes the same getEstDte call as getEstadoDTE, but reads DTE element names: TipoDTE, Folio,
     * FchEmis, MntTotal and RUTRecep. It also returns "" on failure.
     */
    public String getEstadoDTEReceptor(String cookie, String xmlDTE, String rutSolicita, String rutEmisor) {
			String retorno="";
			logger.debug("Validando estado DTE...");
			String rut = "";
			String dv = "";
			String servidor = Util.getServerSII();

			String rutSolicitarest = rutSolicita;
			String rutSolicitarest_ = Util.getRut(rutSolicitarest);
			String digitoSolicitarest_ = Util.getDV(rutSolicitarest);

			// Here the document's RUTRecep, not an issuer tag, is passed in the service's
			// issuer-RUT argument position.
			String rutRecep = Util.xml_get( xmlDTE, "RUTRecep");
			String rutEmisor_ = Util.getRut( rutRecep );
			String digitoEmisor_ = Util.getDV( rutRecep );

			String tipoDTE    = Util.xml_get( xmlDTE, "TipoDTE");
			String folioDTE   = Util.xml_get( xmlDTE, "Folio");
			String fechaDTE   = Util.xml_get( xmlDTE, "FchEmis");
			String totalDTE   = Util.xml_get( xmlDTE, "MntTotal");
			String firma        = "";

			String rutEmisorest = rutEmisor;
			String rutEmisorest_ = Util.getRut(rutEmisorest);
			String digitoEmisorest_ = Util.getDV(rutEmisorest);

			// TODO: utilizar el rut receptor adecuadamente.
			String rutReceptor = rutEmisorest_;
			String dvReceptor = digitoEmisorest_;

			rut = rutSolicitarest_;
			dv = digitoSolicitarest_;
			fechaDTE = Util.getFecha(fechaDTE);


            try {
							URL url2 = new URL("https://" + servidor + "/DTEWS/QueryEstDte.jws?WSDL");

							retorno = new QueryEstDteServiceLocator().getQueryEstDte(url2)
									.getEstDte(rutReceptor,dvReceptor, rut, dv, rutEmisor_, digitoEmisor_, tipoDTE, folioDTE, fechaDTE, totalDTE, cookie);



            } catch (Exception e) {
					System.out.println("Error: " + e);
					logger.error("Exception", e);
            }
			return retorno;
    }

    /**
     * Queries the QueryEstDteAv service. Unlike the other two status calls, it takes no receptor
     * arguments and also sends the document's SignatureValue. Returns the service's string, or ""
     * on any exception.
     */
    public String getEstadoAdvDTEReceptor(String cookie, String xmlDTE, String rutSolicita, String rutEmisor) {
			String retorno="";

			logger.debug("Validando estado DTE Adv...");
			String rut = "";
			String dv = "";
			String servidor = Util.getServerSII();

			String rutSolicitarest = rutSolicita;
			String rutSolicitarest_ = Util.getRut(rutSolicitarest);
			String digitoSolicitarest_ = Util.getDV(rutSolicitarest);

			String rutRecep = Util.xml_get( xmlDTE, "RUTRecep");
			String rutEmisor_ = Util.getRut( rutRecep );
			String digitoEmisor_ = Util.getDV( rutRecep );

			String tipoDTE    = Util.xml_get( xmlDTE, "TipoDTE");
			String folioDTE   = Util.xml_get( xmlDTE, "Folio");
			String fechaDTE   = Util.xml_get( xmlDTE, "FchEmis");
			String totalDTE   = Util.xml_get( xmlDTE, "MntTotal");
			// The third argument is whatever Util.xml_getTotal returns for the same SignatureValue
			// tag.
			String firma        = Util.xml_get(xmlDTE, "SignatureValue",Util.xml_getTotal( xmlDTE, "SignatureValue"));

			String rutEmisorest = rutEmisor;
			String rutEmisorest_ = Util.getRut(rutEmisorest);
			String digitoEmisorest_ = Util.getDV(rutEmisorest);

			rut = rutSolicitarest_;
			dv = digitoSolicitarest_;
			// Uses getFecha2, not the getFecha used by the other two status methods.
			fechaDTE = Util.getFecha2(fechaDTE);
			// Only spaces and line feeds are removed, so "AB CD\nEF" becomes "ABCDEF". Carriage
			// returns and tabs are kept.
			firma = firma.replaceAll(" ", "").replaceAll("\\n", "");


            try {
							URL url2 = new URL("https://" + servidor + "/DTEWS/services/QueryEstDteAv?WSDL");
                            // The WSDL URL is printed to stdout on every call, not only logged.
                            System.out.println("url="+url2);

							retorno = new QueryEstDteAvServiceLocator().getQueryEstDteAv(url2)
									.getEstDteAv(rut, dv, rutEmisor_, digitoEmisor_, tipoDTE, folioDTE, fechaDTE, totalDTE, firma, cookie);



            } catch (Exception e) {
					System.out.println("Error: " + e);
					logger.error("Exception", e);
            }
			return retorno;
    }

    /**
     * Calls reenvioCorreo on the wsDTECorreo service with the token, the sender RUT split into
     * body and check digit, and trackId. Returns the service's string, or "" on any exception.
     */
    public String getDTECorreo(String token, String rutEnvia, String trackId) {
			String retorno="";

			logger.debug("getDTECorreo...");
			String servidor = Util.getServerSII();

			String rut   = rutEnvia;
			String rut_ = Util.getRut(rut);
			String digito_ = Util.getDV(rut);


            try {

					// The endpoint is built from the configured server, like the other status
					// queries. No instance field is used.
					URL url2 = new URL("https://" + servidor + "/DTEWS/services/wsDTECorreo?WSDL");
                    System.out.println("url="+url2);

									// Parameter order is token, RUT body, check digit and then
									// track id. A RUT that Util cannot split still reaches the
									// service as whatever getRut and getDV return.
									retorno = new WsDTECorreoServiceLocator().getwsDTECorreo(url2)
											.reenvioCorreo(token,rut_, digito_,trackId);



            } catch (Exception e) {
					// Failures reach the caller only as the empty string set at the start of the
					// method.
					System.out.println("Error: " + e);
					logger.error("Exception", e);
            }
			return retorno;
    }

}
