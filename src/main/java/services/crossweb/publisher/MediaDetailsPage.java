/*
 * Builds a tabbed form for the contribution's media type from an XML description and copies the
 * entered values into the contribution's metadata. mediaTypes maps each media type to an Element;
 * each of its group children becomes a tab, and each element inside a group becomes a field made
 * by createFormField. onEnter rebuilds the tabs only when the media type differs from the last one
 * it built, so values survive a return to this page. The fields and requiredFields collections
 * filled during that build drive canFlipToNextPage and getNextPage, and getNextPage calls onEnter
 * on the mediaformat page before returning it.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;
import com.outhink.uploader.MetadataCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaDetailsPage extends PublishWizardPage implements ModifyListener
{
	/**
	 * Media type string to the Element that describes its groups and fields.
	 */
	HashMap mediaTypes;
	Element media;
	/**
	 * Starts empty so the first onEnter with a non-empty media type builds the tabs.
	 */
	String lastMediaType = "";
	TabFolder tabs;
	/**
	 * Node names of fields that must have a value before Next is enabled.
	 */
	ArrayList requiredFields = new ArrayList();
	/**
	 * Node name to the FormData returned by createFormField; getNextPage copies these values.
	 */
	HashMap fields = new HashMap();
	
	protected MediaDetailsPage(Contribution contribution, HashMap mediaTypes) 
	{
		super("mediadetails");
		this.setTitle ("Additional Details");
		this.setDescription ("Please fill out as much detail as you can.");
		this.contribution = contribution;
		this.mediaTypes = mediaTypes;
	}

	public void createControl(Composite parent) 
	{		
		tabs = new TabFolder (parent, SWT.TOP | SWT.BORDER);		
		// The folder stays empty until onEnter builds the tabs.
		this.setControl (tabs);
	}
	
	public void onEnter()
	{
		try
		{
			// The comparison ignores case, so "Video" after "video" keeps the existing tabs and
			// their values.
			if (!lastMediaType.equalsIgnoreCase (this.contribution.getMediaType()))
			{
				TabItem[] items = tabs.getItems();
				
				// Old tabs are disposed and both collections cleared, so no widget or required
				// name from the previous media type stays in use.
				for (int x = 0; x < items.length; x++)
					items[x].dispose();
				
				requiredFields.clear();
				fields.clear();
							
				lastMediaType = this.contribution.getMediaType();
				System.out.println ("MediaType: " + contribution.getMediaType());
				// A type with no entry gives null here, and the exception from the next step is
				// printed by the catch at the end.
				media = (Element)mediaTypes.get (this.contribution.getMediaType());
	
				Composite formPlaceholder;
				
				NodeList groups = media.getChildNodes();
				
				//Build out all the groups.
				for (int x = 0; x < groups.getLength(); x++)
				{
					// Whitespace text and other non-element nodes are skipped; only elements named
					// group, in any case, become tabs.
					if (groups.item(x) instanceof Element)
					{
						Element group = (Element) groups.item(x);
						if (group.getNodeName().equalsIgnoreCase("group"))
						{
							boolean isThereRequiredOne = false;
							
							TabItem item = new TabItem (tabs, SWT.NONE);
							item.setText (group.getAttribute ("name"));

							final ScrolledComposite scroll = new ScrolledComposite (tabs, SWT.BORDER | SWT.V_SCROLL);
							scroll.setLayout (new GridLayout ());
							scroll.setExpandHorizontal (true);
							scroll.setExpandVertical (true);
							scroll.setLayoutData (new GridData (GridData.FILL_BOTH));
					    
							formPlaceholder =  new Composite (scroll, SWT.NONE);
							// Two columns per row; the required-field note below spans both.
							formPlaceholder.setLayout (new GridLayout (2, false));
							formPlaceholder.setLayoutData(new GridData (GridData.FILL_BOTH));
								    
							//Build out the fields of the group.
							NodeList fields = group.getChildNodes();
							for (int y = 0; y < fields.getLength(); y++)
							{
								if (fields.item(y) instanceof Element)
								{
									Element field = (Element) fields.item(y);
									// A field counts as required when required="true" and its type
									// is not "none".
									if (field.getAttribute ("required").equalsIgnoreCase ("true") &&
										!field.getAttribute ("type").equalsIgnoreCase ("none"))
									{
										requiredFields.add (field.getNodeName());
										isThereRequiredOne = true;
									}
									
									try
									{
										// Node names are keys, so a name repeated in another group
										// replaces the earlier entry.
										this.fields.put (field.getNodeName(), createFormField (formPlaceholder, field, this));
									}
									catch (UnknownFormTypeException e)
									{
										Log.err ("CommonInfoPage", e.getMessage());
										// A field whose type cannot be built is logged and taken
										// out of the required list, which removes its first
										// occurrence.
										requiredFields.remove (field.getNodeName());
									}
								}

							}
							
							if (isThereRequiredOne)
							{
								Label required = new Label (formPlaceholder, SWT.NONE);
								required.setText ("* Required Field");
								GridData data = new GridData (GridData.VERTICAL_ALIGN_END);
								data.horizontalSpan = 2;
								required.setLayoutData (data);
							}
	
							formPlaceholder.pack();
							formPlaceholder.layout();
							
							// The minimum size is the packed form size, so the scroll bar appears
							// when the tab area is smaller than the form.
							scroll.setMinSize (formPlaceholder.getSize());
							scroll.pack();
							scroll.layout();
							
							scroll.setContent (formPlaceholder);
							item.setControl (scroll);
						}
					}
				}
			}
			// Built while the page is hidden, the shown tab got no size; it is laid out once the page is shown.
			tabs.getDisplay().asyncExec (new Runnable()
			{
				public void run()
				{
					// Sizes the selected tab's control to the folder's client area.
					tabs.getItem (tabs.getSelectionIndex()).getControl().setBounds (tabs.getClientArea());
				}
			});
		} 
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}	
	
	public boolean canFlipToNextPage()
	{		
		// With no required fields this returns true at once.
		for (int x = 0; x < requiredFields.size(); x++)
		{
			String name = (String) requiredFields.get (x);
			FormData data = (FormData)fields.get (name);
			if (data instanceof FormDataSingle)
			{
				// A single-value field needs a non-empty string.
				if (data.getData() == null || ((String)data.getData()).length() <= 0)
					return false;
			}
			else
			{
				// A multi-value field needs a non-empty list.
				if (data.getData() == null || ((ArrayList)data.getData()).size() <= 0)
					return false;
			}
		}	
		
		return true;
	}

	public void modifyText(ModifyEvent e) 
	{
		try
		{
			// Fields created with this page as listener refresh the wizard buttons on every edit;
			// any exception, such as when no container is attached yet, is ignored.
			this.getWizard().getContainer().updateButtons();
		}
		catch (Throwable t)
		{}
	}
	
	public IWizardPage getNextPage()
	{	
		// Values are copied only while this page is the one shown.
		if (this.isCurrentPage())
		{
			MetadataCollection data = this.contribution.getMetadata();
			Iterator it = this.fields.keySet().iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				FormData dataContainer = (FormData) fields.get (name);
				
				try
				{
					if (dataContainer instanceof FormDataMultiple)
					{
						ArrayList entities = (ArrayList)dataContainer.getData();					
						// Empty lists are not written, so the metadata keeps any earlier value for
						// that name.
						if (entities.size() > 0)
							data.setMultiValue (name, entities);
							
						Log.dev ("CommonInfoPage", "Set multiple values for: " + name);
					}
					else if (dataContainer instanceof FormDataSingle)
					{					
						String value = (String)dataContainer.getData();
						// Empty strings are not written either.
						if (value.length() > 0)
							data.setValue (name, value);
						
						Log.dev ("CommonInfoPage", "Set " + name + " = " + dataContainer.getData());
					}
				}
				catch (Exception e)
				{	
					Log.err ("CommonInfoPage:settingData", "Problems setting data for " + name + ": " + e.getMessage());
				}				
			}
	
			// The mediaformat page is prepared with onEnter before it is returned, so it is built
			// from the metadata just set.
			MediaFormatPage page =(MediaFormatPage) this.getWizard().getPage ("mediaformat");
			if (this.isCurrentPage())
				page.onEnter();
	
			return page;
		}
		else
			return super.getNextPage();
	}
}
