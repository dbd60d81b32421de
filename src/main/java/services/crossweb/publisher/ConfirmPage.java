package services.crossweb.publisher;

import com.outhink.uploader.ContributionFile;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This is the page where the user approves the upload of the contribution.
 */
public class ConfirmPage extends PublishWizardPage {
	Contribution contribution;
	
	Composite parent;
	ScrolledComposite scroll;
	Composite panel;
	
	public static final long kilobyte = 1024L;
	/**
	 * Each unit is 1024 times the one before: 1024, 1048576 and 1073741824 bytes.
	 */
	public static final long megabyte = kilobyte*kilobyte;
	public static final long gigabyte = kilobyte*kilobyte*kilobyte;
	
	/*
	 * Short license labels, indexed by license number.
	 */
	public static final String[] licenses = {
		"Traditional Copyright (All rights reserved)",
		"CC - Attribution",
		"CC - Attribution - No Derivative Works",
		"CC - Attribution - Noncommerical",
		"CC - Attribution - Noncommercial/No Derivative Works",
		"CC - Attribution - Noncommercial/Share Alike",
		"CC - Attribution - Share Alike", 
		"Public Domain"
	};	
	
	/**
	 * Constructor.
	 * @param properties
	 * @param contribution
	 */
	protected ConfirmPage(Properties properties, Contribution contribution) {
		super("confirm");
		// Labels come from the given properties
		this.setTitle(properties.getProperty("confirm.title"));
		this.setDescription(properties.getProperty("confirm.description"));
		this.contribution = contribution;
	}
	
	/*
	 * Do basic setup of the page.
	 */
	public void createControl(Composite parent) {
		this.parent = new Composite(parent, SWT.NONE);
		this.parent.setLayout(new FillLayout());
		this.setControl(this.parent);
	}

	/*
	 * Create the panel to display the content.
	 */
	public void onEnter() {
		/*
		 * If we have an existing panel then get rid of it.
		 */
		if (this.scroll != null) {
			// The panel is disposed before the scroll that holds it so each visit rebuilds the
			// list from the current files.
			this.panel.dispose();
			this.scroll.dispose();
		}
		
		/*
		 * Create a scrollable.
		 */
		this.scroll = new ScrolledComposite(this.parent, SWT.BORDER | SWT.V_SCROLL);
		this.scroll.setExpandHorizontal(true);
		this.scroll.setExpandVertical(true);
		
		/*
		 * Create the panel.  and put the panel in the scrolled composite.
		 */
		this.panel = new Composite(this.scroll, SWT.NONE);
		
		/*
		 * Setup the panel.  Three columns.
		 */
		GridLayout grid = new GridLayout(3, false);
		grid.horizontalSpacing = 20;
		panel.setLayout(grid);
		
		/*
		 * Setup the headers.
		 */
	    Label namelbl = new Label(this.panel, SWT.NONE);
	    namelbl.setText("FILENAME");
	    Label sizelbl = new Label(this.panel, SWT.NONE);
	    sizelbl.setText("SIZE");
	    Label licenselbl = new Label(this.panel, SWT.NONE);
	    licenselbl.setText("LICENSE");
	    
	    Label label = new Label(this.panel, SWT.HORIZONTAL | SWT.SEPARATOR);
	    GridData labeldata = new GridData(GridData.FILL_HORIZONTAL);
	    labeldata.grabExcessHorizontalSpace = true;
	    labeldata.horizontalSpan = 3;
	    label.setLayoutData(labeldata);

	    ArrayList files = contribution.getMetafile().getFiles();
	    for (int i = 0; i < files.size(); i++) {
	    	ContributionFile cf = (ContributionFile) files.get(i);
	    	
	    	System.out.println("Confirm File: " + cf.getFilename());
	    	
	    	/*
	    	 * Setup names, size, and license.
	    	 */
	    	Label nameLabel = new Label(this.panel, SWT.NONE);
	        nameLabel.setText(cf.getFilename());
	        
	        Label sizeLabel = new Label(this.panel, SWT.NONE);
	        // The size is held as a float, so very large byte counts are stored approximately.
	        float size = cf.getSize();
	        
	        /*
	         * Display in most space efficient manner.
	         */
	        String text;
	        // Values are truncated rather than rounded, and the comparison is strictly greater:
	        // exactly 1024 bytes shows as "1024 Bytes" and 1536 bytes as "1 KB".
	        if (size > gigabyte) {
	        	text = ((int) (size/gigabyte)) + " GB";
	        } else if (size > megabyte) {
	        	text = ((int) (size/megabyte)) + " MB";
	        } else if (size > kilobyte) {
	        	text = ((int) (size/kilobyte)) + " KB";
	        } else {
	        	text = ((int) size) + " Bytes";
	        }
	        sizeLabel.setText(text);
	        
	        Label licenseLabel = new Label(this.panel, SWT.NONE);
	        licenseLabel.setText(licenses[this.contribution.getLicense()]);
	    }

	    /*
	     * Now put into expandable holder.
	     */
		this.scroll.setContent(this.panel);
		this.panel.pack();
		this.panel.layout();
	    // The minimum size makes the scrolled composite show a vertical scroll bar when the panel
	    // is taller than the view.
	    this.scroll.setMinSize(this.panel.getSize());
	    this.scroll.layout();
	    this.parent.layout();
	    
	    // The shell is laid out again so the newly built scroll area is sized inside the wizard.
	    this.parent.getShell().layout();
	}
	
	/**
	 * Returns the next page.
	 */
	public IWizardPage getNextPage() {
		return super.getNextPage();
	}
}
