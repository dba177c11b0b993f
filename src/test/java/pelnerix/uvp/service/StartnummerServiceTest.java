/*
 * Exercises start number handling through RunService and StartnummerService on runs built with
 * TestRegistratie. After each action it reloads participants and groups from the services to see
 * what was stored. nieuweRun creates a fresh run with an individual category LSR and a team
 * category TEAM, each with one start group. The static run and category fields are shared by the
 * helpers, so a test must set them before calling nummer or vers. In the team category the start
 * number belongs to the group, and a member's chip code follows that number; the last argument of
 * TestRegistratie.deelnemer is the start number given up front, with "0" for none.
 */
package pelnerix.uvp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.data.GenerateStartNummerStatus;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;

/**
 * Start numbers as the Deelnemers page hands them out: Toekennen, Invoegen, Omwisselen,
 * Uitschrijven and Tagcodes call these services.
 */
public class StartnummerServiceTest {

	/**
	 * The run in which nummer and vers look participants up; each test replaces it, through
	 * nieuweRun or directly.
	 */
	private static TRun run;
	private static TCategorie lsr;
	private static TCategorie team;

	/**
	 * The environment is started once for the class; each test builds its own run, so tests do not
	 * share participants.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestOmgeving.start();
	}

	/**
	 * LSR gets numbers 1-100 with a start group covering 1-50, and TEAM gets 201-300 with a start
	 * group covering 201-220.
	 */
	private static void nieuweRun() {
		run = TestRegistratie.run("startnummers");
		lsr = TestRegistratie.categorie("LSR", "1", "100", 0);
		team = TestRegistratie.categorie("TEAM", "201", "300", 2);
		TestRegistratie.startgroep(lsr, "1", "50", "10:00:00");
		TestRegistratie.startgroep(team, "201", "220", "10:30:00");
	}

	/**
	 * Reloads the run's participants, which come back keyed by id, so the value is what was stored
	 * and not what the in-memory object still holds.
	 */
	private static String nummer(TDeelnemer d) {
		return DeelnemerService.getinstance().loadDeelnemersBijRun(run).get(d.get_deelnemer_id()).getStartnummer();
	}

	/**
	 * A team's start number is read from its group record.
	 */
	private static String nummer(TGroep g) {
		return GroepService.getinstance().loadGroepByID(run, g.get_groep_id()).getStartnummer();
	}

	/**
	 * Gives the services a freshly loaded copy with current numbers and chip codes instead of the
	 * test's own object.
	 */
	private static TDeelnemer vers(TDeelnemer d) {
		return DeelnemerService.getinstance().loadDeelnemersBijRun(run).get(d.get_deelnemer_id());
	}

	@Test
	public void toekennenGeeftDeEersteVrijeNummersPerCategorieEnWeigertZonderStartgroepen() {
		nieuweRun();
		TDeelnemer anna = TestRegistratie.deelnemer(lsr, null, "Anna", "0", "V", "0");
		TDeelnemer bram = TestRegistratie.deelnemer(lsr, null, "Bram", "0", "M", "0");
		TGroep bevers = TestRegistratie.groep(team, "De Bevers", "0");
		TGroep dassen = TestRegistratie.groep(team, "De Dassen", "0");
		TDeelnemer kees = TestRegistratie.deelnemer(team, bevers, "Kees", "0", "M", "0");
		TDeelnemer klaas = TestRegistratie.deelnemer(team, dassen, "Klaas", "0", "M", "0");
		// KSR gets no start group, so its part of the selection is expected to fail.
		TCategorie ksr = TestRegistratie.categorie("KSR", "401", "450", 0);
		TDeelnemer zonder = TestRegistratie.deelnemer(ksr, null, "Zonder", "0", "M", "0");

		Map<String, List<TDeelnemer>> selectie = new HashMap<String, List<TDeelnemer>>();
		selectie.put("LSR", new ArrayList<TDeelnemer>(Arrays.asList(anna, bram)));
		selectie.put("TEAM", new ArrayList<TDeelnemer>(Arrays.asList(kees, klaas)));
		selectie.put("KSR", new ArrayList<TDeelnemer>(Arrays.asList(zonder)));
		// One call handles all three categories; the selection map is keyed by category name.
		GenerateStartNummerStatus status = RunService.getinstance().generateStartNummers(run, selectie);

		// Numbers are handed out from the start of the range in selection order: Anna 1, Bram 2.
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(nummer(anna), nummer(bram)));
		// In the team category the numbers go to the groups, one each: Bevers 201, Dassen 202.
		assertEquals(Arrays.asList("201", "202"), Arrays.asList(nummer(bevers), nummer(dassen)));
		// Klaas's chip code is his group's number 202, padded with zeros to seven digits.
		assertEquals("0000202", vers(klaas).get_chipcode());
		// The KSR failure makes the whole status not ok, yet the LSR and TEAM numbers above were
		// still stored; the error text names startgroepen.
		assertFalse(status.isOk());
		assertTrue(status.getErrors(), status.getErrors().contains("startgroepen"));
		// The KSR participant keeps 0.
		assertEquals("0", nummer(zonder));
	}

	@Test
	public void toekennenVoorEenWedstrijdSlaatBezetteNummersInDeEersteBatchesOver() {
		// MSR is a competition with start groups of three: first men 1-4, then the first women from 5.
		run = TestRegistratie.run("wedstrijd");
		// The range runs to 30, but the two start groups only cover 1-3 and 4-6.
		TCategorie msr = TestRegistratie.categorie("MSR", "1", "30", 0);
		TestRegistratie.startgroep(msr, "1", "3", "10:00:00");
		TestRegistratie.startgroep(msr, "4", "6", "10:10:00");
		// Number 2 is taken in the men's range and number 6 in the women's range.
		TDeelnemer a = TestRegistratie.deelnemer(msr, null, "A", "0", "M", "2");
		TDeelnemer g = TestRegistratie.deelnemer(msr, null, "G", "0", "V", "6");
		List<TDeelnemer> zonder = new ArrayList<TDeelnemer>();
		for (String naam : new String[] { "B", "C", "D" }) zonder.add(TestRegistratie.deelnemer(msr, null, naam, "0", "M", "0"));
		for (String naam : new String[] { "E", "F", "H" }) zonder.add(TestRegistratie.deelnemer(msr, null, naam, "0", "V", "0"));

		Map<String, List<TDeelnemer>> selectie = new HashMap<String, List<TDeelnemer>>();
		// Only the six participants without a number are selected; A and G keep 2 and 6, which the
		// handout must skip.
		selectie.put("MSR", new ArrayList<TDeelnemer>(zonder));
		assertTrue(RunService.getinstance().generateStartNummers(run, selectie).isOk());

		// No number is handed out twice: the batches skip 2 and 6 and take 1, 3 and 5, 7.
		List<String> nummers = new ArrayList<String>(Arrays.asList(nummer(a), nummer(g)));
		for (TDeelnemer d : zonder) nummers.add(nummer(d));
		// Eight participants must give eight distinct numbers; a duplicate would make the set
		// smaller.
		assertEquals(nummers.toString(), 8, new HashSet<String>(nummers).size());
		// nummers holds A, G, then B, C, D, E, F, H, so indexes 2, 3, 5 and 6 are B, C, E and F.
		assertEquals(Arrays.asList("1", "3", "5", "7"), Arrays.asList(nummers.get(2), nummers.get(3), nummers.get(5), nummers.get(6)));
	}

	@Test
	public void invoegenSchuiftDeNummersErtussenDoorEnOmwisselenRuilt() {
		nieuweRun();
		TDeelnemer a = TestRegistratie.deelnemer(lsr, null, "A", "0", "M", "1");
		TDeelnemer b = TestRegistratie.deelnemer(lsr, null, "B", "0", "M", "2");
		TDeelnemer c = TestRegistratie.deelnemer(lsr, null, "C", "0", "M", "3");
		TDeelnemer d = TestRegistratie.deelnemer(lsr, null, "D", "0", "M", "0");

		// Inserting C (number 3) at 1 shifts the numbers in between up by one: A 1 to 2, B 2 to 3,
		// C 3 to 1.
		assertTrue(StartnummerService.getinstance().invoegen(run, lsr, vers(c), "1").isOk());
		assertEquals(Arrays.asList("2", "3", "1"), Arrays.asList(nummer(a), nummer(b), nummer(c)));
		// Inserting C back at 3 shifts A and B down again, restoring 1, 2, 3.
		assertTrue(StartnummerService.getinstance().invoegen(run, lsr, vers(c), "3").isOk());
		assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(nummer(a), nummer(b), nummer(c)));
		// Omwisselen swaps two holders only: A takes 3 and C, the holder of 3, takes A's old 1.
		StartnummerService.getinstance().omwisselen(run, lsr, vers(a), "3");
		assertEquals(Arrays.asList("3", "1"), Arrays.asList(nummer(a), nummer(c)));
		// The chip code follows the new number: 3 becomes 0000003.
		assertEquals("0000003", vers(a).get_chipcode());
		// D has no start number yet, so invoegen refuses and reports the refusal in the returned
		// status instead of throwing.
		GenerateStartNummerStatus geweigerd = StartnummerService.getinstance().invoegen(run, lsr, vers(d), "2");
		assertTrue(geweigerd.getErrors().contains("nog geen startnummer"));

		// In the team category the numbers that move belong to the groups, not to the members.
		TGroep g1 = TestRegistratie.groep(team, "G1", "201");
		TGroep g2 = TestRegistratie.groep(team, "G2", "202");
		TGroep g3 = TestRegistratie.groep(team, "G3", "203");
		TDeelnemer lid3 = TestRegistratie.deelnemer(team, g3, "Lid3", "0", "M", "0");
		// The member is passed with its group's number 203; inserting at 201 shifts G1 and G2 up
		// by one and gives G3 201.
		StartnummerService.getinstance().invoegen(run, team, withNummer(lid3, "203"), "201");
		assertEquals(Arrays.asList("202", "203", "201"), Arrays.asList(nummer(g1), nummer(g2), nummer(g3)));
		// Inserting back at 203 restores 201, 202, 203, and the member's chip code follows its
		// group's number.
		StartnummerService.getinstance().invoegen(run, team, withNummer(lid3, "201"), "203");
		assertEquals(Arrays.asList("201", "202", "203"), Arrays.asList(nummer(g1), nummer(g2), nummer(g3)));
		assertEquals("0000203", vers(lid3).get_chipcode());
	}

	/** A team member as the Deelnemers page shows it: with the start number of its group. */
	private static TDeelnemer withNummer(TDeelnemer d, String startnummer) {
		// Sets the number on a freshly loaded copy, not on the test's own object.
		TDeelnemer v = vers(d);
		v.setStartnummer(startnummer);
		return v;
	}

	@Test
	public void uitschrijvenGeeftNummersVrijEnTagcodesVolgenHetStartnummer() {
		nieuweRun();
		TDeelnemer a = TestRegistratie.deelnemer(lsr, null, "A", "0", "M", "7");
		TDeelnemer b = TestRegistratie.deelnemer(lsr, null, "B", "0", "M", "12");
		TGroep g1 = TestRegistratie.groep(team, "G1", "205");
		TDeelnemer lid = TestRegistratie.deelnemer(team, g1, "Lid", "0", "M", "205");
		// Moved from the team to LSR, the team box left empty: the old group id stays.
		TDeelnemer piet = TestRegistratie.deelnemer(lsr, g1, "Piet", "0", "M", "8");

		assertEquals(1, RunService.getinstance().genereerTagcodes(run));
		// A chip code is the start number padded with zeros to seven digits: 7 becomes 0000007.
		assertEquals("0000007", vers(a).get_chipcode());
		assertEquals("0000205", vers(lid).get_chipcode());
		// Piet is in LSR despite the old group id, so his code follows his own number 8 and not
		// the group's 205.
		assertEquals("0000008", vers(piet).get_chipcode());

		Map<String, List<TDeelnemer>> selectie = new HashMap<String, List<TDeelnemer>>();
		selectie.put("LSR", new ArrayList<TDeelnemer>(Arrays.asList(vers(a))));
		selectie.put("TEAM", new ArrayList<TDeelnemer>(Arrays.asList(vers(lid))));
		// Unregistering sets the number to "0" and the chip code to an empty string; B was not
		// selected and keeps 12.
		RunService.getinstance().uitschrijfActie(run, selectie);
		assertEquals("0", nummer(a));
		assertEquals("", vers(a).get_chipcode());
		assertEquals("12", nummer(b));
		// Selecting a team member unregisters its group, so G1 drops to 0.
		assertEquals("0", nummer(g1));
		assertEquals("", vers(lid).get_chipcode());
		TModel.getinstance().refreshModel();
		// A team member's code follows its group's number: unregistered, it gets no code back.
		RunService.getinstance().genereerTagcodes(run);
		assertEquals("", vers(lid).get_chipcode());
	}
}
