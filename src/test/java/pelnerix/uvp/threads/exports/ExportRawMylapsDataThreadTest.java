/*
 * Checks the raw timing data report end to end through the GUI. It sets the selected run's date
 * and puts three passings into the timing database's times table. A second thread then clicks
 * Report ruwe meetdata and waits for the completion label, after which the test reads the exported
 * sheet. The SWT event loop runs in app.OnShow on the test thread, so the user thread posts work
 * with syncExec and ends the loop by closing the shell with asyncExec. Passings on the run date
 * and the day after are deleted before and after, so each run starts from the same rows.
 */
package pelnerix.uvp.threads.exports;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.custom.CLabel;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.Venster;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.main.UVP4j;

/**
 * Needs MariaDB with stubs/mylaps.sql loaded (the timing software's local database).
 */
public class ExportRawMylapsDataThreadTest {

	@Test
	public void reportRuweMeetdataSchrijftDePassingsVanDeRundatum() throws Exception {
		UVP4j app = TestOmgeving.start();
		// The report selects passings by this run date; the third row below is dated on the next
		// day and must not appear.
		TModel.getinstance().getSelRun().set_run_datum(DateFunctions.encodeDate(14, 6, 2031, 0, 0, 0));
		try (Connection mysql = DriverManager.getConnection("jdbc:mysql://localhost:3306/local_uvpmylaps?serverTimeZone=UTC", "uvpmylaps-local", "DB_PASSWORD_PLACEHOLDER")) {
			// Clears both days first so rows left by an earlier run do not end up in the report.
			mysql.createStatement().executeUpdate("delete from times where ChipTime >= '2031-06-14' and ChipTime < '2031-06-16'");
			PreparedStatement ps = mysql.prepareStatement("insert into times (Location, Chip, ChipType, ChipTime, MilliSecs, LapRaw) values (?, ?, 'UH', ?, '+123', ?)");
			// Each row fills Location, Chip, ChipTime and LapRaw in placeholder order; ChipType
			// and MilliSecs are fixed in the statement.
			String[][] rijen = { { "Start", "0000001", "2031-06-14 10:00:12", "1" }, { "Finish", "0000001", "2031-06-14 10:25:30", "2" }, { "Finish", "0000002", "2031-06-15 09:00:00", "1" } };
			for (String[] r : rijen) {
				for (int i = 0; i < 4; i++) ps.setString(i + 1, r[i]);
				ps.executeUpdate();
			}
			// A one-element array lets the lambda pass a failure back to the test thread.
			Throwable[] fout = new Throwable[1];
			Thread gebruiker = new Thread(() -> {
				try {
					UVP4j.getDisplay().syncExec(() -> Venster.klik(UVP4j.getShell(), "Report ruwe meetdata"));
					Venster.wacht(() -> Venster.zoek(UVP4j.getShell(), CLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).startsWith("Het report met ruwe data is aangemaakt")));
				} catch (Throwable t) {
					fout[0] = t;
				} finally {
					// Closing the shell in finally ends the event loop even after a failed click
					// or wait, so OnShow returns and the test does not hang.
					UVP4j.getDisplay().asyncExec(() -> UVP4j.getShell().close());
				}
			});
			gebruiker.start();
			app.OnShow();
			gebruiker.join();
			// Rethrows the user thread's failure on the test thread.
			if (fout[0] != null) throw new AssertionError(fout[0]);
			mysql.createStatement().executeUpdate("delete from times where ChipTime >= '2031-06-14' and ChipTime < '2031-06-16'");
		}

		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream("output/voorbeeldrun_RawUVPMylapData.xls"))) {
			HSSFSheet sheet = wb.getSheetAt(0);
			// getLastRowNum is zero-based: 2 means a header row plus the two passings of the run
			// date.
			assertEquals(2, sheet.getLastRowNum());
			StringBuilder inhoud = new StringBuilder();
			for (int r = 0; r <= 2; r++)
				for (int k = 0; k < 4; k++)
					inhoud.append(sheet.getRow(r).getCell(k).getStringCellValue()).append(k == 3 ? "\n" : ";");
			// Time holds only the clock time, without the date; location and lap appear as stored.
			assertEquals("Chip;Time;Location;LapRaw\n0000001;10:00:12;Start;1\n0000001;10:25:30;Finish;2\n", inhoud.toString());
		}
	}
}
