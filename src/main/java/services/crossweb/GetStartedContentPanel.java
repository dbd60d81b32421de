package services.crossweb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import services.crossweb.util.FontProperty;

/**
 * Builds the "get started" page: three stacked sections (get, share, publish media), each an icon,
 * a separator, a topic label, a wrapped description and a push button with an accent image. The
 * page is one child of a StackLayout parent and is shown by making it the top control.
 */
public class GetStartedContentPanel implements ContentPanel
{
    Composite parent;
    StackLayout mainPanelLayout;
    Label getMediaTopic, getMediaDescription;
    Button getMediaButton;
    Label publishMediaTopic, publishMediaDescription;
    Button publishMediaButton;
    Label shareMediaTopic, shareMediaDescription;
    Button shareMediaButton;
    Image oldImage;
    Composite panel;
    MainWindow window;

    public GetStartedContentPanel(MainWindow window)
    {
        this.window = window;
    }

    public void createContent(Composite parent)
    {
        // The parent must already use a StackLayout, or this cast throws ClassCastException;
        // display() depends on that layout to bring this page to the front.
        mainPanelLayout = (StackLayout) parent.getLayout();
        this.parent = parent;
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new FormLayout());

        FontProperty topicFontProperty = Crossweb.getFontProperty(this.getClass(), ".topic.font");
        FontProperty descriptionFontProperty = Crossweb.getFontProperty(this.getClass(), ".description.font");
        FontProperty buttonFontProperty = Crossweb.getFontProperty(this.getClass(), ".button.font");

        // The icon images are created here and referenced from paint listeners, so they must stay
        // undisposed as long as the canvases can repaint. None of the images in this method is
        // ever disposed.
        Image mediaIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/getMedia/topicIcon.gif"));
        Canvas canvas = new Canvas(panel, SWT.NONE);
        // A Canvas has no preferred size from its image, so the FormData below sets width and
        // height from the image data explicitly.
        canvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(mediaIcon, 0, 0);
            }
        });

        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 20);
        fd.left = new FormAttachment(0, 35);
        fd.width = mediaIcon.getImageData().width;
        fd.height = mediaIcon.getImageData().height;
        canvas.setLayoutData(fd);


        Image separatorIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/topicSeparator.gif"));
        Canvas canvas3 = new Canvas(panel, SWT.NONE);
        canvas3.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(separatorIcon, 0, 0);
            }
        });

        final FormData canvas3FD = new FormData();
        // The separator sits 20 pixels below the icon's top (40 against 20), so it lines up with
        // the middle of the icon.
        canvas3FD.top = new FormAttachment(0, 40);
        // Attaching to the canvas with offset 0 places the separator flush against the icon's
        // right edge.
        canvas3FD.left = new FormAttachment(canvas, 0);
        canvas3FD.width = separatorIcon.getImageData().width;
        canvas3FD.height = separatorIcon.getImageData().height;
        canvas3.setLayoutData(canvas3FD);

        String mediaTopic = Crossweb.getProperty("getStarted.getMedia.topic.text");
        getMediaTopic = new Label(panel, SWT.NO_BACKGROUND | SWT.SHADOW_OUT);
        getMediaTopic.setFont(topicFontProperty.getFont(panel.getDisplay()));
        getMediaTopic.setForeground(topicFontProperty.getColor(panel.getDisplay()));

        getMediaTopic.setText(mediaTopic);
        fd = new FormData();
        // The topic label is anchored by its bottom, 1 pixel above the separator, so it sits on
        // the line whatever the topic font's height.
        fd.bottom = new FormAttachment(canvas3, -1);
        fd.left = new FormAttachment(canvas, 25);

        getMediaTopic.setLayoutData(fd);

        String mediaDescription = Crossweb.getProperty("getStarted.getMedia.description.text");
        getMediaDescription = new Label(panel, SWT.WRAP);
        getMediaDescription.setFont(descriptionFontProperty.getFont(panel.getDisplay()));
        getMediaDescription.setForeground(descriptionFontProperty.getColor(panel.getDisplay()));

        getMediaDescription.setText(mediaDescription);
        fd = new FormData();
        fd.top = new FormAttachment(canvas3, 10);
        fd.left = new FormAttachment(canvas, 25);
        // A fixed width is needed for SWT.WRAP to break lines; without it the label takes its
        // single-line width and runs off the page.
        fd.width = 453;

        getMediaDescription.setLayoutData(fd);

        getMediaButton = new Button(panel, SWT.PUSH);


        getMediaButton.setImage(new Image(panel.getDisplay(), getClass().getResourceAsStream("images/getMediaIcon.gif")));
        getMediaButton.setText(Crossweb.getProperty("getStarted.getMedia.button.text"));
        getMediaButton.setFont(buttonFontProperty.getFont(panel.getDisplay()));
        getMediaButton.setForeground(buttonFontProperty.getColor(panel.getDisplay()));

        getMediaButton.addSelectionListener(
                new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        // The selection handlers switch pages by the main window's panel ids.
                        window.setMainPanel(MainWindow.CONTENT);
                    }
                }
        );


        fd = new FormData();
        fd.top = new FormAttachment(getMediaDescription, 15);
        // The right edge of every button is pinned at 587 pixels from the panel's left, so all
        // three buttons line up on the right whatever their text.
        fd.right = new FormAttachment(0, 587);
        fd.width = 170;
        fd.height = 33;
        getMediaButton.setLayoutData(fd);

        Image buttonAccentIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/getStarted/buttonAccent.gif"));
        Canvas canvas2 = new Canvas(panel, SWT.NONE);
        canvas2.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(buttonAccentIcon, 0, 0);
            }
        });

        fd = new FormData();
        fd.top = new FormAttachment(getMediaDescription, 15);
        // The accent image is drawn flush against the button's left edge (offset -1), at the same
        // top, so it reads as part of the button.
        fd.right = new FormAttachment(getMediaButton, -1);
        fd.width = buttonAccentIcon.getImageData().width;
        fd.height = buttonAccentIcon.getImageData().height;

        canvas2.setLayoutData(fd);

        Image shareIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/channels/topicIcon.gif"));
        Canvas canvas4 = new Canvas(panel, SWT.NONE);
        canvas4.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(shareIcon, 0, 0);
            }
        });

        final FormData canvas4FD = new FormData();
        // Each later section is placed relative to the previous section's button, so the sections
        // stack top to bottom. Reordering sections means re-pointing these attachments. The
        // offsets 25 and 45 repeat the 20-pixel drop between icon and separator from the first
        // section.
        canvas4FD.top = new FormAttachment(getMediaButton, 25);
        canvas4FD.left = new FormAttachment(0, 35);
        canvas4FD.width = shareIcon.getImageData().width;
        canvas4FD.height = shareIcon.getImageData().height;
        canvas4.setLayoutData(canvas4FD);

        Canvas canvas5 = new Canvas(panel, SWT.NONE);
        canvas5.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(separatorIcon, 0, 0);
            }
        });

        fd = new FormData();
        fd.top = new FormAttachment(getMediaButton, 45);
        fd.left = new FormAttachment(canvas4, 0);
        fd.width = separatorIcon.getImageData().width;
        fd.height = separatorIcon.getImageData().height;
        canvas5.setLayoutData(fd);

        String shareMediaTopic2 = Crossweb.getProperty("getStarted.shareMedia.topic.text");
        shareMediaTopic = new Label(panel, SWT.SHADOW_OUT);
        shareMediaTopic.setFont(topicFontProperty.getFont(panel.getDisplay()));
        shareMediaTopic.setForeground(topicFontProperty.getColor(panel.getDisplay()));

        shareMediaTopic.setText(shareMediaTopic2);
        fd = new FormData();
        fd.bottom = new FormAttachment(canvas5, -1);
        fd.left = new FormAttachment(canvas4, 25);

        shareMediaTopic.setLayoutData(fd);


        String shareMediaDescription2 = Crossweb.getProperty("getStarted.shareMedia.description.text");
        shareMediaDescription = new Label(panel, SWT.WRAP);
        shareMediaDescription.setFont(descriptionFontProperty.getFont(panel.getDisplay()));
        shareMediaDescription.setForeground(descriptionFontProperty.getColor(panel.getDisplay()));

        shareMediaDescription.setText(shareMediaDescription2);
        fd = new FormData();
        fd.top = new FormAttachment(canvas5, 10);
        fd.left = new FormAttachment(canvas4, 25);
        fd.width = 453;

        shareMediaDescription.setLayoutData(fd);


        shareMediaButton = new Button(panel, SWT.PUSH);

        shareMediaButton.setImage(new Image(panel.getDisplay(), getClass().getResourceAsStream("images/shareMediaIcon.gif")));
        shareMediaButton.setText(Crossweb.getProperty("getStarted.shareMedia.button.text"));
        shareMediaButton.setFont(buttonFontProperty.getFont(panel.getDisplay()));
        shareMediaButton.setForeground(buttonFontProperty.getColor(panel.getDisplay()));

        shareMediaButton.addSelectionListener(
                new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        // The menu selection is updated before the page switch so the menu matches
                        // the page being shown.
                        window.menuPanel.setShareMediaSelection();
                        window.setMainPanel(MainWindow.CHANNEL_LIST);
                    }
                }
        );


        fd = new FormData();
        fd.top = new FormAttachment(shareMediaDescription, 15);
        fd.right = new FormAttachment(0, 587);
        fd.width = 170;
        fd.height = 33;
        shareMediaButton.setLayoutData(fd);

        Canvas canvas6 = new Canvas(panel, SWT.NONE);
        canvas6.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(buttonAccentIcon, 0, 0);
            }
        });

        fd = new FormData();
        fd.top = new FormAttachment(shareMediaDescription, 15);
        fd.right = new FormAttachment(shareMediaButton, -1);
        fd.width = buttonAccentIcon.getImageData().width;
        fd.height = buttonAccentIcon.getImageData().height;

        canvas6.setLayoutData(fd);

        Image publishIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/publishMedia/topicIcon.gif"));
        Canvas canvas7 = new Canvas(panel, SWT.NONE);
        canvas7.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(publishIcon, 0, 0);
            }
        });

        final FormData canvas7FD = new FormData();
        canvas7FD.top = new FormAttachment(shareMediaButton, 25);
        canvas7FD.left = new FormAttachment(0, 35);
        canvas7FD.width = publishIcon.getImageData().width;
        canvas7FD.height = publishIcon.getImageData().height;
        canvas7.setLayoutData(canvas7FD);

        Canvas canvas8 = new Canvas(panel, SWT.NONE);
        canvas8.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(separatorIcon, 0, 0);
            }
        });

        fd = new FormData();
        fd.top = new FormAttachment(shareMediaButton, 45);
        fd.left = new FormAttachment(canvas7, 0);
        fd.width = separatorIcon.getImageData().width;
        fd.height = separatorIcon.getImageData().height;
        canvas8.setLayoutData(fd);


        String publishMediaTopic2 = Crossweb.getProperty("getStarted.publishMedia.topic.text");
        publishMediaTopic = new Label(panel, SWT.SHADOW_OUT);
        publishMediaTopic.setFont(topicFontProperty.getFont(panel.getDisplay()));
        publishMediaTopic.setForeground(topicFontProperty.getColor(panel.getDisplay()));

        publishMediaTopic.setText(publishMediaTopic2);
        fd = new FormData();
        fd.bottom = new FormAttachment(canvas8, -1);
        fd.left = new FormAttachment(canvas7, 25);

        publishMediaTopic.setLayoutData(fd);


        String publishMediaDescription2 = Crossweb.getProperty("getStarted.publishMedia.description.text");
        publishMediaDescription = new Label(panel, SWT.WRAP);
        publishMediaDescription.setFont(descriptionFontProperty.getFont(panel.getDisplay()));
        publishMediaDescription.setForeground(descriptionFontProperty.getColor(panel.getDisplay()));

        publishMediaDescription.setText(publishMediaDescription2);
        fd = new FormData();
        fd.top = new FormAttachment(canvas8, 10);
        fd.left = new FormAttachment(canvas7, 25);
        fd.width = 453;

        publishMediaDescription.setLayoutData(fd);

        publishMediaButton = new Button(panel, SWT.PUSH);

        publishMediaButton.setImage(new Image(panel.getDisplay(), getClass().getResourceAsStream("images/publishMediaIcon.gif")));
        publishMediaButton.setText(Crossweb.getProperty("getStarted.publishMedia.button.text"));
        publishMediaButton.setFont(buttonFontProperty.getFont(panel.getDisplay()));
        publishMediaButton.setForeground(buttonFontProperty.getColor(panel.getDisplay()));

        publishMediaButton.addSelectionListener(
                new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        window.setMainPanel(MainWindow.PUBLISH);
                    }
                }
        );


        fd = new FormData();
        fd.top = new FormAttachment(publishMediaDescription, 15);
        fd.right = new FormAttachment(0, 587);
        fd.width = 170;
        fd.height = 33;
        publishMediaButton.setLayoutData(fd);

        Canvas canvas9 = new Canvas(panel, SWT.NONE);
        canvas9.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(buttonAccentIcon, 0, 0);
            }
        });

        fd = new FormData();
        fd.top = new FormAttachment(publishMediaDescription, 15);
        fd.right = new FormAttachment(publishMediaButton, -1);
        fd.width = buttonAccentIcon.getImageData().width;
        fd.height = buttonAccentIcon.getImageData().height;

        canvas9.setLayoutData(fd);
    }

    /**
     * The data argument is not used. Making the panel the StackLayout's top control and then
     * re-laying out the parent is what actually brings this page to the front.
     */
    public void display(Object data)
    {
        System.out.println("Display GetSTarted Page");
        mainPanelLayout.topControl = panel;
        parent.layout();
    }


    /**
     * This only hides the panel. The StackLayout's top control is left unchanged until another
     * panel's display() replaces it.
     */
    public void hide()
    {
        System.out.println("Hide getSTarted Page");
        panel.setVisible(false);
    }
}
