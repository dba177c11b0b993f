/*
 * Builds a full-width title bar in a parent composite, showing a bold white caption on a
 * horizontal gradient. The gradient is dark red up to 50%, dark red to red up to 67%, and red to
 * white up to 100%. setCaption replaces the text.
 */
package pelnerix.uvp.gui;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import pelnerix.uvp.main.UVP4j;

/**
 * Header label, die zichzelf plaatst
 */
public class Header {

    private final Logger _logger = Logger.getLogger(Header.class);
    
    /**
     * Updated by setCaption together with the label text.
     */
    private String _caption;
    
    private final CLabel _headerLabel;

    public Header(String caption, Composite parent) {
        this._caption = caption;

        final Composite comp = new Composite(parent , SWT.NONE);
        GridLayout layout = new GridLayout(1, true);
        layout.marginHeight = 10;
        comp.setLayout(layout);
        // Makes the header stretch across the parent, which must use a GridLayout.
        final GridData d1 = new GridData(GridData.FILL_HORIZONTAL);
        comp.setLayoutData(d1);

        _headerLabel = new CLabel(comp, SWT.LEFT | 1);
        _headerLabel.setText(caption); 
        _headerLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // Gradient
        _headerLabel.setBackground(
            new Color[] {
                UVP4j.getDisplay().getSystemColor (SWT.COLOR_DARK_RED),
                UVP4j.getDisplay().getSystemColor (SWT.COLOR_DARK_RED),
                UVP4j.getDisplay().getSystemColor (SWT.COLOR_RED),
                UVP4j.getDisplay().getSystemColor (SWT.COLOR_WHITE)
            },
            new int[] {50, 67, 100});
        
        Color color = UVP4j.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        _headerLabel.setForeground(color);
        // A font created here belongs to this header, so the dispose listener below frees it when
        // the label is disposed; each Header makes its own font.
        FontData fontData = new FontData("Arial", 10, SWT.BOLD);
        final Font font = new Font(UVP4j.getDisplay(), fontData);
        _headerLabel.setFont(font);
        _headerLabel.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                font.dispose();
            }
        });
    }
    
    
    public void setCaption(String caption) {
        this._caption = caption;
        _headerLabel.setText(caption);
    }

}
