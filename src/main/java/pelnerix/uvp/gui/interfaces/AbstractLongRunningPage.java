/*
 * Holds the progress bar and the start, abort and close buttons that a long-running page exposes
 * through ILongRunningPage. Setters let the code that builds the widgets hand them in after
 * construction. Each getter returns whatever was last set, so it is null until its setter runs.
 * The output map value comes from the static PageBeheer.outputMap field, so every page sees the
 * same one.
 */
package pelnerix.uvp.gui.interfaces;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ProgressBar;

import pelnerix.uvp.gui.AbstractPage;
import pelnerix.uvp.gui.PageBeheer;

public class AbstractLongRunningPage extends AbstractPage implements ILongRunningPage {
    private ProgressBar progressBar;

    protected Button butAbort;
    protected Button butStart;
    protected Button butClose;


    public AbstractLongRunningPage(IPage parentPage) {
        super(parentPage);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setMelding(String melding) {
    }

    public String getOutputmap() {
        return PageBeheer.outputMap;
    }


    @Override
    public Button getButStart() {
        return butStart;
    }

    @Override
    public Button getButAbort() {
        return butAbort;
    }

    @Override
    public Button getButClose() {
        return butClose;
    }

    /**
     * Callers get null here unless a subclass overrides this method.
     */
    @Override
    public String getXmlBestand() {
        return null;
    }

    public void setButAbort(Button butAbort) {
        this.butAbort = butAbort;
    }

    public void setButStart(Button butStart) {
        this.butStart = butStart;
    }

    public void setButClose(Button butClose) {
        this.butClose = butClose;
    }
}
