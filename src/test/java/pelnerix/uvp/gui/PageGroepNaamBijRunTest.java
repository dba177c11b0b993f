/*
 * Checks the add dialog of the group name page. One dialog session tries an empty name, two new
 * names, a duplicate name and a taken start number, and then the stored groups and the table are
 * inspected. Each refusal raises the message counter by one, so the expected counts 1, 2 and 3 are
 * cumulative.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestRegistratie.inDialoog;
import static pelnerix.uvp.TestRegistratie.klik;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;
import static pelnerix.uvp.TestRegistratie.zet;

import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.service.GroepService;

public class PageGroepNaamBijRunTest {

	@Test
	public void groepenToevoegenMetVolgendStartnummerWeigertLegeEnDubbeleNaamEnBezetStartnummer() throws Throwable {
		TestRegistratie.inVenster(() -> {
			TRun run = TestRegistratie.run("testrun");
			TestRegistratie.categorie("TEAM", "201", "300", 4);
			Composite pagina = tab("Groepnaam");
			// The handler is set up before the click on Voegtoe that opens the dialog. The dialog
			// stays open after each OK, so every attempt runs in one session until Annuleer.
			inDialoog("Toevoeg dialoog", s -> {
				klik(s, "OK");
				assertEquals("lege teamnaam", 1, TestRegistratie.meldingen());
				zet(s, "Team naam:", "De Bevers");
				klik(s, "OK");
				zet(s, "Team naam:", "De Dassen");
				klik(s, "OK");
				zet(s, "Team naam:", "De Bevers");
				klik(s, "OK");
				assertEquals("De Bevers bestaat al", 2, TestRegistratie.meldingen());
				zet(s, "Team naam:", "De Otters");
				zet(s, "Startnummer van:", "201");
				klik(s, "OK");
				assertEquals("201 is al bezet", 3, TestRegistratie.meldingen());
				klik(s, "Annuleer");
			});
			klik(pagina, "Voegtoe");

			assertEquals(2, tabel(pagina).getItemCount());
			TGroep bevers = GroepService.getinstance().loadGroepByNaam(run, "De Bevers");
			TGroep dassen = GroepService.getinstance().loadGroepByNaam(run, "De Dassen");
			// With no start number typed, the groups get the next free numbers from the category's
			// range of 201 to 300: 201 for the first and 202 for the second.
			assertEquals("201", bevers.getStartnummer());
			assertEquals("202", dassen.getStartnummer());
			assertEquals("TEAM", bevers.getCategorieBijGroep().get_cat_code());
		});
	}
}
