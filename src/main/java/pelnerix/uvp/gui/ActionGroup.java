/*
 * Builds a row of Add, Delete and Edit push buttons for a page and forwards their clicks to that
 * page. The left composite holds the three equal-width buttons in a 300-pixel column; the right
 * one fills the remaining width and stays empty. Delete and Edit read the page's table selection,
 * so the page must return a table from getTableOverzicht; the AbstractPage default returns null.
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
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.gui.interfaces.IPage;

public class ActionGroup
	{
		public ActionGroup(Composite parent, IPage page){
			_parent = parent;
			_page = page;

			// The fields are assigned before the buttons are built because the button listeners
			// reach the page through getPage().
			createActionGroup(parent);
		}

		/*-
		 *
		 * member access
		 */
		public Composite getParent(){
			return _parent;
		}

		public IPage getPage(){
			return _page;
		}

		/*-
		 *
		 * composite for add/delete/edit buttons
		 */
		protected void createActionGroup(Composite parent){
			_actionGroup = new Composite(parent, SWT.NONE);
			_actionGroup.setLayout(new GridLayout(2, false));
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			_actionGroup.setLayoutData(gd);

			//LEFT
			Composite left = new Composite(_actionGroup, SWT.NONE);
			GridLayout layout_left = new GridLayout(3, true);
			left.setLayout(layout_left);
			GridData gridData = new GridData();
			gridData.widthHint = 300;
			left.setLayoutData(gridData);

			//RIGHT
			Composite right = new Composite(_actionGroup, SWT.NONE);
			GridLayout layout_right = new GridLayout(1, true);
			right.setLayout(layout_right);
			GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
			right.setLayoutData(gd_right);

			//ADD
			Image buttonADD = TApplication.getInstance().getImage(23);
			final Button add = new Button(left, SWT.PUSH);
			add.setText("Voegtoe");
			add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			add.setImage(buttonADD);
			add.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					getPage().insertEntry();
				}
			});

			//DELETE
			Image buttonDELETE = TApplication.getInstance().getImage(24);
			final Button del = new Button(left, SWT.PUSH);
			del.setText("Delete");
			del.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			del.setImage(buttonDELETE);
			del.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
                	// Passes every selected row; an empty selection does nothing.
                	TableItem[] items = getPage().getTableOverzicht().getSelection();
					if (items.length > 0)
					{
						getPage().deleteEntries(items);
					}
				}
			});

			//EDIT
			final Button edt = new Button(left, SWT.PUSH);
			edt.setText("Wijzig");
			edt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			edt.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
                	// Passes only the first selected row, even when several are selected.
                	TableItem[] items = getPage().getTableOverzicht().getSelection();
					if (items.length > 0)
					{
						getPage().editEntry(items[0]);
					}
				}
			});
		}

		/*-
		 *
		 * MEMBERS
		 */
		private final Composite _parent;
		private final IPage _page;


		private Composite _actionGroup;
	}
