/*
 * Test helpers that find widgets in a composite's tree, fire a button's selection by its label,
 * look up an open shell by title, and let a test thread poll a condition on the UI thread. The
 * search, click and shell lookup touch SWT widgets, so they must run on the UI thread. Only
 * `wacht` is meant to be called from another thread.
 */
package pelnerix.uvp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import pelnerix.uvp.main.UVP4j;

/**
 * Finds and clicks widgets of the running program, and waits from a test thread for the window.
 */
public class Venster {

	/**
	 * Depth-first search that lists every descendant that is an instance of `soort`, parents
	 * before their children. A matching Composite is added and also searched.
	 */
	public static <T extends Control> List<T> zoek(Composite c, Class<T> soort) {
		List<T> res = new ArrayList<T>();
		for (Control k : c.getChildren()) {
			if (soort.isInstance(k)) res.add(soort.cast(k));
			if (k instanceof Composite) res.addAll(zoek((Composite) k, soort));
		}
		return res;
	}

	/**
	 * Sends a Selection event to the first button, in search order, whose text equals `tekst`.
	 * This runs the button's listeners without a real mouse click. It throws if no button has that
	 * text.
	 */
	public static void klik(Composite c, String tekst) {
		for (Button b : zoek(c, Button.class)) {
			if (tekst.equals(b.getText())) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new IllegalStateException("geen knop " + tekst);
	}

	/**
	 * Returns null when no undisposed shell has exactly this title.
	 */
	public static Shell shell(String titel) {
		for (Shell s : UVP4j.getDisplay().getShells()) {
			if (!s.isDisposed() && titel.equals(s.getText())) return s;
		}
		return null;
	}

	/** Waits (off the UI thread) until the condition, checked on the UI thread, holds. */
	public static void wacht(BooleanSupplier voorwaarde) throws InterruptedException {
		AtomicBoolean ok = new AtomicBoolean();
		// Checks at most 300 times and sleeps 100 ms after each failed check, so it gives up after
		// about 30 seconds. `syncExec` blocks until the UI thread has run the check. The
		// AtomicBoolean carries the result back to this thread.
		for (int i = 0; i < 300 && !ok.get(); i++) {
			UVP4j.getDisplay().syncExec(() -> ok.set(voorwaarde.getAsBoolean()));
			if (!ok.get()) Thread.sleep(100);
		}
		if (!ok.get()) throw new IllegalStateException("venster kwam niet in de verwachte toestand");
	}
}
