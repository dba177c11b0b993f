/*
 * Exercises the run choice dialog opened by presenteerKeuzeDialoog. A second run named Zomerrun is
 * stored and the model reloads its runs. A timer then acts inside the open dialog, once choosing a
 * row by double click and once closing the dialog.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.RunService;

public class SelectDialogRunTest {

	/**
	 * Returns the first undisposed shell with the dialog's title, or null when none is open.
	 */
	private static Shell dialoog() {
		for (Shell s : UVP4j.getDisplay().getShells()) {
			if (!s.isDisposed() && "UVP selecteer Run".equals(s.getText())) return s;
		}
		return null;
	}

	private static Table tabel(Shell s) {
		// Relies on the dialog's layout: the table is the second child of the shell's first child.
		return (Table) ((org.eclipse.swt.widgets.Composite) s.getChildren()[0]).getChildren()[1];
	}

	@Test
	public void keuzeUitMeerdereRunsEnAnnuleren() throws Exception {
		UVP4j app = TestOmgeving.start();
		TRun zomerrun = new TRun();
		zomerrun.set_run_naam("Zomerrun");
		RunService.getinstance().saveInsert(zomerrun, false);
		TModel.getinstance().loadRuns();

		// A double click on a row chooses that run.
		UVP4j.getDisplay().timerExec(300, new Runnable() {
			public void run() {
				Table table = tabel(dialoog());
				for (int i = 0; i < table.getItemCount(); i++) {
					TableItem item = table.getItem(i);
					if (item.getText(2).equals("Zomerrun")) table.setSelection(i);
				}
				// DefaultSelection is the event SWT sends on a double click.
				table.notifyListeners(SWT.DefaultSelection, new Event());
			}
		});
		assertEquals("Zomerrun", app.presenteerKeuzeDialoog().get_run_naam());

		// Closing the dialog chooses nothing; Launch then ends the program.
		UVP4j.getDisplay().timerExec(300, new Runnable() {
			public void run() {
				dialoog().close();
			}
		});
		assertNull(app.presenteerKeuzeDialoog());
	}
}
