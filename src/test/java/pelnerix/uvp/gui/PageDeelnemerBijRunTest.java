/*
 * Adds participants through the add dialog. It checks that a member without the licence is
 * refused, that the category follows the member's licence, that a second team captain is refused
 * and that a full group is refused. It then checks the stored fields and the search filter on the
 * participants page.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestRegistratie.inDialoog;
import static pelnerix.uvp.TestRegistratie.klik;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;
import static pelnerix.uvp.TestRegistratie.veld;
import static pelnerix.uvp.TestRegistratie.zet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.DeelnemerService;

public class PageDeelnemerBijRunTest {

	/**
	 * The FocusOut event after entering the member number lets the dialog react to the number. The
	 * category check at 642 depends on it.
	 */
	private static void persoon(Shell s, String lidnr, String voornaam) {
		zet(s, "SBN lidnummer:", lidnr);
		veld(s, "SBN lidnummer:").notifyListeners(SWT.FocusOut, new Event());
		zet(s, "Voornaam:", voornaam);
		zet(s, "Achternaam:", "Modder");
		zet(s, "Woonplaats:", "Ede");
	}

	@Test
	public void deelnemersToevoegenMetLicentieGroepsgrootteTeamcaptainEnZoekfilter() throws Throwable {
		TestRegistratie.inVenster(() -> {
			TestRegistratie.run("testrun");
			TestRegistratie.lid("5001", "LSR");
			// Member 5007 is registered without a licence, and 5001 with licence LSR.
			TestRegistratie.lid("5007", null);
			TestRegistratie.categorie("LSR", "1", "100", 0);
			TCategorie team = TestRegistratie.categorie("TEAM", "201", "300", 2);
			TGroep bevers = TestRegistratie.groep(team, "De Bevers", "201");
			TDeelnemer kees = TestRegistratie.deelnemer(team, bevers, "Kees", "0", "M", "201");
			kees.set_teamcaptain(1);
			DeelnemerService.getinstance().saveUpdate(kees);

			Composite pagina = tab("Deelnemers");
			inDialoog("Toevoeg dialoog", s -> {
				persoon(s, "5007", "Erik");
				zet(s, "categorie", "LSR run");
				klik(s, "OK");
				// 5007 lacks the LSR licence, so OK gives a message.
				assertEquals("5007 heeft geen licentie LSR", 1, TestRegistratie.meldingen());
				persoon(s, "5001", "Anna");
				assertEquals("de categorie volgt de licentie", "LSR run", ((org.eclipse.swt.widgets.Combo) veld(s, "categorie")).getText());
				klik(s, "OK");
			});
			klik(pagina, "Voegtoe");
			inDialoog("Toevoeg dialoog", s -> {
				persoon(s, "", "Fien");
				zet(s, "categorie", "TEAM run");
				zet(s, "groepnaam", "De Bevers");
				// Teamcaptain is a toggle, so the second click below turns it off again before
				// Fien is saved.
				klik(s, "Teamcaptain");
				klik(s, "OK");
				assertEquals("De Bevers heeft al een teamcaptain", 2, TestRegistratie.meldingen());
				klik(s, "Teamcaptain");
				klik(s, "OK");
			});
			klik(pagina, "Voegtoe");
			inDialoog("Toevoeg dialoog", s -> {
				persoon(s, "", "Gert");
				zet(s, "categorie", "TEAM run");
				zet(s, "groepnaam", "De Bevers");
				klik(s, "OK");
				// De Bevers has a group size of 2 and already holds Kees and Fien, so Gert is
				// refused.
				assertEquals("De Bevers is vol", 3, TestRegistratie.meldingen());
				klik(s, "Annuleer");
			});
			klik(pagina, "Voegtoe");

			TModel.getinstance().refreshDeelnemers();
			List<String> namen = new ArrayList<String>();
			for (TDeelnemer d : TModel.getinstance().getDeelnemerlist()) {
				namen.add(d.get_voornaam() + " " + d.get_cat_code() + " " + d.get_sbnlicentie() + " " + d.get_groep_id() + " " + d.get_teamcaptain());
			}
			namen.sort(null);
			// Kees and Fien have no licence, which leaves two spaces between TEAM and the group
			// id.
			assertEquals("[Anna LSR LSR 0 0, Fien TEAM  " + bevers.get_groep_id() + " 0, Kees TEAM  " + bevers.get_groep_id() + " 1]", namen.toString());

			Table tabel = tabel(pagina);
			((Text) veld(pagina, "Zoekfilter:")).setText("lsr");
			assertEquals(1, tabel.getItemCount());
			assertEquals("Anna", tabel.getItem(0).getText(6));
			((Text) veld(pagina, "Zoekfilter:")).setText("");
			assertEquals(3, tabel.getItemCount());
		});
	}
}
