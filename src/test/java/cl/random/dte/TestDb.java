package cl.random.dte;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.tools.RunScript;

/**
 * A fresh H2 database file with the schema, named in the working directory's odbc.properties, so
 * that Database.getConnection() opens it, in this JVM or in a Monitor started from the same
 * folder. log.properties is copied from run/.
 */
public class TestDb {
	static int count;
	/** The H2 URL of the database, as the driver stand-in opens it. */
	public final String url;

	private TestDb(String dsn) {
		url = "jdbc:h2:" + dsn + ";MODE=MSSQLServer";
	}

	public static TestDb create() throws Exception {
		String dsn = "./db/test" + ProcessHandle.current().pid() + "-" + (++count);
		TestDb db = new TestDb(dsn);
		RunScript.execute(db.url, "sa", "", "classpath:/schema.sql", StandardCharsets.UTF_8, false);
		try (FileWriter w = new FileWriter("odbc.properties")) {
			w.write("ODBC.DNS=" + dsn + "\nODBC.USER=sa\nODBC.PASS=\n");
		}
		Path log = Paths.get(System.getProperty("basedir", "../.."), "run", "log.properties");
		Files.copy(log, Paths.get("log.properties"), StandardCopyOption.REPLACE_EXISTING);
		return db;
	}

	/** Runs sql with params; a query answers its first row's first value (null without rows), other statements their update count. */
	public Object run(String sql, Object... params) throws Exception {
		try (Connection con = DriverManager.getConnection(url, "sa", ""); PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
			if (!st.execute()) return st.getUpdateCount();
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
