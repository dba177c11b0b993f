package pelnerix.uvp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.threads.imports.AbstractUvpLongRunningJob;

/**
 * Starts the stand-in stubs/uvponline.py on a free port from the scratch working directory of the
 * tests, on a copy of its data file (so what it stores lands in target/testwd/uploads), and points
 * the settings at it as the Instellingen page does. Also runs a job window as Beheer opens it.
 */
public class UvponlineStandIn {

	public static final String USERNAME = "organisator";
	public static final String PASSWORD = "geheim";

	private final Process process;
	private final int port;

	private UvponlineStandIn(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	/** Call after TestOmgeving.start(): the settings live in the database. */
	public static UvponlineStandIn start() throws IOException, InterruptedException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		TestOmgeving.verwijder(Paths.get("uploads"));
		Files.copy(Paths.get("../../stubs/uvponline.json"), Paths.get("uvponline.json"), StandardCopyOption.REPLACE_EXISTING);
		Process process = new ProcessBuilder("python3", "../../stubs/uvponline.py", Integer.toString(port), "uvponline.json")
				.redirectErrorStream(true).redirectOutput(new File("uvponline.log")).start();
		UvponlineStandIn standIn = new UvponlineStandIn(process, port);
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i == 100 || !process.isAlive()) {
					standIn.stop();
					throw new IOException("uvponline.py antwoordt niet op poort " + port, e);
				}
				Thread.sleep(100);
			}
		}
		standIn.instellen(USERNAME, PASSWORD);
		return standIn;
	}

	public void instellen(String username, String password) {
		InstellingService.getinstance().writeUvponlineConnectorUrl(getUrl());
		InstellingService.getinstance().writeUsername(username);
		InstellingService.getinstance().writePassword(password);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + port;
	}

	public String upload(String naam) throws IOException {
		return new String(Files.readAllBytes(Paths.get("uploads", naam)), "UTF-8");
	}

	public void stop() {
		process.destroy();
	}

	/**
	 * Opens the job window of Beheer for the selected run, presses Start and closes the window once
	 * the job thread has ended. Returns the messages the window showed. Runs on the UI thread
	 * (the thread that called TestOmgeving.start()).
	 */
	public static List<String> voerJobUit(PageLongRunningJob.uvpjob mode) {
		List<String> meldingen = new ArrayList<String>();
		PageLongRunningJob page = new PageLongRunningJob(mode) {
			@Override
			public void setMelding(String melding) {
				meldingen.add(melding);
				super.setMelding(melding);
			}
		};
		page.createNewShell(UVP4j.getShell());
		page.setControler(TModel.getinstance().getSelRun());
		UVP4j.getDisplay().asyncExec(() -> {
			page.getButStart().notifyListeners(SWT.Selection, new Event());
			// the job thread waits for this UI thread at its first message, so it is still alive
			Thread job = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t instanceof AbstractUvpLongRunningJob).findFirst().orElse(null);
			new Thread(() -> {
				try {
					if (job != null) job.join(60000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				UVP4j.getDisplay().asyncExec(page::close);
			}).start();
		});
		page.openShell(-1);
		return meldingen;
	}
}
