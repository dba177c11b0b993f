/*
 * Checks the payments page filters. Open shows unpaid participants, Betaald the paid ones and Alle
 * everyone. It also checks the search filter, that editing a row's IBAN through the edit dialog
 * keeps the page's columns, and that zeroing all payments empties the paid view. The data is built
 * in one run with two categories, a team and one paid participant.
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.DeelnemerService;

public class PageBetalingenFilterTest {

	/**
	 * Column 4 holds the full name. Sorting makes the result independent of table order.
	 */
	private static List<String> namen(Table tabel) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < tabel.getItemCount(); i++) r.add(tabel.getItem(i).getText(4));
		r.sort(null);
		return r;
	}

	@Test
	public void openstaandBetaaldAlleZoekfilterEnBetalingenOpNul() throws Throwable {
		TestRegistratie.inVenster(() -> {
			TestRegistratie.run("testrun");
			TCategorie lsr = TestRegistratie.categorie("LSR", "1", "100", 0);
			TCategorie team = TestRegistratie.categorie("TEAM", "201", "300", 2);
			TDeelnemer anna = TestRegistratie.deelnemer(lsr, null, "Anna", "5001", "V", "1");
			TestRegistratie.deelnemer(lsr, null, "Bram", "5002", "M", "2");
			TGroep bevers = TestRegistratie.groep(team, "De Bevers", "201");
			TDeelnemer kees = TestRegistratie.deelnemer(team, bevers, "Kees", "5003", "M", "201");
			kees.set_teamcaptain(1);
			DeelnemerService.getinstance().saveUpdate(kees);
			// Only Anna has paid, so the default view lists Bram and Kees.
			anna.set_betaalbedrag(30.0);
			DeelnemerService.getinstance().saveUpdate(anna);

			Composite pagina = tab("Betalingen");
			Table tabel = tabel(pagina);
			assertEquals("[Bram Modder, Kees Modder]", namen(tabel).toString());
			klik(pagina, "Betaald");
			assertEquals("[Anna Modder]", namen(tabel).toString());
			klik(pagina, "Alle");
			// Alle shows all three participants.
			assertEquals(3, tabel.getItemCount());
			// Double-click a row, change the IBAN, OK: the row keeps this page's columns.
			TestRegistratie.lid("5002", "LSR");
			for (int i = 0; i < tabel.getItemCount(); i++) {
				if (tabel.getItem(i).getText(4).equals("Bram Modder")) tabel.setSelection(i);
			}
			// The dialog handler is registered before the double-click below opens the dialog.
			inDialoog("Wijzig dialoog", d -> {
				zet(d, "IBAN:", "NL91ABNA0417164300");
				klik(d, "OK");
			});
			// A DefaultSelection event acts as the double-click on the selected row.
			tabel.notifyListeners(SWT.DefaultSelection, new Event());
			// After OK, column 4 still holds the name and column 11 the new IBAN.
			assertEquals("Bram Modder|NL91ABNA0417164300", tabel.getSelection()[0].getText(4) + "|" + tabel.getSelection()[0].getText(11));
			((Text) veld(pagina, "Zoekfilter:")).setText("kee");
			assertEquals("[Kees Modder]", namen(tabel).toString());
			((Text) veld(pagina, "Zoekfilter:")).setText("");

			// Maak leeg, after its question
			DeelnemerService.getinstance().ZetBetalingenOpNul(TModel.getinstance().getSelRun());
			// After zeroing, no one counts as paid.
			klik(pagina, "Betaald");
			assertEquals(0, tabel.getItemCount());
		});
	}
}
