/*
 * Authenticates against the SII web services and uploads XML documents to them. init registers the
 * com.sun.net.ssl provider and protocol handlers for the whole JVM. getToken obtains a seed, signs
 * it, exchanges it for a token and caches that token in the public token field. uploadFile sends a
 * document as a multipart form with that token in a cookie and returns the server's reply text.
 * uploadFileold builds the same kind of request with fixed sender and company fields and a fixed
 * server; getToken and both upload methods log failures and return null rather than throwing.
 */
package cl.random.dte.dispatch;

import cl.random.dte.dispatch.sii.CrSeedServiceLocator;
import cl.random.dte.dispatch.sii.GetTokenFromSeedServiceLocator;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SII {
    
    static Logger logger = Logger.getLogger(SII.class);
    
    //TODO lógica de persistencia para los token
    public String token = null;
    
    
    /**
     * Función que inicia modulo ssl del JRE
     */
    public void init(){
        // The property and the provider are JVM-wide settings, so they affect every URL connection
        // in the process, not only this object.
        System.setProperty("java.protocol.handler.pkgs",
        "com.sun.net.ssl.internal.www.protocol");
        
        //agrego provider
        Security.insertProviderAt(new Provider(), 1);
        
        //chequear si se cargo
        java.security.Provider[] providers = Security.getProviders();
        // Logs the providers in preference order so the insertion can be checked.
        for (int i = 0; i < providers.length; i++) {
            logger.debug(""+providers[i]);
        }
    }
    
    /**
     * Obtiene el token de autenticación para conectarse con el SII
     * @return  Token con firma de semilla ("2346454354543")
     */
    public String getToken(String emisor){
        try{
            
            // A cached token skips the whole seed and signature exchange.
            if(token != null){
                return token;
            }
            
            logger.debug("Obteniendo semilla...");
            //Obteniendo la semilla del servidor del SII
            
            String servidor = Util.getServerSII();
            
            
            URL direccion = new URL("https://"+servidor+"/DTEWS/CrSeed.jws?WSDL");
            
            // The seed service is reached at the server name from Util.getServerSII, the same host
            // later used for the token and upload URLs.
            String semilla = new CrSeedServiceLocator().getCrSeed(direccion).getSeed();
            
            Document doc2 = Util.generaDOM(semilla);
            // The seed reply is XML, and the text of its first SEMILLA element is the seed; a
            // reply without SEMILLA makes item(0) null, and the resulting exception is caught, so
            // null is returned.
            semilla = doc2.getElementsByTagName("SEMILLA").item(0).getFirstChild().getNodeValue();
            logger.debug("Semilla: "+semilla);
            
            // The seed goes inside an item element whose ID attribute is IDSem; XmldSig.sign
            // receives this document and the element name item, and its output is what
            // GetTokenFromSeed receives.
            String xmlSemilla ="<getToken><item ID=\"IDSem\">"+
                "<Semilla>"+semilla+"</Semilla></item></getToken>";
                
                
                
                String xmlFirmado = XmldSig.sign(xmlSemilla,"item",null);
                logger.debug("Obteniendo token...");
                URL direccion2 = new URL("https://"+servidor+"/DTEWS/GetTokenFromSeed.jws?WSDL");
                
                String tokenxml = new GetTokenFromSeedServiceLocator().getGetTokenFromSeed(direccion2).getToken(xmlFirmado);
                logger.debug("--->respuesta de token recibida");
                
                Document doc = Util.generaDOM(tokenxml);
                
                // Only the first TOKEN element's text is kept, and it is stored before returning
                // so later calls reuse it.
                this.token = doc.getElementsByTagName("TOKEN").item(0).getFirstChild().getNodeValue();
                
                return this.token;
                
                
                }catch(Exception e){
                    logger.error("Exception",e);
                    return null;
                }
                
                
                }
                
                
            // la respuesta llega comprimida si el servidor acepta el gzip o deflate pedido
            static InputStream decoded(URLConnection connection) throws java.io.IOException {
                // The encoding header is compared ignoring case, and any other or missing value
                // returns the raw stream; deflate is read with InflaterInputStream, which expects
                // zlib-wrapped data.
                InputStream in = connection.getInputStream();
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) return new java.util.zip.GZIPInputStream(in);
                if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) return new java.util.zip.InflaterInputStream(in);
                return in;
            }

            /**
             * Sube un archivo al SII como formulario multipart.
             */
            public String uploadFile(String token,String xml,String nombreArchivo){
                
                try{  
                    String nombreCampoArchivo = "archivo";
                    // Identificador de bloque
                    String CRLF = "\r\n";
                    
                    
                    
                    // The rutSender and dvSender parts come from the RutEnvia value passed through
                    // Util.getRut and Util.getDV.
                    String rutSender = Util.getRut(Util.get(xml,"RutEnvia"));
                    String dvSender = Util.getDV(Util.get(xml,"RutEnvia"));
                    
                    
                    String rutCompany = "";
                    String dvCompany ="";
                    
                    // The test looks for the literal text <RutEmisor>, so a tag with attributes or
                    // a namespace prefix falls to the RutEmisorLibro branch.
                    if(xml.indexOf("<RutEmisor>") >= 0){
                        //documentos de ventas, libros
                        rutCompany = Util.getRut(Util.get(xml,"RutEmisor"));
                        dvCompany = Util.getDV(Util.get(xml,"RutEmisor"));
                    }else{
                        //libros de compra
                        rutCompany = Util.getRut(Util.get(xml,"RutEmisorLibro"));
                        dvCompany = Util.getDV(Util.get(xml,"RutEmisorLibro"));
                    }
                    
                   // Each delimiter line in the body is this string exactly as written here.
                   String boundary = "-----------------------------7d23e2a11301c4";
                    
                    String formData = "";
                    
                    // Each text part is a delimiter line, a Content-Disposition header, an empty
                    // line and the value, each line ending in CRLF.
                    formData += boundary + CRLF;
                    
                    formData += "Content-Disposition: form-data; name=\"rutSender\"" + CRLF;
                    formData += "" + CRLF;
                    formData += rutSender + CRLF;
                    
                    formData += boundary + CRLF;
                    formData += "Content-Disposition: form-data; name=\"dvSender\"" + CRLF;
                    formData += "" + CRLF;
                    formData += dvSender + CRLF;
                    
                    formData += boundary + CRLF;
                    formData += "Content-Disposition: form-data; name=\"rutCompany\"" + CRLF;
                    formData += "" + CRLF;
                    formData += rutCompany + CRLF;
                    
                    formData += boundary + CRLF;
                    formData += "Content-Disposition: form-data; name=\"dvCompany\"" + CRLF;
                    formData += "" + CRLF;
                    formData += dvCompany + CRLF;
                    
                    formData += boundary + CRLF;
                    // The file part adds the filename and a text/xml Content-Type before its empty
                    // line.
                    formData += "Content-Disposition: form-data; name=\""+nombreCampoArchivo+"\"; filename=\"" + nombreArchivo + "\"" + CRLF;
                    formData += "Content-Type: text/xml" + CRLF;
                    formData += "" + CRLF;                    
                    // Only lowercase á, é, í, ó, ú and ñ become numeric character references, for
                    // example á to &#225;. All other characters reach getBytes unchanged, which
                    // writes them in ISO-8859-1, the charset the documents declare.
                    String xmlEscapado = xml.replaceAll("\u00e1","&#225;").replaceAll("\u00e9","&#233;")
                    .replaceAll("\u00ed","&#237;").replaceAll("\u00f3","&#243;")
                    .replaceAll("\u00fa","&#250;").replaceAll("\u00f1","&#241;");
                    logger.debug("---sobre:"+xmlEscapado);
                    formData += xmlEscapado + CRLF; 
                    formData += "" + CRLF;
                    
                    
                    
                    // The closing delimiter adds two trailing hyphens, which marks the end of the
                    // multipart body.
                    formData += boundary +"--" + CRLF;
                    
                    
                    String servidor = Util.getServerSII();
                    
                    
                    URL url = new URL("https://"+servidor+"/cgi_dte/UPL/DTEUpload");
                    
                    URLConnection connection = url.openConnection();
                    
                    connection.setAllowUserInteraction(true);
                    // setDoOutput(true) must be set before getOutputStream, which otherwise
                    // throws.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
                    // substring(2) drops the two leading hyphens; multipart delimiter lines are
                    // "--" followed by the declared boundary, so the header value plus "--"
                    // rebuilds the exact body delimiter.
                    connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary.substring(2));
                    connection.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");
                    connection.setRequestProperty("Referer","http://empresa.example");
                    
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // The token from getToken travels as the TOKEN cookie, and a null token is
                    // sent as the text null.
                    connection.setRequestProperty("Cookie","TOKEN="+token);
                    
                    
                    //El objeto salida se obtiene del objeto de conexión
                    OutputStream out = connection.getOutputStream();
                    
                    //envio el formdata
                    out.write(formData.getBytes("ISO-8859-1"));
                    //escribo y cierro
                    out.flush();
                    // The body is written in ISO-8859-1 and the stream closed before the reply is
                    // requested, because a URL connection does not accept output after its input
                    // has been opened.
                    out.close();
                    
                    
                    //Entrada
                    InputStream in = decoded(connection);
                    // The reply is decoded with the platform default charset and read line by
                    // line.
                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(in));             
                    
                    String linea = "";
                    String salida ="";
                    
                    while ((linea = bufferedReader.readLine()) != null) {
                        
                        // Each line is rejoined with LF, so CRLF endings become LF and the result
                        // ends in a newline whenever any line was read.
                        salida += linea + "\n";            
                    }
                    
                    bufferedReader.close();
                    logger.debug("salida:"+salida);
                    return salida;
                    
                    
                }catch(Exception e){
                    logger.error("Exception",e);
                    
                }
                
                // Reached only after an exception, so null means that either the upload or reading
                // the reply failed.
                return null;
            }
            
            
            
            
              /**
               * Sube un archivo al SII como formulario multipart, con datos de envio fijos.
               */
            public String uploadFileold(String token,String xml,String nombreArchivo){
                
                // Unlike uploadFile, the sender and company fields are fixed values, the server
                // name is fixed rather than taken from Util.getServerSII, and the XML goes into
                // the file part without the accent escaping.
                try{
                    
                    // Identificador de bloque
                    String CRLF = "\r\n";
                    
                    String formData = "";
                    formData += "-----------------------------7d23e2a11301c4" + CRLF;
                    formData += "Content-Disposition: form-data; name=\"rutSender\"" + CRLF;
                    formData += "" + CRLF;
                    formData += "12345678" + CRLF;
                    formData += "-----------------------------7d23e2a11301c4" + CRLF;
                    formData += "Content-Disposition: form-data; name=\"dvSender\"" + CRLF;
                    formData += "" + CRLF;
                    formData += "5" + CRLF;
                    formData += "-----------------------------7d23e2a11301c4" + CRLF;
                    formData += "Content-Disposition: form-data; name=\"rutCompany\"" + CRLF;
                    formData += "" + CRLF;
                    formData += "76543210" + CRLF;
                    formData += "-----------------------------7d23e2a11301c4" + CRLF;
                    formData += "Content-Disposition: form-data; name=\"dvCompany\"" + CRLF;
                    formData += "" + CRLF;
                    formData += "9" + CRLF;
                    formData += "-----------------------------7d23e2a11301c4" + CRLF;
                    formData += "Content-Disposition: form-data; name=\"archivo\"; filename=\"" + nombreArchivo + "\"" + CRLF;
                    formData += "Content-Type: text/xml" + CRLF;
                    formData += "" + CRLF;                    
                    formData += xml + CRLF; //archivo      
                    formData += "" + CRLF;
                    formData += "-----------------------------7d23e2a11301c4--" + CRLF;
                    
                    
                    String servidor = "maullin.sii.cl";
                    
                    
                    URL url = new URL("https://"+servidor+"/cgi_dte/UPL/DTEUpload");
                    
                    URLConnection connection = url.openConnection();
                    
                    connection.setAllowUserInteraction(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
                    // The boundary in this header is a literal, so it must change together with
                    // the delimiter lines in formData above.
                    connection.setRequestProperty("Content-Type","multipart/form-data; boundary=---------------------------7d23e2a11301c4");
                    connection.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");
                    connection.setRequestProperty("Referer","http://proveedor.example");
                    
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Host", "https://"+servidor);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Cookie","TOKEN="+token);
                    
                    
                    //El objeto salida se obtiene del objeto de conexión
                    OutputStream out = connection.getOutputStream();
                    
                    //envio el formdata
                    out.write(formData.getBytes("ISO-8859-1"));
                    //escribo y cierro
                    out.flush();
                    // Same order as in uploadFile: the whole body is sent and the stream closed
                    // before decoded opens the reply.
                    out.close();
                    
                    
                    //Entrada
                    InputStream in = decoded(connection);
                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(in));             
                    
                    String linea = "";
                    String salida ="";
                    
                    while ((linea = bufferedReader.readLine()) != null) {
                        
                        salida += linea + "\n";            
                    }
                    
                    bufferedReader.close();
                    logger.debug("salida:"+salida);
                    return salida;
                    
                    
                }catch(Exception e){
                    logger.error("Exception",e);
                    
                }
                
                // null after any exception, once it has been logged.
                return null;
            }
            
            
            
            
                
            }
