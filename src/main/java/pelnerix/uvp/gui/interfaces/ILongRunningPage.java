/*
 * A page with a progress bar, a status message, an output map, an XML file and start, abort and
 * close buttons that a long task can drive.
 */
package pelnerix.uvp.gui.interfaces;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ProgressBar;

public interface ILongRunningPage extends IPage {

    public ProgressBar getProgressBar();

	public void setMelding(String string);

    public String getOutputmap();

    public Button getButStart();

    public Button getButAbort();

    public Button getButClose();

    public String getXmlBestand();
}
