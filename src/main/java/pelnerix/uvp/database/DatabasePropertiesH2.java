package pelnerix.uvp.database;

import java.io.File;

import pelnerix.uvp.service.InstellingService;

/**
 * The H2 database dbuvp. The main PC opens the file in ./data; a client PC opens it through the
 * network server of the main PC. The settings are read when the url is asked for, at dbconnect.
 */
public class DatabasePropertiesH2 implements IDatabaseProperties {

	public static final String DATABASE = "dbuvp";
	public static final File DATAMAP = new File("data");
	public static final int PORT = 9092;

	public String getUrl() {
		return "jdbc:h2:" + getDatabaseFileNameExtended() + ";USER=sa";
	}

	public String getDatabaseFileNameExtended() {
		if (InstellingService.getinstance().readHoofdcomputer()) {
			return new File(DATAMAP, DATABASE).getAbsolutePath();
		}
		return "tcp://" + InstellingService.getinstance().readHostname() + ":" + PORT + "/" + DATABASE;
	}
}
