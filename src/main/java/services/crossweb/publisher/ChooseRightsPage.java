/*
 * Wizard page for choosing one of eight licenses for a contribution, shown in a read-only combo
 * and described in an embedded browser. One index ties together the combo item, the entry in
 * licenseDescriptions and the license number stored in the contribution. createControl builds the
 * combo and a help label. setVisible adds the browser below them the first time the page is shown.
 * After that, each user selection updates both the browser text and the contribution's license.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

/*
 * This page lets users choose the license for their work, including the Creative Commons licenses.
 */
public class ChooseRightsPage extends PublishWizardPage {
	/**
	 * Built in createControl and reused by setVisible, which later appends the browser as the last
	 * child of this single-column layout.
	 */
	Composite composite;
	Combo licenseSelection;
	Browser licenseDescriptionBrowser;
	/**
	 * Prefixed to every description so each one is a complete HTML document for the browser.
	 */
	String header = "<html><body scroll=auto>";
	/**
	 * Guards setVisible so the browser is created and added to the composite only once, however
	 * often the page is shown again.
	 */
	boolean alreadyDisplayed = false;
	/**
	 * Eight HTML descriptions, indexed 0 to 7 in the same order as the combo items. For example,
	 * index 3 is the noncommercial description and combo item 3. Adding or reordering a license
	 * needs matching changes here, in the combo and in the license numbers the contribution
	 * stores.
	 */
	String[] licenseDescriptions = {
			header + "<p>By selecting a traditional copyright you retain all rights to your media granted by law.</p>" +
			"<p>You may want to consider choosing a Creative Commons license to allow more liberal use and sharing of " +
			"your media, though.  There are lots of good reasons to choose a Creative Commons license &#151; not " +
			"the least of which is that doing so helps enrich the world we live in.  Check out " +
			"<a href=\"http://creativecommons.org/\">CreativeCommons.org</a> for more information.</p></body></html>",
			
			header + "Others are free to: " +
			"<ul><li>copy, distribute, display and perform the work;</li>" +
			"<li>make derivative works;</li><li>make commercial use of the work</li></ul>" +
			"As long as they:<ul><li>Give the original author credit.</li>" +
			"<li>Make clear the original license terms.</li></ul><p>" +
			"<a href=\"http://creativecommons.org/licenses/by/2.5/\">More information about " +
			"Creative Commons Attribution...</a></p></body></html>",

			header + "Others are free to: <ul><li>copy, distribute, display and perform the work;</li>" +
			"<li>make commercial use of the work</li></ul>As long as they:<ul><li>Give the original author credit.</li>" +
			"<li>Make clear the original license terms.</li><li>Do not alter, transform, or build upon this work.</li></ul>" +
			"<p><a href=\"http://creativecommons.org/licenses/by-nd/2.5/\">More information about Creative Commons " +
			"Attribution-NoDerivs...</a></p></body></html>",
			
			header + "Others are free to: <ul><li>copy, distribute, display and perform the work;</li>" +
			"<li>make derivative works;</li></ul>As long as they:<ul><li>Give the original author " +
			"credit.</li><li>Do not use this work for commercial purposes.</li><li>Make clear the original " +
			"license terms.</li></ul><p><a href=\"http://creativecommons.org/licenses/by-nc/2.5/\">More " +
			"information about Creative Commons Attribution-NonCommercial...</a></p></body></html>",
						
			header + "Others are free to: <ul><li>copy, distribute, display and perform the work;</li>" +
			"</ul>As long as they:<ul><li>Give the original author credit.</li><li>Do not use the work for " +
			"commercial purposes.</li><li>Make clear the original license terms.</li><li>Do not alter, transform, " +
			"or build upon this work.</li></ul><p><a href=\"http://creativecommons.org/licenses/by-nc-nd/2.5/\">" +
			"More information about Creative Commons Attribution-NonCommercial-NoDerivs...</a></p></body></html>",
		
			header + "Others are free to: <ul><li>copy, distribute, display and perform the work;</li>" +
			"<li>make derivative works;</li></ul>As long as they:<ul><li>Give the original author credit.</li>" +
			"<li>Do not use this work for commercial purposes.</li><li>Share alike &#151; if they alter, " +
			"transform, or build upon this work they must distribute the resulting work under a license " +
			"identical to this one.<li>Make clear the original license terms.</li></ul><p>" +
			"<a href=\"http://creativecommons.org/licenses/by-nc-sa/2.5/\">More information about " +
			"Creative Commons Attribution-NonCommercial-ShareAlike...</a></p></body></html>",
			
			header + "Others are free to: <ul><li>copy, distribute, display and perform the work;</li>" +
			"<li>make derivative works;</li><li>make commercial use of this work;</li></ul>" +
			"As long as they:<ul><li>Give the original author credit.</li><li>Share alike &#151; if they " +
			"alter, transform, or build upon this work they must distribute the resulting work under a " +
			"license identical to this one.<li>Make clear the original license terms.</li></ul><p>" +
			"<a href=\"http://creativecommons.org/licenses/by-sa/2.5/\">More information about " +
			"Creative Commons Attribution-ShareAlike...</a></p></body></html>",
			
			header + "<p>By placing a work in the public domain you are disclaiming all copyright to " +
			"the work for the benefit of the public at large.</p>" +
			"<p>Once placed in the public domain, the work may be freely reproduced, distributed, " +
			"transmitted, used, modified, built upon, or otherwise exploited by anyone for any purpose, " +
			"commercial or non-commercial, and in any way, including by methods that have not yet been " +
			"invented or conceived.</p><p>" +
			"<a href=\"http://creativecommons.org/licenses/publicdomain/\">More " +
			"information about Public Domain...</a></p></body></html>"};
	
	/**
	 * The page name and title are the same string.
	 */
	protected ChooseRightsPage(Contribution contribution) {
		super("Select License");
		this.setTitle("Select License");
		this.setDescription("Select the license for these works.");
		this.contribution = contribution;
	}
	
	public void createControl(Composite parent) {
		try {
			Label label;
			GridData data;
			
			this.composite = new Composite(parent, SWT.NONE);
			this.composite.setLayout(new GridLayout(1, false));
			
			/*
			 * Create the license selection.
			 */
			label = new Label(this.composite, SWT.NONE);
			label.setText("License Rights:");
			label.setToolTipText("Choose the rights you wish all works to have.");
			
			data = new GridData(GridData.FILL_HORIZONTAL);
			label.setLayoutData(data);
			
			// READ_ONLY limits the user to the listed entries, so getSelectionIndex always yields
			// a valid description index once something is selected. Each add passes an explicit
			// position equal to its description index.
			this.licenseSelection = new Combo(this.composite, SWT.READ_ONLY);
			this.licenseSelection.add("Traditional Copyright (All rights reserved)", 0);
			this.licenseSelection.add("Creative Commons Attribution", 1);
			this.licenseSelection.add("Creative Commons Attribution - No Derivative Works", 2);
			this.licenseSelection.add("Creative Commons Attribution - Noncommerical", 3);
			this.licenseSelection.add("Creative Commons Attribution - " +
					"Noncommercial/No Derivative Works", 4);
			this.licenseSelection.add("Creative Commons Attribution - " +
					"Noncommercial/Share Alike", 5);
			this.licenseSelection.add("Creative Commons Attribution - Share Alike", 6);
			this.licenseSelection.add("Public Domain", 7);			
			// Preselects the contribution's current license number. The same number later picks
			// the browser's first description.
			this.licenseSelection.select(this.contribution.getLicense());
			this.licenseSelection.setToolTipText("Choose the rights you wish all " +
					"works to have.");

			data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL |
					GridData.GRAB_HORIZONTAL);
			this.licenseSelection.setLayoutData(data);
			// Attaches a pop-up menu with no items in place of the combo's default context menu.
			this.licenseSelection.setMenu(new Menu(licenseSelection));
			// The listener reads the selection index twice: once to show the matching description
			// and once to store it as the license. For example, choosing "Public Domain" shows
			// licenseDescriptions[7] and sets the license to 7.
			this.licenseSelection.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					licenseDescriptionBrowser.setText(licenseDescriptions[
					    licenseSelection.getSelectionIndex()]);
					contribution.setLicense(licenseSelection.getSelectionIndex());
				}
			});
			
            // Sets the visible item count to the item count (8), so the whole list drops down
            // without scrolling.
            this.licenseSelection.setVisibleItemCount(this.licenseSelection.getItemCount());
            // Selecting programmatically does not fire SWT selection events, so this call restores
            // the preselection without running the listener.
            this.licenseSelection.select(this.contribution.getLicense());

	        // The traverse listener acts only when the mrj.version system property is set.
	        this.licenseSelection.addTraverseListener(new TraverseListener() {
	           /*
	            * On Mac OS X Java (mrj.version set) the tab key is kept in the combo box
	            * instead of moving on.
	        	*/
	           public void keyTraversed(TraverseEvent e) {
	              if (System.getProperty("mrj.version") != null)
	              {
		             if (e.keyCode == SWT.TAB) {
		                // Setting doit to false cancels the tab traversal, and setFocus puts focus
		                // back on the combo.
		                e.doit = false;
		                licenseSelection.setFocus();
		             }
	              }
	           }
	        });			
			
			/*
			 * Create a help message.
			 */
			label = new Label(this.composite, SWT.NONE);
			label.setText("Please select, from the list above, which " +
					"license you would like to assign to this contribution.");
			
			data = new GridData(GridData.FILL_HORIZONTAL);
			label.setLayoutData(data);
	        
			// The composite is laid out and packed before setControl registers it as the page's
			// control.
			this.composite.layout();
			this.composite.pack();
			this.setControl(this.composite);
			
		} catch(Throwable t) {
            // Any failure in building the page is logged under the tag "PeerPage". If it happens
            // before setControl, the page is left with no control.
            Log.err("PeerPage", t);
		}
	}
	
	/*
	 * The license description browser is created the first time the page is shown.
	 */
	public void setVisible(boolean visible) {
		// Runs only on the first time the page is shown. Later calls, and calls that hide the
		// page, skip straight to the superclass.
		if (visible && !alreadyDisplayed) {
		    this.alreadyDisplayed = true;
		    
		    // The browser is added after the help label, so it appears at the bottom. FILL_BOTH,
		    // together with the grab flags set below, lets it take up all the remaining space.
		    this.licenseDescriptionBrowser = new Browser(this.composite, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = true;
			licenseDescriptionBrowser.setLayoutData(data);
			// Shows the description for whatever license the contribution holds at the moment the
			// page is first shown.
			licenseDescriptionBrowser.setText(
			     this.licenseDescriptions[this.contribution.getLicense()]);
		    // The composite must be laid out again for the newly added browser to get a size and
		    // position.
		    this.composite.layout(true);		    
		}
		// Called on every show and hide, after any lazy creation, so the browser already exists
		// when the page becomes visible.
		super.setVisible(visible);
	}
		
	/**
	 * Always true, so this page never disables the wizard's Next or Finish buttons.
	 */
	public boolean isPageComplete() {
		return true;
	}
}
