/*
 * Lazily made singleton that holds one JDBC connection. dbconnect opens it from the url of the
 * given properties and stores it in a field that getConnection hands out. dbdisconnect closes it
 * and clears the field.
 */
package pelnerix.uvp.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Handle on the H2 database: one connection, opened at dbconnect and shared by the whole program.
 */
public class DBHandleH2 implements IDBHandle {

	private static final Logger LOG = Logger.getLogger(DBHandleH2.class);
	private static DBHandleH2 instance;
	/**
	 * Protected so a subclass works on the same field through getConnection.
	 */
	protected Connection connection;

	public static DBHandleH2 getInstance() {
		if (instance != null) return instance;
		instance = new DBHandleH2();
		return instance;
	}

	public Connection getConnection() {
		return connection;
	}

	public void dbconnect(IDatabaseProperties props) {
		try {
			connection = DriverManager.getConnection(props.getUrl());
			LOG.info("Verbonden met database " + props.getDatabaseFileNameExtended());
		} catch (SQLException e) {
			// The SQLException is wrapped in an unchecked exception, so callers need no catch, and
			// the location is named in the message.
			throw new IllegalStateException("Geen verbinding met database " + props.getDatabaseFileNameExtended() + ": " + e.getMessage(), e);
		}
	}

	public void dbdisconnect() {
		try {
			if (connection != null) connection.close();
		} catch (SQLException e) {
			LOG.error("Fout bij sluiten database: " + e);
		}
		// Cleared even when close failed, so getConnection returns null until the next dbconnect.
		connection = null;
	}
}
