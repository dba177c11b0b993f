/*
 * Runs a background TCP listener that serves one client at a time, reading "@"-separated text
 * lines and answering each with "uvp4jTCPServer@" plus an acknowledgement. run() hands every line
 * to ProcesStream, which dispatches on the second field. For passing messages, importeerPassings
 * splits each entry into key=value pairs, appends a summary line to a per-run log file, hands the
 * record to UvpMylapsService and notifies every subscribed listener. startServer must bind the
 * socket before the thread runs, and the run id is read once when the thread starts.
 */
package pelnerix.uvp.database;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.utils.PassingEventListener;
import pelnerix.utils.PassingObservable;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.UvpMylapsService;

public class TCPServer extends Thread implements PassingObservable {

	private ServerSocket serverSocket;
	/**
	 * Static, so listeners subscribed through any instance are notified by every instance.
	 */
	private static final List<PassingEventListener> observers = new ArrayList<>();
	/**
	 * Parsed when the class loads; a non-numeric setting makes class initialization fail with
	 * NumberFormatException.
	 */
	private static int defaultport = Integer.parseInt(InstellingService.getinstance().readTCPPort());
	private static Logger LOG = Logger.getLogger(TCPServer.class);
	private boolean running = false;
	private static TCPServer instance;
	private int port;
	private IPage pagePassingsFinish;
	private TRun _selRun;

	/**
	 * Lazily creates the shared instance on the port read at class load and returns that same one
	 * afterwards; the public constructor still allows separate instances.
	 */
	public static final TCPServer getinstance() {
		if (instance != null)
			return instance;
		instance = new TCPServer(defaultport);
		return instance;
	}

	public TCPServer(int port) {
		this.port = port;
	}

	public void startServer() {
		try {
			// If binding fails, the exception is printed and the thread is never started.
			serverSocket = new ServerSocket(port);
			LOG.info("Start TCPserver on port: " + port);
			// accept() cannot be interrupted, so the server must not keep the process alive after the main window closes
			this.setDaemon(true);
			this.start(); // Start main run loop
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Sets running=false, interrupts the server thread and closes the server socket,
	// so a waiting accept ends, the main loop stops and the port is freed.
	public void stopServer() {
		running = false;
		this.interrupt();
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} // stopServer

	@Override
	public void run() {
		// The run id is fixed for the life of the thread, so passings keep going to the run that
		// was selected at start; a null selected run throws here and ends the thread.
		_selRun = TModel.getinstance().getSelRun();
		String runid = _selRun.get_run_id();
		this.running = true;
		// After stopServer closes the socket, a blocked accept throws an IOException, which is
		// caught, and this condition then ends the loop.
		while (running && !serverSocket.isClosed()) {
			try {
				// Wait for client
				LOG.info("Listening for a TCP connection");
				// The connection is fully served on this thread before the next accept, so a
				// second client waits until the first disconnects.
				Socket socket = serverSocket.accept();

				// Open reader and writer for the connection
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream());

				String serverName = "uvp4jTCPServer";
				String line;
				// Ends when the client closes the stream (null) or sends a line of length 0 or 1;
				// such a line gets no acknowledgement.
				do {
					line = in.readLine();
					if (line != null && line.length() > 1) {
						// Verwerk de stream
						String ackMsg = ProcesStream(line, runid);

						// send ack messages
						out.println(serverName + "@" + ackMsg);
						out.flush();
					}
				} while (line != null && line.length() > 1);
				// Close connection
				in.close();
				out.close();
				socket.close();
				LOG.info("Connection closed");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} // run

	/**
	 * Starts a server on the configured port, waits about 100 ms, then stops it again.
	 */
	public static void startTCPServer() {
		int port = Integer.parseInt(InstellingService.getinstance().readPort());
		TCPServer server = new TCPServer(port);
		server.startServer();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		server.stopServer();
	}

	// true if a server socket can be bound on the port
	public boolean hostAvailabilityCheck() {
		// try-with-resources closes the probe socket at once and frees the port; any IOException,
		// such as the port already being in use, yields false.
		try (ServerSocket s = new ServerSocket(port)) {
			if (s.isBound()) {
				return true;
			}
		} catch (IOException ex) {
		}
		return false;
	}

	// check the message and generate the ack message
	public String ProcesStream(String line, String runid) throws IOException {
		String separator = "@";
		// Example: "C1@Passing@e1@e2@12@$" splits into [C1, Passing, e1, e2, 12, $], giving
		// msgType "Passing" and msgNr "12". A line without "@" throws
		// ArrayIndexOutOfBoundsException.
		String[] arrPassing = line.split(separator);
		String msgType = arrPassing[1];
		int cntarr = arrPassing.length;
		String msgNr = arrPassing[cntarr - 2];

		String ackMsg = "";
		switch (msgType) {
		// AckGetInfo, GetLocations and unknown types leave ackMsg empty, so the client receives
		// just "uvp4jTCPServer@".
		case "Pong":
			ackMsg = "AckPong@" + "Version2.1" + "@$";
			break;
		case "Ping":
			ackMsg = "AckPing@" + "$";
			break;
		case "AckGetInfo":
			break;
		case "Passing":
			importeerPassings(arrPassing, runid);
			ackMsg = "AckPassing@" + msgNr + "@$";
			break;
		case "Marker":
			ackMsg = "AckMarker@" + msgNr + "@$";
			break;
		case "GetLocations":
			break;
		default:
			break;
		}
		return ackMsg;
	}

	private void importeerPassings(String[] passings, String runid) throws FileNotFoundException {
		List<String[]> passingResult = new ArrayList<>();
		// Reused for every entry, so a key missing from a later entry keeps the value from an
		// earlier entry in the same line.
		Map<String, String> PassingInfo = new HashMap<>();
		
		String clientName = passings[0];
		// Skips the client name, message type, number and "$", so entries sit at indexes 2 to
		// length-3; the example above gives 2 entries, at indexes 2 and 3.
		int passingsInLine = passings.length - 4;
		for (int i = 1; i <= passingsInLine; i++) {
			String passingLine = passings[1 + i];
			String[] arrPassing = passingLine.split("\\|");
			for (String parts : arrPassing) {
				String[] part = parts.split("=");
				// A part without "=" throws ArrayIndexOutOfBoundsException; for "a=b=c" only "b"
				// is stored.
				PassingInfo.put(part[0], part[1]);
			}
			String t = PassingInfo.get("t");
			String c = PassingInfo.get("c");
			// Prepends "20" to the d value; if d is absent the result is "20null".
			String d = "20" + PassingInfo.get("d");
			String l = PassingInfo.get("l");
			String g = PassingInfo.get("g");
			String b = PassingInfo.get("b");
			String n = PassingInfo.get("n");

			// 18 elements: client name, seven passing fields, nine empty strings and "0" at the
			// end.
			arrPassing = new String[] { clientName, t, c, d, l, g, b, n, "", "", "", "", "", "", "", "", "", "0" };
			// Log line format is d;client;c;t;l.
			String output = d + ";" + clientName + ";" + c + ";" + t + ";" + l;
			writePassing2Log(output, runid);
			passingResult = UvpMylapsService.getinstance().doPassing(arrPassing);
			// Listeners are called once per entry, on the server thread, with the client name as
			// location.
			this.notifyObservers(clientName, passingResult);
		}
	}

	private static void writePassing2Log(String output, String runid) {
		// Appends to ./output/passings_<runid>.log relative to the working directory; an
		// IOException, including one from a missing directory, is swallowed, so logging failures
		// do not stop the import.
		try (FileWriter fw = new FileWriter("./output/passings_" + runid + ".log", true);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter out = new PrintWriter(bw)) {
			out.println(output);
		} catch (IOException e) {
			// do nothing
		}
	}

	@Override
	public void subscribe(PassingEventListener observer) {
		observers.add(observer);

	}

	@Override
	public void unsubscribe(PassingEventListener observer) {
		observers.remove(observer);

	}

	@Override
	public void notifyObservers(String location, List<String[]> Passings) {
		for (PassingEventListener observer : observers) {
			observer.update(location, Passings);
		}
	}
}
