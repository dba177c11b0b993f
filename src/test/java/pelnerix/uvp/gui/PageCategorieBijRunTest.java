/*
 * Adds categories through the add dialog and counts the messages it shows. An empty code is
 * refused, a range that overlaps or lies inside LSR is refused, and the dialog proposes the next
 * free range after a save. It then checks what was stored and that widening LSR into TEAM's range
 * through the edit dialog is refused as well.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelnerix.uvp.TestRegistratie.inDialoog;
import static pelnerix.uvp.TestRegistratie.klik;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;
import static pelnerix.uvp.TestRegistratie.zet;

import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.CategorieService;

public class PageCategorieBijRunTest {

	@Test
	public void categorieenToevoegenWeigertLeegEnOverlappendBereik() throws Throwable {
		TestRegistratie.inVenster(() -> {
			String runid = TestRegistratie.run("testrun").get_run_id();
			Composite pagina = tab("Categorie");
			// The handler is registered before `Voegtoe` below opens the dialog. It runs with the
			// dialog shell.
			inDialoog("Toevoeg dialoog", s -> {
				zet(s, "Omschrijving:", "Lange survivalrun");
				klik(s, "OK");
				// `meldingen` is a running count of messages shown, so each check expects one
				// more.
				assertEquals("lege code", 1, TestRegistratie.meldingen());

				zet(s, "Code:", "LSR");
				klik(s, "OK");
				// After LSR is saved as 1..100, the dialog stays open and proposes 101 as the next
				// start.
				assertEquals("1..100 opgeslagen, 101..200 voorgesteld", "101", ((org.eclipse.swt.widgets.Text) TestRegistratie.veld(s, "Startnummer van:")).getText());

				zet(s, "Code:", "TEAM");
				zet(s, "Omschrijving:", "Teamrun");
				zet(s, "Startnummer van:", "50");
				zet(s, "tm:", "150");
				klik(s, "OK");
				assertEquals("overlapt met LSR 1..100", 2, TestRegistratie.meldingen());
				zet(s, "Startnummer van:", "20");
				zet(s, "tm:", "30");
				klik(s, "OK");
				assertEquals("ligt binnen LSR 1..100", 3, TestRegistratie.meldingen());

				zet(s, "Startnummer van:", "201");
				zet(s, "tm:", "300");
				zet(s, "Groepsrun:", "J");
				zet(s, "groepsaantal:", "2");
				// The valid TEAM range is saved, then Annuleer closes the dialog.
				klik(s, "OK");
				klik(s, "Annuleer");
			});
			klik(pagina, "Voegtoe");

			assertEquals(2, tabel(pagina).getItemCount());
			TCategorie lsr = CategorieService.getinstance().loadCategorieByCode(runid, "LSR");
			TCategorie team = CategorieService.getinstance().loadCategorieByCode(runid, "TEAM");
			assertEquals("1-100", lsr.get_startvan() + "-" + lsr.get_starttm());
			assertEquals("201-300", team.get_startvan() + "-" + team.get_starttm());
			assertTrue(team.get_groepsrun());
			assertEquals("2", team.get_groepsaantal());

			// editing LSR into the range of TEAM is refused as well
			tabel(pagina).setSelection(0);
			inDialoog("Wijzig dialoog", s -> {
				zet(s, "tm:", "250");
				klik(s, "OK");
				klik(s, "Annuleer");
			});
			klik(pagina, "Wijzig");
			assertEquals(4, TestRegistratie.meldingen());
			// The model is reloaded, so the check reads stored data. LSR still ends at 100.
			TModel.getinstance().refreshModel();
			assertEquals("100", CategorieService.getinstance().loadCategorieByCode(runid, "LSR").get_starttm());
		});
	}
}
