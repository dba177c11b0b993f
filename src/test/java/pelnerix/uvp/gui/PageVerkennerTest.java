/*
 * Builds a run with two categories, three participants and one group, opens the explorer tab and
 * checks the tree. Each node shows its count in parentheses, and selecting a participants node
 * fills the page's table with that category's participants.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;
import static pelnerix.uvp.TestRegistratie.zoek;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TGroep;

public class PageVerkennerTest {

	/**
	 * Matches the child's full text, count included, and fails the test when no child matches.
	 */
	private static TreeItem kind(TreeItem item, String tekst) {
		for (TreeItem k : item.getItems()) {
			if (k.getText().equals(tekst)) return k;
		}
		throw new AssertionError("geen " + tekst + " onder " + item.getText());
	}

	@Test
	public void deBoomTeltPerCategorieEnToontDeDeelnemersVanDeAangeklikteCategorie() throws Throwable {
		TestRegistratie.inVenster(() -> {
			TestRegistratie.run("testrun");
			TCategorie lsr = TestRegistratie.categorie("LSR", "1", "100", 0);
			TCategorie team = TestRegistratie.categorie("TEAM", "201", "300", 2);
			TestRegistratie.deelnemer(lsr, null, "Anna", "5001", "V", "1");
			TestRegistratie.deelnemer(lsr, null, "Bram", "5002", "M", "2");
			TGroep bevers = TestRegistratie.groep(team, "De Bevers", "201");
			TestRegistratie.deelnemer(team, bevers, "Kees", "0", "M", "201");

			Composite pagina = tab("Verkenner");
			Tree boom = zoek(pagina, Tree.class, t -> true);
			TreeItem run = boom.getItem(0);
			assertEquals("testrun", run.getText());
			TreeItem cats = kind(run, "categorieen (2)");
			// The run-level count includes the team member, 3 in all, while LSR's own node counts
			// its 2.
			kind(run, "deelnemers (3)");
			kind(kind(cats, "TEAM"), "groepnamen (1)");
			TreeItem lsrDeelnemers = kind(kind(cats, "LSR"), "deelnemers (2)");

			boom.setSelection(lsrDeelnemers);
			// setSelection fires no listener in SWT, so the Selection event is sent by hand.
			boom.notifyListeners(SWT.Selection, new Event());
			assertEquals(2, tabel(pagina).getItemCount());
		});
	}
}
