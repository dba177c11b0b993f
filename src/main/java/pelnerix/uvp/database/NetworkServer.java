package pelnerix.uvp.database;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.h2.tools.Server;

/**
 * The H2 network server of the main PC, through which client PCs open its database.
 */
public class NetworkServer {

	private static final Logger LOG = Logger.getLogger(NetworkServer.class);
	private static NetworkServer instance;
	private Server server;

	public static NetworkServer getinstance() {
		if (instance != null) return instance;
		instance = new NetworkServer();
		return instance;
	}

	/**
	 * Starts the server unless it is already running.
	 */
	public void checkUpAndRunning() {
		if (server != null && server.isRunning(false)) return;
		try {
			server = Server.createTcpServer("-tcpPort", "" + DatabasePropertiesH2.PORT, "-tcpAllowOthers",
					"-baseDir", DatabasePropertiesH2.DATAMAP.getAbsolutePath()).start();
			LOG.info("Database server gestart: " + server.getURL());
		} catch (SQLException e) {
			LOG.error("De database server kan niet starten: " + e);
		}
	}

	public void shutdown() {
		if (server != null) server.stop();
		server = null;
	}
}
