package pelnerix.utils;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * SWT.Verify listener for a Text: refuses typed or pasted text with other characters.
 * Letters, cijfers en '-' (categoriecodes zoals JSR15-17).
 */
public class CatCodeListener implements Listener {

	public void handleEvent(Event e) {
		e.doit = e.text.matches("[A-Za-z0-9-]*");
	}
}
