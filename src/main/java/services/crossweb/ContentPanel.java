package services.crossweb;

import org.eclipse.swt.widgets.Composite;

/**
 * A page of the main window's content area. createContent builds the page inside a parent that
 * uses a StackLayout; display brings it to the top for the given object; hide is called when
 * another page takes its place.
 */
public interface ContentPanel
{
	public void createContent(Composite parent);

	/**
	 * Pages with fixed content ignore the object.
	 */
	public void display(Object object);

	public void hide();
}
