package pelnerix.uvp.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.UvponlineStandIn;
import pelnerix.uvp.gui.PageLongRunningJob;

public class Top3ServiceTest {

	private UvponlineStandIn standIn;

	@Before
	public void setUp() throws Exception {
		TestOmgeving.start();
		standIn = UvponlineStandIn.start();
		// The download runs before the export so the local database holds the participants that
		// the export ranks.
		UvponlineStandIn.voerJobUit(PageLongRunningJob.uvpjob.download_deelnemers);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void top3SchrijftDeTussenstandVanDeServerNaarExcel() throws Exception {
		assertTrue(Top3Service.getinstance().export());

		// The export writes to a fixed path under output; try-with-resources closes the workbook
		// after reading.
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream("output/Survivalrun Teststad_top3.xls"))) {
			HSSFSheet sheet = wb.getSheet("Top3");
			assertEquals("Onderstaande zijn de actuele tussenstanden van seizoen 2024", tekst(sheet.getRow(0)).get(0));
			// Columns 10 and 11 of row 3 hold a label and its value; getStringCellValue requires
			// text cells here, so even the value 2 must be stored as a string.
			assertEquals("JSR15-17", sheet.getRow(3).getCell(10).getStringCellValue());
			assertEquals("2", sheet.getRow(3).getCell(11).getStringCellValue());
			List<String> regels = new ArrayList<String>();
			for (Row row : sheet) {
				regels.add(String.join("|", tekst(row)));
			}
			// rank, lidnummer, naam, veteraan, runs, points/100, best open result, scenarios, podium places
			assertTrue(regels.toString(), regels.contains("1|5001|Anna|Jansen||40+|3|284|91|376|1284|SILVER"));
			assertTrue(regels.toString(), regels.contains("1|5006|Gijs|Hendriks|||1|97|0|97|1097|"));
			// Anna (40+) is also ranked among the veterans of her licence and sex.
			int veteranen = regels.indexOf("LSR FEMALE VETERAN");
			// The first ranked entry is expected two rows below its heading line; the senior
			// second place below is three rows down.
			assertTrue(regels.toString(), regels.get(veteranen + 2).startsWith("1|5001|Anna|Jansen||40+|"));
			// Henk (50+) is second among the senior men and first among the veteran men.
			assertTrue(regels.toString(), regels.get(regels.indexOf("LSR MALE SENIOR") + 3).startsWith("2|5008|Henk|Vos||50+|"));
			assertTrue(regels.toString(), regels.get(regels.indexOf("LSR MALE VETERAN") + 2).startsWith("1|5008|Henk|"));
		}
	}

	/**
	 * Row's iterator yields only defined cells, so a missing cell shifts later values left, while
	 * an empty string cell gives an empty field, as in "||40+"; a non-string cell makes
	 * getStringCellValue throw.
	 */
	private List<String> tekst(Row row) {
		List<String> cellen = new ArrayList<String>();
		for (Cell cell : row) {
			cellen.add(cell.getStringCellValue());
		}
		return cellen;
	}
}
