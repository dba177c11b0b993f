/*
 * Builds a row holding an OK button and a cancel button for a page, and sends their clicks to that
 * page. The row is created only when createOkCancelGroup is called; the constructor just stores
 * the page and shell. The OK button starts disabled, and callers turn it on and off through
 * setEnabled. A click on OK calls the page's applyChanges, and a click on cancel calls its
 * cancelChanges.
 */
package pelnerix.uvp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.gui.interfaces.IPage;

public class OkCancelGroup
{
	private final Composite _parent;
	private final IPage _page;
	private final Shell _shell;
	private Button _ok;
	private Button _cancel;

	public OkCancelGroup(Composite parent, Shell shell, IPage page) 
	{
		_parent=parent;
		_page=page;
		_shell=shell;
	}
	
	public Composite getParent()
	{
		return _parent;
	}

	public IPage getPage()
	{
		return _page;
	}
	
	public Shell getShell()
	{
		return _shell;
	}	
	
	/**
	 * Only the OK button is toggled; cancel stays enabled. This must be called after
	 * createOkCancelGroup, because before that _ok is still null.
	 */
	public void setEnabled(Boolean b)
	{
		_ok.setEnabled(b);
	}
	
	public Button getOkButton()
	{
		return _ok;
	}
		
	/**
	 * The row is placed in the parent passed here, not in the one given to the constructor. The
	 * left composite is a two-column grid of equal columns, 240 px wide, so it fits both 120 px
	 * buttons. The right composite stays empty and fills the remaining width, which keeps the
	 * buttons pinned to the left.
	 */
	public void createOkCancelGroup(Composite parent)
	{				
	    Composite main=new Composite(parent, SWT.NONE);
	    GridData gdButton=new GridData(GridData.FILL_HORIZONTAL);
	    gdButton.widthHint=120;
	    
		main.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		main.setLayoutData(gd);
		
		Composite left = new Composite(main,SWT.NONE);
		GridLayout layout_left = new GridLayout(2,true);
		
		
		left.setLayout(layout_left);
		
		GridData gridData = new GridData();
		gridData.widthHint=240;		
		left.setLayoutData(gridData);
		
		Composite right = new Composite(main,SWT.NONE);
		GridLayout layout_right = new GridLayout(1,true);
		
		right.setLayout(layout_right);
		GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);		
		right.setLayoutData(gd_right);
	

	    Image imgButtonOK = TApplication.getInstance().getImage(21);
	    Image imgButtonCancel = TApplication.getInstance().getImage(22);	    
	    
		_ok=new Button(left, SWT.PUSH);
		_ok.setText("OK");
		_ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		_ok.setImage(imgButtonOK);
		// The last setLayoutData wins, so each button ends up with its own GridData: fill
		// horizontally with a 120 px width hint.
		_ok.setLayoutData(gdButton);

		_cancel=new Button(left, SWT.PUSH);
		_cancel.setText("Annuleer");
		_cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		_cancel.setImage(imgButtonCancel);
		GridData gdCancel=new GridData(GridData.FILL_HORIZONTAL);
		gdCancel.widthHint=120;
		_cancel.setLayoutData(gdCancel);
		
		// OK starts disabled, so applyChanges cannot fire until a caller enables the button, for
		// example after an edit.
		setEnabled(false);		

		_ok.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				getPage().applyChanges();							
			}
		});

		_cancel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				getPage().cancelChanges();			
			}
		});
		
	}	

}
