/*
 * Builds a three-cell status bar in a parent composite. The left cell is a fixed 120-pixel label
 * with the application version, the middle is a red caption label that takes the remaining width,
 * and the right is an 80-pixel clock. The constructor starts the clock, which SWT's timer re-runs
 * every second on the UI thread to write DateFunctions.now() into the right label.
 * activeerKlok(false) stops it, and setCaption replaces the middle text.
 */
package pelnerix.uvp.gui;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.InstellingService;

public class Footer {

    private final Logger _logger = Logger.getLogger(Header.class);

    private String _caption;
    
    private final CLabel _footerLabel1;
    private final CLabel _footerLabel2;  // Center
    private final CLabel _footerLabel3;  // Right
    
    private java.lang.Runnable _timer = null;

    
    public Footer(final Composite parent) {

        final Composite comp = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        comp.setLayout(layout);
        // Makes the bar stretch across the parent, which must therefore use a GridLayout.
        final GridData d1 = new GridData(GridData.FILL_HORIZONTAL);
        comp.setLayoutData(d1);

        final GridData gridData1 = new GridData();
        gridData1.widthHint = 120;
        gridData1.horizontalAlignment = SWT.BEGINNING;
        gridData1.grabExcessHorizontalSpace = false;
        _footerLabel1 = new CLabel(comp, SWT.LEFT | SWT.BORDER);
        _footerLabel1.setLayoutData(gridData1);
        _footerLabel1.setText("UVP4j " + InstellingService.getinstance().getVersie());

        final GridData gridData2 = new GridData(GridData.FILL_BOTH);
        _footerLabel2 = new CLabel(comp, SWT.BORDER);
        _footerLabel2.setLayoutData(gridData2);
        
        final GridData gridData3 = new GridData();
        gridData3.horizontalAlignment = SWT.END;
        gridData3.widthHint = 80;
        gridData3.grabExcessHorizontalSpace = false;
        _footerLabel3 = new CLabel(comp, SWT.LEFT | SWT.BORDER);
        _footerLabel3.setLayoutData(gridData3);
        
        final Color _red = UVP4j.getDisplay().getSystemColor(SWT.COLOR_RED);
        _footerLabel2.setForeground(_red);

        activeerKlok(true);
    }
    
    
    /**
     * true starts the one-second clock and false cancels it; repeated calls with the same value
     * change nothing.
     */
    public void activeerKlok(boolean state) {
        if (state) { 
            final int SPEED = 1000;
            // The null check keeps a second call from starting a second, parallel timer chain.
            if (_timer == null) {
                _timer = new Runnable() {
                    public void run() {
                        if (!_footerLabel3.isDisposed()) {
                            // Schedule this timer again
                            UVP4j.getDisplay().timerExec(SPEED,  this);                 
                            _footerLabel3.setText(DateFunctions.now());
                        }
                    }
                };
                // The first tick comes after 1000 ms, so the clock cell is empty for the first
                // second.
                UVP4j.getDisplay().timerExec(SPEED,  _timer);
            }
        }
        else {
            if (_timer != null) {
                // A negative delay cancels the pending run. Clearing _timer lets a later
                // activeerKlok(true) build a new chain.
                UVP4j.getDisplay().timerExec(-1,  _timer);
                _timer = null;
            }
        }
    }
    
    public void setCaption(String caption) {
        this._caption = caption;
        _footerLabel2.setText(caption);
    }

}
