package pelnerix.uvp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestFinishGegevens;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.gui.interfaces.IFinishable;

public class FinishServiceTest {

	private static TestFinishGegevens gegevens;

	@BeforeClass
	public static void start() throws Exception {
		gegevens = TestFinishGegevens.start();
	}

	private static String looptijd(String startnummer) {
		return DateFunctions.formatDate3(gegevens.deelnemer(startnummer).getLooptijd(), "HH:mm:ss");
	}

	@Test
	public void finishEnCorrectieTijdenEnStatus() {
		FinishService service = FinishService.getinstance();

		// A finish counts from the start group's 10:00, or from a start correction.
		TDeelnemer anna = gegevens.deelnemer("1");
		service.doFinish(anna, "2026-12-17 10:40:00.000", "10:05:00", null);
		assertEquals(5, gegevens.deelnemer("1").getStatus());
		assertEquals("00:35:00", looptijd("1"));

		// A finish correction replaces the finish; a disqualified runner stays disqualified.
		TDeelnemer bert = gegevens.deelnemer("2");
		bert.setStatus(1);
		service.doFinish(bert, "2026-12-17 10:40:00.000", "", null);
		service.doFinishCorrectie(gegevens.deelnemer("2"), "", "10:25:30");
		assertEquals(2, gegevens.deelnemer("2").getStatus());
		assertEquals("00:25:30", looptijd("2"));

		// DNS: a correction alone leaves it, a finish makes it finished.
		TDeelnemer cees = gegevens.deelnemer("3");
		cees.setStatus(4);
		service.doFinishCorrectie(cees, "", "10:30:00");
		assertEquals(4, gegevens.deelnemer("3").getStatus());
		service.doFinish(gegevens.deelnemer("3"), "2026-12-17 10:50:00.000", "", null);
		assertEquals(5, gegevens.deelnemer("3").getStatus());

		// Ongedaan: times cleared, may finish again.
		service.doMistake(gegevens.deelnemer("3"));
		assertEquals(0, gegevens.deelnemer("3").getStatus());
		assertNull(gegevens.deelnemer("3").getFinishtijd());
		assertNull(gegevens.deelnemer("3").getLooptijd());
	}

	@Test
	public void puntenTenOpzichteVanDeWinnaar() {
		// In finish order: the winner in 10 minutes, one 3 minutes behind with a missed obstacle,
		// one disqualified, and one 9 hours behind (points never below 0).
		List<IFinishable> lijst = new ArrayList<IFinishable>();
		lijst.add(uitslag("4", "10:10:00", "0", 5));
		lijst.add(uitslag("2", "10:13:00", "1", 5));
		lijst.add(uitslag("3", "10:12:00", "0", 1));
		lijst.add(uitslag("1", "19:10:00", "0", 5));

		List<IFinishable> punten = FinishService.getinstance().berekenPunten(lijst);

		assertEquals("4", punten.get(0).getStartnummer());
		assertEquals(100000, punten.get(0).getPunten());
		assertEquals("2", punten.get(1).getStartnummer());
		assertEquals(63400, punten.get(1).getPunten());
		assertEquals("1", punten.get(2).getStartnummer());
		assertEquals(0, punten.get(2).getPunten());
		assertEquals("3", punten.get(3).getStartnummer());
		assertEquals(0, punten.get(3).getPunten());
	}

	@Test
	public void eenDeelnemerDieNogLooptIsGeenWinnaar() {
		// Loaded by status, a runner still out (status 9, no finish) comes first; the points are
		// measured against the first finisher.
		List<IFinishable> lijst = new ArrayList<IFinishable>();
		TDeelnemer onderweg = uitslag("3", "10:00:00", "0", 9);
		onderweg.setFinishtijd(null);
		lijst.add(onderweg);
		lijst.add(uitslag("4", "10:10:00", "0", 5));
		lijst.add(uitslag("2", "10:13:00", "1", 5));

		List<IFinishable> punten = FinishService.getinstance().berekenPunten(lijst);

		assertEquals("4 100000", punten.get(0).getStartnummer() + " " + punten.get(0).getPunten());
		assertEquals("2 63400", punten.get(1).getStartnummer() + " " + punten.get(1).getPunten());
	}

	private static TDeelnemer uitslag(String startnummer, String finish, String hindernissen, int status) {
		TDeelnemer d = gegevens.deelnemer(startnummer);
		d.setFinishtijd(DateFunctions.stringToDateTimeNL("2026-12-17 " + finish + ".000"));
		d.setHindernissen(hindernissen);
		d.setStatus(status);
		return d;
	}
}
