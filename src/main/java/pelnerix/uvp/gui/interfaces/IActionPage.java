/*
 * Marker type that adds nothing to IPage and only tags a page as an action page.
 */
package pelnerix.uvp.gui.interfaces;

public interface IActionPage extends IPage {

}
