/*
 * Opens the edit dialog for the run's only participant. It checks that an IBAN with a bad check
 * digit gives a message, that the Betaald button fills in the category cost of 30.0, and that the
 * corrected IBAN and amount are stored.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestRegistratie.inDialoog;
import static pelnerix.uvp.TestRegistratie.klik;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;
import static pelnerix.uvp.TestRegistratie.veld;
import static pelnerix.uvp.TestRegistratie.zet;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.DeelnemerService;

public class PageDeelnemerWijzigTest {

	@Test
	public void wijzigenWeigertEenFouteIbanEnBetaaldVultDeKostenIn() throws Throwable {
		TestRegistratie.inVenster(() -> {
			TestRegistratie.run("testrun");
			TestRegistratie.lid("5001", "LSR");
			TCategorie lsr = TestRegistratie.categorie("LSR", "1", "100", 0);
			TDeelnemer anna = TestRegistratie.deelnemer(lsr, null, "Anna", "5001", "V", "1");

			Composite pagina = tab("Deelnemers");
			// The run has one participant, so row 0 is Anna.
			tabel(pagina).setSelection(0);
			inDialoog("Wijzig dialoog", s -> {
				zet(s, "IBAN:", "NL91ABNA0417164301");
				klik(s, "OK");
				assertEquals("IBAN met fout controlegetal", 1, TestRegistratie.meldingen());
				zet(s, "IBAN:", "NL91ABNA0417164300");
				// Betaald fills in the participant's cost.
				klik(s, "Betaald");
				assertEquals("30.0", ((Text) veld(s, "Betaald:")).getText());
				klik(s, "OK");
			});
			klik(pagina, "Wijzig");

			TDeelnemer opgeslagen = DeelnemerService.getinstance().loadDeelnemersBijRun(TModel.getinstance().getSelRun()).get(anna.get_deelnemer_id());
			assertEquals("NL91ABNA0417164300", opgeslagen.get_iban());
			assertEquals(30.0, opgeslagen.get_betaalbedrag(), 0.001);
			// Still one message: the second OK raised none.
			assertEquals(1, TestRegistratie.meldingen());
		});
	}
}
