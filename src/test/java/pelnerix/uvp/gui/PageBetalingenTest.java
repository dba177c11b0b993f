/*
 * Checks that the payments export, run after the database has been exported to Excel, writes a
 * payment list with all four participants and their amounts.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.uvp.TestRun;

public class PageBetalingenTest {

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
	public void exporteerNaDatabaseExportSchrijftDeBetalingslijst() throws Exception {
		TestRun.klik("Beheer", "Exporteer naar excel");
		TestRun.wachtOpFooter("testrun_uvp4j.xls is aangemaakt");
		// The export asks a question first, so this clicks and then confirms.
		TestRun.klikEnBevestig("Betalingen", "Exporteer");

		List<String> cellen = PageBeheerTest.cellen("output/uvp_betalingslijst.xls");
		// By the costs in SepaBuilderTest, Jan and Piet owe 17.50 each, and Kees and Klaas 20.00
		// each.
		assertTrue(cellen.toString(), cellen.containsAll(Arrays.asList("Jan Jansen", "Piet Pietersen", "Kees Kok", "Klaas Kuiper", "17.5", "20.0")));
	}
}
