/*
 * Talks to the SII DTE services over HTTPS, using the host from Util.getServerSII() everywhere
 * except uploadFileold. getToken fetches a seed, signs it with XmldSig, exchanges it for a token
 * and caches it in the public token field. The upload methods build a multipart form by hand and
 * send the token as the TOKEN cookie. The status and mail methods call the generated SOAP stubs
 * with the token. init installs the Sun SSL provider and URL handler packages. Failures are logged
 * and returned as null by getToken and the uploads, and as "" by the query and mail methods.
 */
package cl.random.dte.dispatch;

import cl.random.dte.dispatch.sii.CrSeedServiceLocator;
import cl.random.dte.dispatch.sii.GetTokenFromSeedServiceLocator;
import cl.random.dte.dispatch.sii.QueryEstDte;
import cl.random.dte.dispatch.sii2.QueryEstDteAvServiceLocator;
import cl.random.dte.dispatch.sii.QueryEstDteServiceLocator;
import cl.random.dte.dispatch.sii3.WsDTECorreoServiceLocator;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SII {
    /**
     * One logger is shared by all instances; the debug output includes full envelopes and replies.
     */
    static Logger logger=Logger.getLogger(SII.class);
    /**
     * Once getToken succeeds this holds the token for the life of the instance and is never reset,
     * so every later getToken call returns it.
     */
    public String token=null;
    /**
     * Sets the handler packages so that https URLs resolve through com.sun.net.ssl, and puts that
     * provider first in preference order. Security.insertProviderAt returns -1 without adding
     * anything when a provider of that name is already installed, so calling init twice does not
     * duplicate it.
     */
    public void init(){
        System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
        Security.insertProviderAt(new Provider(), 1);
        java.security.Provider[] prs=Security.getProviders();
        	for (int ii=0;ii<prs.length;ii++){
        		logger.debug(""+prs[ii]);
        	}
    }    
    public String getToken(String rut){
        try{
            // A null field means either that no token was obtained yet or that every earlier
            // attempt failed, so a failed attempt is retried on the next call.
            if (token!=null){
                return token;
            }
            logger.debug("Obteniendo semilla...");
            String serverSII=Util.getServerSII();
            URL url=new URL("https://"+serverSII+"/DTEWS/CrSeed.jws?WSDL");
            cl.random.dte.dispatch.sii.CrSeed crs=new CrSeedServiceLocator().getCrSeed(url);
            String semilla=crs.getSeed();
            // The seed reply is XML and the seed is the text child of the first SEMILLA element.
            // If that element is missing, item(0) is null, the next line throws, and the catch
            // returns null.
            Document doc=Util.generaDOM(semilla);
            NodeList lis=doc.getElementsByTagName("SEMILLA");
            Node node=lis.item(0);
            node=node.getFirstChild();
            String seed=node.getNodeValue();
            logger.debug("Semilla: "+seed);
            // The seed is wrapped in a getToken/item document whose item carries ID "IDSem"; the
            // signed result is what GetTokenFromSeed receives.
            String signedSeed= XmldSig.sign("<getToken><item ID=\"IDSem\"><Semilla>"+seed+"</Semilla></item></getToken>","item",null);
            logger.debug("Obteniendo token...");
            url=new URL("https://"+serverSII+"/DTEWS/GetTokenFromSeed.jws?WSDL");
            cl.random.dte.dispatch.sii.GetTokenFromSeed getToken=new GetTokenFromSeedServiceLocator().getGetTokenFromSeed(url);
            String tokenRet=getToken.getToken(signedSeed);
            logger.debug("---> respuesta de token recibida");
            doc=Util.generaDOM(tokenRet);
            // The token is read the same way, from the text of the first TOKEN element.
            lis=doc.getElementsByTagName("TOKEN");
            node=lis.item(0);
            node=node.getFirstChild();
            // The field is only set here, after both calls succeed, so an exception anywhere
            // earlier leaves the cache unchanged.
            token=node.getNodeValue();
            return token;
        } catch(Exception e){
            logger.error("Exception",e);
            return null;
        }
    }
    /**
     * Uploads an envelope to DTEUpload as a multipart form with the fields rutSender, dvSender,
     * rutCompany, dvCompany and the file part archivo. It returns the server's reply text, or null
     * on any exception.
     */
    public String uploadFile(String token,String sobre,String nombreTGZEnSII){
        try{
            String boundary="-----------------------------7d23e2a11301c4";
            String body="";
            // The delimiter gets CRLF appended here, so each "body+=boundary" opens a new part on
            // its own line.
            boundary=boundary+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"rutSender\"\r\n";
            body+="\r\n";
            // RutEnvia from the envelope is split into number and check digit by Util.getRut and
            // Util.getDV, for example "12345678-5" into "12345678" and "5" if that is the format
            // the helpers parse.
            String rut=Util.getRut(Util.get(sobre,"RutEnvia"));
            String dv=Util.getDV(Util.get(sobre,"RutEnvia"));
            body+=rut+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"dvSender\"\r\n";
            body+="\r\n";
            body+=dv+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"rutCompany\"\r\n";
            body+="\r\n";
            String emisor="";
            String emisordv="";
            // The test is on the literal "<RutEmisor>", so a tag written with attributes or a
            // namespace prefix does not match and the RutEmisorLibro branch is taken.
            if (sobre.indexOf("<RutEmisor>")>=0){
                emisor=Util.getRut(Util.get(sobre,"RutEmisor"));
                emisordv=Util.getDV(Util.get(sobre,"RutEmisor"));
            } else {
                emisor=Util.getRut(Util.get(sobre,"RutEmisorLibro"));
                emisordv=Util.getDV(Util.get(sobre,"RutEmisorLibro"));
            }
            body+=emisor+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"dvCompany\"\r\n";
            body+="\r\n";
            body+=emisordv+"\r\n";
            body+=boundary;
            // The envelope goes into the file part raw, declared as text/xml and named with
            // nombreTGZEnSII.
            body+="Content-Disposition: form-data; name=\"archivo\"; filename=\""+nombreTGZEnSII+"\"\r\n";
            body+="Content-Type: text/xml\r\n";
            body+="\r\n";
            logger.debug("---sobre:"+sobre);
            body+=sobre+"\r\n";
            body+="\r\n";
            // The closing delimiter is the opening one plus a trailing "--", which ends the
            // multipart body.
            body+="-----------------------------7d23e2a11301c4--\r\n";
            String serverSII=Util.getServerSII();
            String nsUrl="https://"+serverSII+"/cgi_dte/UPL/DTEUpload";
            URL url = new URL(nsUrl);
            URLConnection urlc = url.openConnection();
            urlc.setAllowUserInteraction(true);
            urlc.setDoOutput(true);
            urlc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
            // The value after "; boundary=" must equal the body delimiter without its first two
            // dashes. Any change has to be made here, in the delimiter line and in the closing
            // line.
            urlc.setRequestProperty("Content-Type","multipart/form-data; boundary=---------------------------7d23e2a11301c4");
            urlc.setRequestProperty("Accept","image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");
            urlc.setRequestProperty("Referer","http://dte-vendor.example");
            urlc.setRequestProperty("Accept-Encoding","gzip, deflate");
            urlc.setRequestProperty("Connection", "Keep-Alive");
            urlc.setRequestProperty("Cache-Control", "no-cache");
            // This sends the token parameter, not the cached field, so the caller must pass a
            // valid token.
            urlc.setRequestProperty("Cookie", "TOKEN="+token);
            OutputStream printout = urlc.getOutputStream ();
            // Characters outside ISO-8859-1 are turned into '?' by getBytes, so the envelope must
            // fit that charset to arrive unchanged.
            printout.write( body.getBytes("ISO-8859-1") );
            printout.flush ();
            printout.close ();
            // gzip or deflate was offered in Accept-Encoding, so the reply may be compressed and
            // decoded unwraps it.
            InputStream input = decoded(urlc);
            // The reply is read with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String decodedString;
            String salida="";
            // Lines are joined with "\n", so CRLF endings become LF and the result always ends
            // with a newline unless the reply is empty.
            while ((decodedString = in.readLine()) != null) {
                salida=salida+decodedString+"\n";
            }
            in.close();
            logger.debug("salida:"+salida);
            return salida;
        } catch(Exception e){
            logger.error("Exception",e);
            return null;
        }
    }
    // The reply comes compressed when the server honours the requested gzip or deflate encoding
    static InputStream decoded(URLConnection urlc) throws java.io.IOException {
        InputStream input = urlc.getInputStream();
        if ("gzip".equalsIgnoreCase(urlc.getContentEncoding())) return new java.util.zip.GZIPInputStream(input);
        if ("deflate".equalsIgnoreCase(urlc.getContentEncoding())) return new java.util.zip.InflaterInputStream(input);
        // A missing or any other Content-Encoding returns the raw stream.
        return input;
    }
    /**
     * Uploads a cession envelope to RTCAnotEnvio.cgi with the fields emailNotif, rutCompany and
     * dvCompany plus the file part; unlike uploadFile it sends no rutSender or dvSender. It
     * returns the reply text, or null on exception.
     */
    public String uploadFileAEC(String token,String sobre,String nombreTGZEnSII){
        try{
            String boundary="-----------------------------7d23e2a11301c4";
            String body="";
            boundary=boundary+"\r\n";
            body+=boundary;
            String cedente="";
            String cedentedv="";
            // Without a "<RutCedente>" tag, rutCompany and dvCompany are sent as empty fields.
            if (sobre.indexOf("<RutCedente>")>=0){
                cedente=Util.getRut(Util.get(sobre,"RutCedente"));
                cedentedv=Util.getDV(Util.get(sobre,"RutCedente"));
            }
            String email=Util.getParamConfig("cesion.mail");
            // A missing cesion.mail is logged and emailNotif is sent empty.
            if (email==null) {
                logger.debug("Error, correo no esta definido en cesion.mail");
                email="";
            }
            body+="Content-Disposition: form-data; name=\"emailNotif\"\r\n";
            body+="\r\n";
            body+=email+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"rutCompany\"\r\n";
            body+="\r\n";
            body+=cedente+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"dvCompany\"\r\n";
            body+="\r\n";
            body+=cedentedv+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"archivo\"; filename=\""+nombreTGZEnSII+"\"\r\n";
            body+="Content-Type: text/xml\r\n";
            body+="\r\n";
            body+=sobre+"\r\n";
            body+="\r\n";
            body+="-----------------------------7d23e2a11301c4--\r\n";
            String serverSII=Util.getServerSII();
            String nsUrl="https://"+serverSII+"/cgi_rtc/RTC/RTCAnotEnvio.cgi";
            URL url = new URL(nsUrl);
            URLConnection urlc = url.openConnection();
            urlc.setAllowUserInteraction(true);
            urlc.setDoOutput(true);
            urlc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
            // Same boundary as the body delimiter in this method; the rule noted in uploadFile
            // applies here too.
            urlc.setRequestProperty("Content-Type","multipart/form-data; boundary=---------------------------7d23e2a11301c4");
            urlc.setRequestProperty("Accept","image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");
            urlc.setRequestProperty("Referer","http://dte-vendor.example");
            urlc.setRequestProperty("Accept-Encoding","gzip, deflate");
            urlc.setRequestProperty("Connection", "Keep-Alive");
            urlc.setRequestProperty("Cache-Control", "no-cache");
            // The token parameter is sent as the TOKEN cookie.
            urlc.setRequestProperty("Cookie", "TOKEN="+token);
            OutputStream printout = urlc.getOutputStream ();
            printout.write( body.getBytes("ISO-8859-1") );
            printout.flush ();
            printout.close ();
            InputStream input = decoded(urlc);
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String decodedString;
            String salida="";
            while ((decodedString = in.readLine()) != null) {
                salida=salida+decodedString+"\n";
            }
            in.close();
            logger.debug("salida:"+salida);
            return salida;
        } catch(Exception e){
            logger.error("Exception",e);
            return null;
        }
    }
    /**
     * Same form and reply handling as uploadFile, but it posts to the fixed host maullin.sii.cl
     * instead of Util.getServerSII(). It also sends fixed literal rut and dv values instead of
     * reading them from the envelope.
     */
    public String uploadFileold(String token,String sobre,String nombreTGZEnSII){
        try{
            String boundary="-----------------------------7d23e2a11301c4";
            String body="";
            boundary=boundary+"\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"rutSender\"\r\n";
            body+="\r\n";
            body+="11111111\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"dvSender\"\r\n";
            body+="\r\n";
            body+="1\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"rutCompany\"\r\n";
            body+="\r\n";
            body+="22222222\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"dvCompany\"\r\n";
            body+="\r\n";
            body+="2\r\n";
            body+=boundary;
            body+="Content-Disposition: form-data; name=\"archivo\"; filename=\""+nombreTGZEnSII+"\"\r\n";
            body+="Content-Type: text/xml\r\n";
            body+="\r\n";
            body+=sobre+"\r\n";
            body+="\r\n";
            body+="-----------------------------7d23e2a11301c4--\r\n";
            String host="maullin.sii.cl";
            String nsUrl="https://"+host+"/cgi_dte/UPL/DTEUpload";
            URL url = new URL(nsUrl);
            URLConnection urlc = url.openConnection();
            urlc.setAllowUserInteraction(true);
            urlc.setDoOutput(true);

            urlc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)");
            urlc.setRequestProperty("Content-Type","multipart/form-data; boundary=---------------------------7d23e2a11301c4");
            urlc.setRequestProperty("Accept","image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/ms-excel, application/msword, */*");

            // Unlike the other uploads, this one also sets the Host header.
            urlc.setRequestProperty("Referer","http://integrator.example");

            urlc.setRequestProperty("Accept-Encoding","gzip, deflate");
            urlc.setRequestProperty("Host","https://"+host);
            urlc.setRequestProperty("Connection", "Keep-Alive");
            urlc.setRequestProperty("Cache-Control", "no-cache");

            urlc.setRequestProperty("Cookie", "TOKEN="+token);

            OutputStream printout = urlc.getOutputStream ();

            printout.write( body.getBytes("ISO-8859-1") );
            printout.flush ();
            printout.close ();
            InputStream input = decoded(urlc);
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String decodedString;
            String salida="";
            while ((decodedString = in.readLine()) != null) {
                salida=salida+decodedString+"\n";
            }
            in.close();
            logger.debug("salida:"+salida);
            return salida;
        } catch(Exception e){
            logger.error("Exception",e);
            return null;
        }
    }
    /**
     * Queries QueryEstDte for a document described in muestra, using the RUTDoc, TpoDoc, NroDoc,
     * FchDoc and MntTotal elements. It returns the service reply, or "" if the call fails.
     */
    public String getEstadoDTE(String token,String muestra,String sender,String company){
        String resp="";
        logger.debug("Validando estado DTE...");
        String serverSII=Util.getServerSII();
        String senderrut="";
        String senderdv="";
        // sender and company are full RUT strings, split into number and check digit for the
        // service.
        senderrut=Util.getRut(sender);
        senderdv=Util.getDV(sender);
        String rutDocCompleto=Util.xml_get(muestra,"RUTDoc");
        String rutDoc=Util.getRut(rutDocCompleto);
        String dvDoc=Util.getDV(rutDocCompleto);
        String tipoDoc=Util.xml_get(muestra,"TpoDoc");
        String folio=Util.xml_get(muestra,"NroDoc");
        String fecha=Util.xml_get(muestra,"FchDoc");
        String monto=Util.xml_get(muestra,"MntTotal");
        String valorIva="";
        String rutCompany=Util.getRut(company);
        String dvCompany=Util.getDV(company);
        // The date is passed through Util.getFecha before the call, so the service receives that
        // helper's format and not the raw FchDoc text.
        fecha=Util.getFecha(fecha);
        try {
            URL url=new URL("https://"+serverSII+"/DTEWS/QueryEstDte.jws?WSDL");
            QueryEstDte qu=new QueryEstDteServiceLocator().getQueryEstDte(url);
            // The argument order is company, sender, document RUT, type, folio, date, amount, then
            // token.
            resp=qu.getEstDte(rutCompany,dvCompany,senderrut,senderdv,rutDoc,dvDoc,tipoDoc,folio,fecha,monto,token);
        } catch (Exception e) {
            System.out.println("Error: "+e);
            logger.error("Exception",e);
        }
        return resp;
    }
    /**
     * Same query as getEstadoDTE, but the receiver's RUT, type, folio and date come from RUTRecep,
     * TipoDTE, Folio and FchEmis.
     */
    public String getEstadoDTEReceptor(String token,String muestra,String sender,String company){
        String resp="";
        logger.debug("Validando estado DTE...");
        String serverSII=Util.getServerSII();
        String senderrut="";
        String senderdv="";
        senderrut=Util.getRut(sender);
        senderdv=Util.getDV(sender);
        String rutRecepCompleto=Util.xml_get(muestra,"RUTRecep");
        String rutRecep=Util.getRut(rutRecepCompleto);
        String dvRecep=Util.getDV(rutRecepCompleto);
        String tipoDoc=Util.xml_get(muestra,"TipoDTE");
        String folio=Util.xml_get(muestra,"Folio");
        String fecha=Util.xml_get(muestra,"FchEmis");
        String monto=Util.xml_get(muestra,"MntTotal");
        String valorIva="";
        String rutCompany=Util.getRut(company);
        String dvCompany=Util.getDV(company);
        fecha=Util.getFecha(fecha);
        try {
            URL url=new URL("https://"+serverSII+"/DTEWS/QueryEstDte.jws?WSDL");
            QueryEstDte qu=new QueryEstDteServiceLocator().getQueryEstDte(url);
            resp=qu.getEstDte(rutCompany,dvCompany,senderrut,senderdv,rutRecep,dvRecep,tipoDoc,folio,fecha,monto,token);
        } catch (Exception e) {
            System.out.println("Error: "+e);
            logger.error("Exception",e);
        }
        return resp;
    }
    /**
     * Calls the QueryEstDteAv service, which takes the document's signature and no company RUT. It
     * reads the same receiver fields as getEstadoDTEReceptor and returns "" on failure.
     */
    public String getEstadoAdvDTEReceptor(String token,String muestra,String sender,String company){
        String resp="";
        logger.debug("Validando estado DTE Adv...");
        String serverSII=Util.getServerSII();
        String senderrut="";
        String senderdv="";
        senderrut=Util.getRut(sender);
        senderdv=Util.getDV(sender);
        String rutRecepCompleto=Util.xml_get(muestra,"RUTRecep");
        String rutRecep=Util.getRut(rutRecepCompleto);
        String dvRecep=Util.getDV(rutRecepCompleto);
        String tipoDoc=Util.xml_get(muestra,"TipoDTE");
        String folio=Util.xml_get(muestra,"Folio");
        String fecha=Util.xml_get(muestra,"FchEmis");
        String monto=Util.xml_get(muestra,"MntTotal");
        // SignatureValue is read with an extra argument produced by Util.xml_getTotal for the same
        // tag.
        String signature=Util.xml_get(muestra,"SignatureValue",Util.xml_getTotal(muestra,"SignatureValue"));
        String rutCompany=Util.getRut(company);
        String dvCompany=Util.getDV(company);
        // This service gets its date from Util.getFecha2, not Util.getFecha as the other queries
        // do.
        fecha=Util.getFecha2(fecha);
        // Spaces and newlines are stripped so the signature is sent as one line, for example "AB
        // CD\nEF" becomes "ABCDEF". Carriage returns and tabs are left in place.
        signature=signature.replaceAll(" ","").replaceAll("\\n","");
        try {
            URL url=new URL("https://"+serverSII+"/DTEWS/services/QueryEstDteAv?WSDL");
            System.out.println("url="+url);
            cl.random.dte.dispatch.sii2.QueryEstDteAv qu=new QueryEstDteAvServiceLocator().getQueryEstDteAv(url);
            // Argument order here is sender, receiver, type, folio, date, amount, signature, then
            // token.
            resp=qu.getEstDteAv(senderrut,senderdv,rutRecep,dvRecep,tipoDoc,folio,fecha,monto,signature,token);
        } catch (Exception e) {
            System.out.println("Error: "+e);
            logger.error("Exception",e);
        }
        return resp;
    }
    /**
     * Calls the mail-resend service for the sender and trackId given. It returns the reply, or ""
     * on failure.
     */
    public String getDTECorreo(String token,String sender,String trackId){
        String resp="";
        logger.debug("getDTECorreo...");
        String serverSII=Util.getServerSII();
        String senderrut="";
        String senderdv="";
        // Only the sender is split into number and check digit; trackId is passed through
        // unchanged.
        senderrut=Util.getRut(sender);
        senderdv=Util.getDV(sender);
        try {
        URL url=new URL("https://"+serverSII+"/DTEWS/services/wsDTECorreo?WSDL");
        System.out.println("url="+url);
            cl.random.dte.dispatch.sii3.WsDTECorreo_PortType qu=new WsDTECorreoServiceLocator().getwsDTECorreo(url);
        		// Unlike the query services, this call takes the token as its first argument.
        		resp=qu.reenvioCorreo(token,senderrut,senderdv,trackId);
        } catch (Exception e) {
        System.out.println("Error: "+e);
        logger.error("Exception",e);
        }
        return resp;
    }

}
