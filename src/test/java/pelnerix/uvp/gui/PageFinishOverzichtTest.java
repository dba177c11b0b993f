/*
 * Checks the finish overview and the finish presentation on finishes saved once for the class. The
 * overview is filtered by category and by the V button, and shows a team with its members. The
 * presentation runs in its own shell, and a timer steps through its pages while recording each
 * shown name's position.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.uvp.TestFinishGegevens;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.FinishService;

public class PageFinishOverzichtTest {

	/**
	 * Shared by both tests and filled once in `start`.
	 */
	private static TestFinishGegevens gegevens;

	/**
	 * Finishes as the finish screen saves them: Cees in 10 minutes, Bert in 20, Anna in 15 with a
	 * missed obstacle, Daan disqualified, and team 101 in 30 minutes.
	 */
	@BeforeClass
	public static void start() throws Exception {
		gegevens = TestFinishGegevens.start();
		finish("3", "10:10:00");
		finish("2", "10:20:00");
		finish("1", "10:15:00");
		TDeelnemer anna = gegevens.deelnemer("1");
		anna.setHindernissen("1");
		FinishService.getinstance().saveHindernissenActie(anna);
		TDeelnemer daan = gegevens.deelnemer("4");
		// Status 1 saved through the disqualification action makes Daan appear as DSK.
		daan.setStatus(1);
		FinishService.getinstance().saveDiskwalificatieActie(daan);
		FinishService.getinstance().doFinish(gegevens.groep("101"), "2026-12-17 10:30:00.000", "", null);
	}

	/**
	 * Every finish falls on the same fixed date. The time string becomes "2026-12-17
	 * HH:mm:ss.000".
	 */
	private static void finish(String startnummer, String tijd) {
		FinishService.getinstance().doFinish(gegevens.deelnemer(startnummer), "2026-12-17 " + tijd + ".000", "", null);
	}

	/**
	 * Depth-first search over all descendants, the same as `Venster.zoek`.
	 */
	private static <T extends Control> List<T> zoek(Composite c, Class<T> soort) {
		List<T> res = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (soort.isInstance(child)) res.add(soort.cast(child));
			if (child instanceof Composite) res.addAll(zoek((Composite) child, soort));
		}
		return res;
	}

	/**
	 * Joins the requested columns of each row, each followed by '|'.
	 */
	private static List<String> rijen(Table table, int... kolommen) {
		List<String> res = new ArrayList<String>();
		for (TableItem item : table.getItems()) {
			StringBuilder sb = new StringBuilder();
			for (int k : kolommen) sb.append(item.getText(k)).append('|');
			res.add(sb.toString());
		}
		return res;
	}

	@Test
	public void finishOverzichtPerCategorieEnGeslacht() {
		Composite paneel = TestFinishGegevens.paneel();
		PageFinishOverzicht page = new PageFinishOverzicht(null);
		page.setRootContainer1(paneel);
		page.createWidgets_new();
		page.update(gegevens.run);
		// The first Combo found is the category chooser.
		Combo categorie = zoek(paneel, Combo.class).get(0);

		categorie.setText("Middellange Survivalrun");
		// Columns 1, 2, 4 and 8 are position, points, name and time. Only men are shown, with the
		// disqualified runner last at 0.0.
		List<String> heren = rijen(page.getTableOverzicht(), 1, 2, 4, 8);
		assertEquals("[1|1000.0|Cees Test|00:10:00|, 2|980.0|Bert Test|00:20:00|, DSK|0.0|Daan Test|00:00:00|]", heren.toString());

		for (Button b : zoek(paneel, Button.class)) {
			if (b.getText().equals("V")) {
				// `setSelection` fires no event, so the Selection event is sent by hand to run the
				// page's filter.
				b.setSelection(true);
				b.notifyListeners(SWT.Selection, new Event());
			}
		}
		assertEquals("[1|640.0|Anna Test|00:15:00|]", rijen(page.getTableOverzicht(), 1, 2, 4, 8).toString());

		categorie.setText("Teamrun");
		// The team row carries the position and time, and its members follow with those columns
		// empty.
		assertEquals("[1|De Bikkels|00:30:00|, |Dirk Test||, |Eva Test||]", rijen(page.getTableOverzicht(), 1, 4, 8).toString());

		// Without Dames/Heren the category opens with everyone listed.
		TCategorie gemengd = (TCategorie) categorie.getData("Middellange Survivalrun");
		gemengd.set_damesheren(false);
		try {
			categorie.setText("Middellange Survivalrun");
			// Without the split, Anna ranks third among everyone, and her points change from 640.0
			// to 630.0.
			assertEquals("[1|1000.0|Cees Test|00:10:00|, 2|980.0|Bert Test|00:20:00|, 3|630.0|Anna Test|00:15:00|, DSK|0.0|Daan Test|00:00:00|]",
					rijen(page.getTableOverzicht(), 1, 2, 4, 8).toString());
		} finally {
			// The flag is restored so the presentation test sees the category as it was set up.
			gemengd.set_damesheren(true);
		}
	}

	@Test
	public void finishPresentatieBladertDoorDeUitslagen() {
		final PageFinishPresentatie page = new PageFinishPresentatie(null);
		page.setControler(gegevens.run);
		page.createNewShellPopup(null);
		final Map<String, String> positie = new HashMap<String, String>();
		final boolean[] witOpZwart = new boolean[1];
		UVP4j.getDisplay().timerExec(200, new Runnable() {
			public void run() {
				// Shell.open may run this timer before the shell is shown; then it waits a little longer.
				if (Arrays.stream(Thread.currentThread().getStackTrace()).anyMatch(e -> e.getClassName().equals(Shell.class.getName()) && e.getMethodName().equals("open"))) {
					UVP4j.getDisplay().timerExec(100, this);
					return;
				}
				Table table = page.getTableOverzicht();
				// Eight steps record each name in column 3 with its position in column 1 before
				// advancing a page. A later page overwrites an earlier entry for the same name.
				for (int stap = 0; stap < 8; stap++) {
					for (TableItem item : table.getItems()) positie.put(item.getText(3), item.getText(1));
					page.timerEventTrigger();
				}
				witOpZwart[0] = table.getForeground().equals(UVP4j.getDisplay().getSystemColor(SWT.COLOR_WHITE))
						&& table.getBackground().equals(UVP4j.getDisplay().getSystemColor(SWT.COLOR_BLACK));
				page.getShell().close();
			}
		});
		page.openShell(SWT.NONE);

		assertEquals("1", positie.get("Cees Test"));
		assertEquals("2", positie.get("Bert Test"));
		assertEquals("DSK", positie.get("Daan Test"));
		// Anna is first among the women, and De Bikkels first among the teams.
		assertEquals("1", positie.get("Anna Test"));
		assertEquals("1", positie.get("De Bikkels"));
		assertTrue(witOpZwart[0]);
	}
}
