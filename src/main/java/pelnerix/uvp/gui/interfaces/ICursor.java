/*
 * Maps a cursor to a tree item and saves its state for a subject.
 */
package pelnerix.uvp.gui.interfaces;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public interface ICursor {

    public TreeItem getTreeItem(Tree tree);

    public void saveCursorState(ISubject category);
}
