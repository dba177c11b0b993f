package pelnerix.uvp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.UvponlineStandIn;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;

/**
 * Instellingen > Test uvponline connector: the page saves the settings and shows what
 * pingUploadService answers.
 */
public class UvponlineConnectorServiceTest {

	private static UvponlineStandIn standIn;
	/**
	 * The run that TestOmgeving selected, kept so a test can switch back to it to get a season
	 * mismatch.
	 */
	private static TRun voorbeeldrun;
	private static TRun run;

	@BeforeClass
	public static void setUp() throws Exception {
		TestOmgeving.start();
		standIn = UvponlineStandIn.start();
		// Taken before run 101 is saved and selected.
		voorbeeldrun = TModel.getinstance().getSelRun();
		run = new TRun();
		run.set_run_id("101");
		run.set_run_naam("Survivalrun Teststad");
		// This date decides the season that the welcome message reports.
		run.set_run_datum(DateFunctions.encodeDate(12, 10, 2024, 0, 0, 0));
		RunService.getinstance().saveInsert(run, true);
	}

	@AfterClass
	public static void tearDown() {
		standIn.stop();
	}

	@Before
	public void selecteerRun() {
		// Restores run 101 and the valid credentials before each test, because the error test
		// changes both.
		TModel.getinstance().setSelRun(run);
		standIn.instellen(UvponlineStandIn.USERNAME, UvponlineStandIn.PASSWORD);
	}

	@Test
	public void testConnectorToontHetWelkomVanDeServer() {
		assertEquals("Welkom organisator, wedstrijd Survivalrun Teststad (101), seizoen 2024",
				UvponlineConnectorService.getinstance().pingUploadService());
	}

	@Test
	public void foutenVanDeServerEnDeVerbindingKrijgenHunCode() {
		UvponlineConnectorService connector = UvponlineConnectorService.getinstance();
		standIn.instellen(UvponlineStandIn.USERNAME, "fout");
		assertEquals("127 - Password is onjuist", connector.pingUploadService());
		standIn.instellen("onbekend", UvponlineStandIn.PASSWORD);
		assertEquals("128 - Username is onbekend", connector.pingUploadService());

		// the season of the selected run (2008) is not the season of the user's run
		standIn.instellen(UvponlineStandIn.USERNAME, UvponlineStandIn.PASSWORD);
		TModel.getinstance().setSelRun(voorbeeldrun);
		assertEquals("130 - Gegevens wedstrijd onbekend", connector.pingUploadService());
		TModel.getinstance().setSelRun(run);

		// A URL without a scheme gives a 132 error; only the code prefix is checked because the
		// text after it may vary.
		InstellingService.getinstance().writeUvponlineConnectorUrl("127.0.0.1:1");
		assertTrue(connector.pingUploadService().startsWith("132 - "));
		// With a scheme but nothing answering at that address, the answer is the fixed 131
		// message.
		InstellingService.getinstance().writeUvponlineConnectorUrl("http://127.0.0.1:1");
		assertEquals("131 - Kan geen verbinding maken met uvponline server.", connector.pingUploadService());
	}
}
