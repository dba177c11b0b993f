/*
 * Checks that publish_startlijst sends the start list built from the model and shows the reply as
 * its last message. setUp first runs download_deelnemers, so the model holds run 101 with the 2
 * categories, 5 participants, 3 start groups and 1 group that the reply counts.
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

public class UploadStartlijstUvpLongRunningJobTest {

	private UvponlineStandIn standIn;

	@Before
	public void setUp() throws Exception {
		TestOmgeving.start();
		standIn = UvponlineStandIn.start();
		UvponlineStandIn.voerJobUit(PageLongRunningJob.uvpjob.download_deelnemers);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void publicerenStuurtDeStartlijstEnToontHetAntwoord() throws Exception {
		List<String> meldingen = UvponlineStandIn.voerJobUit(PageLongRunningJob.uvpjob.publish_startlijst);

		assertEquals("Klaar met uploaden van de startlijst, responsecode: OK startlijst ontvangen voor wedstrijd 101: "
				+ "2 categorieen, 5 deelnemers, 3 startgroepen, 1 groepen", meldingen.get(meldingen.size() - 1));
		// The uploaded body is read back under a file name that carries the run id 101.
		String startlijst = standIn.upload("startlijst_101.xml");
		assertTrue(startlijst.startsWith("<survivalrun xmlns=\"http://uvp.example/deelnemers/xsd\""));
		assertTrue(startlijst.contains("naam=\"Bram van den Berg\" woonplaats=\"Veldhoven\" startnummer=\"2\""));
		// The team appears as a groepnaam element with its category code and start number 101.
		assertTrue(startlijst.contains("<groepnaam catcode=\"TEAM\" teamnaam=\"Team Modder\" startnummer=\"101\" />"));
	}
}
