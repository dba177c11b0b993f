package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestGegevens.klik;
import static pelnerix.uvp.TestGegevens.tab;
import static pelnerix.uvp.TestGegevens.tabel;
import static pelnerix.uvp.TestGegevens.veld;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pelnerix.uvp.TestGegevens;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.DeelnemerService;

public class PageBetalingenFilterTest {

	private static List<String> namen(Table tabel) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < tabel.getItemCount(); i++) r.add(tabel.getItem(i).getText(4));
		r.sort(null);
		return r;
	}

	@Test
	public void openstaandBetaaldAlleZoekfilterEnBetalingenOpNul() throws Throwable {
		TestGegevens.inVenster(() -> {
			TestGegevens.run("testrun");
			TCategorie lsr = TestGegevens.categorie("LSR", "1", "100", 0);
			TCategorie team = TestGegevens.categorie("TEAM", "201", "300", 2);
			TDeelnemer anna = TestGegevens.deelnemer(lsr, null, "Anna", "5001", "V", "1");
			TestGegevens.deelnemer(lsr, null, "Bram", "5002", "M", "2");
			TGroep bevers = TestGegevens.groep(team, "De Bevers", "201");
			TDeelnemer kees = TestGegevens.deelnemer(team, bevers, "Kees", "5003", "M", "201");
			kees.set_teamcaptain(1);
			DeelnemerService.getinstance().saveUpdate(kees);
			anna.set_betaalbedrag(30.0);
			DeelnemerService.getinstance().saveUpdate(anna);

			Composite pagina = tab("Betalingen");
			Table tabel = tabel(pagina);
			assertEquals("[Bram Modder, Kees Modder]", namen(tabel).toString());
			klik(pagina, "Betaald");
			assertEquals("[Anna Modder]", namen(tabel).toString());
			klik(pagina, "Alle");
			assertEquals(3, tabel.getItemCount());
			((Text) veld(pagina, "Zoekfilter:")).setText("kee");
			assertEquals("[Kees Modder]", namen(tabel).toString());
			((Text) veld(pagina, "Zoekfilter:")).setText("");

			// Maak leeg, after its question
			DeelnemerService.getinstance().ZetBetalingenOpNul(TModel.getinstance().getSelRun());
			klik(pagina, "Betaald");
			assertEquals(0, tabel.getItemCount());
		});
	}
}
