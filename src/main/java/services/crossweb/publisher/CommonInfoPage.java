package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;
import com.outhink.uploader.ContributionIdentifier;
import com.outhink.uploader.InvalidContributionIdentifierException;
import com.outhink.uploader.MetadataCollection;
import com.outhink.uploader.MetadataNodeException;
import com.outhink.uploader.UploadProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This page shows the fields of the given common block and is used to populate the global
 * information about the contribution.
 */
public class CommonInfoPage extends PublishWizardPage implements ModifyListener {

	Element common;
	ArrayList requiredFields = new ArrayList();
	String mediatype;
	HashMap fields = new HashMap();
    boolean dataUpdated = false;
    UploadProvider provider = null; 
	
	/**
	 * Constructor
	 * @param provider
	 * @param contribution
	 * @param common
	 */
	public CommonInfoPage(UploadProvider provider, Contribution contribution, Element common) {
		super("common");
		this.setTitle("Common Information");
		this.setDescription("Enter information about the work.");
		this.common = common;
		this.contribution = contribution;
		this.provider = provider;
	}

	/**
	 * Add the provided fields
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite container;
		NodeList nodelist;
		FormData formdata;
		ArrayList taborder = new ArrayList();
		Label required;
		GridData layoutdata;
		
		/*
		 * Basic layout.
		 */
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		
		/*
		 * Get all the common information fields and display.
		 */
		nodelist = this.common.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++) {
			if (nodelist.item(i) instanceof Element) {
				Element element = (Element) nodelist.item(i);
				
				// A field counts as required only when its required attribute is "true" and its
				// type is not "none", case-insensitively; a missing attribute yields an empty
				// string and is not required.
				if (element.getAttribute("required").equalsIgnoreCase("true") && 
				   !element.getAttribute("type").equalsIgnoreCase("none")) {
					this.requiredFields.add(element.getNodeName());
				}
				
				try {
					// The page is passed as the modify listener so every edit sets dataUpdated and
					// refreshes the buttons.
					formdata = this.createFormField(container, element, this);
					this.fields.put(element.getNodeName(), formdata);
					taborder.add(formdata.getControl());
				} catch(UnknownFormTypeException e) {
					Log.err("CommonInfoPage", e.getMessage());
				}
			}
		}
		
		/**
		 * This is to make the TAB key behave as desired.
		 */
		Control[] controls = new Control[taborder.size()];
		taborder.toArray(controls);
		// The tab list holds only the form controls in document order, so TAB skips labels and the
		// legend.
		container.setTabList(controls);
		
		/*
		 * Legend for the required fields.
		 */
		required = new Label(container, SWT.NONE);
		required.setText("* Required Field");
		
		layoutdata = new GridData();
		layoutdata.verticalAlignment = GridData.VERTICAL_ALIGN_END;
		layoutdata.horizontalSpan = 2;
		required.setLayoutData(layoutdata);
		
		container.layout();
		this.setControl(container);
	}
	
	/*
	 * Only can proceed if all required fields are complete.
	 */
	public boolean canFlipToNextPage() {
		for (int i = 0; i < this.requiredFields.size(); i++) {
			String name;
			FormData fd;
			
			try {
			    /*
			     * Get the data.
			     */
				name = (String) this.requiredFields.get(i);
				// Field values are checked by type: single fields need a non-empty string and
				// multiple fields a non-empty list.
				fd = (FormData) this.fields.get(name);
				if (fd instanceof FormDataSingle) {
					if (fd.getData() == null || ((String) fd.getData()).length() <= 0) {
						return false;
					}
				} else {
					if (fd.getData() == null || ((ArrayList) fd.getData()).size() <= 0) {
						return false;
					}	
				}
			} catch(Throwable t) {

			}
		}
		
		return true;
	}
	
	/*
	 * This is where we determine where to next go whether to go to the MediaFormatPage or
	 * MediaDetailsPage depending on the mediatype.
	 */
	public IWizardPage getNextPage() {
		try {
            
			IWizardPage returnpage = null;
			
			/*
			 * Only when this page is showing, save the data and determine the type of next page to display.
			 */
			if (isCurrentPage()) {
				String identifiertitle = "";
				String identifiercreator = "";
				MetadataCollection metadata;
				
				/*
				 * Read the selected media type.
				 */
				mediatype = (String) ((FormData) this.fields.get("mediatype")).getData();
				metadata = this.contribution.getMetadata();
				
				/*
				 * Add here any static information you want set for all uploads.
				 */
				try {
					metadata.setValue("collection", this.provider.getId());
					metadata.setValue("uploader", this.contribution.credentials.getUsername());
					metadata.setValue("adder", this.contribution.credentials.getUsername());
					metadata.setValue("licenseurl", this.contribution.getLicenseURL());
				} catch(MetadataNodeException e) {
					Log.err("CommonInfoPage:settingData", "Problems setting static data: " +
					    e.getMessage());	
				}
				
				/*
				 * Go through all the fields and set the value.
				 */
				for (String name : (Set<String>) this.fields.keySet()) {
					FormData fd = (FormData) this.fields.get(name);
					if (name.equalsIgnoreCase("mediatype")) {
						/*
						 * Set to the value of the name attribute for this type.
						 */
						String key = (String) fd.getData();
						// The metadata gets the name attribute of the chosen media type element,
						// not the key the user selected.
						metadata.setValue(name, ((Element) ((PublishWizard) this.getWizard()).getMediaTypes().
								get(key)).getAttribute("name"));
					} else {
						try {
							if (fd instanceof FormDataMultiple) {
								ArrayList list = (ArrayList) fd.getData();
								if (list.size() > 0) {
								    metadata.setMultiValue(name, list);
								}
								Log.dev("CommonInfoPage", "Set multiple values for: " + name);
							} else if (fd instanceof FormDataSingle) {
                                String val = (String) fd.getData();
								// An empty single value is not written, so any earlier value for
								// that name stays in the metadata.
								if (val.length() > 0) {
                                   metadata.setValue(name, val);
								}
								if (name.equalsIgnoreCase("title")) {
									identifiertitle = (String) fd.getData();
								}
								if (name.equalsIgnoreCase("creator")) {
									identifiercreator = (String) fd.getData();
								}
								Log.dev("CommonInfoPage", "Set " + name + " = " + fd.getData());
							}
						} catch(Exception e) {
							Log.err("CommonInfoPage:settingData", "Problems setting data for " +
							    name + ": " + e.getMessage());
						}
					}
				}
				
				/*
				 * Set media type in contribution.
				 */
				this.contribution.setMediaType(mediatype);
				
                /*
                 * Time to set the identifier since the user has changed data that the identifier
                 * datanode would include.
                 */
                if (dataUpdated) {
                    try {
                         // Concatenating two strings never gives null, so the check below always
                         // passes.
                         String identifier =identifiercreator + identifiertitle;
                         if (identifier != null) {
                             
                             /*
                              * Make sure it is not too small or too long.
                              */
                             if (identifier.length() < 5) {
                                 // Short values are padded: "abc" becomes "abc" + "abc" + "000" =
                                 // "abcabc000".
                                 identifier += identifier + "000";
                             } else if (identifier.length() > 97) {
                                 identifier = identifier.substring(0, 97);
                             }
                             this.contribution.setContributionIdentifier(new ContributionIdentifier(identifier));
                             
                             /*
                              * Check the identifier for duplicates with ourmedia.
                              */
                             if( this.provider.getId().equalsIgnoreCase("ourmedia")) {
                                 CommunicationDialog dialog = new CommunicationDialog(this.getWizard().getContainer().getShell());
                                 // open() runs the duplicate check on the UI thread, so the wizard
                                 // is blocked until the check returns.
                                 dialog.open();
                             }
                             // The flag is cleared only after a successful identifier update, so a
                             // failed one is retried the next time the user moves on.
                             dataUpdated = false;
                         }
                    } catch(InvalidContributionIdentifierException ie) {
                        Log.err("CommonInfoPage:getNextPage", ie);
                    }
                }
                
                
                metadata.setLicenseURL(this.contribution.getLicenseURL());
                
				/*
				 * Go the appropriate page.
				 */
				if (!mediatype.equalsIgnoreCase("other")
				&& !this.provider.getId().equalsIgnoreCase("blip")) {
					returnpage = (MediaDetailsPage) this.getWizard().getPage("mediadetails");
					
					/*
					 * Allow page to prepare.
					 */
					if (this.isCurrentPage()) {
						((MediaDetailsPage) returnpage).onEnter();
					}
				} else {
					returnpage = (MediaFormatPage) this.getWizard().getPage("mediaformat");
					
					/*
					 * Allow page to prepare.
					 */
					if (this.isCurrentPage()) {
						((MediaFormatPage) returnpage).onEnter();
					}
				}
				
				return returnpage;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return super.getNextPage();
	}
	
    /**
     * Dialog shown while the contribution identifier is checked for duplicates
     * with the provider.
     */
    class CommunicationDialog extends Dialog {
        public CommunicationDialog(Shell parent) {
            super(parent);
        }
    
        /**
         * Open the dialog
         */
        public void open() {
            final Shell parent = getParent(); 
            Shell shell = new Shell(parent, SWT.BORDER | SWT.CLOSE | 
                    SWT.TITLE | SWT.APPLICATION_MODAL);
            shell.setText("Checking Ourmedia identifier");
            
            
            Composite comp = new Composite(shell, SWT.NONE);
            GridLayout gridlayout = new GridLayout(1, false);
            gridlayout.marginWidth = 10;
            gridlayout.marginHeight = 15;
            comp.setLayout(gridlayout);
            
            
            final Label label = new Label(comp, SWT.CENTER | SWT.VERTICAL);
            label.setText("Checking for unique identifier. Please Wait...");
            GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER |
                    GridData.VERTICAL_ALIGN_BEGINNING);
            label.setLayoutData(data);
            
            
            comp.pack();
            comp.layout();
            shell.pack();
            shell.layout();
            
            // Centres the dialog on the parent: a 600-wide parent and a 200-wide dialog give an x
            // offset of 200.
            int x = (parent.getSize().x - shell.getSize().x) / 2;
            int y = (parent.getSize().y - shell.getSize().y) / 2;
            
            shell.setLocation(parent.getLocation().x + x, parent.getLocation().y + y);
            
            /*
             * Show the dialog while the identifier is checked.
             */
            shell.open();
            try {
                CommonInfoPage.this.contribution.getContributionIdentifier().checkDuplicateIdentifier(CommonInfoPage.this.provider, true);    
                // The shell closes only on success; on failure it stays open with the error text
                // until the user closes it.
                shell.close();
            } catch(Exception e) {
                Log.err("CommonInfoPage:checkingidentifier", e);
                label.setText("Problems checking identifier: " + e.getMessage());
                comp.update();
            }
        }
    }    
	
	/**
	 * The user has made a change, so mark the data as updated and refresh the Next/Finish buttons.
	 */
	public void modifyText(ModifyEvent evt) {
		try {
		    // Any edit marks the data as changed so that getNextPage rebuilds the identifier.
		    this.dataUpdated = true;
		    this.getWizard().getContainer().updateButtons();
		} catch(Throwable t) {

		}
	}
	
	/**
	 * Return the media type that the user picked.
	 */
	public String getMediaType() {
		return this.mediatype;
	}
}
