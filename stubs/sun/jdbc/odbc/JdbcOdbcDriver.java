/*
 * Stand-in for the JDBC-ODBC bridge, which left Java with version 8. "jdbc:odbc:<DSN>" opens the
 * DSN as an H2 database in SQL Server mode, "jdbc:h2:<DSN>;MODE=MSSQLServer": the DSN is the
 * database's path (./data/dte) or an in-memory name (mem:x;DB_CLOSE_DELAY=-1). Statements go to
 * H2 unchanged but for the T-SQL forms H2 2.3 rejects: DATEPART(unit, x) becomes
 * EXTRACT(unit FROM x), a qualified column in the ORDER BY of a UNION loses its table, @@IDENTITY
 * becomes SCOPE_IDENTITY(), and an INSERT or UPDATE followed by a SELECT in one prepared
 * statement runs as two, its parameters split between them in order, answering the SELECT.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcOdbcDriver implements Driver {
	static final String PREFIX = "jdbc:odbc:";
	static final Pattern BATCH = Pattern.compile("(?is)(\\s*(?:INSERT\\b.*\\bVALUES\\b|UPDATE\\b).*?)\\s(SELECT\\s.*)");

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		Connection h2 = org.h2.Driver.load().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=MSSQLServer", info);
		return proxy(Connection.class, (p, m, a) -> m.getName().equals("prepareStatement") && a.length == 1
				? prepare(h2, (String) a[0]) : call(m, h2, a));
	}

	static PreparedStatement prepare(Connection h2, String sql) throws SQLException {
		sql = sql.replaceAll("(?i)DATEPART\\(\\s*(\\w+)\\s*,", "EXTRACT($1 FROM")
				.replaceAll("(?is)(\\bUNION\\b.*\\bORDER\\s+BY\\s+)\\w+\\.", "$1")
				.replace("@@IDENTITY", "SCOPE_IDENTITY()");
		Matcher b = BATCH.matcher(sql);
		if (!b.matches()) return h2.prepareStatement(sql);
		PreparedStatement first = h2.prepareStatement(b.group(1)), select = h2.prepareStatement(b.group(2));
		int n = b.group(1).length() - b.group(1).replace("?", "").length();
		return proxy(PreparedStatement.class, (p, m, a) -> {
			if (m.getName().startsWith("set") && a != null && a.length > 1 && a[0] instanceof Integer) {
				int i = (Integer) a[0];
				if (i <= n) return call(m, first, a);
				a[0] = i - n;
				return call(m, select, a);
			}
			if (m.getName().equals("executeQuery") && a == null) {
				first.executeUpdate();
				return select.executeQuery();
			}
			if (m.getName().equals("close")) first.close();
			return call(m, select, a);
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		return (T) Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class<?>[] {type}, h);
	}

	static Object call(Method m, Object target, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getLogger("sun.jdbc.odbc");
	}
}
