/*
 * Runs a modal dialog in its own shell, hosting the entry widgets of an IPage and returning that
 * page's result. open(state) stores the state on the page, sets the title from that state and the
 * controller's table name, lets the page build and show its widgets, then runs a local event loop
 * until the shell is disposed. The dialog state lives only in the page, so setPage must be called
 * before open or getTitle.
 */
package pelnerix.uvp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pelnerix.uvp.database.IDBHandle;
import pelnerix.uvp.gui.interfaces.IDataEntryDialog;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;

public class DataEntryDialog implements IDataEntryDialog {
	private ISubject _controler; 
	private Shell _shell;
	private boolean _res;
	
	// database handling
	public IDBHandle _dbhandle;
	
	public IPage _page;
	
	/*
	 * Creates the modal dialog shell and sets the controler
	 */
	public DataEntryDialog(Shell parent, ISubject p_controler) {
		_shell = new Shell(parent, SWT.DIALOG_TRIM|SWT.PRIMARY_MODAL);
		_shell.setLayout(new GridLayout());

		setControler(p_controler);
	}
	

	@Override
	public void setControler(ISubject p_in) {
		_controler = p_in;
	}
	@Override
	public ISubject getControler() { return _controler; }

	@Override
	public void setPage(IPage page) { _page = page; }
	@Override
	public IPage getPage() { return _page; }
	
	public void setShell(Shell p_in) { _shell = p_in; }
	public Shell getShell() { return _shell; }
	
	@Override
	public void createTextWidgets(Shell shell, Composite parent) {
		getPage().createChildWidgets(shell, parent);
		getPage().show();
	}
	
	@Override
	public String getTitle() {
		String s = "";
		// -1: wijzigen bestaand item, 16777225: toevoegen nieuw item
		switch(getPage().getDialogState()) {
		case -1:
			s = "Wijzig dialoog " + getControler().getTableName();
			break;
		case 16777225:
			s = "Toevoeg dialoog " + getControler().getTableName();
			break;
		}
		return s;
	}
	
	
	@Override
	public boolean open(int dialogstate) {
		// Must come before getTitle, which reads this state to choose the title.
		this.getPage().setDialogState(dialogstate);	// either new or edit entry

		this.getShell().setText(this.getTitle());
		
		// dan pas aanmaken widgets
		this.createTextWidgets(_shell, _shell); 
		
		_shell.pack();
		_shell.open();
		
		Display display = _shell.getDisplay();
		// Blocks the caller, dispatching events, until the shell is disposed, for example by
		// closing it from its trim.
		while(!_shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Read after the shell is disposed, so the page must keep its result after its widgets are
		// gone.
		_res = getPage().getRes();
		return _res;
	}
	
	@Override
	public boolean checkChanges() { return true; }
	
	@Override
	public int getDialogState() {
		return getPage().getDialogState();
	}

	@Override
	public void setDialogState(int p_dialogstate) {
		getPage().setDialogState(p_dialogstate);
	}

}
