/*
 * Builds the Settings tab for a group inside a TabFolder: a heading, description, owner link, name
 * and description fields, public and auto-sync checkboxes, and a copy button beside a web link to
 * the group. Each control is placed by a FormLayout attachment to the control above it, so the
 * order of construction sets the vertical order on screen. The constructor only builds widgets;
 * setChannel then loads a Channel's values into them, and the focus and selection listeners write
 * the user's edits back to that same Channel. Because the edit listeners read the channel field,
 * setChannel must run before the user can edit the tab.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;

import java.io.UnsupportedEncodingException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import services.spinTo.Channel;

public class GroupViewSetup
{

   /**
    * Root of the tab; every control is a child of it, and it becomes the tab item's control at the
    * end of the constructor.
    */
   Composite panel;
   FormLayout layout = new FormLayout();

   /**
    * Null until setChannel; all edit listeners read and write this object.
    */
   Channel channel;
   TabFolder folder;

   Text descriptionfield;
   Text namefield;

   Button publicCheckbox;

   Link publicQuestion;

   Button autosyncCheckbox;

   Link owner;

   Button copyGroupURL;
   Link groupURL;

   MainWindow window;

   /**
    * The tab item is created first and bound to panel only after every child is built, then panel
    * is laid out once.
    */
   public GroupViewSetup(TabFolder folder, MainWindow window)
   {
      TabItem setupTab = new TabItem(folder, SWT.NONE);
      setupTab.setText("Settings");
      panel = new Composite(folder, SWT.NONE);
      panel.setLayout(new FormLayout());

      this.window = window;
      this.folder = folder;

      Label topic = new Label(panel, SWT.SHADOW_OUT);
      topic.setText(Crossweb.getProperty("channel.view.setup.topic.text"));
      topic.setFont(new Font(topic.getDisplay(), "Arial", 16, SWT.BOLD));
      FormData topicFormData = new FormData();
      // Offsets are pixels from the panel's top and left edges, so the heading sits 10 px in from
      // the corner.
      topicFormData.top = new FormAttachment(0, 10);
      topicFormData.left = new FormAttachment(0, 10);

      topic.setLayoutData(topicFormData);

      Label description = new Label(panel, SWT.WRAP | SWT.SHADOW_OUT);
      description.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      description.setText(Crossweb.getProperty("channel.view.setup.description.text"));
      FormData descriptionFormData = new FormData();
      descriptionFormData.top = new FormAttachment(topic, 10);
      descriptionFormData.left = new FormAttachment(0, 20);
      // Pinning both the left and right edges gives the wrapping label a fixed width, 20 px in
      // from each side, so SWT.WRAP can break its lines.
      descriptionFormData.right = new FormAttachment(100, -20);
      description.setLayoutData(descriptionFormData);

      // set up information about our owner
      owner = new Link(panel, SWT.NONE);
      owner.setText("Owner: ");
      owner.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NORMAL));
      owner.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            // For a Link, event.text is the href of the clicked anchor, which setChannel sets to
            // the owner's ID, so this opens the contacts property value followed by that ID.
            Program.launch(Crossweb.getProperty("contacts") + event.text);
         }
      });

      FormData ownerFormData = new FormData();
      ownerFormData.top = new FormAttachment(description, 10);
      ownerFormData.left = new FormAttachment(0, 20);
      owner.setLayoutData(ownerFormData);

      // name label and field

      Label nameLabel = new Label(panel, SWT.SHADOW_OUT);
      nameLabel.setText("Name:");
      nameLabel.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));

      FormData nameLabelFormData = new FormData();
      nameLabelFormData.top = new FormAttachment(owner, 10);
      nameLabelFormData.left = new FormAttachment(0, 20);

      nameLabel.setLayoutData(nameLabelFormData);

      namefield = new Text(panel, SWT.SINGLE | SWT.BORDER);
      // Placeholder shown until setChannel replaces it with the channel name.
      namefield.setText("-");
      namefield.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      namefield.addFocusListener(new FocusAdapter()
      {
         public void focusLost(FocusEvent e)
         {
            System.out.println("Name Field lost focus...");
            // The comparison ignores case, so renaming Team to team is not saved; setName runs
            // only when the text differs in more than letter case.
            if (!channel.getName().equalsIgnoreCase(namefield.getText()))
            {
               System.out.println("Name change...saving data");
               channel.setName(namefield.getText());
            }
         }
      });

      FormData nameFieldFormData = new FormData();
      // The field starts 2 px higher than its label (8 against 10) and runs from the label's right
      // edge to 20 px from the panel's right edge.
      nameFieldFormData.top = new FormAttachment(owner, 8);
      nameFieldFormData.left = new FormAttachment(nameLabel, 3);
      nameFieldFormData.right = new FormAttachment(100, -20);

      namefield.setLayoutData(nameFieldFormData);

      // description label and field
      Label descriptionLabel = new Label(panel, SWT.SHADOW_OUT);
      descriptionLabel.setText("Description:");
      descriptionLabel.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      FormData descriptionLabelFormData = new FormData();
      descriptionLabelFormData.top = new FormAttachment(nameLabel, 7);
      descriptionLabelFormData.left = new FormAttachment(0, 20);

      descriptionLabel.setLayoutData(descriptionLabelFormData);

      Composite composite = new Composite(panel, SWT.BORDER);
      // FillLayout makes the multi-line text fill this bordered box, whose height is fixed at 75
      // px by the form data below.
      composite.setLayout(new FillLayout());

      descriptionfield = new Text(composite, SWT.WRAP | SWT.MULTI | SWT.BORDER);
      descriptionfield.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      descriptionfield.addFocusListener(new FocusAdapter()
      {
         public void focusLost(FocusEvent e)
         {
            System.out.println("Name Field lost focus...");
            // As with the name field, a change that differs only in letter case is not written to
            // the channel.
            if (!channel.getDescription().equalsIgnoreCase(descriptionfield.getText()))
            {
               System.out.println("Name change...saving data");
               channel.setDescription(descriptionfield.getText());
            }
         }
      });

      FormData descriptionFieldFormData = new FormData();
      descriptionFieldFormData.top = new FormAttachment(descriptionLabel, 0);
      descriptionFieldFormData.left = new FormAttachment(0, 20);
      descriptionFieldFormData.right = new FormAttachment(100, -20);
      descriptionFieldFormData.height = 75;

      composite.setLayoutData(descriptionFieldFormData);

      // checkbox for making the group public
      publicCheckbox = new Button(panel, SWT.CHECK);
      publicCheckbox.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      publicCheckbox.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            try
            {
               // setPublic is called only when the checkbox and the channel disagree; if it throws
               // ModifyMetaDataException the error is logged and the checkbox stays as the user
               // left it.
               if (channel.isPublic() && !publicCheckbox.getSelection())
               {
                  channel.setPublic(false);
               }
               else if (!channel.isPublic() && publicCheckbox.getSelection())
               {
                  channel.setPublic(true);
               }
            }
            catch (ModifyMetaDataException e)
            {
               Log.err("GroupViewSetup:publicCheckboxSelected", e);
            }
         }
      });

      FormData publicCheckboxFormData = new FormData();
      publicCheckboxFormData.top = new FormAttachment(composite, 10);
      publicCheckboxFormData.left = new FormAttachment(0, 20);

      publicCheckbox.setLayoutData(publicCheckboxFormData);

      publicQuestion = new Link(panel, SWT.SHADOW_OUT);
      // Clicking any anchor in this property text opens that anchor's href with the system's
      // default handler.
      publicQuestion.setText(Crossweb.getProperty("createChannel.setup.public.whatis"));
      publicQuestion.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      publicQuestion.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            Program.launch(event.text);
         }
      });

      FormData publicQuestionFormData = new FormData();
      // These links sit 3 px lower than the checkbox beside them (13 against 10).
      publicQuestionFormData.top = new FormAttachment(composite, 13);
      publicQuestionFormData.left = new FormAttachment(publicCheckbox, 5);
      publicQuestionFormData.right = new FormAttachment(100, -20);
      publicQuestion.setLayoutData(publicQuestionFormData);

      // checkbox for making sure that the group remains synced

      autosyncCheckbox = new Button(panel, SWT.CHECK);
      autosyncCheckbox.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      autosyncCheckbox.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            // Same disagreement check as the public checkbox, so setPersistent runs only on a real
            // change.
            if (channel.isPersistent() && !autosyncCheckbox.getSelection())
            {
               channel.setPersistent(false);
            }
            else if (!channel.isPersistent() && autosyncCheckbox.getSelection())
            {
               channel.setPersistent(true);
            }
         }
      });

      FormData autosyncCheckboxFormData = new FormData();
      autosyncCheckboxFormData.top = new FormAttachment(publicCheckbox, 10);
      autosyncCheckboxFormData.left = new FormAttachment(0, 20);
      autosyncCheckbox.setLayoutData(autosyncCheckboxFormData);

      Link autosyncQuestion = new Link(panel, SWT.SHADOW_OUT);
      autosyncQuestion.setText(Crossweb.getProperty("createChannel.setup.sync.text"));
      autosyncQuestion.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      autosyncQuestion.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            Program.launch(event.text);
         }
      });

      FormData autosyncQuestionFormData = new FormData();
      autosyncQuestionFormData.top = new FormAttachment(publicCheckbox, 13);
      autosyncQuestionFormData.left = new FormAttachment(autosyncCheckbox, 5);
      autosyncQuestionFormData.right = new FormAttachment(100, -20);
      autosyncQuestion.setLayoutData(autosyncQuestionFormData);

      // Copy group URL for others to share
      copyGroupURL = new Button(panel, SWT.PUSH);
      copyGroupURL.setText("COPY");
      copyGroupURL.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      copyGroupURL.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            try
            {
               Clipboard clipboard = new Clipboard(panel.getDisplay());
               // Puts the group URL on the system clipboard as plain text; if building the URL
               // throws UnsupportedEncodingException, it is logged and the clipboard is left as it
               // was.
               clipboard.setContents(new Object[] { Channel.getURL(channel) }, new Transfer[] { TextTransfer.getInstance() });
            }
            catch (UnsupportedEncodingException e)
            {
               Log.err("GroupViewSetup:copyButtonPressed", e);
            }
         }
      });

      FormData copyGroupURLFormData = new FormData();
      copyGroupURLFormData.top = new FormAttachment(autosyncCheckbox, 10);
      copyGroupURLFormData.left = new FormAttachment(0, 20);
      copyGroupURL.setLayoutData(copyGroupURLFormData);

      groupURL = new Link(panel, SWT.NONE);
      groupURL.setFont(new Font(topic.getDisplay(), "Arial", 12, SWT.NORMAL));
      groupURL.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            // The href set by setChannel is the group URL itself, so a click opens it in the
            // default handler.
            Program.launch(event.text);
         }
      });

      FormData groupURLFormData = new FormData();
      groupURLFormData.top = new FormAttachment(autosyncCheckbox, 13);
      groupURLFormData.left = new FormAttachment(copyGroupURL, 5);
      groupURLFormData.right = new FormAttachment(100, -20);
      groupURL.setLayoutData(groupURLFormData);

      namefield.pack();

      setupTab.setControl(panel);

      // Lays out panel once all children exist; the true flag discards cached sizes.
      panel.layout(true);
   }

   /**
    * Loads a channel into the tab and makes it the target of all later edits. Programmatic
    * setSelection sends no selection event and setText moves no focus, so filling the controls
    * here writes nothing back to the channel.
    */
   public void setChannel(Channel channel)
   {
      this.channel = channel;

      // The href carries the owner's ID and the visible text is the owner's email; the owner
      // link's listener reads that ID back from event.text.
      owner.setText("Owner: " + "<a href=\"" + channel.getOwner().getID() + "\">" + channel.getOwner().getEmail() + "</a>");

      namefield.setText(channel.getName());

      descriptionfield.setText(channel.getDescription());

      // Checkbox states mirror the channel flags, so the listeners' disagreement checks see the
      // user's first click as a change.
      if (channel.isPublic())
         publicCheckbox.setSelection(true);
      else
         publicCheckbox.setSelection(false);

      if (channel.isPersistent())
         autosyncCheckbox.setSelection(true);
      else
         autosyncCheckbox.setSelection(false);

      try
      {
         // The visible name goes through linkText, so a group named R&D shows its ampersand
         // instead of having it taken as a mnemonic; if the URL cannot be built the link keeps its
         // previous text.
         groupURL.setText("<a href=\"" + Channel.getURL(channel) + "\"> " + "Web link to - \"" + linkText(channel.getName()) + "\"</a>");
      }
      catch (UnsupportedEncodingException e)
      {
         Log.err("setChannel:groupURL", e);
      }

      // Lay out again because the owner and link texts have changed length.
      panel.layout(true);
   }

   /**
    * The text as it shows inside a link: '&' is doubled, and a '<' before '/' is followed by a
    * mnemonic '&', so the text cannot end the link early.
    */
   private static String linkText(String text)
   {
      // Example: R&D becomes R&&D, and x</a>y becomes x<&/a>y, so the name cannot close the
      // anchor.
      return text.replace("&", "&&").replace("</", "<&/");
   }
}
