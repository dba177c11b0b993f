/*
 * Checks the start group page. Aanmaken splits a category's number range into groups of a given
 * size, with start times a given number of minutes apart. Voeg toe refuses a range that overlaps
 * an existing group. Category LSR covers 1 to 100 here.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestRegistratie.inDialoog;
import static pelnerix.uvp.TestRegistratie.klik;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;
import static pelnerix.uvp.TestRegistratie.zet;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.StartgroepService;

public class PageStartGroepBijRunTest {

	@Test
	public void aanmakenVerdeeltDeCategorieEnVoegToeWeigertOverlap() throws Throwable {
		TestRegistratie.inVenster(() -> {
			TestRegistratie.run("testrun");
			TCategorie lsr = TestRegistratie.categorie("LSR", "1", "100", 0);
			Composite pagina = tab("Startgroep");
			inDialoog("Toevoeg dialoog", s -> {
				zet(s, "categorie", "LSR run");
				zet(s, "Minuten:", "5");
				zet(s, "Aantal starters:", "33");
				klik(s, "Vastleggen");
			});
			klik(pagina, "Aanmaken");

			List<TStartGroep> groepen = StartgroepService.getinstance().loadStartGroepenBijCat(lsr);
			StringBuilder sb = new StringBuilder();
			for (TStartGroep sg : groepen) {
				sb.append(sg.get_omschrijving() + " " + sg.get_startvan() + "-" + sg.get_starttm() + ";");
			}
			// With 33 starters per group, 100 numbers give three full groups (1-33, 34-66 and
			// 67-99) and a last group holding only 100.
			assertEquals("LSR-1 1-33;LSR-2 34-66;LSR-3 67-99;LSR-4 100-100;", sb.toString());
			long stap = groepen.get(1).get_starttijd().getTime() - groepen.get(0).get_starttijd().getTime();
			// Consecutive groups start 5 minutes apart, which is 5 × 60000 ms.
			assertEquals(5 * 60000L, stap);
			assertEquals(4, tabel(pagina).getItemCount());
			// The starters count typed in the dialog is kept as a setting.
			assertEquals("33", InstellingService.getinstance().getStartGroepenAantal());

			inDialoog("Toevoeg dialoog", s -> {
				zet(s, "categorie", "LSR run");
				zet(s, "Startnummer van:", "70");
				zet(s, "tm:", "90");
				// OK is refused with a message and the dialog stays open, so Annuleer closes it.
				klik(s, "OK");
				klik(s, "Annuleer");
			});
			klik(pagina, "Voeg toe");
			assertEquals("70..90 ligt binnen LSR-3 67..99", 1, TestRegistratie.meldingen());
			assertEquals(4, StartgroepService.getinstance().loadStartGroepenBijCat(lsr).size());
		});
	}
}
