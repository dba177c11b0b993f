package pelnerix.uvp.database;

import java.sql.Connection;

/**
 * Handle on the database: one open connection that every dao shares.
 */
public interface IDBHandle {

	Connection getConnection();

	void dbconnect(IDatabaseProperties props);

	void dbdisconnect();
}
