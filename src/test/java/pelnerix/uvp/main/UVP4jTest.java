/*
 * Starts the program on an empty database and checks what the first start creates: the schema, a
 * run named voorbeeldrun that is selected and shown in the window title, and default settings. A
 * task queued with asyncExec then visits each tab, sending Selection so that each page builds. It
 * then closes the window so that OnShow, which runs the event loop, returns.
 */
package pelnerix.uvp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.Test;

import pelnerix.uvp.TestOmgeving;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.service.InstellingService;

public class UVP4jTest {

	@Test
	public void startOpLegeDatabaseMaaktSchemaRunInstellingenEnVenster() throws Exception {
		UVP4j app = TestOmgeving.start();

		assertTrue(TCreateDatabase.getinstance().tableExistH2("UVP_DEELNEMER"));
		assertEquals("voorbeeldrun", TModel.getinstance().getSelRun().get_run_naam());
		assertTrue(UVP4j.getShell().getText().contains("[ voorbeeldrun ]"));
		ResultSet rs = UVP4j.getDbhandle().getConnection().createStatement()
				.executeQuery("select count(*) from uvp_instelling where ikey = 'QUARTZINTERVAL' and ivalue = '180'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		assertEquals("1", InstellingService.getinstance().readFinishherkenning());

		List<String> tabs = new ArrayList<String>();
		UVP4j.getDisplay().asyncExec(() -> {
			// Relies on the layout: the tab folder is the first child of the shell's first child.
			TabFolder folder = (TabFolder) ((org.eclipse.swt.widgets.Composite) UVP4j.getShell().getChildren()[0]).getChildren()[0];
			for (int i = 0; i < folder.getItemCount(); i++) {
				tabs.add(folder.getItem(i).getText());
				folder.setSelection(i);
				folder.notifyListeners(SWT.Selection, new Event());
			}
			UVP4j.getShell().close();
		});
		app.OnShow();

		// The tabs are counted in the order shown: 14, from Beheer to Passings.
		assertEquals(14, tabs.size());
		assertEquals("Beheer", tabs.get(0));
		assertEquals("Passings", tabs.get(13));
	}
}
