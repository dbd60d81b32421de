/*
 * Shows the details of a Channel inside a Group as label/value pairs: name, owner, created and
 * modified dates, licence and visibility. The constructor builds the captions and empty value
 * labels once. Each setGroup call then fills the values and rebuilds the visibility control. The
 * owner gets Public/Private radio buttons that write back to the channel; other users get
 * read-only text. getLicense turns the channel's numeric "license" metadata into a display name.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Person;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import services.spinTo.Channel;

public class GroupDetails
{
    Channel space;
    Group panel;
    Label groupName;
    Label groupOwner;
    Label groupCreationDate;
    Label groupAccessedDate;
    Label groupLicense;
    /**
     * Holds the "Visibility: " caption. setGroup places displayAccess next to the caption as the
     * second column.
     */
    Composite groupAccessPanel;
    /**
     * Rebuilt on every setGroup call; it holds either a read-only label or the two radio buttons.
     */
    Composite displayAccess;

    public GroupDetails(Group panel)
    {
        this.panel = panel;
        panel.setText("Media Box Details");
        // The group's two equal-width columns lay the six cells out in three rows: Name|Owner,
        // Created|Modified, License|Visibility.
        GridLayout gl = new GridLayout(2, true);
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        panel.setLayout(gl);


        // Each cell is its own two-column composite holding a caption and a value label. Value
        // labels stay empty until setGroup runs.
        Composite composite = new Composite(panel, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);
        Label label = new Label(composite, SWT.NONE);
        label.setText("Name: ");
        groupName = new Label(composite, SWT.NONE);
        groupName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));


        composite = new Composite(panel, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
        layout = new GridLayout(2, false);
        composite.setLayout(layout);
        label = new Label(composite, SWT.NONE);
        label.setText("Owner: ");
        groupOwner = new Label(composite, SWT.NONE);
        groupOwner.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));


        composite = new Composite(panel, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
        layout = new GridLayout(2, false);
        composite.setLayout(layout);
        label = new Label(composite, SWT.NONE);
        label.setText("Created: ");
        groupCreationDate = new Label(composite, SWT.NONE);
        groupCreationDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));


        composite = new Composite(panel, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
        layout = new GridLayout(2, false);
        composite.setLayout(layout);
        label = new Label(composite, SWT.NONE);
        label.setText("Modified: ");
        groupAccessedDate = new Label(composite, SWT.NONE);
        groupAccessedDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));


        composite = new Composite(panel, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
        layout = new GridLayout(2, false);
        composite.setLayout(layout);
        label = new Label(composite, SWT.NONE);
        label.setText("License: ");
        groupLicense = new Label(composite, SWT.NONE);
        groupLicense.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));


        groupAccessPanel = new Composite(panel, SWT.NONE);
        groupAccessPanel.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
        layout = new GridLayout(2, false);
        groupAccessPanel.setLayout(layout);
        label = new Label(groupAccessPanel, SWT.NONE);
        label.setText("Visibility: ");
    }

    /**
     * Precondition: space and its owner must be non-null, because their names are read without
     * checks. The field is assigned first, because getLicense reads this.space rather than the
     * argument.
     */
    public void setGroup(final Channel space)
    {

        this.space = space;
        groupName.setText(space.getName());
        groupOwner.setText(space.getOwner().getName());
        groupCreationDate.setText(Crossweb.dateFormat.format(space.getCreationDate()));
        groupAccessedDate.setText(Crossweb.dateFormat.format(space.getLastModifiedDate()));
        groupLicense.setText(getLicense());
        // Disposing the previous visibility composite stops repeated setGroup calls from stacking
        // controls inside groupAccessPanel.
        if(displayAccess != null && !displayAccess.isDisposed()) displayAccess.dispose();
        displayAccess = new Composite(groupAccessPanel, SWT.NONE);
        GridLayout gl = new GridLayout(2, true);
        gl.verticalSpacing = 0;
        gl.marginHeight = 0;
        displayAccess.setLayout(gl);
        // Only the owner may change the visibility; everyone else just sees it
        if(space.getOwner() != Person.getCurrentPerson())
        {
            Label visibilityLabel = new Label(displayAccess,SWT.NONE);
            GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);
            // The span of 2 lets the read-only text fill both columns of displayAccess.
            data.horizontalSpan=2;
            visibilityLabel.setLayoutData(data);
            visibilityLabel.setText(space.isPublic()?"Public":"Private");
        }
        else
        {
            Button publicButton = new Button(displayAccess, SWT.RADIO);
            publicButton.setText("Public");
            publicButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    try
                    {
                        // The guard means setPublic(true) is called only when the channel is
                        // currently private.
                        if( !space.isPublic() )
                        {
                            space.setPublic(true);
                        }
                    }
                    catch(ModifyMetaDataException e1)
                    {
                        // A failed metadata change is only logged; the exception is not passed on.
                        Log.err("GroupDetails:setGroup:publicButtonPressed",e1);
                    }
                }
            });
            Button privateButton = new Button(displayAccess, SWT.RADIO);
            privateButton.setText("Private");
            privateButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    try
                    {
                        // The guard means setPublic(false) is called only when the channel is
                        // currently public.
                        if( space.isPublic() )
                        {
                            space.setPublic(false);
                        }
                    }
                    catch(ModifyMetaDataException e1)
                    {
                        Log.err("GroupDetails:setGroup:publicButtonPressed",e1);
                    }
                }
            });
            // The initial radio state is set from the channel's current visibility. In SWT,
            // setSelection does not fire the selection listeners, so no write-back happens here.
            if( space.isPublic() )
            {
                publicButton.setSelection(true);
            }
            else
            {
                privateButton.setSelection(true);
            }
        }
        // Relayouts the whole group, including the new displayAccess composite, which would
        // otherwise not be sized.
        panel.layout(true, true);
    }

    private String getLicense()
    {
        try
        {
            String licenseStr = space.findMetaDataResource().getMetaData().getString("license");
            int license = 0;
            if(licenseStr != null && licenseStr.length()>0)
            {
                license = Integer.parseInt(licenseStr);
            }
            switch(license)
            {
                case 0:
                {
                    return "Traditional Copyright";
                }
                case 1:
                {
                    return "Attribution";
                }
                case 2:
                {
                    return "No Derivative Works";
                }
                case 3:
                {
                    return "No Commercial Use";
                }
                case 4:
                {
                    return "No Commercial Use or Derivatives";
                }
                case 5:
                {
                    return "No Commercial Use and Share Alike";
                }
                case 6:
                {
                    return "Share Alike";
                }
                case 7:
                {
                    return "Public Domain";
                }
            }
        }
        catch(Throwable e)
        {
            return "Traditional Copyright";
        }
        return "Traditional Copyright";
    }
}
