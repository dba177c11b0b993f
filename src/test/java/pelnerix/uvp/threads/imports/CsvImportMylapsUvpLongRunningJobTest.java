/*
 * Tests the mylaps CSV results import in two ways: through its job window in the GUI, and directly
 * through CsvImportMylapsUvpLongRunningJob for the format errors. In the GUI test the event loop
 * runs in app.OnShow on the test thread, and the job window is opened with asyncExec. A second
 * thread waits for the window, clicks Start, reads the message list, swaps the file and clicks
 * Start again. Input files are temporary ISO-8859-1 files whose path the overridden getXmlBestand
 * returns. A refused file surfaces as a UvpSysteemException whose message carries a Fout code.
 */
package pelnerix.uvp.threads.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TimeZone;

import org.eclipse.swt.widgets.List;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestGegevens;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.Venster;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;

public class CsvImportMylapsUvpLongRunningJobTest {

	/**
	 * The title by which Venster.shell finds the job window.
	 */
	private static final String TITEL = "Importeer uitslagen vanuit mylaps.";

	@Test
	public void importZetFinishtijdStatusEnHindernissenEnToontEenWeigering() throws Exception {
		// the program counts run times in the Dutch time zone (one hour at the epoch)
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		UVP4j app = TestOmgeving.start();
		TestGegevens.deelnemersMetStarttijd(); // start group 1-10 starts at 10:00:00
		// Kept in an array so the overriding getter reads the current element and the user thread
		// can switch it to the good file before the second Start.
		String[] bestand = { csv("STARTNUMMER;TOTALE_LOOPTIJD;STATUS;HINDERNISSEN\n1;01:02:03;DQ;12\n") };
		// Uses CRLF line ends; the DNS row has only three fields, which the three-column minimum
		// allows.
		String goed = csv("STARTNUMMER;TOTALE_LOOPTIJD;STATUS;HINDERNISSEN\r\n1;01:02:03;;12\r\n2;1:10:00;DSK;8\r\n3;;DNS\r\n");
		// The message lists after the first and the second Start.
		String[][] meldingen = new String[2][];
		TDeelnemer[] na = new TDeelnemer[3];
		Throwable[] fout = new Throwable[1];
		UVP4j.getDisplay().asyncExec(() -> {
			// as Beheer > Importeer vanuit mylaps does; the overridden getter stands in for the file chooser
			PageLongRunningJob job = new PageLongRunningJob(PageLongRunningJob.uvpjob.import_uitslagen_mylaps) {
				public String getXmlBestand() {
					return bestand[0];
				}
			};
			job.createNewShell(UVP4j.getShell());
			job.setControler(TModel.getinstance().getSelRun());
			// Runs inside asyncExec, so the window opens on the UI thread once OnShow starts the
			// event loop.
			job.openShell(-1);
		});
		Thread gebruiker = new Thread(() -> {
			try {
				// Polls until the job window exists, because it opens only after the event loop
				// runs the posted task.
				Venster.wacht(() -> Venster.shell(TITEL) != null);
				UVP4j.getDisplay().syncExec(() -> Venster.klik(Venster.shell(TITEL), "Start"));
				// Waits for the single message that refuses the DQ status.
				Venster.wacht(() -> Venster.zoek(Venster.shell(TITEL), List.class).get(0).getItemCount() == 1);
				UVP4j.getDisplay().syncExec(() -> meldingen[0] = Venster.zoek(Venster.shell(TITEL), List.class).get(0).getItems());
				bestand[0] = goed;
				UVP4j.getDisplay().syncExec(() -> Venster.klik(Venster.shell(TITEL), "Start"));
				// Waits for five messages; the fourth and fifth hold the imported count and the
				// count of wrong lines.
				Venster.wacht(() -> Venster.zoek(Venster.shell(TITEL), List.class).get(0).getItemCount() == 5);
				UVP4j.getDisplay().syncExec(() -> meldingen[1] = Venster.zoek(Venster.shell(TITEL), List.class).get(0).getItems());
				// Reads the participants on this thread after the import, while the application is
				// still open.
				for (int i = 0; i < 3; i++) na[i] = TestGegevens.deelnemer(Integer.toString(i + 1));
			} catch (Throwable t) {
				fout[0] = t;
			} finally {
				UVP4j.getDisplay().asyncExec(() -> {
					// The job window may already be gone, so it is closed only if found; closing
					// the main shell ends OnShow.
					if (Venster.shell(TITEL) != null) Venster.shell(TITEL).close();
					UVP4j.getShell().close();
				});
			}
		});
		gebruiker.start();
		app.OnShow();
		gebruiker.join();
		if (fout[0] != null) throw new AssertionError(fout[0]);

		// DQ is not an accepted status, so the first file yields error 209 as its only message.
		assertEquals("[Fout 209: CSV bestand voldoet niet aan het mylaps formaat: status bevat ongeldige waarde]", Arrays.toString(meldingen[0]));
		assertEquals("Aantal geimporteerde deelnemers/groepen: 3", meldingen[1][3]);
		assertEquals("Aantal onjuiste regels: 0", meldingen[1][4]);
		// Start 10:00:00 plus run time 01:02:03 gives finish 11:02:03; the empty status ends as
		// status 5.
		assertEquals("5 11:02:03 01:02:03 12", uitslag(na[0]));
		// DSK gives status 2, and 1:10:00 with a single hour digit is read as 01:10:00, so the
		// finish is 11:10:00.
		assertEquals("2 11:10:00 01:10:00 8", uitslag(na[1]));
		// DNS gives status 4 and leaves the finish time empty.
		assertEquals(4, na[2].getStatus());
		assertNull(na[2].getFinishtijd());
	}

	@Test
	public void bestandenDieNietAanHetMylapsFormaatVoldoenWordenGeweigerd() throws Exception {
		// Each case breaks one rule and expects its own code: 203 empty file, 205 too few columns,
		// 206 non-numeric start number, 208 three hour digits, 207 empty obstacles.
		String kop = "STARTNUMMER;TOTALE_LOOPTIJD;STATUS;HINDERNISSEN\n";
		assertEquals("Fout 203: CSV file bevat geen regels", weigering(""));
		assertEquals("Fout 205: CSV bestand voldoet niet aan het mylaps formaat: Aantal kolommen is onjuist ( < 3 ) ", weigering(kop + "1;01:02:03\n"));
		assertEquals("Fout 206: CSV bestand voldoet niet aan het mylaps formaat: startnummer is niet numeriek.", weigering(kop + "A1;01:02:03;;12\n"));
		assertEquals("Fout 208: CSV bestand voldoet niet aan het mylaps formaat: looptijd bevat ongeldige waarde", weigering(kop + "1;101:02:03;;12\n"));
		assertEquals("Fout 207: CSV bestand voldoet niet aan het mylaps formaat: hindernissen is niet numeriek.", weigering(kop + "1;01:02:03;DNF;\n"));
	}

	/**
	 * Runs the import without any window and returns the message of the expected
	 * UvpSysteemException; an accepted file fails the test.
	 */
	private String weigering(String inhoud) throws Exception {
		String pad = csv(inhoud);
		PageLongRunningJob job = new PageLongRunningJob(PageLongRunningJob.uvpjob.import_uitslagen_mylaps) {
			public String getXmlBestand() {
				return pad;
			}
		};
		try {
			new CsvImportMylapsUvpLongRunningJob(job).import_execute();
			fail("geaccepteerd: " + inhoud);
		} catch (UvpSysteemException e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Writes the text as ISO-8859-1 bytes to a temporary file that is deleted when the JVM exits,
	 * and returns its path.
	 */
	private static String csv(String inhoud) throws Exception {
		Path pad = Files.createTempFile("mylaps", ".csv");
		pad.toFile().deleteOnExit();
		Files.write(pad, inhoud.getBytes("ISO-8859-1"));
		return pad.toString();
	}

	/**
	 * Joins status, finish clock time, run time and obstacles into one line, so a single assertion
	 * compares all four.
	 */
	private static String uitslag(TDeelnemer d) {
		return d.getStatus() + " " + DateFunctions.formatDate3(d.getFinishtijd(), "HH:mm:ss") + " " + DateFunctions.formatDate3(d.getLooptijd(), "HH:mm:ss") + " " + d.getHindernissen();
	}
}
