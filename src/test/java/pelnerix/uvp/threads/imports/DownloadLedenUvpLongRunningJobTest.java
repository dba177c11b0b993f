/*
 * Checks that the download_leden job fills the members used by the licence check, and that a
 * failed login keeps the members already stored. setUp starts the test environment and a fresh
 * UvponlineStandIn, and tearDown stops it.
 */
package pelnerix.uvp.threads.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.UvponlineStandIn;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.service.LedenService;

public class DownloadLedenUvpLongRunningJobTest {

	private UvponlineStandIn standIn;

	@Before
	public void setUp() throws Exception {
		TestOmgeving.start();
		standIn = UvponlineStandIn.start();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void downloadVultDeLedenVoorDeLicentiecontroleEnEenFoutLaatZeStaan() {
		// before the download the participant page refuses every licence check
		assertEquals(1, LedenService.getinstance().getMaxId());

		List<String> meldingen = UvponlineStandIn.voerJobUit(PageLongRunningJob.uvpjob.download_leden);

		assertEquals("Het ledenbestand is ingelezen, aantal geimporteerde leden: 8", meldingen.get(meldingen.size() - 1));
		// A maximum id above 1 shows that rows were added.
		assertTrue(LedenService.getinstance().getMaxId() > 1);
		assertEquals("LSR", LedenService.getinstance().getLidBijLidnummer("5001").licentie);
		assertEquals("JSR15-17", LedenService.getinstance().getLidBijLidnummer("5006").licentie);
		// A member without a licence gets an empty string, not null.
		assertEquals("", LedenService.getinstance().getLidBijLidnummer("5007").licentie);

		// Setting USERNAME to "fout" makes the next download end with Fout 200. Member 5001 then
		// still has the licence from the first download.
		standIn.instellen(UvponlineStandIn.USERNAME, "fout");
		meldingen = UvponlineStandIn.voerJobUit(PageLongRunningJob.uvpjob.download_leden);

		assertEquals("Fout 200: Password is onjuist", meldingen.get(meldingen.size() - 1));
		assertEquals("LSR", LedenService.getinstance().getLidBijLidnummer("5001").licentie);
	}
}
