package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestGegevens.inDialoog;
import static pelnerix.uvp.TestGegevens.klik;
import static pelnerix.uvp.TestGegevens.tab;
import static pelnerix.uvp.TestGegevens.tabel;
import static pelnerix.uvp.TestGegevens.zet;

import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

import pelnerix.uvp.TestGegevens;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.service.GroepService;

public class PageGroepNaamBijRunTest {

	@Test
	public void groepenToevoegenMetVolgendStartnummerWeigertLegeEnDubbeleNaam() throws Throwable {
		TestGegevens.inVenster(() -> {
			TRun run = TestGegevens.run("testrun");
			TestGegevens.categorie("TEAM", "201", "300", 4);
			Composite pagina = tab("Groepnaam");
			inDialoog("Toevoeg dialoog", s -> {
				klik(s, "OK");
				assertEquals("lege teamnaam", 1, TestGegevens.meldingen());
				zet(s, "Team naam:", "De Bevers");
				klik(s, "OK");
				zet(s, "Team naam:", "De Dassen");
				klik(s, "OK");
				zet(s, "Team naam:", "De Bevers");
				klik(s, "OK");
				assertEquals("De Bevers bestaat al", 2, TestGegevens.meldingen());
				klik(s, "Annuleer");
			});
			klik(pagina, "Voegtoe");

			assertEquals(2, tabel(pagina).getItemCount());
			TGroep bevers = GroepService.getinstance().loadGroepByNaam(run, "De Bevers");
			TGroep dassen = GroepService.getinstance().loadGroepByNaam(run, "De Dassen");
			assertEquals("201", bevers.getStartnummer());
			assertEquals("202", dassen.getStartnummer());
			assertEquals("TEAM", bevers.getCategorieBijGroep().get_cat_code());
		});
	}
}
