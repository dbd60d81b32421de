/*
 * Builds and owns a channel-setup form inside a tab folder: an icon, a title over a separator
 * image, a wrapped description, name and description text fields, a public checkbox and an
 * auto-sync checkbox each followed by a link, and a Cancel/Finish/Continue row in the bottom-right
 * corner. The constructor only stores references and installs the FormLayout, and create() must
 * run before any other method, since clear(), updateDisplay() and every getter use widgets built
 * there. Cancel and Finish call the CreateChannelPanel directly, while Continue moves the folder
 * to tab 1. The entered values are read back through the getters.
 */
package services.crossweb;

import com.outhink.spin.api.common.TDProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

import services.crossweb.util.FontProperty;

public class GroupSetupPage extends Composite {
    Composite parent;
    FormLayout layout = new FormLayout();
    TabFolder folder;
    Text descriptionfield;
    Text namefield;
    Button publicCheckbox;
    Link publicQuestion;
    Button syncCheckbox;
    Link syncQuestion;
    /**
     * Receives cancel() and finish() from the button row, and Continue reaches ccp.cmp through it.
     */
    CreateChannelPanel ccp;
    /**
     * Starts at 0 and is what getLicense() returns; no method in this class assigns it.
     */
    int license = 0;
    Button cancelButton;
    Button finishButton;
    Button continueButton;
    Composite buttonRow;
    MainWindow window;
    /**
     * Alias for this page, used inside the anonymous listeners to reach the shell and to re-run
     * the layout.
     */
    Composite form = this;
    
    /**
     * Only records the collaborators; no child widgets exist until create() runs, so calling a
     * getter or clear() before then throws a NullPointerException.
     */
    public GroupSetupPage(Composite parent, TabFolder folder, MainWindow window, CreateChannelPanel ccp)
    {
        super (parent, SWT.NONE);
        this.parent = parent;
        this.ccp = ccp;
        this.setLayout(this.layout);
        this.window = window;
        this.folder = folder;
    }
    
    public void create()
    {
        // Topic and description fonts and colours come from font properties looked up by this
        // class plus a key suffix; the labels, fields and buttons below use a fixed Arial 12
        // instead.
        FontProperty topicFontProperty = Crossweb.getFontProperty(this.getClass(), ".topic.font");
        FontProperty descriptionFontProperty = Crossweb.getFontProperty(this.getClass(), ".description.font");
        Crossweb.getFontProperty(this.getClass(), ".form.field.font");
        Crossweb.getFontProperty(this.getClass(), ".form.button.font"); 
                
        // The icon is loaded from a classpath resource resolved relative to this class's package
        // and is drawn at the canvas origin on every paint event.
        Image setupIcon = new Image(getDisplay(), this.getClass().getResourceAsStream("images/createChannel/setupIcon.gif"));
        Canvas setupIconCanvas = new Canvas(this, SWT.NONE);
        setupIconCanvas.addPaintListener(new PaintListener()
                {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(setupIcon, 0, 0);
            }
                });
        
        // this is how we want to lay the icon out
        FormData setupIconCanvasFormData = new FormData();
        setupIconCanvasFormData.top = new FormAttachment(0, 20);
        setupIconCanvasFormData.left = new FormAttachment(0, 35);
        // Sizing the canvas to the image's own width and height makes it exactly as large as the
        // picture it paints; without this the canvas would get a size unrelated to the image.
        setupIconCanvasFormData.width = setupIcon.getImageData().width;
        setupIconCanvasFormData.height = setupIcon.getImageData().height;
        setupIconCanvas.setLayoutData(setupIconCanvasFormData);
        
        Image topicSeparator = new Image(getDisplay(), this.getClass().getResourceAsStream("images/topicSeparator.gif"));
        Canvas topicSeparatorCanvas = new Canvas(this, SWT.NONE);
        topicSeparatorCanvas.addPaintListener(new PaintListener()
                {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(topicSeparator, 0, 0);
            }
                });
        FormData topicSeparatorCanvasFormData = new FormData();
        // The separator starts at the icon's right edge, 40 pixels down, and stretches to 35
        // pixels short of the right edge; only its height comes from the image, so an image
        // narrower than that span leaves the rest of the canvas blank.
        topicSeparatorCanvasFormData.top = new FormAttachment(0, 40);
        topicSeparatorCanvasFormData.left = new FormAttachment(setupIconCanvas, 0);
        topicSeparatorCanvasFormData.right = new FormAttachment(100, -35);
        topicSeparatorCanvasFormData.height = topicSeparator.getImageData().height;
        topicSeparatorCanvas.setLayoutData(topicSeparatorCanvasFormData);
        
        String topicText = Crossweb.getProperty("createChannel.setup.topic.text");
        Label topic = new Label(this, SWT.SHADOW_OUT);
        topic.setFont(topicFontProperty.getFont(this.getDisplay()));
        topic.setForeground(topicFontProperty.getColor(this.getDisplay()));
        topic.setText(topicText);
        FormData topicFormData = new FormData();
        // An offset of -1 against the separator's top puts the title's baseline area just above
        // the line, 25 pixels right of the icon.
        topicFormData.bottom = new FormAttachment(topicSeparatorCanvas, -1);
        topicFormData.left = new FormAttachment(setupIconCanvas, 25);
        topic.setLayoutData(topicFormData);
        
        String descriptionText = Crossweb.getProperty("createChannel.setup.description.text");
        Label description = new Label(this, SWT.WRAP);
        description.setFont(descriptionFontProperty.getFont(this.getDisplay()));
        description.setForeground(descriptionFontProperty.getColor(this.getDisplay()));
        description.setText(descriptionText);
        FormData descriptionFormData = new FormData();
        // The description sits 10 pixels below the separator; its left and right attachments fix
        // its width, which is what lets SWT.WRAP break the text into lines.
        descriptionFormData.top = new FormAttachment(topicSeparatorCanvas, 10);
        descriptionFormData.left = new FormAttachment(setupIconCanvas, 25);
        descriptionFormData.right = new FormAttachment(100, -35);
        description.setLayoutData(descriptionFormData);
        
        Label nameLabel = new Label(this, SWT.SHADOW_OUT);
        nameLabel.setText("Name: ");
        nameLabel.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        FormData nameLabelFormData = new FormData();
        // Label and field share one top attachment, so they line up on one row; the label's
        // 35-pixel left margin matches the icon's.
        nameLabelFormData.top = new FormAttachment(description, 15);
        nameLabelFormData.left = new FormAttachment(0, 35);
        nameLabel.setLayoutData(nameLabelFormData);
        
        namefield = new Text(this, SWT.BORDER);
        namefield.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        // A non-empty name enables Finish and Continue, bolds Continue and makes it the shell's
        // default button, so Enter advances. Clearing the name reverses this. The listener runs on
        // setText too, so clear() also disables the buttons. Both branches make a new Font on
        // every keystroke and dispose the one it replaces.
        namefield.addModifyListener(new ModifyListener()
                {
            public void modifyText(ModifyEvent e)
            {
                if (namefield.getText().length() > 0)
                {
                    finishButton.setEnabled(true);
                    continueButton.setEnabled(true);
                    Font shown = continueButton.getFont();
                    continueButton.setFont(new Font(buttonRow.getDisplay(), "Arial", 12, SWT.BOLD));
                    shown.dispose();
                    form.getShell().setDefaultButton(continueButton);
                    continueButton.pack();
                    form.layout(true);
                }
                else{
                    Font shown = continueButton.getFont();
                    continueButton.setFont(new Font(buttonRow.getDisplay(), "Arial", 12, SWT.NORMAL));
                    shown.dispose();
                    form.getShell().setDefaultButton(null);
                    finishButton.setEnabled(false);
                    continueButton.setEnabled(false);
                }
            }
                });
        FormData nameFieldFormData = new FormData();
        nameFieldFormData.top = new FormAttachment(description, 15);
        // The field starts 5 pixels after the label and stretches to the right margin, so it gets
        // whatever width the label leaves.
        nameFieldFormData.left = new FormAttachment(nameLabel, 5);
        nameFieldFormData.right = new FormAttachment(100, -35);
        namefield.setLayoutData(nameFieldFormData);
        
        Label descriptionLabel = new Label(this, SWT.SHADOW_OUT);
        descriptionLabel.setText("Description: ");
        descriptionLabel.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        FormData descriptionLabelFormData = new FormData();
        // Each row attaches to the widget above, making a vertical chain: a description that wraps
        // to more lines pushes every later row down.
        descriptionLabelFormData.top = new FormAttachment(nameLabel, 10);
        descriptionLabelFormData.left = new FormAttachment(0, 35);
        descriptionLabel.setLayoutData(descriptionLabelFormData);
        
        // The multi-line text fills a bordered wrapper through FillLayout, so the FormData goes on
        // the wrapper and the text box stays 75 pixels high whatever its content.
        Composite descriptionFieldWrapper = new Composite(this, SWT.BORDER);
        descriptionFieldWrapper.setLayout(new FillLayout());
        descriptionfield = new Text(descriptionFieldWrapper, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.LEFT);
        descriptionfield.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        FormData descriptionFieldFormData = new FormData();
        descriptionFieldFormData.top = new FormAttachment(descriptionLabel, 5);
        descriptionFieldFormData.left = new FormAttachment(0, 35);
        descriptionFieldFormData.right = new FormAttachment(100, -35);
        descriptionFieldFormData.height = 75;
        descriptionFieldWrapper.setLayoutData(descriptionFieldFormData);
        
        publicCheckbox = new Button(this, SWT.CHECK);
        publicCheckbox.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        FormData publicCheckboxFormData = new FormData();
        publicCheckboxFormData.top = new FormAttachment(descriptionFieldWrapper, 10);
        publicCheckboxFormData.left = new FormAttachment(0, 35);
        publicCheckbox.setLayoutData(publicCheckboxFormData);
        publicQuestion = new Link(this, SWT.SHADOW_OUT);
        publicQuestion.setText(Crossweb.getProperty("createChannel.setup.public.whatis"));
        publicQuestion.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        // A Link puts the chosen anchor's href in SelectionEvent.text, or its text when no href is
        // given, and Program.launch hands that string to the operating system's associated
        // program.
        publicQuestion.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent s)
            {
                Program.launch(s.text);
            }
                });
        FormData publicQuestionFormData = new FormData();
        publicQuestionFormData.top = new FormAttachment(descriptionFieldWrapper, 10);
        publicQuestionFormData.left = new FormAttachment(publicCheckbox, 5);
        publicQuestion.setLayoutData(publicQuestionFormData);
        
        syncCheckbox = new Button(this, SWT.CHECK);
        syncCheckbox.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        
        TDProperties tdprops = TDProperties.getInstance();
        // The sync box starts checked only when the space.autosync preference is true; otherwise
        // it keeps a new checkbox's unchecked state.
        if (tdprops.getBooleanProperty("space.autosync"))
            syncCheckbox.setSelection(true);
        
        FormData syncCheckboxFormData = new FormData();
        // The sync row hangs 10 pixels under the public link rather than under the public
        // checkbox.
        syncCheckboxFormData.top = new FormAttachment(publicQuestion, 10);
        syncCheckboxFormData.left = new FormAttachment(0, 35);
        syncCheckbox.setLayoutData(syncCheckboxFormData);
        syncQuestion = new Link(this, SWT.SHADOW_OUT);
        syncQuestion.setText(Crossweb.getProperty("createChannel.setup.sync.text"));
        syncQuestion.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        syncQuestion.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent s)
            {
                Program.launch(s.text);
            }
                });
        FormData syncQuestionFormData = new FormData();
        syncQuestionFormData.top = new FormAttachment(publicQuestion, 10);
        syncQuestionFormData.left = new FormAttachment(syncCheckbox, 5);
        syncQuestion.setLayoutData(syncQuestionFormData);
        
        // The button row is built after the name field's listener is registered, and that listener
        // uses finishButton, continueButton and buttonRow, so no text may be set in the name field
        // before this call.
        createButtonRow();
        
        // Lays out all children from the FormData set above, then puts focus in the name field so
        // typing starts there.
        layout();
        
        namefield.setFocus();
    }
    
    /**
     * Makes Continue the shell's default button again (the shell keeps one default for all its
     * contents) and returns focus to the name field.
     */
    void updateDisplay()
    {
        this.form.getShell().setDefaultButton(continueButton);
        this.namefield.setFocus();
    }
    
    void createButtonRow()
    {
        this.buttonRow = new Composite (this, SWT.NONE);
        // Three equal-width columns with zero margins give the buttons identical widths, and
        // FILL_BOTH lets each fill its cell. The row has only bottom and right attachments, so it
        // takes its preferred width and sits 20 pixels up and 35 pixels in from the bottom-right
        // corner.
        GridLayout gl = new GridLayout(3, true);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        this.buttonRow.setLayout(gl);
        FormData rowData = new FormData();
        rowData.bottom = new FormAttachment(100, -20);
        rowData.right = new FormAttachment(100, -35);
        this.buttonRow.setLayoutData(rowData);
        
        cancelButton = new Button(buttonRow, SWT.PUSH);
        cancelButton.setFont(new Font(this.buttonRow.getDisplay(), "Arial", 12, SWT.NORMAL));
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                ccp.cancel();
            }
                });
        GridData cancelGD = new GridData(GridData.FILL_BOTH);
        cancelButton.setLayoutData(cancelGD);
        
        finishButton = new Button(buttonRow, SWT.PUSH);
        finishButton.setFont(new Font(this.buttonRow.getDisplay(), "Arial", 12, SWT.NORMAL));
        finishButton.setText("Finish");
        // Starts disabled to match the empty name field.
        finishButton.setEnabled(false);
        finishButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                ccp.finish();
            }
                });
        GridData finishGD = new GridData(GridData.FILL_BOTH);
        finishButton.setLayoutData(finishGD);
        
        continueButton = new Button(buttonRow, SWT.PUSH);
        continueButton.setFont(new Font(this.buttonRow.getDisplay(), "Arial", 12, SWT.NORMAL));
        continueButton.setText("Continue");
        continueButton.setEnabled(false);
        continueButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                // Switches the folder to the tab at index 1 and asks ccp.cmp to refresh; the name
                // needs no check here, because this button is enabled only while the name is
                // non-empty.
                folder.setSelection(1);
                ccp.cmp.updateDisplay();
            }
                });
        GridData continueGD = new GridData(GridData.FILL_BOTH);
        continueButton.setLayoutData(continueGD);
    }
    
    /**
     * Resets the form for reuse. Public is forced off, whereas sync is reloaded from the
     * preference, which may have changed since create().
     */
    public void clear()
    {
        this.namefield.setText("");
        this.descriptionfield.setText("");
        this.publicCheckbox.setSelection(false);
        
        TDProperties tdprops = TDProperties.getInstance();
        syncCheckbox.setSelection(tdprops.getBooleanProperty("space.autosync")); //set to user pref.
    }
    
    /**
     * Each getter reads the live widget state, so it must be called on the UI thread, as SWT
     * widget access requires.
     */
    public String getName()
    {
        return this.namefield.getText();
    }
    
    public String getDescription()
    {
        return this.descriptionfield.getText();
    }
    
    public boolean isPublic()
    {
        return this.publicCheckbox.getSelection();
    }
    
    public int getLicense()
    {
        return this.license;
    }
    
    public boolean getAutoSync()
    {
        return this.syncCheckbox.getSelection();
    }
}
