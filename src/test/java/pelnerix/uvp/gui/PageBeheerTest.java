/*
 * Drives the Beheer page buttons against the test run and checks the files they write. These are a
 * backup zip that H2 can restore, Excel start and free-number lists read with POI, and XML and
 * HTML results. Each test waits for the footer text that reports the file before opening it.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.h2.tools.Restore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.TestRun;

public class PageBeheerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestRun.startVenster();
		TestRun.nieuw();
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		TestRun.sluitVenster();
	}

	@Test
	public void maakBackupSchrijftZipDieH2Terugzet() throws Exception {
		// The backup asks a question first, so this clicks and then confirms.
		TestRun.klikEnBevestig("Beheer", "Maak backup");

		// The restore folder is emptied first, so the count below comes only from this backup.
		TestOmgeving.verwijder(Paths.get("herstel"));
		// H2's Restore tool unpacks the zip into `herstel` as database `dbuvp`.
		Restore.execute("output/dbuvp_backup.zip", "herstel", "dbuvp");
		try (Connection c = DriverManager.getConnection("jdbc:h2:./herstel/dbuvp;USER=sa")) {
			ResultSet rs = c.createStatement().executeQuery("select count(*) from uvp_deelnemer");
			rs.next();
			// The test run holds four participants.
			assertEquals(4, rs.getInt(1));
		}
	}

	@Test
	public void startlijstXlsHoudtDeDeelnemersEnDeGroep() throws Exception {
		TestRun.klik("Beheer", "Startlijst");
		TestRun.wachtOpFooter("De startlijst is aangemaakt: ./output/testrun_uvp_startlijst.xls");

		String tekst = cellen("output/testrun_uvp_startlijst.xls").toString();
		assertTrue(tekst, tekst.contains("Start recreanten") && tekst.contains("Jansen") && tekst.contains("Pietersen") && tekst.contains("De Bevers"));
	}

	@Test
	public void vrijeStartnummersXlsNaDatabaseExportLaatBezetteNummersWeg() throws Exception {
		// The database is exported to Excel first, as the test name requires, so the free-number
		// list can leave out the numbers already in use.
		TestRun.klik("Beheer", "Exporteer naar excel");
		TestRun.wachtOpFooter("testrun_uvp4j.xls is aangemaakt");
		TestRun.klik("Beheer", "Vrije startnummers");
		TestRun.wachtOpFooter("De vrije starttijden lijst is aangemaakt: ./output/testrun_uvp_vrijestartnummers.xls");

		List<String> cellen = cellen("output/testrun_uvp_vrijestartnummers.xls");
		// POI prints numeric cells as doubles, such as "3.0". Numbers 1 and 2 are taken, while 3
		// and 150 are still free.
		assertTrue(cellen.contains("3.0") && cellen.contains("150.0"));
		assertTrue(!cellen.contains("1.0") && !cellen.contains("2.0"));
	}

	@Test
	public void uitslagenXmlHoudtDeGefinishten() throws Exception {
		TestRun.klik("Beheer", "Uitslagen XML");
		String footer = TestRun.wachtOpFooter("De uitslagen zijn aangemaakt: ./output/testrun_");

		// The file name after `./output/testrun_` varies, so the path is cut from the footer text
		// starting at "./output/".
		String xml = new String(Files.readAllBytes(Paths.get(footer.substring(footer.indexOf("./output/")))), StandardCharsets.ISO_8859_1);
		assertTrue(xml, xml.contains("achternaam=\"Jansen\"") && xml.contains("achternaam=\"Pietersen\"") && xml.contains("groepnaam=\"De Bevers\""));
	}

	@Test
	public void uitslagenHtmlHoudtDeGefinishten() throws Exception {
		TestRun.klik("Beheer", "Uitslagen HTML");
		TestRun.wachtOpFooter("De uitslagen zijn aangemaakt: ./output/sbnuitslagen/");

		StringBuilder html = new StringBuilder();
		// Every file in the folder is joined into one string, so the names may appear on any page.
		for (File f : new File("output/sbnuitslagen").listFiles()) html.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
		assertTrue(new File("output/sbnuitslagen/index.htm").exists());
		assertTrue(html.toString(), html.indexOf("Jansen") >= 0 && html.indexOf("Pietersen") >= 0 && html.indexOf("De Bevers") >= 0);
	}

	/**
	 * Returns the text of every cell on the first sheet, row by row. PageBetalingenTest uses it
	 * too.
	 */
	static List<String> cellen(String bestand) throws Exception {
		List<String> res = new ArrayList<String>();
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(bestand))) {
			for (Row r : wb.getSheetAt(0)) {
				for (Cell c : r) res.add(c.toString());
			}
		}
		return res;
	}
}
