package services.crossweb.actions;

import org.eclipse.jface.action.Action;

/**
 * A menu/toolbar action whose icon can be switched between sizes (16, 24, 32 or 48 pixels).
 */
public abstract class ResizableAction extends Action
{
	/**
	 * size is the icon's edge in pixels: 16, 24, 32 or 48.
	 */
	public abstract void resize(int size);
}
