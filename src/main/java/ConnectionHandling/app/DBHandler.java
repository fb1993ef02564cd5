/*
 * Builds a single MariaDB data source when the class loads, taking the url, user and password from
 * the classpath resource db.properties. Callers, the tests among them, open connections from the
 * static field, which tests may also replace.
 */
package ConnectionHandling.app;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

public class DBHandler {

	// every query opens its connection from here; settings in db.properties
	static DataSource datasource = createDataSource();

	private static DataSource createDataSource() {
		Properties settings = new Properties();
		try (InputStream in = DBHandler.class.getResourceAsStream("/db.properties")) {
			settings.load(in);
			MariaDbDataSource source = new MariaDbDataSource(settings.getProperty("url"));
			source.setUser(settings.getProperty("user"));
			source.setPassword(settings.getProperty("password"));
			return source;
		} catch (IOException | SQLException ex) {
			// An unreadable file or a URL the driver rejects becomes an IllegalStateException
			// here, which makes the class's static initialisation fail.
			throw new IllegalStateException("cannot read db.properties", ex);
		}
	}
}
