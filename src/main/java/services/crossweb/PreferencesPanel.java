/*
 * Builds the preferences page inside a parent managed by a StackLayout. createContent adds a tab
 * folder holding a Network tab and a System tab. display brings the page to the top of the stack,
 * and hide hides it and re-enables the window menu. createContent must run before display or hide,
 * because both use the panel and layout it stores.
 */
package services.crossweb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class PreferencesPanel implements ContentPanel {
	
	Composite parent;
	StackLayout mainPanelLayout;
	StyledText topic;
    Label description;
    Button profileButton;
    Composite panel;
    MainWindow window;
    TabFolder tabs;
    Image oldImage;

    public PreferencesPanel(MainWindow window) {
    	this.window = window;
    }
    
    public void createContent(Composite parent) {
		// The parent's layout must be a StackLayout, or this cast throws a ClassCastException.
		mainPanelLayout = (StackLayout)parent.getLayout();
    	this.parent = parent;
        panel = new Composite(parent, SWT.NONE);
        FormLayout layout = new FormLayout();
        panel.setLayout(layout);
        
        // Create the tabbed panel where we'll load all the tab panels
        tabs = new TabFolder(panel, SWT.TOP);
        tabs.setFont(new Font(panel.getDisplay(), "Arial", 14, SWT.NONE));
        
        // Position it to fill the other panel
        FormData tabData = new FormData();
        tabData.top = new FormAttachment(0, 5);
        tabData.left = new FormAttachment(0, 5);
        tabData.right = new FormAttachment(100, -5);
        tabData.bottom = new FormAttachment(100, -5);
        tabs.setLayoutData(tabData);

        TabItem networkTabItem = new TabItem(tabs, SWT.NONE);
        networkTabItem.setText("Network");
        networkTabItem.setControl(new PreferencesNetworkPanel(tabs));
        
        TabItem systemTabItem = new TabItem(tabs, SWT.NONE);
        systemTabItem.setText("System");
        systemTabItem.setControl(new PreferencesSystemPanel(tabs));
        
        // The Network tab, index 0, is selected first.
        tabs.setSelection(0);
    }
    
    public void display(Object object) {
		// The argument is ignored. Making the panel the stack's top control and then laying out
		// the parent is what brings the page into view.
		mainPanelLayout.topControl = panel;
		parent.layout();
    }

    public void hide() {
        // Hides only this page's composite and turns the window menu back on.
        panel.setVisible(false);
        window.enableMenu(true);
    }
}
