/*
 * Writes the vrije startnummers list to an XLS file on a worker thread. The progress bar maximum
 * comes from the exporter's own start-number count rather than from a participant count. The
 * exporter then receives this thread so it can report progress through transferred(). The footer
 * shows the start message and, after success, the file path.
 */
package pelnerix.uvp.threads.exports;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TBatchMoveXLS;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;

public class ExportVrijeStartTijdenLijstThread extends Thread {

	private final ILongRunningPage parentpage;
	private int _maxAantal;
	private String exportFormat;

	public ExportVrijeStartTijdenLijstThread(ILongRunningPage page, String exportFormat) {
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
		// Counted without passing the selected run; the run is used only for the file name.
		int countStartNummers = TBatchMoveXLS.getinstance().countStartNummers();

		this.setMaxAantal(countStartNummers);
		transferred(1);

		UVP4j.getDisplay().asyncExec(new Runnable() {
			public void run() {
				TApplication.getInstance().getFooter().setCaption("Start export vrije starttijdenlijst");

				parentpage.getProgressBar().setMaximum(getMaxAantal());
				parentpage.getProgressBar().update();
			}
		});

		// Only "xls" writes a file; for other formats only the progress setup and start caption
		// happen.
		if (exportFormat.equals("xls")) {
			String sFileName = parentpage.getOutputmap() + TModel.getinstance().getSelRun().get_run_naam()
					+ "_uvp_vrijestartnummers.xls";
			boolean result = TBatchMoveXLS.getinstance().exportVrijeStartNummers(sFileName, this);
			if (result == true) {
				UVP4j.getDisplay().syncExec(new Runnable() {
					public void run() {
						TApplication.getInstance().getFooter()
								.setCaption("De vrije starttijden lijst is aangemaakt: " + sFileName);
					}
				});
			}
		}

		this.stop();
	}

	/**
	 * Waits for the UI thread to set the bar and skips a disposed one.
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
