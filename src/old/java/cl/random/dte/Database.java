/*
 * Database access for the electronic tax document flow, all through static methods that each open
 * their own connection with getConnection, run one prepared statement and log and swallow any
 * exception. The methods return a default instead, such as null, -1, an empty map or an array of
 * nulls. A signed document read with getDT is stored with saveDTE, and getNextPeticion picks a
 * pending request whose data getPeticion or getPeticionSobre load. The stored envelope, its SII
 * responses and its retry count are then recorded with saveSetDTE, saveResp, saveRespSii and
 * saveReintento. Several inserts are batched with SELECT @@IDENTITY so the same statement returns
 * the new row's identity.
 */
package cl.random.dte;

import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Database.java - Acceso a la base de datos de DTE.
 */
public class  Database  {
	/* Logger Log4J */
    static Logger logger = Logger.getLogger(Database.class);

	/**
	 * Obtiene la conexion a la base de datos
	 *
	 */
	public static Connection getConnection() {
		// Stays null when the properties file, the driver or the login fails; callers then fail on
		// their first call on it, log that, and return their own default.
		Connection connection = null;

		try {
			Properties properties = new Properties();
			// The path is relative to the working directory, so the process must start where the
			// conf folder sits.
			try (FileInputStream in = new FileInputStream("conf/dte.properties")) {
				properties.load(in);
			}

			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			
			// The URL is only the jTDS prefix followed by dte.server, so that property must hold
			// the rest of the URL.
			connection = DriverManager.getConnection
			("jdbc:jtds:"+properties.getProperty("dte.server"), 
				properties.getProperty("dte.user"), 
				properties.getProperty("dte.pass"));
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return connection;
	}

	/**
	 * Obtiene el XML del DT
	 *
	 */
	public static String[] getDT(String iddt) {
		// The six slots follow the SELECT order (IDDT, XML, IDMAEEDO, TIDO, NUDO, ENDO), the same
		// order saveDTE takes its arguments in, less pdf417. With no matching row every slot stays
		// null.
		String xml[] = new String[6];

		logger.debug("Ejecutando getDT: "+iddt);
		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("SELECT top 1 IDDT, XML, IDMAEEDO, TIDO, NUDO, ENDO FROM FPASODT WHERE IDDT=?");
			preparedStatement.setString(1, iddt);
			ResultSet resultSet = preparedStatement.executeQuery();

			// TOP 1 limits this loop to at most one pass.
			while(resultSet.next()) {
				xml[0] = resultSet.getString(1);
				xml[1] = resultSet.getString(2);
				xml[2] = resultSet.getString(3);
				xml[3] = resultSet.getString(4);
				xml[4] = resultSet.getString(5);
				xml[5] = resultSet.getString(6);
			}
			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return xml;
	}

	/**
	 * Obtiene la clave privada del CAF
	 *
	 */
	public static String getCAFSK(String rut, String tipo_dte, String folio) {
		// Null when no FFOLIOS row matches the issuer, document type and range start, or when the
		// query fails.
		String key = null;

		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("SELECT top 1 RSASK FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D=?");
			preparedStatement.setString(1, rut);
			preparedStatement.setString(2, tipo_dte);
			preparedStatement.setString(3, folio);
			ResultSet resultSet = preparedStatement.executeQuery();

			while(resultSet.next()) {
				key = resultSet.getString(1);
			}
			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return key;
	}

	/**
	 * Obtiene el codigo de barras a imprimir
	 *
	 */
	public static String getPDF(String iddte) {
		String pdf = null;

		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("SELECT top 1 PDF417,PDF417B FROM FMAEDTE WHERE IDDTE=?");
			preparedStatement.setString(1, iddte);
			ResultSet resultSet = preparedStatement.executeQuery();

			while(resultSet.next()) {
				// Rejoins the two halves that saveDTE splits the barcode into; for a row written
				// by saveDTE, PDF417B holds an empty string or the overflow.
				pdf = resultSet.getString(1)+resultSet.getString(2);
			}
			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return pdf;
	}

/**
	 * Inserta en la Tabla Documento Tributario Electronico, el documento 
	 * tributario electronico firmado.
	 *
	 * @param iddt id del Documento Tributario Electronico tomado desde FPASODT
	 * @param xml xml firmado del Documento Tributario Electronico
	 * @param pdf417 pdf que contiene el barcode pdf417
	 * @param idmaeedo id del documento en la tabla MAEEDO
	 * @param tido tipo de documento en la tabla MAEEDO
	 * @param nudo numero de documento en la tabla MAEEDO
	 * @param endo codigo de entidad en la tabla MAEEDO (cliente)
	 *
	 */
	public static String saveDTE(String iddt, String xml, String pdf417, String idmaeedo, String tido, String nudo, String endo) {
		// Returns the generated IDDTE as a string, or null when the insert fails, including when
		// pdf417 is null, since its length is read first.
		String iddte = null;

		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO FMAEDTE (IDDT,XML,PDF417,PDF417B,IDMAEEDO,TIDO,NUDO,ENDO) VALUES (?,?,?,?,?,?,?,?)", java.sql.Statement.RETURN_GENERATED_KEYS);
			preparedStatement.setString(1, iddt);
			preparedStatement.setString(2, xml);
			// el pdf417 se divide en dos columnas cuando excede los 30000 caracteres
			if(pdf417.length()>30000) {
				preparedStatement.setString(3, pdf417.substring(0, 30000));
				preparedStatement.setString(4, pdf417.substring(30000));
			} else {
				preparedStatement.setString(3, pdf417);
				preparedStatement.setString(4, "");
			}
			preparedStatement.setString(5, idmaeedo);
			preparedStatement.setString(6, tido);
			preparedStatement.setString(7, nudo);
			preparedStatement.setString(8, endo);
			preparedStatement.executeUpdate();
			ResultSet keys = preparedStatement.getGeneratedKeys();
			if(keys.next()) iddte = keys.getString(1);

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return iddte;
	}

	/**
	 * Obtiene la peticion a enviar
	 *
	 */
	public static Hashtable getPeticion(String idpet) {
		// The keys match the header arguments of Factory.getSobre, and XML always ends up a Vector
		// of the document XMLs when the query runs through.
		Hashtable datos = new Hashtable();
		Vector xml = new Vector(1,1);

		try (Connection connection = getConnection()) {

			String sql = "SELECT FMAEPETE.IDPET";
			sql 		+= "\t\t     , FMAEPETE.RUTEMI ";
			sql 		+= "\t\t     , FMAEPETE.RUTENVI ";
			sql 		+= "\t\t     , FMAEPETE.RUTRECEP ";
			sql 		+= "\t\t     , FMAEPETE.FRESOL ";
			sql 		+= "\t\t     , FMAEPETE.NRESOL ";
			sql 		+= "\t\t     , FMAEDTE.XML ";
			sql 		+= "\t\t  FROM FMAEPETE,FMAEPETD,FMAEDTE ";
			sql 		+= "\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
			sql 		+= "\t\t   AND FMAEPETD.IDDTE=FMAEDTE.IDDTE";
			sql 		+= "\t\t   AND FMAEPETE.IDPET=? ";
			// Only kinds 10 to 14 are joined here, the kinds Factory turns into a SetDTE.
			sql 		+= "\t\t   AND (FMAEPETE.KOPET=10 or FMAEPETE.KOPET=11 or FMAEPETE.KOPET=12 or FMAEPETE.KOPET=13 or FMAEPETE.KOPET=14)";

			PreparedStatement preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, idpet);
			ResultSet resultSet = preparedStatement.executeQuery();

			// Header values come from the first row only; every row, the first included, adds its
			// document XML in result order. With no rows the map holds just an empty XML vector.
			if(resultSet.next()) {
				datos.put("IDPET", resultSet.getString(1).trim());
				datos.put("RUTEMI", resultSet.getString(2).trim());
				datos.put("RUTENVI", resultSet.getString(3).trim());
				datos.put("RUTRECEP", resultSet.getString(4).trim());
				// Keeps the first ten characters of the resolution date as returned; a value
				// shorter than ten throws here, leaving the map with four header keys and no XML
				// entry.
				datos.put("FRESOL", resultSet.getString(5).trim().substring(0,10));
				datos.put("NRESOL", resultSet.getString(6).trim());
				xml.add(resultSet.getString(7));
			}
			while(resultSet.next()) {
				xml.add(resultSet.getString(7));
			}
			datos.put("XML", xml);

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return datos;
	}

	/**
	 * Inserta en la Tabla de Sobres de DTE, el XML de envio al SII.
	 *
	 */
	public static int saveSetDTE(String idpet, String xml) {
		// -1 is returned when the insert or the identity read fails.
		int identity = -1;
		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO FMAESOBE (IDPET,XML) VALUES (?,?) SELECT @@IDENTITY");
			preparedStatement.setString(1, idpet);
			preparedStatement.setString(2, xml);
			ResultSet resultSet = preparedStatement.executeQuery();

			if(resultSet.next()) {
				identity = resultSet.getInt(1);
			}
			logger.debug("--->"+identity);

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return identity;
	}

	/**
	 * Obtiene la siguiente peticion (Documento) a enviar al SII desde la
	 * tabla FMAEPETE (Peticiones de envio al SII). La empresa se define en el
	 * campo "dte.empresa" de la configuracion.
	 *
	 */
	public static String[] getNextPeticion() {
		// Any missing value, or one shorter than two characters, falls back to company "01".
		String empresa = Util.getParamConfig("dte.empresa");
		if(empresa == null || empresa.length() < 2)
			empresa = "01";

		String idpet = null;
		String kopet = null;
		String idpetr = null;

		try (Connection connection = getConnection()) {
				
			// The first branch takes requests that have no envelope in FMAESOBE yet and returns
			// NULL as the retry id; the second takes requests with a retry row still at ESTADO -1
			// and fewer attempts than retry.intentos, and returns that IDPETR. Kinds 10 to 14 and
			// 20 to 23 are included in both.
			String sql = "SELECT FMAEPETE.IDPET,KOPET,NULL";
			sql 	+= "\t\t  FROM FMAEPETE";
			sql 	+= "\t\t WHERE FMAEPETE.IDPET NOT IN (SELECT IDPET FROM FMAESOBE) ";
			sql 	+= "\t\t   AND (FMAEPETE.KOPET=10 or KOPET=11 or KOPET=12 or KOPET=13 or KOPET=14 or KOPET=20 or KOPET=21 or KOPET=22 or KOPET=23)";
			sql 	+= "\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";
			sql 	+= "  UNION";
			sql 	+= "  SELECT FMAEPETE.IDPET,KOPET,IDPETR";
			sql 	+= "     FROM FMAEPETE, FMAEPETR";
			sql 	+= "    WHERE FMAEPETE.IDPET = FMAEPETR.IDPET ";
			sql 	+= "\t\t   AND (FMAEPETE.KOPET=10 or KOPET=11 or KOPET=12 or KOPET=13 or KOPET=14 or KOPET=20 or KOPET=21 or KOPET=22 or KOPET=23)";
			sql 	+= "              AND FMAEPETR.ESTADO = -1";
			sql 	+= "              AND FMAEPETR.INTENTOS < "+Util.getParamConfig("retry.intentos");
			sql 	+= "\t\t   AND (FMAEPETE.EMPRESA='"+empresa+"')";

			PreparedStatement preparedStatement = connection.prepareStatement(sql);
			ResultSet resultSet = preparedStatement.executeQuery();

			// Each row overwrites the last, so the result is the last row the query returns; with
			// no row all three slots are null.
			while(resultSet.next()) {
				idpet = resultSet.getString(1);
				kopet = resultSet.getString(2);
				idpetr = resultSet.getString(3);
			}

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		// The third slot tells saveReintento whether to create a retry row (null) or update the
		// existing one.
		return new String[]{idpet, kopet, idpetr};
	}//FIN DEL METODO

	/**
	 * Inserta la respuesta del envio de un sobre en FMAERESE.
	 *
	 */
	public static void saveResp(String iddte, String idsobe, String status, String descr, String xml) {
		// idsobe is the envelope identity returned by saveSetDTE.
		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO FMAERESE (IDSOBE,STATUS,DESCR,XML,IDENVIO) VALUES (?,?,?,?,?)");
			preparedStatement.setString(1, idsobe);
			// With no response XML, the given status and description are stored, with an empty XML
			// and no IDENVIO.
			if(xml == null) {
				preparedStatement.setString(2, status);
				preparedStatement.setString(3, descr);
				preparedStatement.setString(4, "");
				preparedStatement.setString(5, null);
			} else {
				// With a response, status is taken from the XML through Util.get, the description
				// is left empty, and the TRACKID becomes IDENVIO only when that status is "0".
				String statusIndicado = Util.get(xml, "STATUS");
				preparedStatement.setString(2, statusIndicado);
				preparedStatement.setString(3, "");
				preparedStatement.setString(4, xml);
				if(statusIndicado.equals("0"))
					preparedStatement.setString(5, Util.get(xml, "TRACKID"));
				else
					preparedStatement.setString(5, null);
			}
			preparedStatement.executeUpdate();

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}
	}

	/**
	 * Obtiene la peticion de Libro a enviar
	 *
	 */
	public static Hashtable getPeticionSobre(String idpet) {
		// Same map layout as getPeticion, but the parts are book XMLs from FMAELIB for kinds 20 to
		// 23.
		Hashtable datos = new Hashtable();
		Vector xml = new Vector(1,1);

		try (Connection connection = getConnection()) {

			String sql = "SELECT FMAEPETE.IDPET";
			sql 		+= "\t\t     , FMAEPETE.RUTEMI ";
			sql 		+= "\t\t     , FMAEPETE.RUTENVI ";
			sql 		+= "\t\t     , FMAEPETE.RUTRECEP ";
			sql 		+= "\t\t     , FMAEPETE.FRESOL ";
			sql 		+= "\t\t     , FMAEPETE.NRESOL ";
			sql 		+= "\t\t     , FMAELIB.XML ";
			sql 		+= "\t\t  FROM FMAEPETE,FMAEPETD,FMAELIB ";
			sql 		+= "\t\t WHERE FMAEPETE.IDPET=FMAEPETD.IDPET ";
			sql 		+= "\t\t   AND FMAEPETD.IDLIBRO=FMAELIB.IDLIBRO";
			sql 		+= "\t\t   AND FMAEPETE.IDPET=? ";
			sql 		+= "\t\t   AND (FMAEPETE.KOPET=20 or FMAEPETE.KOPET=21 or FMAEPETE.KOPET=22 or FMAEPETE.KOPET=23)";
			// Ordering by IDLIBRO fixes the part order, which Libro keeps when it appends the
			// parts one after another.
			sql 		+= "\t\t ORDER BY FMAEPETD.IDLIBRO";

			PreparedStatement preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, idpet);
			ResultSet resultSet = preparedStatement.executeQuery();

			if(resultSet.next()) {
				datos.put("IDPET", resultSet.getString(1).trim());
				datos.put("RUTEMI", resultSet.getString(2).trim());
				datos.put("RUTENVI", resultSet.getString(3).trim());
				datos.put("RUTRECEP", resultSet.getString(4).trim());
				datos.put("FRESOL", resultSet.getString(5).trim().substring(0,10));
				datos.put("NRESOL", resultSet.getString(6).trim());
				xml.add(resultSet.getString(7));
			}
			while(resultSet.next()) {
				xml.add(resultSet.getString(7));
			}
			datos.put("XML", xml);

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return datos;
	}

	/**
	 * Inserta la respuesta del SII (cabecera en FMAERESE y detalle en FMAERESD).
	 *
	 */
	public static void saveRespSii(String idenvio, String descr, Vector folios, String kopet, String xml) {
		// Stays -1 if the header identity cannot be read.
		int idrese = -1;
		try (Connection connection = getConnection()) {

			String saveCab = "INSERT INTO FMAERESE (IDENVIO,DESCR,XML) VALUES (?,?,?) SELECT @@IDENTITY";
			String saveDet = "INSERT INTO FMAERESD (IDRESE,STATUS,DESCR,FOLIO,TIPO) VALUES (?,?,?,?,?)";

			PreparedStatement ps1 = connection.prepareStatement(saveCab);
			PreparedStatement ps2 = connection.prepareStatement(saveDet);

			ps1.setString(1, idenvio);
			ps1.setString(2, descr);
			ps1.setString(3, xml);

			ResultSet resultSet = ps1.executeQuery();

			if(resultSet.next()) {
				idrese = resultSet.getInt(1);
			}
			logger.debug("identity="+idrese);

			// One detail row per folios entry, each a String array tied to the header identity.
			for(int i=0; i<folios.size(); i++) {
				String resultados[] = (String[])(folios.get(i));
				// For "LBR" only the first element is stored, as DESCR; for "DTE" element 0 is
				// FOLIO, 1 is TIPO, 2 is STATUS and 3 is DESCR.
				if(kopet.equals("LBR")) {
					ps2.setString(1,""+idrese);
					ps2.setString(2, null);
					ps2.setString(3, resultados[0]);
					ps2.setString(4, null);
					ps2.setString(5, null);
				} else if(kopet.equals("DTE")) {
					ps2.setString(1,""+idrese);
					ps2.setString(2, resultados[2]);
					ps2.setString(3, resultados[3]);
					ps2.setString(4, resultados[0]);
					ps2.setString(5, resultados[1]);
				}
				ps2.executeUpdate();
			}

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}
	}

	/**
	 * Inserta en la Tabla de Sobres de Recepcion (FMAESRE) el XML recibido.
	 *
	 * @param esacep
	 * @param desacep descripcion del estado
	 * @param libro
	 * @param xml
	 *
	 */
	public static int saveSetDTERec(String esacep, String desacep, String libro, String xml) {
		// The returned identity is the IDSRE that saveDTERec rows point to; -1 on failure.
		int identity = -1;
		try (Connection connection = getConnection()) {
			long fechas[] = Now.getCurrentDateTime();
			PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO FMAESRE (ESACEP,DESACEP,ARCHIVO,XML,FECHARE,HORAGRAB) VALUES (?,?,?,?,?,?) SELECT @@IDENTITY");
			preparedStatement.setString(1, esacep);
			preparedStatement.setString(2, desacep);
			preparedStatement.setString(3, libro);
			preparedStatement.setString(4, xml);
			logger.debug(""+fechas[0]);
			// fechas[0] is used as milliseconds since the epoch by the java.sql.Date constructor,
			// while fechas[1] is stored as its decimal text.
			preparedStatement.setDate(5, new Date(fechas[0]));
			logger.debug(""+fechas[1]);
			preparedStatement.setString(6, ""+fechas[1]);
			ResultSet resultSet = preparedStatement.executeQuery();

			if(resultSet.next()) {
				identity = resultSet.getInt(1);
			}
			logger.debug("--->"+identity);

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return identity;
	}

	/**
	 * Inserta en la Tabla de Detalle de Recepcion (FMAESRD) el XML recibido.
	 *
	 */
	public static void saveDTERec(String idsre, String etdte, String desetd, String xml) {
		// idsre is the identity from saveSetDTERec, passed as a string.
		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO FMAESRD (IDSRE,ESACEP,DESACEP,XML) VALUES (?,?,?,?)");

			preparedStatement.setString(1, idsre);
			preparedStatement.setString(2, etdte);
			preparedStatement.setString(3, desetd);
			preparedStatement.setString(4, xml);
			preparedStatement.executeUpdate();

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}
	}

	/**
	 * Obtencion del XML basado en el id de correo.
	 *
	 */
	public static String getResp(String idcorreo) {
		// Null when no FCORREO row has that id.
		String xml = null;

		try (Connection connection = getConnection()) {
			PreparedStatement preparedStatement = connection.prepareStatement("SELECT XML FROM FCORREO WHERE IDCORREO=?");
			preparedStatement.setString(1, idcorreo);
			ResultSet resultSet = preparedStatement.executeQuery();

			while(resultSet.next()) {
				xml = resultSet.getString(1);
			}
			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return xml;
	}


	/**
	 * Actualizacion del XML de respuesta en la Tabla de Correos.
	 *
	 */
	public static void saveResp(String idcorreo, String xml) {
		try (Connection connection = getConnection()) {
			// Marks the mail row with ESTADO 1 along with its response XML.
			PreparedStatement preparedStatement = connection.prepareStatement("UPDATE FCORREO SET XML=?, ESTADO=1 WHERE IDCORREO=?");
			// Parameters are bound by index, so setting the second before the first changes
			// nothing.
			preparedStatement.setString(2, idcorreo);
			preparedStatement.setString(1, xml);
			preparedStatement.executeUpdate();

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}
	}

	/**
	 * Obtencion del XML desde la tabla indicada, buscando por la columna de id indicada.
	 *
	 */
	public static String getXml(String id, String idstring, String tabla) {
		String xml = null;

		try (Connection connection = getConnection()) {
			// Only id is bound as a parameter; the table and column names are placed into the SQL
			// text, as JDBC parameters can carry values only.
			PreparedStatement preparedStatement = connection.prepareStatement("SELECT XML FROM "+tabla+" WHERE "+idstring+"=?");
			preparedStatement.setString(1, id);
			ResultSet resultSet = preparedStatement.executeQuery();

			while(resultSet.next()) {
				xml = resultSet.getString(1);
			}
			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return xml;
	}

        /**
         * Actualizacion de tabla FMAEPETR
         *
         */
        public static boolean saveReintento(String idpetr, String idpet, String estado) {
                // Stays false for a new retry row and whenever the count cannot be read.
                boolean enviar = false;
		try (Connection connection = getConnection()) {
                        // A null idpetr comes from the first branch of getNextPeticion: the first
                        // failure opens a retry row with zero attempts and ESTADO -1, which makes
                        // the request eligible again there.
                        if(idpetr == null) {
                                PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO FMAEPETR (IDPET,INTENTOS,ESTADO) VALUES (?,?,?)");
                                preparedStatement.setString(1, idpet);
                                preparedStatement.setString(2, "0");
                                preparedStatement.setString(3, "-1");
                                preparedStatement.executeUpdate();
                        } else {
                                // Increments the attempt count and sets the new state, then reads
                                // the count back in the same batch.
                                PreparedStatement preparedStatement = connection.prepareStatement("UPDATE FMAEPETR SET INTENTOS=INTENTOS+1, ESTADO=? WHERE IDPETR=? SELECT INTENTOS FROM FMAEPETR WHERE IDPETR=?");
                                preparedStatement.setString(1, estado);
                                preparedStatement.setString(2, idpetr);
                                preparedStatement.setString(3, idpetr);

                                ResultSet resultSet = preparedStatement.executeQuery();
                                if(resultSet.next()) {
                                        int intentos = resultSet.getInt(1);
                                        System.out.println("intentos="+intentos);

                                        // Example: with retry.intentos 3, a row at 2 attempts
                                        // becomes 3 and the method returns true; getNextPeticion
                                        // then stops choosing it, as it needs fewer than 3
                                        // attempts. Any estado other than -1 also drops it from
                                        // that query.
                                        if(intentos >= Integer.parseInt(Util.getParamConfig("retry.intentos"))) {
                                                enviar = true;
                                        }
                                }
                        }

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return enviar;
        }

	/**
	 * Cierra la conexion a la base de datos
	 *
	 */
	public static void closeConnection(Connection connection) {
		// Errors on close are only logged, so callers never see them.
		try {
			connection.close();
		} catch(Exception e) {
			logger.error("Exception",e);
		}
	}

	/**
	 * Obtiene el email del receptor de la peticion.
	 *
	 */
	public static String getDatosReceptor(String idpet) {
		// Null when the request has no linked document with a matching entity row.
		String datos = null;

		try (Connection connection = getConnection()) {

			String sql = "";
			sql += "SELECT MAEEN.EMAIL\n";
			sql += "  FROM FMAEPETD, FMAEDTE, MAEEDO, MAEEN \n";
			sql += " WHERE IDPET=?\n";
			sql += "   AND FMAEPETD.IDDTE=FMAEDTE.IDDTE\n";
			// Links each document of the request to its MAEEDO record by type, number and entity,
			// then to MAEEN by entity code and branch.
			sql += "   AND FMAEDTE.TIDO=MAEEDO.TIDO AND FMAEDTE.NUDO=MAEEDO.NUDO AND FMAEDTE.ENDO=MAEEDO.ENDO\n";
			sql += "   AND MAEEDO.ENDO=MAEEN.KOEN AND MAEEDO.SUENDO=MAEEN.SUEN\n";

			PreparedStatement preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, idpet);
			ResultSet resultSet = preparedStatement.executeQuery();

			// With several matches, the last email returned wins.
			while(resultSet.next()) {
				datos = resultSet.getString(1);
			}

			closeConnection(connection);
		} catch(Exception e) {
			logger.error("Exception",e);
		}

		return datos;
	}
}
