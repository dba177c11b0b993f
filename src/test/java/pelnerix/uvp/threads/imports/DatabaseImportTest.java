/*
 * Tests database import through the running window that TestRun drives: export and re-import round
 * trips, and refusals of bad files and bad rows. The two round-trip tests build a new run, export
 * it from the Beheer menu, empty the database, import the exported file and compare the
 * TestRun.beschrijf() lines from before and after. The third test first feeds empty names, missing
 * files and broken contents, then a workbook built here whose rows each break a rule, and checks
 * both the messages and what was stored. The window is opened once per class, so every test begins
 * with TestRun.nieuw().
 */
package pelnerix.uvp.threads.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.uvp.TestRun;
import pelnerix.uvp.gui.PageLongRunningJob.uvpjob;
import pelnerix.uvp.main.UVP4j;

public class DatabaseImportTest {

	@BeforeClass
	public static void start() throws Exception {
		TestRun.startVenster();
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		TestRun.sluitVenster();
	}

	@Test
	public void exportNaarExcelEnImportInLegeDatabaseGeeftDezelfdeRun() throws Exception {
		TestRun.nieuw();
		List<String> voor = TestRun.beschrijf();
		// Pinning the count at ten keeps the later before/after comparison from passing on two
		// empty descriptions.
		assertEquals(10, voor.size());

		TestRun.klik("Beheer", "Exporteer naar excel");
		// The database is emptied only once the footer names the written file, so the import below
		// has a file to read.
		TestRun.wachtOpFooter("testrun_uvp4j.xls is aangemaakt");
		// With the database empty, anything that beschrijf finds afterwards can only come from the
		// import.
		TestRun.doe(TestRun::leegDatabase);

		// The path matches the file name shown in the footer and is passed as an absolute path.
		List<String> meldingen = TestRun.importeer(uvpjob.import_database_xls, new File("output/testrun_uvp4j.xls").getAbsolutePath());

		assertTrue(meldingen.toString(), meldingen.contains("Database is geimporteerd vanuit excel bestand"));
		assertEquals(voor, TestRun.beschrijf());
	}

	@Test
	public void exportNaarXmlEnImportInLegeDatabaseGeeftDezelfdeRun() throws Exception {
		TestRun.nieuw();
		List<String> voor = TestRun.beschrijf();

		TestRun.klik("Beheer", "Exporteer naar XML");
		TestRun.wachtOpFooter("testrun_uvp4j.xml is aangemaakt");
		TestRun.doe(TestRun::leegDatabase);

		List<String> meldingen = TestRun.importeer(uvpjob.import_database_xml, new File("output/testrun_uvp4j.xml").getAbsolutePath());

		// The XML import reports through the synchronisation message, and the count of 4 is the
		// number of participants in the exported run.
		assertTrue(meldingen.toString(), meldingen.contains("De uvponline synchronisatie is voltooid, aantal geimporteerde deelnemers: 4"));
		assertEquals(voor, TestRun.beschrijf());
	}

	@Test
	public void importWeigertOnbruikbareBestandenEnRijenMetMelding() throws Exception {
		TestRun.nieuw();
		// The .xls file holds plain text and the XML has an unclosed root element, so these cases
		// fail on content rather than on the file name.
		Files.write(Paths.get("output/tekst.xls"), "geen excel".getBytes());
		Files.write(Paths.get("output/kapot.xml"), "<survivalrun>".getBytes());

		// Each refusal is read from the last message. The cases run in order: empty name, then
		// missing file, then unreadable content.
		assertEquals("Fout 201: Excel bestandsnaam is niet juist", laatste(TestRun.importeer(uvpjob.import_database_xls, "")));
		assertTrue(laatste(TestRun.importeer(uvpjob.import_database_xls, "output/bestaatniet.xls")).startsWith("Fout 221: "));
		assertTrue(laatste(TestRun.importeer(uvpjob.import_database_xls, "output/tekst.xls")).startsWith("Fout 222: "));
		// A refused import leaves no open transaction: later saves are committed again.
		assertTrue(TestRun.opUi(() -> UVP4j.getDbhandle().getConnection().getAutoCommit()));
		assertEquals("Fout 136: Kies xml import bestand ", laatste(TestRun.importeer(uvpjob.import_database_xml, "")));
		assertTrue(laatste(TestRun.importeer(uvpjob.import_database_xml, "output/bestaatniet.xml")).startsWith("Fout 133: "));
		assertTrue(laatste(TestRun.importeer(uvpjob.import_database_xml, "output/kapot.xml")).startsWith("Fout 132: "));

		HSSFWorkbook wb = new HSSFWorkbook();
		// Each sheet gets a header row and then data rows. Numbers are Doubles so that rij writes
		// numeric cells. REC covers 1 to 99 and is not a group run; TEAM covers 100 to 199 with
		// groepsrun "J".
		rij(wb.createSheet("Runs"), "run_id", "run_naam", "run_datum");
		rij(wb.getSheet("Runs"), 77.0, "importrun", "04-10-2031");
		rij(wb.createSheet("Categorieen"), "catid", "catcode", "catoms", "startvan", "starttm", "damesheren", "veteranen", "groepsrun");
		rij(wb.getSheet("Categorieen"), 501.0, "REC", "Recreanten", 1.0, 99.0, "N", "N", "N");
		rij(wb.getSheet("Categorieen"), 502.0, "TEAM", "Teams", 100.0, 199.0, "N", "N", "J");
		rij(wb.createSheet("Groepnamen"), "groepid", "catcode", "groepnaam");
		rij(wb.getSheet("Groepnamen"), 601.0, "TEAM", "De Bevers");
		// De Dassen hangs under REC, the category that is not a group run, and Melding 205 reports
		// it as not imported.
		rij(wb.getSheet("Groepnamen"), 602.0, "REC", "De Dassen");
		HSSFSheet dln = wb.createSheet("Deelnemers");
		rij(dln, "deelnemerid");
		deelnemer(dln, 1, 501, "REC", "Jan", 0);
		// Jan and Anna are the valid rows. Each row between them differs in one field: Piet has
		// catid 501 with code TEAM, Kees is TEAM without a group, Klaas is REC with group 601,
		// Karel points to group 999, and Kobus to category 999.
		deelnemer(dln, 2, 501, "TEAM", "Piet", 0);
		deelnemer(dln, 3, 502, "TEAM", "Kees", 0);
		deelnemer(dln, 4, 501, "REC", "Klaas", 601);
		deelnemer(dln, 5, 502, "TEAM", "Karel", 999);
		deelnemer(dln, 6, 999, "REC", "Kobus", 0);
		deelnemer(dln, 7, 502, "TEAM", "Anna", 601);
		try (FileOutputStream uit = new FileOutputStream("output/fouten.xls")) {
			wb.write(uit);
		}

		String meldingen = String.join("\n", TestRun.importeer(uvpjob.import_database_xls, "output/fouten.xls"));

		assertTrue(meldingen, meldingen.contains("Melding 205: Groep: De Dassen is niet geimporteerd"));
		assertTrue(meldingen, meldingen.contains("Melding 202: Deelnemer: 2 [ Piet Test ]  is niet geimporteerd"));
		assertTrue(meldingen, meldingen.contains("Melding 203: Deelnemer: 3 [ Kees Test ]  is niet geimporteerd"));
		assertTrue(meldingen, meldingen.contains("Melding 204: Deelnemer: 4 [ Klaas Test ]  is niet geimporteerd"));
		assertTrue(meldingen, meldingen.contains("Melding 206: Deelnemer: 5 [ Karel Test ]  is niet geimporteerd"));
		assertTrue(meldingen, meldingen.contains("Melding 106: Deelnemer: 6 [ Kobus Test ]  is niet geimporteerd"));
		// The count says 7, the number of data rows, while the checks below find only Jan and Anna
		// stored.
		assertTrue(meldingen, meldingen.endsWith("Database is geimporteerd vanuit excel bestand\nAantal geimporteerde deelnemers: 7"));
		List<String> run = TestRun.beschrijf();
		// The imported run comes last in the description.
		assertEquals("run importrun 04-10-2031 ", run.get(run.size() - 1));
		// begin cuts each line to five words, so "deelnemer Anna Test TEAM 0 De Bevers …" becomes
		// "deelnemer Anna Test TEAM 0".
		assertEquals("[deelnemer Anna Test TEAM 0, deelnemer Jan Test REC 0]", begin(run, "deelnemer", 5));
		assertTrue(run.stream().anyMatch(r -> r.startsWith("deelnemer Anna Test TEAM 0 De Bevers ")));
		assertEquals("[groep De Bevers TEAM]", begin(run, "groep", 4));
	}

	/**
	 * Keeps the lines that start with soort followed by a space, cuts each to its first woorden
	 * words, and returns the list's toString. A kept line with fewer words makes subList throw.
	 */
	private static String begin(List<String> run, String soort, int woorden) {
		return run.stream().filter(r -> r.startsWith(soort + " "))
				.map(r -> String.join(" ", Arrays.asList(r.split(" ")).subList(0, woorden))).collect(Collectors.toList()).toString();
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty.
	 */
	private static String laatste(List<String> meldingen) {
		return meldingen.get(meldingen.size() - 1);
	}

	/**
	 * Appends a row at getPhysicalNumberOfRows(), which is the next index only while rows are
	 * filled from 0 without gaps. Any value that is not a Double is cast to String, so an Integer
	 * would throw ClassCastException; that is why the numbers here are written as 77.0 and so on.
	 */
	private static void rij(HSSFSheet sheet, Object... waarden) {
		HSSFRow rij = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int k = 0; k < waarden.length; k++) {
			if (waarden[k] instanceof Double) rij.createCell(k).setCellValue((Double) waarden[k]);
			else rij.createCell(k).setCellValue((String) waarden[k]);
		}
	}

	/**
	 * Fills only columns 0, 5, 6, 7, 8 and 43 and always sets the surname "Test", which is why the
	 * messages read "Piet Test" and so on.
	 */
	private static void deelnemer(HSSFSheet sheet, int id, int catid, String catcode, String voornaam, int groepid) {
		HSSFRow rij = sheet.createRow(sheet.getPhysicalNumberOfRows());
		rij.createCell(0).setCellValue(id);
		rij.createCell(5).setCellValue(catid);
		rij.createCell(6).setCellValue(catcode);
		rij.createCell(7).setCellValue(voornaam);
		rij.createCell(8).setCellValue("Test");
		rij.createCell(43).setCellValue(groepid);
	}
}
