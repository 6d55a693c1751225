/*
 * Prepares and serves a per-company working folder, found at random_conf/empresa, for the rest of
 * the program. init creates the folders, fixes a persistent instance id, sets up log4j from a
 * template, and then refreshes dte.properties and the signing keystore from the database. Each
 * refresh happens only when the database's modification stamp sorts after the one recorded in
 * conf.properties. random_conf and empresa are static fields that every path is built from, so
 * setRandomConf must run first. Until it does, string concatenation turns the paths into
 * "null/null/...". A mail date file and a single-instance file lock use the same folder.
 */
package cl.random.dte.util;

import cl.random.dte.Database;
import cl.random.dte.sign.XmldSig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.PropertyConfigurator;
import org.apache.xml.security.Init;

import java.util.Base64;

public class Config{
	public static String random_conf;
	public static String empresa;
	
	public static void setRandomConf(String t, String empresa){
		random_conf=t;
		Config.empresa=empresa;
	}
	public static String getRandomConf(){
		return(random_conf);
	}
	public static String getRandomConfEmpresa(){
		return random_conf+"/"+empresa;
	}
	public static void createFolder(){
		// mkdirs creates the base path too, so a missing random_conf directory is not an error.
		File folderEmpresa = new File(random_conf+"/"+empresa+"/");
		System.out.println("folder="+random_conf+"/"+empresa+"/");
		if(!folderEmpresa.exists()){
			folderEmpresa.mkdirs();
		}
		File folderEmpresaLog=new File(random_conf+"/"+empresa+"/"+"log/");
		if(!folderEmpresaLog.exists()){
			folderEmpresaLog.mkdirs();
		}
		
	}
	public static void configureLog(){
		try{
			// The per-company log.properties is made only once, and later edits to it survive
			// restarts.
			File logfile = new File(random_conf+"/"+empresa+"/log.properties");
			if(!logfile.exists()){
				Properties p=new Properties();
				// The template is read relative to the process's working directory, not from
				// random_conf.
				try(FileInputStream in=new FileInputStream("log.properties")){
					p.load(in);
				}
				logfile.createNewFile();
				// The copied template gets its file appender redirected into this company's log
				// folder, which createFolder made beforehand.
				p.setProperty("log4j.appender.R.File",random_conf+"/"+empresa+"/log/dte.log");
				savePropertyFile(random_conf+"/"+empresa+"/log.properties",p);
			}
			Properties p=new Properties();
			try(FileInputStream in=new FileInputStream(random_conf+"/"+empresa+"/log.properties")){
				p.load(in);
			}
			PropertyConfigurator.configure(p);
			// This initializes the Apache XML Security library, which must happen before any
			// signing.
			Init.init();
		}catch(Exception e){
			System.out.println("ERROR al cargar log.properties");
			e.printStackTrace();
		}
	}
	public static void updateDTEConf(){
		try{
			String fecha_bd=Database.getUltModifDTEConf();
			System.out.println("fecha_bd (conf)="+fecha_bd);
			Properties p=new Properties();
			File conffile = new File(random_conf+"/"+empresa+"/conf.properties");
			// The empty default makes any non-empty database stamp compare as newer on first run.
			String fecha="";
			if (!conffile.exists()) conffile.createNewFile();
			else{
				try(FileInputStream in=new FileInputStream(conffile)){
					p.load(in);
				}
				fecha=p.getProperty("dte.properties.date");
				if (fecha==null) fecha="";
			}
			System.out.println("fecha_local (conf)="+fecha);
			// The stamps are compared as plain text, so a later stamp wins only if its format
			// sorts chronologically.
			if(fecha_bd.compareTo(fecha)> 0){
				String dteConfTmp=Database.getDTEConf();
				System.out.println("dte.properties: "+dteConfTmp.length()+" caracteres");
				savePropertyFile(random_conf+"/"+empresa+"/dte.properties",dteConfTmp);
				p.setProperty("dte.properties.date",fecha_bd);
				// p was loaded from the whole conf.properties, so the keystore stamp saved there
				// is kept.
				savePropertyFile(random_conf+"/"+empresa+"/conf.properties",p);
			}
		}catch(Exception e){
			System.out.println("ERROR al actualizar dte.properties");
			e.printStackTrace();
		}
	}
	public static void updateKeystore(){
		try{
			String fecha_bd=Database.getUltModifKeystore();
			System.out.println("fecha_bd (keystore)="+fecha_bd);
			Properties p=new Properties();
			File conffile = new File(random_conf+"/"+empresa+"/conf.properties");
			String fecha="";
			if (!conffile.exists()) conffile.createNewFile();
			else{
				try(FileInputStream in=new FileInputStream(conffile)){
					p.load(in);
				}
				fecha=p.getProperty("dte.keystore.date");
				if (fecha==null) fecha="";
			}
			System.out.println("fecha_local (keystore)="+fecha);
			// A null stamp means the database has no keystore, and the local file is left
			// untouched.
			if(fecha_bd!=null&&fecha_bd.compareTo(fecha)> 0){
				String keystore=Database.getKeystore();
				System.out.println("keystore: "+keystore.length()+" caracteres");
     			// The MIME decoder accepts base64 text broken into lines, which the basic decoder
     			// would reject.
     			byte[] decodedBytes = Base64.getMimeDecoder().decode(keystore);
     			File keystoreOut=new File(random_conf+"/"+empresa+"/dtekeystore.jks");
				try(FileOutputStream salida = new FileOutputStream(keystoreOut)){
					salida.write(decodedBytes);
					salida.flush();
				}
				// The new keystore is read back and its certificate is logged, so a bad keystore
				// shows up before its stamp is recorded.
				X509Certificate xcert = XmldSig.getCert(random_conf+"/"+empresa+"/dtekeystore.jks");
				System.out.println("fecha--->"+xcert.getNotAfter());
				System.out.println("fecha--->"+xcert.getNotBefore());
				System.out.println("name--->"+xcert.getSubjectDN());
				// The stamp is saved only after the write and the read-back succeed, so a failure
				// retries on the next run.
				p.setProperty("dte.keystore.date",fecha_bd);
				savePropertyFile(random_conf+"/"+empresa+"/conf.properties",p);
			}
		}catch(Exception e){
			System.out.println("ERROR al actualizar keystore.jks");
			e.printStackTrace();
		}
	}
	public static String getSubjectCert(){
		return XmldSig.getCert(random_conf+"/"+empresa+"/dtekeystore.jks").getSubjectDN().toString();
	}
	public static String getExpiraCert(){
		return XmldSig.getCert(random_conf+"/"+empresa+"/dtekeystore.jks").getNotAfter().toString();
	}
	public static String getExpiraCert(String formato){
		X509Certificate xcert=XmldSig.getCert(random_conf+"/"+empresa+"/dtekeystore.jks");
		SimpleDateFormat sdf = new SimpleDateFormat(formato);
		// A fixed GMT-4 zone makes the expiry text independent of the JVM's default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT-4"));
		return sdf.format(xcert.getNotAfter());
	}
	/**
	 * The order matters: folders must exist before any file is written, and logging and XML
	 * security are set up before the database refreshes.
	 */
	public static void init(String t, String empresa){
		setRandomConf(t, empresa);
		createFolder();
		setInstanciaConf();
		configureLog();
		updateDTEConf();
		updateKeystore();
	}
	/**
	 * The text is written verbatim and replaces the whole file, unlike the Properties overload
	 * that adds a header comment.
	 */
	public static void savePropertyFile(String archivo, String props){
		try{
			File f = new File(archivo);
			if(!f.exists()){
				f.createNewFile();
			}
			FileWriter fw = new FileWriter(f.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(props);
			bw.close();
		}catch(Exception e){
			System.out.println("ERROR al grabar "+archivo);
			e.printStackTrace();
		}
	}
	private static void savePropertyFile(String archivo, Properties p){
		try{
			File f=new File(archivo);
			if(!f.exists()) f.createNewFile();
			FileOutputStream	fos	=	new	FileOutputStream(archivo);
			p.store(fos, "Random DTE");
			fos.flush();
			fos.close();
		}catch(Exception e){
			System.out.println("ERROR al grabar "+archivo);
			e.printStackTrace();
		}
	}
	/**
	 * On the first call, the current date is stored and returned. Afterwards the stored date is
	 * returned, or null if the key is absent or reading fails.
	 */
	public static String getMailConf(){
		String r=null;
		try{
			File mailfile = new File(random_conf+"/"+empresa+"/mail.properties");
			Properties p=new Properties();
			if(mailfile.exists()){
				try(FileInputStream in=new FileInputStream(mailfile)){
					p.load(in);
				}
				r=p.getProperty("dte.mail.date");
			}else{
				r=(new Now()).getCurrentDate();
				setMailConf(r);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return r;
	}
	public static void setMailConf(String t){
		Properties p=new Properties();
		p.setProperty("dte.mail.date",t);
		savePropertyFile(random_conf+"/"+empresa+"/mail.properties",p);
	}
	private static String instancia;
	/**
	 * A stored id is reused so it stays stable across restarts. Without one, a new id is built as
	 * IP plus "-" plus a random part and saved.
	 */
	public static void setInstanciaConf(){
		String ins=null;
		File instanciafile = new File(random_conf+"/"+empresa+"/instancia.properties");
		if(instanciafile.exists()){
			try{
				Properties p=new Properties();
				try(FileInputStream in=new FileInputStream(instanciafile)){
					p.load(in);
				}
				ins=p.getProperty("dte.instancia");
				System.out.println("Instancia1="+ins);
			}catch(Exception e){
				System.out.println("ERROR en lectura de instancia.properties");
			}
		}
		if(ins==null){
			String ip= Network.getIP();
			ins= ip+"-"+Util.getRand();
			System.out.println("Instancia2="+ins);
			Properties p=new Properties();
			p.setProperty("dte.instancia",ins);
			savePropertyFile(random_conf+"/"+empresa+"/instancia.properties",p);
		}
		instancia=ins;
	}
	public static String getInstanciaConf(){
		return(instancia);
	}
	// Held for the whole run: a lock that nothing references is released when its file is collected
	private static java.nio.channels.FileLock lock;
	/**
	 * The method returns true only when this call takes the lock on runmonitor.lock.
	 */
	public static boolean lock(){
		try{
			File file = new File(random_conf+"/"+empresa+"/runmonitor.lock");
			FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
			System.out.println("chequeando lock");
			try{
		  		// tryLock returns null when another process holds the lock. It throws
		  		// OverlappingFileLockException when this JVM already holds it.
		  		lock=channel.tryLock();
		  		if(lock==null){
		  			channel.close();
		  			return false;
		  		}
			}catch(OverlappingFileLockException e){
		  		e.printStackTrace();
		  		channel.close();
		  		return false;
			}
			// On success the channel is left open on purpose, because closing it would release the
			// lock.
			System.out.println("fin chequeando lock");
			return true;	
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
}
