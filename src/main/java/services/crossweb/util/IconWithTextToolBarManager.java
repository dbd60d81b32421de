/*
 * A tool bar manager that shows each action's text label beside its icon while the
 * ToggleTextAction setting is on.
 */
package services.crossweb.util;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.ToolBar;

import services.crossweb.actions.ToggleTextAction;

public class IconWithTextToolBarManager extends ToolBarManager {


	/**
	 * Input constructor
	 */
	public IconWithTextToolBarManager() {
		super();
	}

	/**
	 * Input constructor
	 */
	public IconWithTextToolBarManager(int style) {
		super(style);
	}

	/**
	 * Input constructor
	 */
	public IconWithTextToolBarManager(ToolBar toolBar) {
		super(toolBar);
	}

	/**
	 * Add action to toolbar
	 */
	public void add(IAction action) {
		ActionContributionItem item = new ActionContributionItem(action);
		
		// The setting is read as each action is added, so changing it later leaves items already
		// added as they were.
		if (ToggleTextAction.isTextOn()) {
			item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		}

		add(item);
	}
}
