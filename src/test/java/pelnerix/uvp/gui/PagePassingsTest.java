/*
 * Runs the whole program with its passings TCP server and acts as a timing system. A second thread
 * waits for the passings window, sends a pong and two finish passings over a socket, reads each
 * acknowledgement, and waits until the window lists both passings. Meanwhile the main thread runs
 * the program's event loop in OnShow. OnShow returns once the thread's final UI task has closed
 * the main window. Results cross between the threads through the lists and arrays, and a failure
 * on the second thread is rethrown after join.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestGegevens;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.Venster;
import pelnerix.uvp.database.TCPServer;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.ConfigService;

public class PagePassingsTest {

	private static final int POORT = 13097;

	@Test
	public void finishPassingsGevenFinishtijdEnStatusEnHetProgrammaStoptNaSluiten() throws Exception {
		// the program counts run times in the Dutch time zone (one hour at the epoch)
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		UVP4j app = TestOmgeving.start();
		// The socket below connects to this same port.
		ConfigService.getinstance().writeString("tcpport", Integer.toString(POORT));
		TestGegevens.deelnemersMetStarttijd();
		String runid = TModel.getinstance().getSelRun().get_run_id();

		List<String> acks = new ArrayList<String>();
		List<String> regels = new ArrayList<String>();
		TDeelnemer[] na = new TDeelnemer[2];
		// One-element arrays let the lambda hand back its results and its failure, since captured
		// locals must be effectively final.
		Throwable[] fout = new Throwable[1];
		// Queued on the UI thread; it runs once OnShow starts the event loop below.
		UVP4j.getDisplay().asyncExec(() -> Venster.klik(UVP4j.getShell(), "Toon passings FINISH"));
		Thread tijdwaarneming = new Thread(() -> {
			try {
				Venster.wacht(() -> Venster.shell("UVP Finish Passings") != null);
				try (Socket s = new Socket("127.0.0.1", POORT)) {
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					out.print("Finish@Pong@$\r\n");
					out.flush();
					acks.add(in.readLine());
					String[] chips = { "0000001", "0009999" };
					for (int i = 0; i < chips.length; i++) {
						// Each passing carries chip c, time t and date d. As the asserts show, the
						// first chip belongs to participant 1 and the second to nobody.
						out.print("Finish@Passing@t=10:25:30.123|c=" + chips[i] + "|ct=UH|d=310614|l=1|dv=1|re=0|an=00000001|g=0|b=" + (i + 1) + "|n=" + (i + 1) + "@" + (i + 1) + "@$\r\n");
						out.flush();
						acks.add(in.readLine());
					}
					out.print("\r\n");
					out.flush();
				}
				Venster.wacht(() -> Venster.zoek(Venster.shell("UVP Finish Passings"), Table.class).get(0).getItemCount() == 2);
				na[0] = TestGegevens.deelnemer("1");
				na[1] = TestGegevens.deelnemer("2");
			} catch (Throwable t) {
				fout[0] = t;
			} finally {
				// This also runs on failure, so the main window is closed and OnShow returns
				// instead of leaving join waiting.
				UVP4j.getDisplay().asyncExec(() -> {
					if (Venster.shell("UVP Finish Passings") != null) {
						for (TableItem item : Venster.zoek(Venster.shell("UVP Finish Passings"), Table.class).get(0).getItems())
							regels.add(item.getText(1) + " " + item.getText(7));
						Venster.shell("UVP Finish Passings").close();
					}
					UVP4j.getShell().close();
				});
			}
		});
		tijdwaarneming.start();
		app.OnShow();
		tijdwaarneming.join();
		if (fout[0] != null) throw new AssertionError(fout[0]);

		assertEquals("[uvp4jTCPServer@AckPong@Version2.1@$, uvp4jTCPServer@AckPassing@1@$, uvp4jTCPServer@AckPassing@2@$]", acks.toString());
		// only the passings that came in are shown
		assertEquals("[0009999 onbekende deelnemer, 0000001 gefinished]", regels.toString());
		assertEquals(5, na[0].getStatus());
		assertEquals("10:25:30.123", DateFunctions.formatDate3(na[0].getFinishtijd(), "HH:mm:ss.SSS"));
		// A finish at 10:25:30.123 giving a run time of 00:25:30 means participant 1 started at
		// about 10:00:00; the HH:mm:ss format drops the milliseconds.
		assertEquals("00:25:30", DateFunctions.formatDate3(na[0].getLooptijd(), "HH:mm:ss"));
		assertEquals(0, na[1].getStatus());
		List<String> log = Files.readAllLines(Paths.get("output/passings_" + runid + ".log"));
		// The log holds one line per passing in arrival order, and the date d=310614 appears as
		// 20310614.
		assertEquals("[20310614;Finish;0000001;10:25:30.123;1, 20310614;Finish;0009999;10:25:30.123;1]", log.toString());
		// the passings server must not keep the process alive once the main window is closed
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t instanceof TCPServer && t.isAlive() && !t.isDaemon());
		assertTrue(UVP4j.getShell().isDisposed());
	}
}
