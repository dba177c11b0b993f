/*
 * Checks the cost calculation and payment check of ClieopService on one run built by
 * TestRegistratie, with the categories LSR and TEAM. Costs are read through getNota, so each
 * assertion covers the invoice total rather than one cost item. The same TDeelnemer objects are
 * changed in place between assertions, so the order of the checks matters. The last part saves a
 * payment amount on a team captain and checks that the paid status also reaches his teammate.
 */
package pelnerix.uvp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;

/**
 * The costs that the Deelnemers page puts in "Betaald" when the box is ticked, and that
 * Betalingen lists: category costs, 5.00 for a non-member, the extra costs after the late date.
 */
public class ClieopServiceTest {

	/**
	 * Takes the total of the whole invoice that getNota builds for the participant.
	 */
	private static double kosten(TDeelnemer d) {
		return ClieopService.getinstance().getNota(d).getTotaalKosten().getTotaleKosten();
	}

	/**
	 * Changes the participant in place and returns the same object, so later uses of that variable
	 * see the new registration date.
	 */
	private static TDeelnemer ingeschreven(TDeelnemer d, String datum) {
		d.set_inschrijfdatum(DateFunctions.stringToDateNL(datum));
		return d;
	}

	@Test
	public void kostenVoorLedenNietLedenLaatInschrijvenEnTeams() throws Exception {
		TestOmgeving.start();
		TestRegistratie.run("kosten");
		TCategorie lsr = TestRegistratie.categorie("LSR", "1", "100", 0);
		TCategorie team = TestRegistratie.categorie("TEAM", "201", "300", 2);

		TDeelnemer lid = TestRegistratie.deelnemer(lsr, null, "Lid", "5001", "M", "1");
		TDeelnemer geenLid = TestRegistratie.deelnemer(lsr, null, "Geenlid", "0", "M", "2");
		// The participant registered with membership number 0 pays 5.00 more than the member.
		assertEquals(30.0, kosten(lid), 0.001);
		assertEquals(35.0, kosten(geenLid), 0.001);
		// The late surcharge starts the day after the late date: the day itself still gives 30.00,
		// the next day 40.00, so 10.00 extra.
		assertEquals("op de laatdatum is nog op tijd", 30.0, kosten(ingeschreven(lid, "20-09-2031")), 0.001);
		assertEquals(40.0, kosten(ingeschreven(lid, "21-09-2031")), 0.001);
		assertTrue(RunService.getinstance().isLateInschrijving(DateFunctions.stringToDateNL("21-09-2031")));
		// A missing registration date does not count as late.
		assertFalse(RunService.getinstance().isLateInschrijving(null));

		TGroep bevers = TestRegistratie.groep(team, "De Bevers", "201");
		TDeelnemer captain = TestRegistratie.deelnemer(team, bevers, "Kees", "0", "M", "201");
		TDeelnemer teamlid = TestRegistratie.deelnemer(team, bevers, "Klaas", "5002", "M", "201");
		captain.set_teamcaptain(1);
		assertEquals("30 over twee, plus 5 voor Kees", 35.0, kosten(captain), 0.001);
		// The late surcharge adds the same 10.00 for the team captain: 35.00 becomes 45.00.
		assertEquals(45.0, kosten(ingeschreven(captain, "21-09-2031")), 0.001);

		// Moves the captain back before the late date, where his cost is the 35.00 saved as
		// payment amount.
		captain.set_inschrijfdatum(DateFunctions.stringToDateNL("01-09-2031"));
		captain.set_betaalbedrag(35.0);
		DeelnemerService.getinstance().saveUpdate(captain);
		assertTrue(ClieopService.getinstance().heeftDeelnemerBetaald(captain));
		// Klaas has no payment amount of his own; his paid status comes from the captain of the
		// same group.
		assertTrue("betaald door de captain", ClieopService.getinstance().heeftDeelnemerBetaald(teamlid));
		// No payment amount was ever set for geenLid.
		assertFalse(ClieopService.getinstance().heeftDeelnemerBetaald(geenLid));
	}
}
