/*
 * A modal dialog base. open sets the title, lets a subclass build its content through
 * createTextWidgets, adds OK and Annuleer buttons, and then runs an event loop until the shell is
 * disposed. OK sets the applied flag and Annuleer clears the result; either one closes the shell.
 * The caller receives the controller only after OK, and null otherwise.
 */
package pelnerix.uvp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pelnerix.uvp.gui.interfaces.ISelectDialog;
import pelnerix.uvp.gui.interfaces.ISubject;

public class SelectDialog implements ISelectDialog {
	private Shell _shell;
	private ISubject _res;
	private String _title;
	private boolean _applied;
public SelectDialog(Shell parent) {
	// PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
	_shell = new Shell(parent, SWT.DIALOG_TRIM|SWT.PRIMARY_MODAL);
	
	_shell.setLayout(new GridLayout());
}
/**
 * Set the shell property for this Dialog.
 * @param p_in org.eclipse.swt.widgets.Shell
 */
public void setShell(Shell p_in) {
	_shell = p_in;
}
/**
 * Get the shell property for this Dialog.
 * @return org.eclipse.swt.widgets.Shell
 */
public Shell getShell() {
	return _shell;
}
public void setControler(ISubject p_in) {
	_res = p_in;
}
public ISubject getControler() {
	return _res;
}
/**
 * Places OK and Annuleer side by side in a 200-pixel-wide left cell; OK is the default button, so
 * Enter triggers it.
 */
public void createControlButtons() {
	Composite main = new Composite(getShell(), SWT.NONE);
	main.setLayout(new GridLayout(2, false));
	GridData gd = new GridData(GridData.GRAB_HORIZONTAL);
	main.setLayoutData(gd);
 		
	Composite left = new Composite(main, SWT.NONE);
	GridLayout layout_left = new GridLayout(2, true);
	left.setLayout(layout_left);
	GridData gridData = new GridData();
	gridData.widthHint = 200;
	left.setLayoutData(gridData);

	Composite right = new Composite(main, SWT.NONE);
	GridLayout layout_right = new GridLayout(1, true);
	right.setLayout(layout_right);

	GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
	right.setLayoutData(gd_right);

	Button ok = new Button (left, SWT.PUSH);
	ok.setText ("OK");
	ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	Button can = new Button (left, SWT.PUSH);
	can.setText ("Annuleer");
	can.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	_shell.setDefaultButton(ok);
	
	ok.addSelectionListener (new SelectionAdapter () {
		public void widgetSelected (SelectionEvent e) {
			applyChanges();
		}
	});
	
	can.addSelectionListener (new SelectionAdapter () {
		public void widgetSelected (SelectionEvent e) {
			cancelChanges();
		}
	});
	
}
/**
 * Empty hook that subclasses override to add their content above the buttons.
 */
public void createTextWidgets() {

}
public String getTitle() {
	return _title;
}
public void setTitle(String t) {
	_title = t;
}
/**
 * Blocks until the shell is disposed; content is built before the buttons so the buttons end up
 * below it.
 */
public ISubject open() {
	getShell().setText(getTitle());
	createTextWidgets();
	createControlButtons();

	_shell.pack(); //only necessary when record bigger than dialog
	_shell.open();
	Display display = _shell.getDisplay();
	while (!_shell.isDisposed()) {
		if (!display.readAndDispatch()) display.sleep();
	}
	// Closing through the window trim leaves _applied false, so that path also returns null.
	return _applied ? getControler() : null;
}
public void applyChanges() {
	_applied = true;
	_shell.close();
}
public void cancelChanges() {
	// Clearing the result makes a later getControler return null as well.
	_res = null; //set no result;
	_shell.close();
}
}
