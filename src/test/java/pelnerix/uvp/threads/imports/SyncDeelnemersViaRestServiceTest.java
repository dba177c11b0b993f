/*
 * Runs download_deelnemers against UvponlineStandIn and checks what the sync put into TModel: the
 * selected run, the last run id kept as a setting, the runs, the categories, the groups, the
 * participants and the start groups. Participants and start groups are gathered into TreeSets, so
 * the assertions do not depend on list order.
 */
package pelnerix.uvp.threads.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.UvponlineStandIn;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.service.InstellingService;

public class SyncDeelnemersViaRestServiceTest {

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
	public void synchronisatieHaaltRunCategorieenGroepenDeelnemersEnStartgroepen() {
		List<String> meldingen = UvponlineStandIn.voerJobUit(PageLongRunningJob.uvpjob.download_deelnemers);

		assertEquals("De uvponline synchronisatie is voltooid, aantal geimporteerde deelnemers: 5", meldingen.get(meldingen.size() - 1));
		TModel model = TModel.getinstance();
		assertEquals("Survivalrun Teststad", model.getSelRun().get_run_naam());
		// The selected run's id is also stored as a setting, as the string "101".
		assertEquals("101", InstellingService.getinstance().readLastRunId());
		assertEquals(2, model.getRunmap().size());
		assertEquals("LSR", model.getCatmap().get("11").get_cat_code());
		assertTrue(model.getCatmap().get("12").get_groepsrun());
		TGroep groep = model.getGroeplist().get(0);
		// The group carries start number 101, the same number its two TEAM participants get.
		assertEquals("Team Modder 101", groep.get_groep_oms() + " " + groep.getStartnummer());
		// A TreeSet sorts the strings lexically, so "101 Dirk…" comes before "2 Bram…".
		TreeSet<String> deelnemers = new TreeSet<String>();
		for (TDeelnemer d : model.getDeelnemerlist()) {
			deelnemers.add(d.getStartnummer() + " " + d.getNaam() + " " + d.get_cat_code());
		}
		assertEquals("[1 Anna Jansen LSR, 101 Dirk Visser TEAM, 101 Eva Mulder TEAM, 2 Bram van den Berg LSR, 3 Carla Smit LSR]",
				deelnemers.toString());
		TreeSet<String> startgroepen = new TreeSet<String>();
		for (TStartGroep sg : model.getStartgroeplist()) {
			// Each start group becomes "description from-to HH:mm". A single-number group reads
			// like "LSR-2 3-3 10:05".
			startgroepen.add(sg.get_omschrijving() + " " + sg.get_startvan() + "-" + sg.get_starttm() + " "
					+ DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm"));
		}
		assertEquals(new TreeSet<String>(Arrays.asList("LSR-1 1-2 10:00", "LSR-2 3-3 10:05", "TEAM-1 101-101 10:30")), startgroepen);
	}
}
