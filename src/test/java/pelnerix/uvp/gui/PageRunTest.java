/*
 * Goes through the run page. A run is added through the add dialog, chosen by ticking its check
 * box, refused for deletion while chosen, and found again when the program starts anew. The ticked
 * run becomes the model's selected run, is stored as the last run id and shows in the window
 * title.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelnerix.uvp.TestRegistratie.inDialoog;
import static pelnerix.uvp.TestRegistratie.klik;
import static pelnerix.uvp.TestRegistratie.tab;
import static pelnerix.uvp.TestRegistratie.tabel;
import static pelnerix.uvp.TestRegistratie.zet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import pelnerix.uvp.TestRegistratie;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;

public class PageRunTest {

	@Test
	public void runToevoegenKiezenEnDeVolgendeStartOpentDieRun() throws Throwable {
		TestRegistratie.inVenster(() -> {
			Composite pagina = tab("Run");
			inDialoog("Toevoeg dialoog", s -> {
				zet(s, "run_naam", "Najaars run");
				klik(s, "OK");
			});
			klik(pagina, "Voegtoe");
			Table tabel = tabel(pagina);
			assertEquals(2, tabel.getItemCount());
			TableItem nieuw = tabel.getItem(1);
			TRun run = (TRun) nieuw.getData();
			// The space in the typed name is stored as an underscore.
			assertEquals("Najaars_run", RunService.getinstance().loadRun(run.get_run_id()).get_run_naam());

			nieuw.setChecked(true);
			// Ticking the box alone fires no event, so a Selection event with detail CHECK on that
			// item is sent as the user's click would send it.
			Event e = new Event();
			e.detail = SWT.CHECK;
			e.item = nieuw;
			tabel.notifyListeners(SWT.Selection, e);
			assertEquals(run.get_run_id(), TModel.getinstance().getSelRun().get_run_id());
			assertEquals(run.get_run_id(), InstellingService.getinstance().readLastRunId());
			assertTrue(UVP4j.getShell().getText().contains("Najaars_run"));

			// the selected run may not be deleted: refused with a message
			tabel.setSelection(1);
			klik(pagina, "Delete");
			assertEquals(1, TestRegistratie.meldingen());
			assertEquals(2, RunService.getinstance().loadRuns().size());

			// the next start, with two runs, opens the run chosen last
			UVP4j.getDbhandle().dbdisconnect();
			TModel.getinstance().setSelRun(null);
			new UVP4j().Launch();
			assertEquals("Najaars_run", TModel.getinstance().getSelRun().get_run_naam());
		});
	}
}
