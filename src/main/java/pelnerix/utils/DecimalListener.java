package pelnerix.utils;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * SWT.Verify listener for a Text: refuses typed or pasted text with other characters.
 * Cijfers en een '.' als decimaalteken.
 */
public class DecimalListener implements Listener {

	public void handleEvent(Event e) {
		e.doit = e.text.matches("[0-9.]*");
	}
}
