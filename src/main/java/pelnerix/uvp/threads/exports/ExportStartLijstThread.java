/*
 * Writes the selected run's start list to an XLS file on a worker thread. It first counts the
 * participants that have a start number to set the progress bar maximum. The XLS exporter then
 * receives this thread so it can report progress through transferred(), and the footer announces
 * the start and, on success, the file path. Any format other than "xls" writes nothing.
 */
package pelnerix.uvp.threads.exports;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TBatchMoveXLS;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;

public class ExportStartLijstThread extends Thread {

	private final ILongRunningPage parentpage;
	private int _maxAantal;
	private String exportFormat;

	public ExportStartLijstThread(ILongRunningPage page, String exportFormat) {
		this.parentpage = page;
		this.exportFormat = exportFormat;
	}

	public int getMaxAantal() {
		return this._maxAantal;
	}

	public void setMaxAantal(int aantal) {
		this._maxAantal = aantal;
	}

	public void run() {
		// Only participants with a start number are counted, and that count sets the bar's range.
		int countDeelnemers = DeelnemerService.getinstance()
				.countDeelnemersWithStartNumber(TModel.getinstance().getSelRun());

		this.setMaxAantal(countDeelnemers);
		transferred(1);

		UVP4j.getDisplay().asyncExec(new Runnable() {
			public void run() {
				TApplication.getInstance().getFooter().setCaption("Start export startlijst");

				parentpage.getProgressBar().setMaximum(getMaxAantal());
				parentpage.getProgressBar().update();
			}
		});

		boolean result = false;
		if (exportFormat.equals("xls")) {

			// Folder, run name and fixed suffix are joined as they are, so "out/" and "Run1" give
			// "out/Run1_uvp_startlijst.xls".
			String sFileName = parentpage.getOutputmap() + TModel.getinstance().getSelRun().get_run_naam()
					+ "_uvp_startlijst.xls";
			result = TBatchMoveXLS.getinstance().exportStartLijstXLS(sFileName, this);
			if (result == true) {

				UVP4j.getDisplay().syncExec(new Runnable() {
					public void run() {
						TApplication.getInstance().getFooter().setCaption("De startlijst is aangemaakt: " + sFileName);
					}
				});
			}
		}
		this.stop();
	}

	/**
	 * Runs synchronously on the UI thread and skips the update once the bar is disposed.
	 */
	public void transferred(int length) {
		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (parentpage.getProgressBar().isDisposed())
					return;
				parentpage.getProgressBar().setSelection(length);
				parentpage.getProgressBar().update();
			}
		});
	}
}
