/*
 * Builds the page control for the main, run, category and start group screens, each from a parent
 * composite and a database handle.
 */
package pelnerix.uvp.gui.interfaces;

import org.eclipse.swt.widgets.Composite;

import pelnerix.uvp.database.IDBHandle;

public interface IPageContolFactory {
    public IPageControl makePageControlMain(Composite c, IDBHandle dbh);
    public IPageControl makePageControlRun(Composite c, IDBHandle dbh);
    public IPageControl makePageControlCategorie(Composite c, IDBHandle dbh);
    public IPageControl makePageControlStartGroep(Composite c, IDBHandle dbh);
}
