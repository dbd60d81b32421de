package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Person;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import services.spinTo.Annotation;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.FileInfo;

/**
 * The create-channel wizard: a TabFolder whose tab 0 is the GroupSetupPage (name, description,
 * public, auto-sync) and tab 1 the ChooseMediaPage (files, their details and comments). While it
 * is shown the menu is in "create channel" mode; leaving the page ends that mode.
 */
public class CreateChannelPanel implements ContentPanel
{
    Composite parent;
    StackLayout mainPanelLayout;
    Composite panel;
    TabFolder folder;
    GroupSetupPage setup;
    ChooseMediaPage cmp;
    MainWindow window;
    /**
     * Guards window.createChannel so that it is called once on entering and once on leaving,
     * however often display() runs.
     */
    boolean creating = false;

    public CreateChannelPanel(MainWindow window)
    {
        this.window = window;
    }

    public void createContent(Composite parent)
    {
        this.parent = parent;
        mainPanelLayout = (StackLayout) parent.getLayout();
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new FormLayout());

        folder = new TabFolder(panel, SWT.TOP);
        folder.setFont(new Font(panel.getDisplay(), "Arial", 14, SWT.NONE));
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 5);
        fd.left = new FormAttachment(0, 5);
        fd.right = new FormAttachment(100, -5);
        fd.bottom = new FormAttachment(100, -5);
        folder.setLayoutData(fd);

        // The order of tab creation fixes the indices: 0 is setup, 1 is files. The listener below
        // and the Back button rely on this.
        setup = new GroupSetupPage(folder, folder, window, this);
        setup.create();
        TabItem setupItem = new TabItem(folder, SWT.NONE);
        setupItem.setText("Setup");
        setupItem.setControl(setup);

        cmp = new ChooseMediaPage(folder, folder, window, this);
        cmp.create();
        TabItem mediaItem = new TabItem(folder, SWT.NONE);
        mediaItem.setText("Files");
        mediaItem.setControl(cmp);

        folder.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Refreshes the page being shown, e.g. Finish follows the name typed on the setup
                // page.
                if (folder.getSelectionIndex() == 1)
                    cmp.updateDisplay();
                else
                    setup.updateDisplay();
            }
        });
    }

    public void display(Object object)
    {
        // Every visit starts from an empty wizard on tab 0.
        clear();
        mainPanelLayout.topControl = panel;
        parent.layout();
        if (!creating)
        {
            creating = true;
            window.createChannel(true);
        }
        setup.updateDisplay();
    }

    public void hide()
    {
        // The wizard's buttons must not answer Enter on other pages.
        panel.getShell().setDefaultButton(null);
        if (creating)
        {
            creating = false;
            window.createChannel(false);
        }
    }

    /**
     * Creates the channel, its files and one Annotation per file comment, then shows the channel.
     */
    public void finish()
    {
        try
        {
            // The channel is created first, because each file and comment is attached to it.
            final Channel channel = Channel.createNew(setup.getName(), setup.getDescription(), setup.isPublic(), setup.getLicense(), setup.getAutoSync());
            Person person = Person.getCurrentPerson();
            FileInfo[] files = cmp.getFiles();
            for (int i = 0; i < files.length; i++)
            {
                ChannelFile file = ChannelFile.createNew(channel, person, files[i]);
                // File comments are Strings and become one Annotation each on that file.
                Iterator comments = files[i].getComments().iterator();
                while (comments.hasNext())
                    Annotation.createNew(file, (String) comments.next(), person);
            }
            // Cleared only on success. After an error the entries stay, so the user can try again.
            clear();
            // The menu tree makes the channel's item from the events of the creation, which it
            // handles later on this thread, so the channel is shown after them.
            panel.getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    window.setChannel(channel);
                }
            });
        }
        catch (Exception e)
        {
            Log.err("CreateChannelPanel:finish", e);
            MessageDialog.openError(panel.getShell(), "Create Group", "The group could not be created: " + e.getMessage());
        }
    }

    /**
     * Drops everything entered and goes back to the Get Started page.
     */
    public void cancel()
    {
        clear();
        window.setMainPanel(MainWindow.GET_STARTED);
    }

    void clear()
    {
        setup.clear();
        cmp.clear();
        folder.setSelection(0);
    }
}
