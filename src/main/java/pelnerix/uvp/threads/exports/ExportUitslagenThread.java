/*
 * Exports the selected run's results on a worker thread, either as one XML file or as HTML output
 * in a subfolder. The progress bar is sized by the count of participants with a start number. The
 * chosen exporter gets this thread so it can report progress through transferred(). The footer
 * caption reports the start and, after a successful export, the file or folder written.
 */
package pelnerix.uvp.threads.exports;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.THtmlBuilder;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.UitslagenService;

public class ExportUitslagenThread extends Thread {

	private final ILongRunningPage parentpage;
	private int _maxAantal;
	private String exportFormat;

	public ExportUitslagenThread(ILongRunningPage page, String exportFormat) {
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
		int countDeelnemers = DeelnemerService.getinstance()
				.countDeelnemersWithStartNumber(TModel.getinstance().getSelRun());

		this.setMaxAantal(countDeelnemers);
		transferred(1);

		UVP4j.getDisplay().asyncExec(new Runnable() {
			public void run() {
				TApplication.getInstance().getFooter().setCaption("Start export uitslagen");

				parentpage.getProgressBar().setMaximum(getMaxAantal());
				parentpage.getProgressBar().update();
			}
		});

		if (exportFormat.equals("xml")) {
			String runNaam = TModel.getinstance().getSelRun().get_run_naam();
			// Spaces become underscores, so with folder "out/" a run named "Stad Loop" yields
			// "out/Stad_Loop_" + now2() + "_uitslagen.xml".
			runNaam = runNaam.replace(' ', '_');
			String now = DateFunctions.now2();
			String sFileName = parentpage.getOutputmap() + runNaam + "_" + now + "_uitslagen.xml";
			boolean result = UitslagenService.getinstance().exportUitslagen(sFileName, this);
			if (result == true) {

				UVP4j.getDisplay().syncExec(new Runnable() {
					public void run() {
						TApplication.getInstance().getFooter().setCaption("De uitslagen zijn aangemaakt: " + sFileName);
					}
				});
			}

		}

		// The two checks are independent, but a single value matches at most one of them; any
		// other format writes nothing.
		if (exportFormat.equals("html")) {

			// HTML goes into the fixed "sbnuitslagen/" folder under the output map, with no run
			// name, so every HTML export targets the same folder.
			String htmlOutputDir = parentpage.getOutputmap() + "sbnuitslagen/";
			boolean result = THtmlBuilder.getinstance().exportUitslagen(htmlOutputDir, this);
			if (result == true) {
				UVP4j.getDisplay().syncExec(new Runnable() {
					public void run() {
						TApplication.getInstance().getFooter().setCaption("De uitslagen zijn aangemaakt: " + htmlOutputDir);
					}
				});
			}
		}

		this.stop();
	}

	/**
	 * Blocks the worker until the UI thread has set the bar; does nothing once the bar is
	 * disposed.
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
