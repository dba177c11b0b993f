/*
 * Uploads a text as a file to an FTP server, with the server and login fixed at construction. Each
 * upload opens its own connection, logs in, moves to the directory, stores the text as UTF-8 bytes
 * and logs out.
 */
package pelnerix.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Uploads a text as a file to an FTP server.
 */
public class Linlyn {

	private final String server;
	private final String user;
	private final String password;

	public Linlyn(String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
	}

	public void upload(String dir, String fileName, String content) throws IOException {
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(server);
			// A refused login becomes an IOException that carries the server's last reply.
			if (!ftp.login(user, password)) {
				throw new IOException("FTP login geweigerd: " + ftp.getReplyString());
			}
			ftp.enterLocalPassiveMode();
			// Binary type sends the UTF-8 bytes unchanged, without line-ending conversion.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// Short-circuit: the file is only stored once the directory change succeeded.
			if (!ftp.changeWorkingDirectory(dir)
					|| !ftp.storeFile(fileName, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))) {
				throw new IOException("FTP upload mislukt: " + ftp.getReplyString());
			}
			ftp.logout();
		} finally {
			// Runs on success and on every thrown error, so a failed login or upload still drops
			// the connection.
			if (ftp.isConnected()) ftp.disconnect();
		}
	}
}
