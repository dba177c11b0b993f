package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestGegevens.inDialoog;
import static pelnerix.uvp.TestGegevens.klik;
import static pelnerix.uvp.TestGegevens.tab;
import static pelnerix.uvp.TestGegevens.tabel;
import static pelnerix.uvp.TestGegevens.veld;
import static pelnerix.uvp.TestGegevens.zet;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pelnerix.uvp.TestGegevens;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.DeelnemerService;

public class PageDeelnemerWijzigTest {

	@Test
	public void wijzigenWeigertEenFouteIbanEnBetaaldVultDeKostenIn() throws Throwable {
		TestGegevens.inVenster(() -> {
			TestGegevens.run("testrun");
			TestGegevens.lid("5001", "LSR");
			TCategorie lsr = TestGegevens.categorie("LSR", "1", "100", 0);
			TDeelnemer anna = TestGegevens.deelnemer(lsr, null, "Anna", "5001", "V", "1");

			Composite pagina = tab("Deelnemers");
			tabel(pagina).setSelection(0);
			inDialoog("Wijzig dialoog", s -> {
				zet(s, "IBAN:", "NL91ABNA0417164301");
				klik(s, "OK");
				assertEquals("IBAN met fout controlegetal", 1, TestGegevens.meldingen());
				zet(s, "IBAN:", "NL91ABNA0417164300");
				klik(s, "Betaald");
				assertEquals("30.0", ((Text) veld(s, "Betaald:")).getText());
				klik(s, "OK");
			});
			klik(pagina, "Wijzig");

			TDeelnemer opgeslagen = DeelnemerService.getinstance().loadDeelnemersBijRun(TModel.getinstance().getSelRun()).get(anna.get_deelnemer_id());
			assertEquals("NL91ABNA0417164300", opgeslagen.get_iban());
			assertEquals(30.0, opgeslagen.get_betaalbedrag(), 0.001);
			assertEquals(1, TestGegevens.meldingen());
		});
	}
}
