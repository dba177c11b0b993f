/*
 * Drives the finish page with no user. Rows are built on a bare panel, a start number is typed and
 * resolved, and the page's finish, obstacle, correction and disqualification actions are called;
 * then the stored participant data and the finished count are checked. The page needs
 * setRootContainer1 before createWidgets_new, and each row needs createRegel before its fields are
 * filled.
 */
package pelnerix.uvp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.TestFinishGegevens;
import pelnerix.uvp.service.FinishService;

public class PageFinishTest {

	/** A finish row with a typed start number, looked up as Enter in the number field does. */
	private FinishRegel regel(PageFinish page, Composite rijen, int nr, String startnummer) {
		// nr is the row's position; the test gives each new row the next one, 0 to 3.
		FinishRegel fr = new FinishRegel(nr);
		fr.createRegel(rijen);
		fr.getStartNummer().setText(startnummer);
		fr.doTraverseer(page.getDeelnemerGegevens(startnummer));
		return fr;
	}

	@Test
	public void finishCorrectieDskEnHindernisVanuitHetFinishScherm() throws Exception {
		TestFinishGegevens gegevens = TestFinishGegevens.start();
		PageFinish page = new PageFinish(null);
		page.setRootContainer1(TestFinishGegevens.paneel());
		page.createWidgets_new();
		Composite rijen = TestFinishGegevens.paneel();

		FinishRegel anna = regel(page, rijen, 0, "1");
		page.doFinish(anna);
		// One call after the finish leaves the obstacle count at "1", as asserted below.
		page.doPlusHindernissen(anna);
		FinishRegel bert = regel(page, rijen, 1, "2");
		page.doFinish(bert);
		bert.getFinishTijdCorrectie().setText("10:30:00");
		TestFinishGegevens.beantwoordMelding();
		page.doCorrectie(bert);
		FinishRegel cees = regel(page, rijen, 2, "3");
		cees.getDiskwalificatie().setSelection(true);
		page.doDSK(cees);
		FinishRegel onbekend = regel(page, rijen, 3, "99");
		page.doFinish(onbekend);

		// Both finished rows end at status 5 and the disqualified row at 1. The correction at
		// 10:30:00 yields a run time of 00:30:00, so the stored start for number 2 lies half an
		// hour earlier.
		assertEquals(5, gegevens.deelnemer("1").getStatus());
		assertEquals("1", gegevens.deelnemer("1").getHindernissen());
		assertEquals(5, gegevens.deelnemer("2").getStatus());
		assertEquals("00:30:00", DateFunctions.formatDate3(gegevens.deelnemer("2").getLooptijd(), "HH:mm:ss"));
		assertEquals(1, gegevens.deelnemer("3").getStatus());
		// Number 99 matches no participant, so its row gets no controller and its finish is not
		// counted; the total of 2 comes from numbers 1 and 2.
		assertNull(onbekend.getControler());
		assertEquals(2, FinishService.getinstance().getAantalGefinished(gegevens.run));
	}
}
