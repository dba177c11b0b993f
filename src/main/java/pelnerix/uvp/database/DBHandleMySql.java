package pelnerix.uvp.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Handle on a MySQL database, used to test the connection.
 */
public class DBHandleMySql extends DBHandleH2 {

	private static final Logger LOG = Logger.getLogger(DBHandleMySql.class);
	private static DBHandleMySql instance;

	public static DBHandleMySql getInstance() {
		if (instance != null) return instance;
		instance = new DBHandleMySql();
		return instance;
	}

	/**
	 * Runs a query on the connection and logs its answer.
	 */
	public void doe_iets() throws SQLException {
		Statement st = getConnection().createStatement();
		try {
			ResultSet rs = st.executeQuery("select version()");
			if (rs.next()) LOG.info("MySQL versie " + rs.getString(1));
		} finally {
			st.close();
		}
	}
}
