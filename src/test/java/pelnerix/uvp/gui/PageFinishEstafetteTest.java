/*
 * Checks the relay finish page and the relay lap display on shared finish data. Entering a start
 * number shows the finish button for leg one only, and finishing it reveals leg two. An unknown
 * number is refused and cleared. The lap display, opened as a shell, shows the lap time for group
 * 202, and a timer on the UI thread reads it.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.BeforeClass;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestFinishGegevens;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.FinishService;

public class PageFinishEstafetteTest {

	/**
	 * Shared by both tests. Runners finished in one test stay finished for the other.
	 */
	private static TestFinishGegevens gegevens;

	@BeforeClass
	public static void start() throws Exception {
		gegevens = TestFinishGegevens.start();
	}

	@Test
	public void estafetteFinishPerLoperVanuitHetScherm() {
		// The page gets a null parent and is placed on the test panel before its widgets are
		// built.
		PageFinishEstafette page = new PageFinishEstafette(null);
		page.setRootContainer1(TestFinishGegevens.paneel());
		page.createWidgets_new();
		FinishEstafetteGroep egroep = page.egroepen.get(0);

		egroep.getStartNummer().setText("201");
		// FocusOut makes the row look up number 201. Only the first leg's button is shown until
		// that leg finishes.
		egroep.getStartNummer().notifyListeners(SWT.FocusOut, new Event());
		assertTrue(egroep.getFinishRegel(0).getFinishButton().getVisible());
		assertFalse(egroep.getFinishRegel(1).getFinishButton().getVisible());
		egroep.getFinishRegel(0).getFinishButton().notifyListeners(SWT.Selection, new Event());
		assertTrue(egroep.getFinishRegel(1).getFinishButton().getVisible());
		egroep.getFinishRegel(1).getFinishButton().notifyListeners(SWT.Selection, new Event());

		TDeelnemer loper1 = gegevens.deelnemer("201");
		// Both the first runner and the group end at status 5 once both legs are finished.
		assertEquals(5, loper1.getStatus());
		assertNotNull(loper1.getFinishtijd());
		assertEquals(5, gegevens.groep("201").getStatus());

		// An unknown number finishes nobody: the page says so and empties the row.
		FinishEstafetteGroep onbekend = page.egroepen.get(1);
		onbekend.getStartNummer().setText("299");
		onbekend.getStartNummer().notifyListeners(SWT.FocusOut, new Event());
		// The FocusOut on the unknown number raises a message, which must be answered here.
		TestFinishGegevens.beantwoordMelding();
		// `doFinish(1)` returns false and the row's start number is emptied.
		assertFalse(onbekend.doFinish(1));
		assertEquals("", onbekend.getStartNummer().getText());
	}

	@Test
	public void doorkomstPresentatieToontRondetijdenPerGroep() {
		// The first leg of group 202 finishes at 10:05, as the finish button of the page saves it.
		TDeelnemer loper1 = gegevens.deelnemer("202");
		// These are the same two saves the finish button makes for group 202's first leg at 10:05.
		FinishService.getinstance().doFinishEstafetteRun(gegevens.run, loper1, "10:05:00");
		FinishService.getinstance().doDoorkomstEstafetteRunGroep(gegevens.run, gegevens.groep("202"), "10:05:00");

		final PageEstafetteRondePresentatie page = new PageEstafetteRondePresentatie(null);
		page.setControler(gegevens.run);
		page.createNewShellPopup(null);
		// Arrays hold the results because the anonymous Runnable can only capture effectively
		// final variables. The timer fills them on the UI thread.
		final String[] rij = new String[10];
		final boolean[] witOpZwart = new boolean[1];
		UVP4j.getDisplay().timerExec(200, new Runnable() {
			public void run() {
				// Shell.open may run this timer before the shell is shown; then it waits a little longer.
				if (Arrays.stream(Thread.currentThread().getStackTrace()).anyMatch(e -> e.getClassName().equals(Shell.class.getName()) && e.getMethodName().equals("open"))) {
					UVP4j.getDisplay().timerExec(100, this);
					return;
				}
				Table table = page.getTableOverzicht();
				for (TableItem item : table.getItems()) {
					if (item.getText(2).equals("202")) {
						// Copies the first ten columns of group 202's row.
						for (int i = 0; i < rij.length; i++) rij[i] = item.getText(i);
					}
				}
				witOpZwart[0] = table.getForeground().equals(UVP4j.getDisplay().getSystemColor(SWT.COLOR_WHITE))
						&& table.getBackground().equals(UVP4j.getDisplay().getSystemColor(SWT.COLOR_BLACK));
				// Closing the shell lets `openShell` return. The assertions after it read what
				// this timer stored.
				page.getShell().close();
			}
		});
		page.openShell(SWT.NONE);

		assertEquals("Sprinters", rij[3]);
		assertEquals("00:05:00", rij[4]);
		// The second leg has no time yet, so column 5 is empty.
		assertEquals("", rij[5]);
		assertTrue(witOpZwart[0]);
		assertEquals("00:05:00", DateFunctions.formatDate3(gegevens.deelnemer("202").getLooptijd(), "HH:mm:ss"));
	}
}
