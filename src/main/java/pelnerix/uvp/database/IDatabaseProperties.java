package pelnerix.uvp.database;

/**
 * Where a database is found.
 */
public interface IDatabaseProperties {

	/** The jdbc url, with the user and password where the database needs them. */
	String getUrl();

	/** The location of the database as it is shown to the user. */
	String getDatabaseFileNameExtended();
}
