package pelnerix.uvp.database;

/**
 * The local MySQL database of the timing software, as UvpMylapsService names it.
 */
public class DatabasePropertiesMySql implements IDatabaseProperties {

	public String getUrl() {
		return "jdbc:mysql://" + getDatabaseFileNameExtended()
				+ "?serverTimeZone=UTC&user=uvpmylaps-local&password=DB_PASSWORD_PLACEHOLDER";
	}

	public String getDatabaseFileNameExtended() {
		return "localhost:3306/local_uvpmylaps";
	}
}
