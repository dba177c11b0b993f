/*
 * Checks sorting in the participants table: a Selection event on the first-name column header
 * sorts the rows, and a second event reverses the order.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TCategorie;

public class TabelSorteerTest {

	/**
	 * Reads column k of every row, top to bottom.
	 */
	private static List<String> kolom(Table tabel, int k) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < tabel.getItemCount(); i++) r.add(tabel.getItem(i).getText(k));
		return r;
	}

	@Test
	public void eenKlikOpDeKopSorteertOpTekstZonderHoofdlettersEnDeTweedeKeerOmgekeerd() throws Throwable {
		TestRegistratie.inVenster(() -> {
			TestRegistratie.run("testrun");
			TCategorie lsr = TestRegistratie.categorie("LSR", "1", "100", 0);
			TestRegistratie.deelnemer(lsr, null, "bram", "0", "M", "2");
			TestRegistratie.deelnemer(lsr, null, "Anna", "0", "V", "1");
			TestRegistratie.deelnemer(lsr, null, "Carla", "0", "V", "3");

			Table tabel = tabel(tab("Deelnemers"));
			int voornaam = 6;
			tabel.getColumn(voornaam).notifyListeners(SWT.Selection, new Event());
			// The first click gives descending order. bram falls between Anna and Carla only
			// because case is ignored.
			assertEquals("[Carla, bram, Anna]", kolom(tabel, voornaam).toString());
			// The start numbers move with their names, so whole rows are sorted, not one column.
			assertEquals("[3, 2, 1]", kolom(tabel, 2).toString());
			tabel.getColumn(voornaam).notifyListeners(SWT.Selection, new Event());
			assertEquals("[Anna, bram, Carla]", kolom(tabel, voornaam).toString());
		});
	}
}
