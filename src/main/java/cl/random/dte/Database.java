/*
 * Stores and reads the records behind a document-sending and receiving process, using static
 * methods over one relational database. Most methods open their own connection with getConnection,
 * run one or a few statements, close the connection and return a plain value, array, Hashtable or
 * Vector. Most failures are caught and logged, so callers see a default such as null, -1, false or
 * an empty collection. Work is queued as FMAEPETE peticiones: getNextPeticion claims the next one
 * under a time-limited lease, the getPeticion-style loaders read it, and the save methods write
 * state columns that decide whether it is picked again.
 */
package cl.random.dte;

import cl.random.dte.util.Config;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Database {

    /**
     * Each catch block in this class writes here instead of rethrowing, so callers can spot a
     * failure only through the method's default return value.
     */
    static Logger logger;
    
    /**
     * Opens a new connection on every call through the JDBC-ODBC bridge, reading the data source
     * name and credentials from odbc.properties in the working directory each time. Any failure,
     * from a missing file to a refused login, is logged and gives null. Callers then get a
     * NullPointerException on their first statement. Their own catch logs it, so they return their
     * default.
     */
    public static Connection getConnection() {
        Connection con = null;
        try {
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream("odbc.properties")) {
                prop.load(in);
            }
              
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            logger.error("Conectandose a jdbc:odbc:" + prop.getProperty("ODBC.DNS"));
            // The URL is "jdbc:odbc:" followed by the ODBC.DNS property, the same string getODBC
            // builds without connecting.
            con = java.sql.DriverManager.getConnection("jdbc:odbc:"+prop.getProperty("ODBC.DNS"), prop.getProperty("ODBC.USER"), prop.getProperty("ODBC.PASS"));  
        } catch (Exception e) {
            logger.error("Exception",e);
        } 
        return con;
    }

    /**
     * Builds the same "jdbc:odbc:" URL as getConnection without loading a driver or connecting.
     * Returns null when the properties file cannot be read.
     */
    public static String getODBC() {
        String odbc = null;
        try {
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream("odbc.properties")) {
                prop.load(in);
            }
              
            odbc = "jdbc:odbc:"+prop.getProperty("ODBC.DNS");
        } catch (Exception e) {
            logger.error("Exception",e);
        } 
        return odbc;
    }
    
    /**
     * Opens a connection through the jTDS driver instead, with server, user and password taken
     * from conf/dte.properties. As in getConnection, any failure is logged and null is returned.
     */
    public static Connection getConnectionOld() {
        Connection con = null;
        try {
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream("conf/dte.properties")) {
                prop.load(in);
            }
            
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            con =java.sql. DriverManager.getConnection("jdbc:jtds:"+prop.getProperty("dte.server"), prop.getProperty("dte.user"), prop.getProperty("dte.pass"));
        } catch (Exception e) {
            logger.error("Exception",e);
        } 
        return con;
    }
    
    /**
     * Returns the FPASODT row for idDt as six strings in column order IDDT, XML, IDMAEEDO, TIDO,
     * NUDO, ENDO. The array is created up front, so a caller still gets six elements, all null,
     * when no row matches or the query fails.
     */
    public static String[] getDT(String idDt) {
        String[] values = new String[6];
        logger.debug("Ejecutando getDT: " + idDt);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT top 1 IDDT, XML, IDMAEEDO, TIDO, NUDO, ENDO FROM FPASODT WHERE IDDT=?");
            stmt.setString(1, idDt);
            rs = stmt.executeQuery();
            // TOP 1 limits the result to one row, so this loop runs at most once.
            while (rs.next()) {
                values[0] = rs.getString(1);
                values[1] = rs.getString(2);
                values[2] = rs.getString(3);
                values[3] = rs.getString(4);
                values[4] = rs.getString(5);
                values[5] = rs.getString(6);
            }
            // Closes the connection here, and try-with-resources then calls close again; JDBC
            // treats close on a closed connection as a no-op. The same pairing recurs throughout
            // the class.
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return values;
    }

    /**
     * Reads RSASK from FFOLIOS for an RE, a document type and an RNG_D. Returns null when no row
     * matches or on failure.
     */
    public static String getCAFSK(String re, String tipoDoc, String rngD) {
        String rsask = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT top 1 RSASK FROM FFOLIOS WHERE (RE=? or RE=?) AND TD=? AND RNG_D=?");
            
            stmt.setString(1, re);
            // RE is matched both as given and with one leading zero. For re "7654321" the query
            // accepts "7654321" or "07654321".
            stmt.setString(2, "0" + re);
            stmt.setString(3, tipoDoc);
            stmt.setString(4, rngD);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                rsask = rs.getString(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return rsask;
    }
    
    /**
     * Rebuilds the PDF417 text that saveDTE split across two columns by joining PDF417 and then
     * PDF417B. Returns null when no row matches.
     */
    public static String getPDF(String idDte) {
        String pdf = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT top 1 PDF417,PDF417B FROM FMAEDTE WHERE IDDTE=?");
            
            stmt.setString(1, idDte);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                pdf = rs.getString(1)+rs.getString(2);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return pdf;
    }
    
    /**
     * Inserts one FMAEDTE row for a document, taking FOLIO and TIPO from the Folio and TipoDTE
     * elements of its XML. The result is always null. A failure, including a null pdf, is only
     * logged and inserts nothing.
     */
    public static String saveDTE(String idDt, String xml, String pdf, String OC, String TI, String NR, String CU ) {
        String msg = null;

        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FMAEDTE (IDDT,XML,PDF417,PDF417B,IDMAEEDO,TIDO,NUDO,ENDO,FOLIO,TIPO) VALUES (?,?,?,?,?,?,?,?,?,?)");
            
            stmt.setString(1, idDt);
            stmt.setString(2, xml);
            // PDF417 holds at most 30000 characters and the rest goes to PDF417B. A
            // 45000-character pdf stores characters 0 to 29999 first and the remaining 15000
            // second, and getPDF joins them back in that order.
            if (pdf.length()>30000) {
                stmt.setString(3, pdf.substring(0, 30000) );
                stmt.setString(4, pdf.substring(30000) );
            } else {
                stmt.setString(3, pdf );
                // The second column gets "" rather than null, so getPDF's concatenation returns a
                // short pdf unchanged.
                stmt.setString(4, "" );
            }
            stmt.setString(5, OC);
            stmt.setString(6, TI);
            stmt.setString(7, NR);
            stmt.setString(8, CU);
            // FOLIO and TIPO are read from the XML text, not passed in, so they always match the
            // stored document.
            stmt.setString(9, Util.xml_get(xml, "Folio"));
            stmt.setString(10, Util.xml_get(xml, "TipoDTE"));
            
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return msg;
    }
    
    /**
     * Loads a peticion with KOPET 10 to 14, 110 or 111, together with the XML of each FMAEDTE
     * linked through FMAEPETD. Header fields come from the first joined row. The XML of every row,
     * the first included, goes in order into a Vector under "XML". With no matching row the
     * Hashtable holds only "XML", with an empty Vector. A null header column makes trim throw;
     * that is logged and leaves the Hashtable without "XML".
     */
    public static Hashtable getPeticion(String idPet) {
        Hashtable hash = new Hashtable();
        Vector records = new Vector(1,1);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "SELECT FMAEPETE.IDPET";
            sql+="\t\t     , FMAEPETE.RUTEMI ";
            sql+="\t\t     , FMAEPETE.RUTENVI ";
            sql+="\t\t     , FMAEPETE.RUTRECEP ";
            sql+="\t\t     , FMAEPETE.FRESOL ";
            sql+="\t\t     , FMAEPETE.NRESOL ";
            sql+="\t\t     , FMAEDTE.XML ";
            sql+="\t\t  FROM FMAEPETE,FMAEPETD,FMAEDTE ";
            sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
            sql+="\t\t   AND FMAEPETD.IDDTE=FMAEDTE.IDDTE";
            sql+="\t\t   AND FMAEPETE.IDPET=? ";
            sql+="\t\t   AND (FMAEPETE.KOPET=10 or FMAEPETE.KOPET=11 or FMAEPETE.KOPET=12 or FMAEPETE.KOPET=13 or FMAEPETE.KOPET=14 or FMAEPETE.KOPET=110 or FMAEPETE.KOPET=111)";
            logger.error("sql="+sql);
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                hash.put("IDPET",rs.getString(1).trim());
                hash.put("RUTEMI",rs.getString(2).trim());
                hash.put("RUTENVI",rs.getString(3).trim());
                hash.put("RUTRECEP",rs.getString(4).trim());
                // FRESOL keeps only its first 10 characters after trimming. A shorter value makes
                // substring throw, which is handled like a null column.
                hash.put("FRESOL",rs.getString(5).trim().substring(0,10));
                hash.put("NRESOL",rs.getString(6).trim());
                records.add(rs.getString(7));
            }
            // The if above has already consumed the first row, so this loop goes on from the
            // second. Both add column 7, so no row's XML is skipped.
            while (rs.next()) {
                records.add(rs.getString(7));
            }
            hash.put("XML",records);
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return hash;
    }
    
    /**
     * Records an FMAESOBE envelope for a peticion and returns its new identity, or -1 if the
     * insert or the identity read fails. Once this row exists, the first branch of getNextPeticion
     * no longer selects the peticion.
     */
    public static int saveSetDTE(String idPet, String xml) {
        int identity = -1; 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            // The statement is a batch. The INSERT runs, then SELECT @@IDENTITY returns the
            // identity just generated on this connection as a one-row result, which is why
            // executeQuery is used rather than executeUpdate. The other "SELECT @@IDENTITY"
            // inserts in this class read back their id the same way.
            stmt = con.prepareStatement("INSERT INTO FMAESOBE (IDPET,XML) VALUES (?,?) SELECT @@IDENTITY");
            
            stmt.setString(1, idPet);
            stmt.setString(2, xml);
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                identity = rs.getInt(1);
            }
            logger.debug("--->"+identity);
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return identity;
    }
    
    /**
     * Claims the next peticion for this instance and returns {IDPET, KOPET, IDPETR}. All three are
     * null when nothing is eligible. The select and the stamping update run in one transaction, so
     * the lease is written while the selected rows are still locked.
     */
    public static String[] getNextPeticion() {
        String idpet=null;
        String kopet=null;
        String idpetr=null;
        String empresa = Config.empresa;
        // An empresa that is null or shorter than two characters falls back to "01". Every branch
        // below filters on it.
        if (empresa==null || empresa.length()<2) {
            empresa = "01";
        }
        String instancia  = Config.getInstanciaConf();
        // dte.peticion.locktime is the lease length in minutes and defaults to 5 when it is
        // missing or empty. It is placed into the SQL text, so it must be a number.
        String timer = Util.getParamConfig("dte.peticion.locktime");
        if (timer==null || timer.equals("")) {
            timer = "5";
        }
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            // Auto-commit is turned off so the XLOCK locks taken by the select stay held until the
            // commit or rollback, covering the UPDATE of TSINICIO.
            con.setAutoCommit(false);
            
            try {
                // First branch: peticiones with the listed KOPET codes, no FMAESOBE envelope yet,
                // this empresa and INACTIVO 0. The third column is NULL because no retry row is
                // involved.
                String sql = "SELECT FMAEPETE.IDPET,KOPET,NULL";
                sql+="\t\t  FROM FMAEPETE WITH (XLOCK)";
                sql+="\t\t WHERE FMAEPETE.IDPET NOT IN (SELECT IDPET FROM FMAESOBE) ";
                sql+="\t\t   AND (FMAEPETE.KOPET=10 or KOPET=11 or KOPET=12 or KOPET=13 or KOPET=14 or KOPET=20 or KOPET=21 or KOPET=22 or KOPET=23 or KOPET=24 or KOPET=50 or KOPET=110 or KOPET=111)";
                sql+="\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";
                sql+="\t\t   AND (FMAEPETE.INACTIVO=0)";
                // Lease test, repeated in every branch: a row is eligible if it was never started,
                // if its TSINICIO is older than timer minutes, or if this same instancia holds it.
                // With timer 5, a row stamped 3 minutes ago by another instance is skipped and one
                // stamped 6 minutes ago is taken over.
                sql+="\t\t   AND ((FMAEPETE.TSINICIO IS NULL) OR (DATEDIFF(minute,FMAEPETE.TSINICIO,GETDATE())>"+timer+") OR (FMAEPETE.INSTANCIA='"+instancia+"') )";    
                sql+="  UNION";
                // Second branch: peticiones with an FMAEPETR retry row in ESTADO -1 and fewer
                // INTENTOS than retry.intentos. It returns that IDPETR, so saveReintento updates
                // the same retry row.
                sql+="  SELECT FMAEPETE.IDPET,KOPET,IDPETR";
                sql+="     FROM FMAEPETE WITH (XLOCK), FMAEPETR";
                sql+="    WHERE FMAEPETE.IDPET = FMAEPETR.IDPET ";
                sql+="\t\t   AND (FMAEPETE.KOPET=10 or KOPET=11 or KOPET=12 or KOPET=13 or KOPET=14 or KOPET=20 or KOPET=21 or KOPET=22 or KOPET=23 or KOPET=24 or KOPET=50 or KOPET=110 or KOPET=111)";
                sql+="              AND FMAEPETR.ESTADO = -1";
                sql+="              AND FMAEPETR.INTENTOS < "+Util.getParamConfig("retry.intentos");
                sql+="\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";
                sql+="\t\t   AND (FMAEPETE.INACTIVO=0)";
                sql+="\t\t   AND ((FMAEPETE.TSINICIO IS NULL) OR (DATEDIFF(minute,FMAEPETE.TSINICIO,GETDATE())>"+timer+") OR (FMAEPETE.INSTANCIA='"+instancia+"') )";
                sql+="  UNION";
                // Third branch: KOPET 70 peticiones whose linked FMAESRD still has ESACEPSII null,
                // as saveDTERec writes it. This branch does not test INACTIVO.
                sql+="  SELECT FMAEPETE.IDPET,KOPET,NULL";
                sql+="\t\t  FROM FMAEPETE WITH (XLOCK),FMAEPETD,FMAESRD";
                sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET AND FMAEPETD.IDSRD=FMAESRD.IDSRD ";
                sql+="\t\t   AND (FMAEPETE.KOPET=70 AND ESACEPSII IS NULL)";
                sql+="\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";
                sql+="\t\t   AND ((FMAEPETE.TSINICIO IS NULL) OR (DATEDIFF(minute,FMAEPETE.TSINICIO,GETDATE())>"+timer+") OR (FMAEPETE.INSTANCIA='"+instancia+"') )";
                sql+="  UNION";
                // Fourth branch: KOPET 71 to 73 peticiones whose FCORREO row has no ESTADOENV yet.
                // saveRespFull leaves it null until saveRespCorreo records a send state. INACTIVO
                // is not tested here either.
                sql+="  SELECT FMAEPETE.IDPET,KOPET,NULL";
                sql+="\t\t  FROM FMAEPETE WITH (XLOCK),FMAEPETD,FCORREO";
                sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET AND FMAEPETD.IDCORREO=FCORREO.IDCORREO ";
                sql+="\t\t   AND (FMAEPETE.KOPET=71 OR FMAEPETE.KOPET=72 OR FMAEPETE.KOPET=73)";
                sql+="\t\t   AND (ESTADOENV IS NULL)";
                sql+="\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";
                sql+="\t\t   AND ((FMAEPETE.TSINICIO IS NULL) OR (DATEDIFF(minute,FMAEPETE.TSINICIO,GETDATE())>"+timer+") OR (FMAEPETE.INSTANCIA='"+instancia+"') )";
                sql+="  UNION";
                // Fifth and sixth branches: KOPET 80 and 81 peticiones without an FSIIREQ row.
                // saveRespReenvioCorreo writes that row, which takes them out of the queue.
                sql+="  SELECT FMAEPETE.IDPET,KOPET,NULL";
                sql+="\t\t  FROM FMAEPETE WITH (XLOCK)";
                sql+="\t\t WHERE FMAEPETE.IDPET NOT IN (SELECT IDPET FROM FSIIREQ) ";
                sql+="\t\t   AND (FMAEPETE.KOPET=80)";
                sql+="\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";
                sql+="\t\t   AND (FMAEPETE.INACTIVO=0)";
                sql+="\t\t   AND ((FMAEPETE.TSINICIO IS NULL) OR (DATEDIFF(minute,FMAEPETE.TSINICIO,GETDATE())>"+timer+") OR (FMAEPETE.INSTANCIA='"+instancia+"') )";    
                sql+="  UNION";
                sql+="  SELECT FMAEPETE.IDPET,KOPET,NULL";
                sql+="\t\t  FROM FMAEPETE WITH (XLOCK)";
                sql+="\t\t WHERE FMAEPETE.IDPET NOT IN (SELECT IDPET FROM FSIIREQ) ";
                sql+="\t\t   AND (FMAEPETE.KOPET=81)";
                sql+="\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";
                sql+="\t\t   AND (FMAEPETE.INACTIVO=0)";
                sql+="\t\t   AND ((FMAEPETE.TSINICIO IS NULL) OR (DATEDIFF(minute,FMAEPETE.TSINICIO,GETDATE())>"+timer+") OR (FMAEPETE.INSTANCIA='"+instancia+"') )";
                // ORDER BY applies to the whole UNION, so the lowest eligible IDPET across all
                // branches comes first.
                sql+="   ORDER BY FMAEPETE.IDPET ASC";
                stmt = con.prepareStatement(sql);
                rs = stmt.executeQuery();
                // Only the first row is read. The others stay unclaimed for later calls.
                if (rs.next()) {
                    idpet = rs.getString(1);
                    kopet = rs.getString(2);
                    idpetr = rs.getString(3);
                }
                // Stamping TSINICIO and INSTANCIA starts this instance's lease. Until timer
                // minutes pass, other instances skip the row, while this instance may still select
                // it again.
                if (idpet!=null) {
                    sql = "";
                    sql+="UPDATE FMAEPETE SET TSINICIO=GETDATE(), INSTANCIA=? WHERE IDPET=?";
                    stmt=con.prepareStatement(sql);
                    stmt.setString(1, instancia);
                    stmt.setString(2, idpet);
                    stmt.executeUpdate(); 
                }
                // The commit ends the transaction and releases the XLOCK locks. On any failure in
                // between, the catch rolls back instead.
                con.commit();
            } catch (Exception e1){
                logger.error("Exception",e1);
                con.rollback();
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        
        return new String[] {idpet, kopet, idpetr};   
    }
    
    /**
     * Stores one FMAERESE response for envelope idSobe. Without xml, the given status and
     * description are stored with empty XML and no IDENVIO. With xml, STATUS is read from it,
     * idSobeStatus and descr are ignored, and TRACKID becomes IDENVIO only when STATUS is "0".
     */
    public static void saveResp(String idPet, String idSobe, String idSobeStatus, String descr, String xml, String tipoResp) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FMAERESE (IDSOBE,STATUS,DESCR,XML,IDENVIO,TIPORESP) VALUES (?,?,?,?,?,?)");
            
            stmt.setString(1, idSobe);
            if (xml==null) {
                stmt.setString(2, idSobeStatus);
                stmt.setString(3, descr);
                stmt.setString(4, "");
                stmt.setString(5, null);
                stmt.setString(6, tipoResp);
            } else {
                String ok = Util.get(xml, "STATUS");
                stmt.setString(2, ok);
                stmt.setString(3, "");
                stmt.setString(4, xml);
                if (ok.equals("0")) {
                    stmt.setString(5, Util.get(xml, "TRACKID"));
                } else {
                    stmt.setString(5, null);
                }
                stmt.setString(6, tipoResp);
            }
            
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return;
    }
    
    /**
     * Works like getPeticion but for KOPET 20 to 24 and 50, gathering FMAELIB XML through
     * FMAEPETD.IDLIBRO. ORDER BY IDLIBRO makes the "XML" Vector follow IDLIBRO order.
     */
    public static Hashtable getPeticionSobre(String idPet) {
        Hashtable hash = new Hashtable();
        Vector records = new Vector(1,1);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "SELECT FMAEPETE.IDPET";
            sql+="\t\t     , FMAEPETE.RUTEMI ";
            sql+="\t\t     , FMAEPETE.RUTENVI ";
            sql+="\t\t     , FMAEPETE.RUTRECEP ";
            sql+="\t\t     , FMAEPETE.FRESOL ";
            sql+="\t\t     , FMAEPETE.NRESOL ";
            sql+="\t\t     , FMAELIB.XML ";
            sql+="\t\t  FROM FMAEPETE,FMAEPETD,FMAELIB ";
            sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
            sql+="\t\t   AND FMAEPETD.IDLIBRO=FMAELIB.IDLIBRO";
            sql+="\t\t   AND FMAEPETE.IDPET=? ";
            sql+="\t\t   AND (FMAEPETE.KOPET=20 or FMAEPETE.KOPET=21 or FMAEPETE.KOPET=22 or FMAEPETE.KOPET=23 or FMAEPETE.KOPET=24 or FMAEPETE.KOPET=50)";
            sql+="\t\t ORDER BY FMAEPETD.IDLIBRO";
            
            stmt=con.prepareStatement(sql);
            logger.debug("sql="+sql);
            
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                hash.put("IDPET",rs.getString(1).trim());
                hash.put("RUTEMI",rs.getString(2).trim());
                hash.put("RUTENVI",rs.getString(3).trim());
                hash.put("RUTRECEP",rs.getString(4).trim());
                hash.put("FRESOL",rs.getString(5).trim().substring(0,10));
                hash.put("NRESOL",rs.getString(6).trim());
                records.add(rs.getString(7));
            }
            while (rs.next()) {
                records.add(rs.getString(7));
            }
            hash.put("XML",records);
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return hash;
    }
    
    /**
     * Writes an FMAERESE header for envio idEnvio, then one FMAERESD detail for each element of
     * records, each pointing at the header's identity. Every element is a String[] whose layout
     * depends on tipo. For "LBR" only element 0, the description, is used. For "DTE" the elements
     * are folio, tipo, status and description. Only these two tipo values set the detail
     * parameters.
     */
    public static void saveRespSii(String idEnvio, String descr, Vector records, String tipo, String xml, String tipoResp) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtDetalle = null;
        
        try (Connection con = getConnection()) {
            
            int identity = -1; 
            
            String sqlResp = "INSERT INTO FMAERESE (IDENVIO,DESCR,XML,TIPORESP) VALUES (?,?,?,?) SELECT @@IDENTITY";
            String sqlDet = "INSERT INTO FMAERESD (IDRESE,STATUS,DESCR,FOLIO,TIPO) VALUES (?,?,?,?,?)";


            stmt = con.prepareStatement(sqlResp);
            // Both statements are prepared up front. stmtDetalle is reused for every record, with
            // its parameters overwritten on each pass.
            stmtDetalle = con.prepareStatement(sqlDet);
            
            stmt.setString(1, idEnvio);
            stmt.setString(2, descr);
            stmt.setString(3, xml);
            stmt.setString(4, tipoResp);
            
            rs = stmt.executeQuery();

            if (rs.next()) {
                identity = rs.getInt(1);
            }
            
            logger.debug("identity="+identity);
           
            // Under auto-commit, the JDBC default for a new connection, the header and each detail
            // commit separately. A failure partway leaves the header and the earlier details in
            // place.
            for (int i=0;i<records.size();i++) {
                String[] res = (String[])records.get(i);
                if (tipo.equals("LBR")) {
                    stmtDetalle.setString(1, identity+"");
                    stmtDetalle.setString(2, null);
                    stmtDetalle.setString(3, res[0]);
                    stmtDetalle.setString(4, null);
                    stmtDetalle.setString(5, null);
                } else if (tipo.equals("DTE")) {
                    stmtDetalle.setString(1, identity+"");
                    stmtDetalle.setString(2, res[2]);
                    stmtDetalle.setString(3, res[3]);
                    stmtDetalle.setString(4, res[0]);
                    stmtDetalle.setString(5, res[1]);
                }
                stmtDetalle.executeUpdate();
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Stores a received envelope in FMAESRE and returns its identity, or -1. FECHARE is the
     * database's GETDATE(), while HORAGRAB is element 1 of Now.getCurrentDateTime() as text.
     * hayDigestSobre later counts DIGEST per empresa.
     */
    public static int saveSetDTERec(String esacep, String desacep, String archivo, String xml, String digest, String emailFrom, String empresa) {
        int identity = -1; 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            long[] fecha = Now.getCurrentDateTime();
            stmt = con.prepareStatement("INSERT INTO FMAESRE (ESACEP,DESACEP,ARCHIVO,XML,FECHARE,HORAGRAB,DIGEST,EMAILFROM,EMPRESA) VALUES (?,?,?,?,GETDATE(),?,?,?,?) SELECT @@IDENTITY");
            
            stmt.setString(1, esacep);
            stmt.setString(2, desacep);
            stmt.setString(3, archivo);
            stmt.setString(4, xml);
            logger.debug(fecha[1]+"");
            stmt.setString(5, fecha[1]+"");
            stmt.setString(6, digest);
            stmt.setString(7, emailFrom);
            stmt.setString(8, empresa);
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                identity = rs.getInt(1);
            }
            logger.debug("--->"+identity);
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return identity;
    }

    /**
     * Stores one received document in FMAESRD under envelope idSre and returns its identity, or
     * -1. ESACEPSII is written as NULL explicitly. getNextPeticion's KOPET 70 branch and allDTERec
     * look for that null until updateDTERec sets a value.
     */
    public static int saveDTERec(String idSre, String esacep, String desacep, String xml, String digest, String tipoDte, String folio, String rutEmisor) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int identity = -1;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FMAESRD (IDSRE,ESACEP,DESACEP,XML,DIGEST,TIPODTE,FOLIO,RUTEMISOR,ESACEPSII) VALUES (?,?,?,?,?,?,?,?,NULL) SELECT @@IDENTITY");
            
            stmt.setString(1, idSre);
            stmt.setString(2, esacep);
            stmt.setString(3, desacep);
            stmt.setString(4, xml);
            stmt.setString(5, digest);
            stmt.setString(6, tipoDte);
            stmt.setString(7, folio);
            stmt.setString(8, rutEmisor);
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                identity = rs.getInt(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return identity;

    }

    /**
     * Returns FCORREO.XML for idCorreo. The last row read wins, and the result is null when there
     * is none.
     */
    public static String getResp(String idCorreo) {
        String xmlResp=null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT XML FROM FCORREO WHERE IDCORREO=?");
            stmt.setString(1, idCorreo);
            rs = stmt.executeQuery();
            while (rs.next()) {
                xmlResp = rs.getString(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return xmlResp;
    }
    
    /**
     * Replaces FCORREO.XML and sets ESTADO to 1. Parameters are bound by index, so setting 2
     * before 1 makes no difference.
     */
    public static void saveResp(String id, String xmlResp) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("UPDATE FCORREO SET XML=?, ESTADO=1 WHERE IDCORREO=?");
            stmt.setString(2, id);
            stmt.setString(1, xmlResp);
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Returns the XML column of the last row in tabla whose campo equals value, or null. tabla and
     * campo go into the SQL text as written, so they must be valid table and column names. Only
     * value is bound as a parameter.
     */
    public static String getXml(String value, String campo, String tabla) {
        String xml = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT XML FROM "+tabla+" WHERE "+campo+"=?");
            stmt.setString(1, value);
            rs = stmt.executeQuery();
            while (rs.next()) {
                xml = rs.getString(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return xml;
    }

    /**
     * Records a failed attempt for a peticion and reports whether its retries are used up. With no
     * idpetr it creates an FMAEPETR row with INTENTOS 0 and ESTADO -1, which puts the peticion
     * into getNextPeticion's retry branch. That path returns false and does not use estado. With
     * an idpetr it increments INTENTOS, stores estado, and returns true once INTENTOS reaches
     * retry.intentos.
     */
    public static boolean saveReintento(String idpetr, String idpet, String estado) {
        boolean agotado = false;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            if (idpetr==null) {
                stmt = con.prepareStatement("INSERT INTO FMAEPETR (IDPET,INTENTOS,ESTADO) VALUES (?,?,?)");
                stmt.setString(1, idpet);
                stmt.setString(2, "0");
                stmt.setString(3, "-1");
                stmt.executeUpdate();
            } else {
                // UPDATE and SELECT run as one batch, so the count read back already includes this
                // increment.
                stmt = con.prepareStatement("UPDATE FMAEPETR SET INTENTOS=INTENTOS+1, ESTADO=? WHERE IDPETR=? SELECT INTENTOS FROM FMAEPETR WHERE IDPETR=?");
                stmt.setString(1, estado);
                stmt.setString(2, idpetr);
                stmt.setString(3, idpetr);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    int intentos = rs.getInt(1);
                    System.out.println("intentos="+intentos);
                    // With retry.intentos 3, INTENTOS 2 becomes 3 and 3 >= 3 gives true.
                    // getNextPeticion's INTENTOS < 3 test then stops picking the row. A
                    // non-numeric setting makes parseInt throw, which is logged and leaves false.
                    if (intentos>=Integer.parseInt(Util.getParamConfig("retry.intentos"))) {
                        agotado=true;
                    }
                }
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return agotado;
    }
    
    /**
     * Closes con and logs any failure. A null con throws NullPointerException inside the try, and
     * that is logged too.
     */
    public static void closeConnection(Connection con) {
        try {
            con.close();
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Looks up the MAEEN.EMAIL of the entity behind a peticion's documents. The join goes from
     * FMAEPETD to FMAEDTE, then to MAEEDO on TIDO, NUDO and ENDO, then to MAEEN on KOEN and SUEN.
     * With several rows the last one read wins; the result is null when there is none.
     */
    public static String getDatosReceptor(String idPet) {
        String destinatario = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="SELECT MAEEN.EMAIL\n";
            sql+="  FROM FMAEPETD, FMAEDTE, MAEEDO, MAEEN \n";
            sql+=" WHERE IDPET=?\n";
            sql+="   AND FMAEPETD.IDDTE=FMAEDTE.IDDTE\n";
            sql+="   AND FMAEDTE.TIDO=MAEEDO.TIDO AND FMAEDTE.NUDO=MAEEDO.NUDO AND FMAEDTE.ENDO=MAEEDO.ENDO\n";
            sql+="   AND MAEEDO.ENDO=MAEEN.KOEN AND MAEEDO.SUENDO=MAEEN.SUEN\n";
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                destinatario = rs.getString(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return destinatario;
    }

    /**
     * Returns the newest ULTMODIF among active FDTECONF rows as text. Config.empresa is used as
     * is, without the "01" fallback of getNextPeticion and getConfigP. MAX over no rows still
     * yields one row holding null, so the result is then null.
     */
    public static String getUltModifDTEConf() {
        String ultModif = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            String empresa = Config.empresa;

            String sql = "";
            sql+="SELECT MAX(ULTMODIF)\n";
            sql+="  FROM FDTECONF \n";
            sql+=" WHERE ACTIVO=1\n";
            sql+="   AND EMPRESA=?\n";
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, empresa);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                ultModif = rs.getString(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return ultModif;
    }
    
    /**
     * Builds a properties-style text from the active FDTECONF rows of Config.empresa, in
     * IDFDTECONF order, one line per row. Rows (A, 1), (B, empty) and (empty, x) give
     * "A=1\nB\n\n". A value follows "=" only when present, and a row with no CAMPO becomes a blank
     * line. Returns "" with no rows, or the lines built so far if reading fails midway.
     */
    public static String getDTEConf() {
        String strConfig = "";
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            String empresa = Config.empresa;

            String sql = "";
            sql+="SELECT CAMPO, VALOR\n";
            sql+="  FROM FDTECONF \n";
            sql+=" WHERE ACTIVO=1\n";
            sql+="   AND EMPRESA=?\n";
            sql+=" ORDER BY IDFDTECONF ASC\n";
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, empresa);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String campo = rs.getString(1);
                String valor = rs.getString(2);
                if (campo!=null && campo.length()!=0) {
                    if (valor!=null && valor.length()!=0) {
                        strConfig+=campo+"="+valor+"\n";
                    } else {
                        strConfig+=campo+"\n";
                    }
                } else {
                    strConfig+="\n";
                }
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return strConfig;
    }
    
    /**
     * Returns FULTMOD of the active FDTECERT row for Config.empresa. The last row read wins; the
     * result is null when there is none.
     */
    public static String getUltModifKeystore() {
        String ultModif = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String empresa = Config.empresa;

        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT FULTMOD FROM FDTECERT WHERE ACTIVO=1"
                                       +"   AND EMPRESA=?\n");
            stmt.setString(1, empresa);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ultModif = rs.getString(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return ultModif;
    }

    /**
     * Returns CERTIF of the active FDTECERT row for Config.empresa as a string, chosen the same
     * way as in getUltModifKeystore.
     */
    public static String getKeystore() {
        String keystore = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String empresa = Config.empresa;

        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT CERTIF FROM FDTECERT WHERE ACTIVO=1"
                                       +"   AND EMPRESA=?\n");
            stmt.setString(1, empresa);
            rs = stmt.executeQuery();
            while (rs.next()) {
                keystore = rs.getString(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return keystore;
    }
    
    /**
     * Returns true when FMAESRE already holds an envelope with this digest for Config.empresa.
     * Returns false when there is none or the query fails.
     */
    public static boolean hayDigestSobre(String digest) {
        String empresa = Config.empresa;
        boolean existe = false;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT COUNT(*) FROM FMAESRE WHERE DIGEST=? and EMPRESA=?");
            stmt.setString(1, digest);
            stmt.setString(2, empresa);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int cuantos = rs.getInt(1);
                if (cuantos>0) {
                    existe = true;
                }
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return existe;
    }

    /**
     * Creates a peticion: an FMAEPETE header, then one FMAEPETD detail linking it to idsre, idsrd
     * and idcorreo, with IDDTE and IDLIBRO set to 0. Returns true only after both inserts have
     * run. Each insert commits on its own, so a failure in the second leaves the header in place.
     */
    public static boolean savePeticion(int kopet, int inactivo, String empresa, int idsre, int idsrd, int idcorreo, String rutrecep) {
        boolean grabado = false;

        PreparedStatement stmt = null;
        PreparedStatement stmtDetalle = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            
            int identity = -1;
            
            stmt = con.prepareStatement("INSERT INTO FMAEPETE (KOPET,EMPRESA,INACTIVO,RUTRECEP) VALUES (?,?,?,?)  SELECT @@IDENTITY");
            stmt.setInt(1, kopet);
            stmt.setString(2, empresa);
            stmt.setInt(3, inactivo);
            stmt.setString(4, rutrecep);
            
            rs = stmt.executeQuery();
            
            // The header's identity, read from the same batch, becomes the detail's IDPET.
            if (rs.next()) {
                identity = rs.getInt(1);
            }
            
            stmtDetalle = con.prepareStatement("INSERT INTO FMAEPETD (IDPET,IDSRE,IDSRD,IDDTE,IDLIBRO,IDCORREO) VALUES (?,?,?,0,0,?)");
            stmtDetalle.setInt(1, identity);
            stmtDetalle.setInt(2, idsre);
            stmtDetalle.setInt(3, idsrd);
            stmtDetalle.setInt(4, idcorreo);
            stmtDetalle.executeUpdate();
            grabado = true;
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return grabado;
    }

    /**
     * Loads a KOPET 70 peticion: IDPET, the other header keys present but empty, and the FMAESRD
     * XML of each linked row under "XML".
     */
    public static Hashtable getPeticionReceptor(String idPet) {
        Hashtable hash = new Hashtable();
        Vector records = new Vector(1,1);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="       SELECT FMAEPETE.IDPET";
            sql+="\t\t     , FMAEPETE.RUTEMI ";
            sql+="\t\t     , FMAEPETE.RUTENVI ";
            sql+="\t\t     , FMAEPETE.RUTRECEP ";
            sql+="\t\t     , FMAEPETE.FRESOL ";
            sql+="\t\t     , FMAEPETE.NRESOL ";
            sql+="\t\t     , FMAESRD.XML ";
            sql+="\t\t  FROM FMAEPETE,FMAEPETD,FMAESRD ";
            sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
            sql+="\t\t   AND FMAEPETD.IDSRD=FMAESRD.IDSRD ";
            sql+="\t\t   AND FMAEPETE.IDPET=? ";
            sql+="\t\t   AND (FMAEPETE.KOPET=70)";
            
            logger.error("sql="+sql);
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                hash.put("IDPET",rs.getString(1).trim());
                hash.put("RUTEMI","");
                hash.put("RUTENVI","");
                hash.put("RUTRECEP","");
                hash.put("FRESOL","");
                hash.put("NRESOL","");
                records.add(rs.getString(7));
            }
            while (rs.next()) {
                records.add(rs.getString(7));
            }
            hash.put("XML",records);
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return hash;
    }
    
    /**
     * Sets ESACEPSII and DESACEPSII on the FMAESRD row linked to idpet. Once ESACEPSII is
     * non-null, getNextPeticion's KOPET 70 branch no longer selects that peticion. The return
     * value is always -1.
     */
    public static int updateDTERec(String idpet, String esacepsii, String desacepsii) {
        int identity = -1; 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT IDSRD FROM FMAEPETD WHERE IDPET=?");
            stmt.setString(1, idpet);
            rs = stmt.executeQuery();
            int idsrd = -1;
            // The last linked IDSRD wins. With no FMAEPETD row, idsrd stays -1 and the update
            // targets IDSRD -1.
            while (rs.next()) {
                idsrd = rs.getInt(1);
            }
                
            
            stmt = con.prepareStatement("UPDATE FMAESRD SET ESACEPSII=?,DESACEPSII=? WHERE IDSRD=?");
            
            stmt.setString(1, esacepsii);
            stmt.setString(2, desacepsii);
            stmt.setInt(3, idsrd);
            
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return identity;
    }

    /**
     * Returns the IDSRE of the envelope holding the document linked to idpet. The last row read
     * wins; the result is -1 when there is none.
     */
    public static int getIdSobreRec(String idpet) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int identity = -1;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT FMAESRD.IDSRE FROM FMAEPETD,FMAESRD WHERE IDPET=? AND FMAEPETD.IDSRD=FMAESRD.IDSRD");
            stmt.setString(1, idpet);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                identity = rs.getInt(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return identity;

    }

    /**
     * Queues a reply mail in FCORREO that points at envelope idrst, and returns its identity or
     * -1. ESTADO 0 and ESTADOENV NULL mark it unsent, which is what getNextPeticion's KOPET 71 to
     * 73 branch looks for.
     */
    public static int saveRespFull(int idrst, String destinatario, String xmlResp) {
        int identity = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            // HORAGEN is seconds since midnight by the server clock: at 14:05:09 it is 9 + 60*5 +
            // 3600*14 = 50709.
            stmt = con.prepareStatement("INSERT INTO FCORREO (ESTADO,FECHAGEN,HORAGEN,ARCHIRST,IDRST,EMAIL,XML,TIPORESP,ESTADOENV) VALUES (0,GETDATE(),DATEPART(SECOND, GETDATE()) + 60 * DATEPART(MINUTE, GETDATE()) + 3600 * DATEPART(HOUR, GETDATE()),?,?,?,?,?,NULL)  SELECT @@IDENTITY");
            stmt.setString(1,"FMAESRE"); 
            stmt.setInt(2,idrst);
            stmt.setString(3,destinatario);
            stmt.setString(4,xmlResp);
            stmt.setString(5,"REC_ACUSE"); 
            rs = stmt.executeQuery();
            if (rs.next()) {
                identity = rs.getInt(1);
            }
            
            closeConnection(con);
            
        } catch (Exception e) {
            logger.error("Exception",e);    
            e.printStackTrace();
        }
        return identity;
    }
    
    /**
     * Reads RUT, NRORESOL, FECHRESOL (first 10 characters) and FIRMAELEC for the empresa,
     * defaulting to "01" as getNextPeticion does. An empty Hashtable means no CONFIGP row or a
     * failure. A null column makes trim throw, which is logged and leaves only the keys put before
     * it.
     */
    public static Hashtable getConfigP() {
        String empresa = Config.empresa;
        if (empresa==null || empresa.length()<2) {
            empresa = "01";
        }

        Hashtable hash = new Hashtable();
        Vector records = new Vector(1,1);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "SELECT RUT";
            sql+="\t\t     , NRORESOL ";
            sql+="\t\t     , FECHRESOL ";
            sql+="\t\t     , FIRMAELEC ";
            sql+="\t\t  FROM CONFIGP ";
            sql+="\t\t WHERE EMPRESA=?";
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, empresa);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                hash.put("RUT",rs.getString(1).trim());
                hash.put("NRORESOL",rs.getString(2).trim());
                hash.put("FECHRESOL",rs.getString(3).trim().substring(0,10));
                hash.put("FIRMAELEC",rs.getString(4).trim());
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return hash;
    }

    /**
     * Loads a received envelope with its documents. Envelope fields are stored as strings. Each
     * document column goes into its own Vector, and position i of every Vector describes the same
     * document.
     */
    public static Hashtable getSobreRec(int idSre) {
        Hashtable hash = new Hashtable();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="SELECT FMAESRE.ARCHIVO";
            sql+="\t\t     , FMAESRE.DIGEST ";
            sql+="\t\t     , FMAESRE.ESACEP AS ESACEP_SOBRE";
            sql+="\t\t     , FMAESRE.DESACEP AS DESACEP_SOBRE";
            sql+="\t\t     , FMAESRE.XML AS XML_SOBRE";
            sql+="\t\t     , FMAESRE.FECHARE ";
            sql+="\t\t     , FMAESRD.ESACEP  AS ESACEP_DTE";
            sql+="\t\t     , FMAESRD.DESACEP AS DESACEP_DTE";
            sql+="\t\t     , FMAESRD.ESACEPSII   AS ESACEPSII_DTE";
            sql+="\t\t     , FMAESRD.DESACEPSII  AS DESACEPSII_DTE";
            sql+="\t\t     , FMAESRD.XML  AS XML_DTE";
            // The LEFT JOIN keeps an envelope that has no FMAESRD rows. Its single row has null
            // document columns and is skipped below, so the Vectors stay empty.
            sql+="\t\t  FROM FMAESRE LEFT JOIN FMAESRD ";
            sql+="\t\t    ON FMAESRE.IDSRE=FMAESRD.IDSRE ";
            sql+="\t\t WHERE FMAESRE.IDSRE=? ";
            
            logger.error("sql="+sql);
            
            stmt=con.prepareStatement(sql);
            stmt.setInt(1, idSre);
            
            rs = stmt.executeQuery();
            Vector esacep_hoja = new Vector(1,1);
            Vector desacep_hoja = new Vector(1,1);
            Vector esacepsii_hoja = new Vector(1,1);
            Vector desacepsii_hoja = new Vector(1,1);
            Vector xml_hoja = new Vector(1,1);
            
            while (rs.next()) {
                // Envelope fields are rewritten on every row until the first document is added.
                // They are identical on every row of the join.
                if (xml_hoja.size()==0) {
                    hash.put("ARCHIVO",rs.getString(1).trim());
                    hash.put("DIGEST",rs.getString(2).trim());
                    hash.put("ESACEP_SOBRE",rs.getString(3).trim());
                    hash.put("DESACEP_SOBRE",rs.getString(4).trim());
                    hash.put("XML_SOBRE",rs.getString(5).trim());
                    hash.put("FECHARE",rs.getString(6).trim());
                }
                String ESACEP_DTE = rs.getString(7);
                // A row is added only when ESACEP_DTE is non-null, so a document with null ESACEP
                // is left out of all five Vectors alike and they stay aligned.
                if (ESACEP_DTE!=null) {
                    esacep_hoja.add(ESACEP_DTE);
                    desacep_hoja.add(rs.getString(8));
                    esacepsii_hoja.add(rs.getString(9));
                    desacepsii_hoja.add(rs.getString(10));
                    xml_hoja.add(rs.getString(11));
                }
            }
            hash.put("ESACEP_DTE",esacep_hoja);
            hash.put("DESACEP_DTE",desacep_hoja);
            hash.put("ESACEPSII_DTE",esacepsii_hoja);
            hash.put("DESACEPSII_DTE",desacepsii_hoja);
            hash.put("XML_DTE",xml_hoja);
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return hash;
    }

    /**
     * Loads a KOPET 71 to 73 peticion: IDPET, empty header keys, and the FCORREO.XML of each
     * linked mail under "XML".
     */
    public static Hashtable getPeticionCorreo(String idPet) {
        Hashtable hash = new Hashtable();
        Vector records = new Vector(1,1);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="       SELECT FMAEPETE.IDPET";
            sql+="\t\t     , FMAEPETE.RUTEMI ";
            sql+="\t\t     , FMAEPETE.RUTENVI ";
            sql+="\t\t     , FMAEPETE.RUTRECEP ";
            sql+="\t\t     , FMAEPETE.FRESOL ";
            sql+="\t\t     , FMAEPETE.NRESOL ";
            sql+="\t\t     , FCORREO.XML ";
            sql+="\t\t  FROM FMAEPETE,FMAEPETD,FCORREO ";
            sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
            sql+="\t\t   AND FMAEPETD.IDCORREO=FCORREO.IDCORREO ";
            sql+="\t\t   AND FMAEPETE.IDPET=? ";
            sql+="\t\t   AND (FMAEPETE.KOPET=71 OR FMAEPETE.KOPET=72 OR FMAEPETE.KOPET=73)";
            
            logger.error("sql="+sql);
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                hash.put("IDPET",rs.getString(1).trim());
                hash.put("RUTEMI","");
                hash.put("RUTENVI","");
                hash.put("RUTRECEP","");
                hash.put("FRESOL","");
                hash.put("NRESOL","");
                records.add(rs.getString(7));
            }
            while (rs.next()) {
                records.add(rs.getString(7));
            }
            hash.put("XML",records);
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return hash;
    }
    /**
     * Loads a KOPET 80 peticion: IDPET and RUTEMI from the header, IDENVIO from the first FMAEPETD
     * row, empty strings for the other header keys, and an empty "XML" Vector.
     */
    public static Hashtable getPeticionReenvio(String idPet) {
        Hashtable hash = new Hashtable();
        Vector records = new Vector(1,1);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="       SELECT FMAEPETE.IDPET";
            sql+="\t\t     , FMAEPETE.RUTEMI ";
            sql+="\t\t     , FMAEPETE.RUTENVI ";
            sql+="\t\t     , FMAEPETE.RUTRECEP ";
            sql+="\t\t     , FMAEPETE.FRESOL ";
            sql+="\t\t     , FMAEPETE.NRESOL ";
            sql+="\t\t     , FMAEPETD.IDENVIO ";
            sql+="\t\t  FROM FMAEPETE,FMAEPETD ";
            sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
            sql+="\t\t   AND FMAEPETE.IDPET=? ";
            sql+="\t\t   AND (FMAEPETE.KOPET=80)";
            
            logger.error("sql="+sql);
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                hash.put("IDPET",rs.getString(1).trim());
                hash.put("RUTEMI",rs.getString(2).trim());
                hash.put("RUTENVI","");
                hash.put("RUTRECEP","");
                hash.put("FRESOL","");
                hash.put("NRESOL","");
                String idenvio = rs.getString(7).trim();
                // A numeric IDENVIO read as text may end in ".0". When ".0" appears after the
                // first character, everything from the first "." on is cut, so "4711.0" becomes
                // "4711".
                if (idenvio.indexOf(".0")>0) {
                    idenvio = idenvio.substring(0,idenvio.indexOf("."));
                }
                hash.put("IDENVIO",idenvio);
            }
            hash.put("XML",records);
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return hash;
    }

    /**
     * Returns the IDCORREO linked to idpet. The last row read wins; the result is -1 when there is
     * none.
     */
    public static int getIdCorreo(String idpet) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int identity = -1;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT FCORREO.IDCORREO FROM FMAEPETD,FCORREO WHERE IDPET=? AND FMAEPETD.IDCORREO=FCORREO.IDCORREO");
            stmt.setString(1, idpet);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                identity = rs.getInt(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return identity;

    }

    /**
     * Returns the trimmed MAEEN.EMAIL of the principal branch, TIPOSUC 'P', of the entity with
     * this RUT. Returns null when there is none.
     */
    public static String getEmailEmpresa(String rut) {
        String email=null;
        // RTEN is matched as eight characters. Hyphens are removed, the text is left-padded with
        // zeros, the last character is dropped and the eight before it are kept. "12345678-9"
        // gives "12345678" and "1234567-K" gives "01234567". This runs outside the try, so a null
        // or empty rut throws to the caller.
        String rut8 = "00000000"+rut.replaceAll("-", "");
        rut8 = rut8.substring(rut8.length()-8-1,rut8.length()-1);
        System.out.println("--->rut="+rut8);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            
            String sql = "";
            sql+="SELECT MAEEN.EMAIL\n";
            sql+="  FROM MAEEN \n";
            sql+=" WHERE RTEN=? AND TIPOSUC='P'\n";

            stmt=con.prepareStatement(sql);
            stmt.setString(1, rut8);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                email = rs.getString(1).trim();
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return email;
    }
    
    /**
     * Stores the mail's final XML, sets ESTADO to 1, and records the send result in ESTADOENV and
     * GLOSAENV. A non-null estado takes the mail's peticion out of getNextPeticion's KOPET 71 to
     * 73 branch.
     */
    public static void saveRespCorreo(String id, String xmlResp, String estado, String desc) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("UPDATE FCORREO SET XML=?, ESTADO=1, ESTADOENV=?,GLOSAENV=? WHERE IDCORREO=?");
            System.out.println("xml="+xmlResp);
            System.out.println("estado="+estado);
            System.out.println("desc="+desc);
            System.out.println("id="+id);
            stmt.setString(1, xmlResp);
            stmt.setString(2, estado);
            stmt.setString(3, desc);
            stmt.setString(4, id);
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Returns true when any FMAERESE row already has this digest. Unlike hayDigestSobre, there is
     * no empresa filter.
     */
    public static boolean hayDigestResp(String digest) {
        boolean existe = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT COUNT(*) FROM FMAERESE WHERE DIGEST=?");
            stmt.setString(1, digest);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int cuantos = rs.getInt(1);
                if (cuantos>0) {
                    existe = true;
                }
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return existe;
    }

    /**
     * Inserts a received response header with XML, TIPORESP and DIGEST, and returns its identity
     * or -1. saveRespReceptorDTE then attaches per-document rows under that id.
     */
    public static int saveRespReceptor(String xml, String tipoResp, String digest) {
        int retorno = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FMAERESE (XML,TIPORESP,DIGEST) VALUES (?,?,?) SELECT @@IDENTITY ");
            stmt.setString(1, xml);
            stmt.setString(2, tipoResp);
            stmt.setString(3, digest);
            rs = stmt.executeQuery();
            while (rs.next()) {
                retorno = rs.getInt(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return retorno;
    }

    /**
     * Adds one FMAERESD row for an answered document under header idRese.
     */
    public static void saveRespReceptorDTE(int idRese, String tipo, String folio, String status, String descripcion) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FMAERESD (IDRESE,TIPO,FOLIO,STATUS,DESCR) VALUES (?,?,?,?,?)");
            stmt.setInt(1, idRese);
            stmt.setString(2, tipo);
            stmt.setString(3, folio);
            stmt.setString(4, status);
            stmt.setString(5, descripcion);
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Lists the documents sent in the upload whose FMAERESE.IDENVIO is trackId and whose TIPORESP
     * is 'SII_UPLOAD'. The join follows FMAERESE to FMAESOBE, then to its peticion, FMAEPETD and
     * FMAEDTE. Each entry is {folio + "-" + tipo, folio, tipo}, so folio "150" and tipo "33" give
     * "150-33". The Vector is empty when nothing matches.
     */
    public static Vector getDteFromTrackId(String trackId) {
        Vector<String[]> retorno = new Vector<String[]>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
            
            String sql = "";
            sql+="select FMAEDTE.FOLIO, FMAEDTE.TIPO from FMAERESE,FMAESOBE,FMAEPETE,FMAEPETD,FMAEDTE ";
            stmt = con.prepareStatement(sql+"WHERE FMAEPETE.IDPET=FMAESOBE.IDPET AND FMAEPETE.IDPET=FMAEPETD.IDPET AND FMAEPETD.IDDTE=FMAEDTE.IDDTE AND FMAESOBE.IDSOBE=FMAERESE.IDSOBE AND FMAERESE.IDENVIO=? AND FMAERESE.TIPORESP='SII_UPLOAD'");
            stmt.setString(1, trackId);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String folio = rs.getString(1).trim();
                String tipo = rs.getString(2).trim();
                retorno.add(new String[] {folio+"-"+tipo,folio,tipo});
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return retorno;
    }

    /**
     * Reactivates a waiting peticion. It finds the FMAEPETD row whose IDLG equals the IDPETD of a
     * detail in the peticion uploaded under idenvio. It then sets INACTIVO 0 on that row's
     * peticion, making it eligible for getNextPeticion's branches that require INACTIVO 0.
     */
    public static void liberaPeticion(String idenvio) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idPet = -1;
        
        try (Connection con = getConnection()) {
            String sql = "";
            sql+="select PETD2.IDPET from FMAERESE,FMAESOBE,FMAEPETE AS PETE1,FMAEPETD AS PETD1, FMAEPETD AS PETD2 ";
            sql+=" WHERE PETE1.IDPET=PETD1.IDPET AND FMAESOBE.IDSOBE=FMAERESE.IDSOBE AND FMAESOBE.IDPET=PETE1.IDPET AND FMAERESE.TIPORESP='SII_UPLOAD' AND FMAERESE.IDENVIO=? ";
            stmt = con.prepareStatement(sql+"   AND PETD2.IDLG=PETD1.IDPETD");
            stmt.setString(1, idenvio);
            rs = stmt.executeQuery();
            // The last match wins. With none, idPet stays -1 and the update targets IDPET -1.
            while (rs.next()) {
                idPet = rs.getInt(1);
            }
            
            stmt = con.prepareStatement("UPDATE FMAEPETE SET INACTIVO=0 WHERE IDPET=?");
            stmt.setInt(1,idPet);
            stmt.executeUpdate();
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Uses the same RUT normalisation and MAEEN lookup as getEmailEmpresa, and returns NOKOEN
     * untrimmed.
     */
    public static String getNombreEmpresa(String rut) {
        String nombre=null;
        String rut8 = "00000000"+rut.replaceAll("-", "");
        rut8 = rut8.substring(rut8.length()-8-1,rut8.length()-1);
        System.out.println("--->rut="+rut8);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            
            String sql = "";
            sql+="SELECT MAEEN.NOKOEN\n";
            sql+="  FROM MAEEN \n";
            sql+=" WHERE RTEN=? AND TIPOSUC='P'\n";

            stmt=con.prepareStatement(sql);
            stmt.setString(1, rut8);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                nombre = rs.getString(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return nombre;
    }

    /**
     * Returns true when no FMAESRD row of envelope idSre has a null or negative ESACEPSII,
     * including when the envelope has no documents. A failed query leaves count at -1, which also
     * gives true.
     */
    public static boolean allDTERec(int idSre) {
        int count=-1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT COUNT(*) FROM FMAESRD WHERE IDSRE=? AND ((ESACEPSII IS NULL) OR (ESACEPSII<0))");
            stmt.setInt(1, idSre);
            rs = stmt.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        if (count>0 ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the FRUNMAIL control row for an empresa and mail type when it is missing. The count
     * runs with XLOCK inside the same transaction as the insert. TSULMAIL starts tiempoIni hours
     * before now, in milliseconds since 1970. tiempoIni comes from app.mail.previos.ini for "SII"
     * or app.mail.intercambio.previos.ini otherwise, default 24.
     */
    public static void checkTableMail(String empresa, String tipoMail) {
        int cuantos = -1;
        String SQL = "";
        String tiempoIniStr;
        if (tipoMail.equals("SII")) {
            tiempoIniStr = Util.getParamConfig("app.mail.previos.ini");
        } else {
            tiempoIniStr = Util.getParamConfig("app.mail.intercambio.previos.ini");
        }
        if (tiempoIniStr==null || tiempoIniStr.equals("")) {
            tiempoIniStr = "24";
        }
        // parseLong runs before the try, so a non-numeric setting throws to the caller.
        long tiempoIni = Long.parseLong(tiempoIniStr);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            
            try {
                stmt = con.prepareStatement("SELECT COUNT(*) FROM FRUNMAIL WITH (XLOCK) where EMPRESA=? AND TIPOMAIL=?");
                stmt.setString(1, empresa);
                stmt.setString(2, tipoMail);
                
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    cuantos = rs.getInt(1);
                }
                if (cuantos<=0) {
                    // With tiempoIni 24 the subtraction is 24*3600*1000 = 86400000 ms. tiempoIni
                    // is a long, so the product is computed in long before it is placed into the
                    // SQL text.
                    stmt = con.prepareStatement("INSERT INTO FRUNMAIL (EMPRESA,TIPOMAIL,TSULMAIL) VALUES (?,?,CAST((DATEDIFF(second,{d '1970-01-01'},GETDATE())) AS DECIMAL(18,0))*1000-"+tiempoIni*3600*1000+")");
                    stmt.setString(1, empresa);
                    stmt.setString(2, tipoMail);
                    stmt.executeUpdate();
                }
                con.commit();
            } catch (Exception e1){
                logger.error("Exception",e1);
                con.rollback();
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Tries to take the mail-reading lease on the FRUNMAIL row and returns true if it did. One
     * UPDATE claims the row only when it is free, older than the lock time, or already held by
     * this instancia, so the update count shows whether this instance holds the lease. The lock
     * time is from app.mail.locktime for "SII" or app.mail.intercambio.locktime otherwise, default
     * 15 minutes.
     */
    public static boolean readMail(String empresa, String instancia, String tipoMail) {
        boolean control = false;
        String SQL = "";
        String tiempoLockStr;
        if (tipoMail.equals("SII")) {
            tiempoLockStr = Util.getParamConfig("app.mail.locktime");
        } else {
            tiempoLockStr = Util.getParamConfig("app.mail.intercambio.locktime");
        }
        if (tiempoLockStr==null || tiempoLockStr.equals("")) {
            tiempoLockStr = "15";
        }
        
        PreparedStatement stmt = null;

        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            
            try {
                stmt = con.prepareStatement("UPDATE FRUNMAIL WITH (XLOCK) SET INSTANCIA=?, TSINICIO=GETDATE() where EMPRESA=? AND TIPOMAIL=?"
                                           +"\t\t   AND ((TSINICIO IS NULL) OR (DATEDIFF(minute,TSINICIO,GETDATE())>"+tiempoLockStr+") OR (INSTANCIA=?) )");
                stmt.setString(1, instancia);
                stmt.setString(2, empresa);
                stmt.setString(3, tipoMail);
                stmt.setString(4, instancia);
                // Without a row created by checkTableMail nothing matches, the count is 0 and the
                // result stays false.
                if (stmt.executeUpdate()>0) {
                    control=true;
                }
                
                con.commit();
            } catch (Exception e1){
                logger.error("Exception",e1);
                con.rollback();
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return control;
    }

    /**
     * Releases the lease only if this instancia holds it. Clearing INSTANCIA and TSINICIO lets
     * readMail's TSINICIO IS NULL test admit the next instance.
     */
    public static void freeMail(String empresa, String instancia, String tipoMail) {
        PreparedStatement stmt = null;

        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            
            try {
                stmt = con.prepareStatement("UPDATE FRUNMAIL WITH (XLOCK) SET INSTANCIA=NULL, TSINICIO=NULL where EMPRESA=? AND TIPOMAIL=? AND INSTANCIA=?");
                stmt.setString(1, empresa);
                stmt.setString(2, tipoMail);
                stmt.setString(3, instancia);
                stmt.executeUpdate();
                con.commit();
            } catch (Exception e1){
                logger.error("Exception",e1);
                con.rollback();
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }  
    }

    /**
     * Returns TSULMAIL for the empresa and mail type, in milliseconds since 1970 as checkTableMail
     * writes it. Returns -1 when there is no row or the query fails.
     */
    public static long getFechaMail(String empresa, String tipoMail) {
        long fecha = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("SELECT TSULMAIL from FRUNMAIL where EMPRESA=? AND TIPOMAIL=?");
            stmt.setString(1, empresa);
            stmt.setString(2, tipoMail);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                fecha = rs.getLong(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return fecha;
    }

    /**
     * Moves TSULMAIL forward only: the TSULMAIL < fecha condition leaves a stored 5000 unchanged
     * for fecha 4000 and replaces it for fecha 6000.
     */
    public static void setFechaMail(String empresa, String tipoMail, long fecha) {
        PreparedStatement stmt = null;

        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("UPDATE FRUNMAIL SET TSULMAIL=? where EMPRESA=? AND TIPOMAIL=?"
                                       +" AND TSULMAIL<? ");
            stmt.setLong(1, fecha);
            stmt.setString(2, empresa);
            stmt.setString(3, tipoMail);
            stmt.setLong(4, fecha);
            
            stmt.executeUpdate();
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }
    
    /**
     * Returns the trimmed EMPRESA codes of CONFIGP rows that have both NRORESOL and FIRMAELEC. The
     * Vector is empty when there are none or the query fails.
     */
    public static Vector getEmpresas() {
        Vector empresas = new Vector();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            stmt = con.prepareStatement(""+
                                        "select EMPRESA from CONFIGP WHERE (NRORESOL IS NOT NULL) AND (FIRMAELEC IS NOT NULL)");
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                empresas.add(rs.getString(1).trim());
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return empresas;
    }
    
    /**
     * Splits the EMAILCOMER of the entity behind the peticion's documents on ";". A value with two
     * entries separated by ";" gives a two-element array, with any surrounding spaces kept. The
     * last non-null value wins; the result is null when there is none.
     */
    public static String[] getEmailComerReceptor(String idPet) {
        String[] destinatarios = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="SELECT MAEEN.EMAILCOMER\n";
            sql+="  FROM FMAEPETD, FMAEDTE, MAEEDO, MAEEN \n";
            sql+=" WHERE IDPET=?\n";
            sql+="   AND FMAEPETD.IDDTE=FMAEDTE.IDDTE\n";
            sql+="   AND FMAEDTE.TIDO=MAEEDO.TIDO AND FMAEDTE.NUDO=MAEEDO.NUDO AND FMAEDTE.ENDO=MAEEDO.ENDO\n";
            sql+="   AND MAEEDO.ENDO=MAEEN.KOEN AND MAEEDO.SUENDO=MAEEN.SUEN\n";
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String toCom = rs.getString(1);
                System.out.println("email="+toCom+".");
                if (toCom!=null) {
                    destinatarios = toCom.split(";");
                }
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return destinatarios;
    }

    /**
     * Returns true when FMAESRD already holds this type, folio and issuer with both ESACEP and
     * ESACEPSII equal to 0.
     */
    public static boolean existeDTERecep(String tipoDte, String folio, String rutEmisor) {
        boolean existe = false;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {
           
            stmt = con.prepareStatement("SELECT COUNT(*) FROM FMAESRD WHERE TIPODTE=? AND FOLIO=? AND RUTEMISOR=? AND ESACEP=0 AND ESACEPSII=0");
            stmt.setString(1, tipoDte);
            stmt.setString(2, folio);
            stmt.setString(3, rutEmisor);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int cuantos = rs.getInt(1);
                if (cuantos>0) {
                    existe = true;
                }
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return existe;
    }

    /**
     * Opens a history row in FRUNMAILH for a mail run of Config.empresa, stamped with GETDATE().
     * Returns its identity, which saveRunMailFin needs, or -1 on failure.
     */
    public static int saveRunMailIni(String tipoMail, long tsUltMail, long tsMailRev, String instancia, int cantMail) {
        PreparedStatement stmt = null;
        
        int identity = -1;
        
        try (Connection con = getConnection()) {
            String empresa = Config.empresa;
            stmt = con.prepareStatement("INSERT INTO FRUNMAILH (EMPRESA,TIPOMAIL,TSULMAIL,TSPRIMAIL,INSTANCIA,TSINICIO,TOTMAIL) VALUES (?,?,?,?,?,GETDATE(),?) SELECT @@IDENTITY");
            
            stmt.setString(1,empresa);
            stmt.setString(2,tipoMail);
            stmt.setLong(3,tsUltMail);
            stmt.setLong(4,tsMailRev);
            stmt.setString(5,instancia);
            // cantMail is an int widened to long for setLong.
            stmt.setLong(6,cantMail);
            
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                identity = rs.getInt(1);
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return identity;
    }

    /**
     * Completes FRUNMAILH row idRunMail from saveRunMailIni with the last and first timestamps
     * reviewed, TSFIN, and the counts of mails read and failed.
     */
    public static void saveRunMailFin(int idRunMail, long tsUltMailRev, long tsMailRev, String instancia, int cantMailLeido, int cantMailFallo) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            String empresa = Config.empresa;
            stmt = con.prepareStatement("UPDATE FRUNMAILH set TSULMAILR=?,TSPRIMAILR=?,TSFIN=GETDATE(),TOTLEIDOS=?,TOTERROR=? WHERE IDRUNMAILH=?");
            
            stmt.setLong(1,tsUltMailRev);
            stmt.setLong(2,tsMailRev);
            stmt.setInt(3,cantMailLeido);
            stmt.setInt(4,cantMailFallo);
            stmt.setInt(5,idRunMail);
            
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
    }

    /**
     * Returns the database clock as milliseconds since 1970-01-01: DATEDIFF gives seconds and the
     * product with 1000 is computed in long. Returns 0 on failure. It counts from the same base as
     * the TSULMAIL values written by checkTableMail.
     */
    public static long getTSFechaActual() {
        long tsUltMail=0;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            stmt = con.prepareStatement(""+
                                        "select DATEDIFF(SECOND,{d '1970-01-01'}, GETDATE()) as sec");
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                tsUltMail = rs.getLong(1)*1000l;
            }
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return tsUltMail;
    }

    /**
     * Records the outcome of a request for peticion idpet in FSIIREQ. From then on,
     * getNextPeticion's KOPET 80 and 81 branches skip that peticion.
     */
    public static void saveRespReenvioCorreo(int idpet, int estado, String respuesta) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FSIIREQ (IDPET,ESTADO,RESPUESTA,FECHAREQ) VALUES (?,?,?,GETDATE())");
            
            stmt.setInt(1, idpet);
            stmt.setInt(2, estado);
            stmt.setString(3, respuesta);
            
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }

    }

    /**
     * Returns the trimmed FMAESRD.XML of document idSrd, or "" when there is no row or the query
     * fails.
     */
    public static String getSobreReceptorXML(int idSrd) {
        Hashtable hash = new Hashtable();
        String xml = "";
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "SELECT FMAESRD.XML AS XML";
            sql+="\t\t  FROM FMAESRD ";
            sql+="\t\t WHERE FMAESRD.IDSRD=? ";
            
            logger.error("sql="+sql);
            
            stmt=con.prepareStatement(sql);
            stmt.setInt(1, idSrd);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                xml = rs.getString(1).trim();
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return xml;
    }

    /**
     * Returns {KOEN, SUEN} of the principal MAEEN branch for the RUT, normalised as in
     * getEmailEmpresa. Both are null when nothing matches. The normalisation runs before the try,
     * so a null or empty rut throws to the caller.
     */
    public static String[] getKoenEmpresa(String rut) {
        String koen = null;
        String suen = null;
        System.out.println("--->rut="+rut);
        rut = "00000000"+rut.replaceAll("-", "");
        System.out.println("--->rut="+rut);
        rut = rut.substring(rut.length()-8-1,rut.length()-1);
        System.out.println("--->rut="+rut);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try (Connection con = getConnection()) {
            
            String sql = "";
            sql+="SELECT MAEEN.KOEN, MAEEN.SUEN\n";
            sql+="  FROM MAEEN \n";
            sql+=" WHERE RTEN=? AND TIPOSUC='P'\n";

            stmt=con.prepareStatement(sql);
            stmt.setString(1, rut);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                koen = rs.getString(1).trim();
                suen = rs.getString(2).trim();
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return new String[]{koen,suen};
    }
    
    /**
     * Loads a KOPET 81 peticion: IDPET, empty header keys, and the FMAEDTE XML of each linked
     * document under "XML".
     */
    public static Hashtable getPeticionEmisor(String idPet) {
        Hashtable hash = new Hashtable();
        Vector records = new Vector(1,1);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="       SELECT FMAEPETE.IDPET";
            sql+="\t\t     , FMAEPETE.RUTEMI ";
            sql+="\t\t     , FMAEPETE.RUTENVI ";
            sql+="\t\t     , FMAEPETE.RUTRECEP ";
            sql+="\t\t     , FMAEPETE.FRESOL ";
            sql+="\t\t     , FMAEPETE.NRESOL ";
            sql+="\t\t     , FMAEDTE.XML ";
            sql+="\t\t  FROM FMAEPETE,FMAEPETD,FMAEDTE ";
            sql+="\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
            sql+="\t\t   AND FMAEPETD.IDDTE=FMAEDTE.IDDTE ";
            sql+="\t\t   AND FMAEPETE.IDPET=? ";
            sql+="\t\t   AND (FMAEPETE.KOPET=81)";
            
            logger.error("sql="+sql);
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                hash.put("IDPET",rs.getString(1).trim());
                hash.put("RUTEMI","");
                hash.put("RUTENVI","");
                hash.put("RUTRECEP","");
                hash.put("FRESOL","");
                hash.put("NRESOL","");
                records.add(rs.getString(7));
            }
            while (rs.next()) {
                records.add(rs.getString(7));
            }
            hash.put("XML",records);
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Returns the IDENVIO of the peticion's last FMAEPETD row as an int, or -1 when there is none
     * or the query fails.
     */
    public static int getIdSobeFromPet(String idPet) {
        int idEnvio = -1;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try (Connection con = getConnection()) {

            String sql = "";
            sql+="SELECT IDENVIO\n";
            sql+="  FROM FMAEPETD \n";
            sql+=" WHERE IDPET=?\n";
            
            stmt=con.prepareStatement(sql);
            stmt.setString(1, idPet);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                idEnvio = rs.getInt(1);
            }
            
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return idEnvio;
    }

    /**
     * Works like saveResp but decides the status from the RECIBIDO element. Status "0" with
     * TRACKID as IDENVIO is stored only when RECIBIDO is "SI" and the text contains "TRACKID" past
     * its first character. Otherwise status "-2" is stored with a fixed message and no IDENVIO.
     * Without xml, the given status and description are stored.
     */
    public static void saveRespReintento(String idPet, String idSobe, String idSobeStatus, String descr, String xml, String tipoResp) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FMAERESE (IDSOBE,STATUS,DESCR,XML,IDENVIO,TIPORESP) VALUES (?,?,?,?,?,?)");
            
            stmt.setString(1, idSobe);
            if (xml==null) {
                stmt.setString(2, idSobeStatus);
                stmt.setString(3, descr);
                stmt.setString(4, "");
                stmt.setString(5, null);
                stmt.setString(6, tipoResp);
            } else {
                if (Util.get(xml, "RECIBIDO").equals("SI")) {
                    if (xml.indexOf("TRACKID")>0) {
                        stmt.setString(2, "0");
                        stmt.setString(3, "");
                        stmt.setString(4, xml);
                        stmt.setString(5, Util.get(xml, "TRACKID"));
                    } else {
                        stmt.setString(2, "-2");
                        stmt.setString(3, "DTE No Recibido en SII. Sin TrackId.");
                        stmt.setString(4, xml);
                        stmt.setString(5, null);
                    }
                } else {
                    stmt.setString(2, "-2");
                    stmt.setString(3, "DTE No Recibido en SII. Sin TrackId.");
                    stmt.setString(4, xml);
                    stmt.setString(5, null);
                }
                stmt.setString(6, tipoResp);
            }
            
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return;
    }

    /**
     * Stores a response XML for IDDT in FMAERESPE. Failures are only logged.
     */
    public static void saveRespPe(String IDDT, String xml) {
        PreparedStatement stmt = null;
        
        try (Connection con = getConnection()) {
            stmt = con.prepareStatement("INSERT INTO FMAERESPE (IDDT,RESPUESTA) VALUES (?,?)");
            
            stmt.setString(1, IDDT);
            stmt.setString(2, xml);
            
            stmt.executeUpdate();
            closeConnection(con);
        } catch (Exception e) {
            logger.error("Exception",e);
        }
        return;
    }

    static {
        // The logger is set once at class load, before any method can use it.
        logger = Logger.getLogger(Database.class);
    }
}
