/*
 * Builds the start page inside a parent that uses a StackLayout. It stacks three sections from top
 * to bottom: get media, share media and publish media. Each section has an icon, a separator
 * image, a topic label, a wrapped description, a push button and an accent image beside the
 * button. Each widget is positioned with FormLayout attachments to the widget above or beside it,
 * so the sections follow one another down the page. createContent must run before display or hide,
 * because those two methods use the panel and layout that createContent stores.
 */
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

public class GetStartedContentPanel implements ContentPanel
{
    Composite parent;
    /**
     * The parent's StackLayout, captured in createContent; display swaps this page in by making
     * the panel its topControl.
     */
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

    /**
     * Precondition: parent.getLayout() must be a StackLayout, or the cast below throws
     * ClassCastException before any widget is created.
     */
    public void createContent(Composite parent)
    {
        mainPanelLayout = (StackLayout) parent.getLayout();
        this.parent = parent;
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new FormLayout());

        // Each FontProperty is looked up by this class plus a key suffix and supplies both a font
        // and a colour for the display. The three are reused for the matching label or button in
        // all three sections.
        FontProperty topicFontProperty = Crossweb.getFontProperty(this.getClass(), ".topic.font");
        FontProperty descriptionFontProperty = Crossweb.getFontProperty(this.getClass(), ".description.font");
        FontProperty buttonFontProperty = Crossweb.getFontProperty(this.getClass(), ".button.font");

        // The resource path is relative to this class's package; if the file is absent, the stream
        // is null and the Image constructor fails, aborting the whole page build.
        Image mediaIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/getMedia/topicIcon.gif"));
        Canvas mediaIconCanvas = new Canvas(panel, SWT.NONE);
        // The canvas paints the image at its own origin. The canvas is therefore sized from the
        // image's own width and height below, so the image is neither clipped nor padded.
        mediaIconCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(mediaIcon, 0, 0);
            }
        });

        // Places the get-media icon 35 px from the left edge and 20 px from the top of the panel.
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 20);
        fd.left = new FormAttachment(0, 35);
        fd.width = mediaIcon.getImageData().width;
        fd.height = mediaIcon.getImageData().height;
        mediaIconCanvas.setLayoutData(fd);


        // One separator image is shared by the separator canvases of all three sections.
        Image separatorIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/topicSeparator.gif"));
        Canvas mediaSeparatorCanvas = new Canvas(panel, SWT.NONE);
        mediaSeparatorCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(separatorIcon, 0, 0);
            }
        });

        // The separator starts at the icon's right edge and 40 px from the top, which is 20 px
        // below the icon's top.
        final FormData mediaSeparatorCanvasFormData = new FormData();
        mediaSeparatorCanvasFormData.top = new FormAttachment(0, 40);
        mediaSeparatorCanvasFormData.left = new FormAttachment(mediaIconCanvas, 0);
        mediaSeparatorCanvasFormData.width = separatorIcon.getImageData().width;
        mediaSeparatorCanvasFormData.height = separatorIcon.getImageData().height;
        mediaSeparatorCanvas.setLayoutData(mediaSeparatorCanvasFormData);

        String mediaTopic = Crossweb.getProperty("getStarted.getMedia.topic.text");
        // The three topic labels share the same font and colour; only this one also has the
        // SWT.NO_BACKGROUND style.
        getMediaTopic = new Label(panel, SWT.NO_BACKGROUND | SWT.SHADOW_OUT);
        getMediaTopic.setFont(topicFontProperty.getFont(panel.getDisplay()));
        getMediaTopic.setForeground(topicFontProperty.getColor(panel.getDisplay()));

        getMediaTopic.setText(mediaTopic);
        fd = new FormData();
        // Attaching the label's bottom to the separator with offset -1 keeps the label's bottom
        // edge 1 px above the separator's top, so the topic sits directly on the line whatever its
        // font height.
        fd.bottom = new FormAttachment(mediaSeparatorCanvas, -1);
        fd.left = new FormAttachment(mediaIconCanvas, 25);

        getMediaTopic.setLayoutData(fd);

        String mediaDescription = Crossweb.getProperty("getStarted.getMedia.description.text");
        // SWT.WRAP together with the fixed 453 px width lets long text break onto several lines.
        // The label's height then grows, and everything attached below it moves down.
        getMediaDescription = new Label(panel, SWT.WRAP);
        getMediaDescription.setFont(descriptionFontProperty.getFont(panel.getDisplay()));
        getMediaDescription.setForeground(descriptionFontProperty.getColor(panel.getDisplay()));

        getMediaDescription.setText(mediaDescription);
        fd = new FormData();
        // The description starts 10 px below the separator and 25 px right of the icon, aligned
        // with the topic label.
        fd.top = new FormAttachment(mediaSeparatorCanvas, 10);
        fd.left = new FormAttachment(mediaIconCanvas, 25);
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


        // The button's right edge is fixed 587 px from the panel's left. With a width of 170, its
        // left edge lands at 417 px, 15 px below the description.
        fd = new FormData();
        fd.top = new FormAttachment(getMediaDescription, 15);
        fd.right = new FormAttachment(0, 587);
        fd.width = 170;
        fd.height = 33;
        getMediaButton.setLayoutData(fd);

        // One accent image is shared by the canvases beside all three buttons.
        Image buttonAccentIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/getStarted/buttonAccent.gif"));
        Canvas mediaAccentCanvas = new Canvas(panel, SWT.NONE);
        mediaAccentCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(buttonAccentIcon, 0, 0);
            }
        });

        // The right side is attached to the button with offset -1, so the accent ends 1 px before
        // the button's left edge (416 px for the get-media button) and moves with it.
        fd = new FormData();
        fd.top = new FormAttachment(getMediaDescription, 15);
        fd.right = new FormAttachment(getMediaButton, -1);
        fd.width = buttonAccentIcon.getImageData().width;
        fd.height = buttonAccentIcon.getImageData().height;

        mediaAccentCanvas.setLayoutData(fd);

        // The share section is chained to the get-media button, so it starts wherever that button
        // ends.
        Image shareIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/channels/topicIcon.gif"));
        Canvas shareIconCanvas = new Canvas(panel, SWT.NONE);
        shareIconCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(shareIcon, 0, 0);
            }
        });

        final FormData shareIconCanvasFormData = new FormData();
        // The icon sits 25 px below the get-media button, at the same 35 px left margin as the
        // first icon.
        shareIconCanvasFormData.top = new FormAttachment(getMediaButton, 25);
        shareIconCanvasFormData.left = new FormAttachment(0, 35);
        shareIconCanvasFormData.width = shareIcon.getImageData().width;
        shareIconCanvasFormData.height = shareIcon.getImageData().height;
        shareIconCanvas.setLayoutData(shareIconCanvasFormData);

        Canvas shareSeparatorCanvas = new Canvas(panel, SWT.NONE);
        shareSeparatorCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(separatorIcon, 0, 0);
            }
        });

        fd = new FormData();
        // The offset of 45 against the icon's 25 keeps the separator 20 px below the icon top, as
        // in the first section.
        fd.top = new FormAttachment(getMediaButton, 45);
        fd.left = new FormAttachment(shareIconCanvas, 0);
        fd.width = separatorIcon.getImageData().width;
        fd.height = separatorIcon.getImageData().height;
        shareSeparatorCanvas.setLayoutData(fd);

        String shareTopic = Crossweb.getProperty("getStarted.shareMedia.topic.text");
        shareMediaTopic = new Label(panel, SWT.SHADOW_OUT);
        shareMediaTopic.setFont(topicFontProperty.getFont(panel.getDisplay()));
        shareMediaTopic.setForeground(topicFontProperty.getColor(panel.getDisplay()));

        shareMediaTopic.setText(shareTopic);
        fd = new FormData();
        // Same bottom-on-separator rule as the get-media topic: the label sits 1 px above the
        // share separator.
        fd.bottom = new FormAttachment(shareSeparatorCanvas, -1);
        fd.left = new FormAttachment(shareIconCanvas, 25);

        shareMediaTopic.setLayoutData(fd);


        String shareDescription = Crossweb.getProperty("getStarted.shareMedia.description.text");
        shareMediaDescription = new Label(panel, SWT.WRAP);
        shareMediaDescription.setFont(descriptionFontProperty.getFont(panel.getDisplay()));
        shareMediaDescription.setForeground(descriptionFontProperty.getColor(panel.getDisplay()));

        shareMediaDescription.setText(shareDescription);
        fd = new FormData();
        fd.top = new FormAttachment(shareSeparatorCanvas, 10);
        fd.left = new FormAttachment(shareIconCanvas, 25);
        // Same 453 px wrapping width as the other descriptions.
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
                    // The menu panel's share selection is updated first, and then the channel list
                    // page is shown. The menu and the page then agree about which page is shown.
                    public void widgetSelected(SelectionEvent e)
                    {
                        window.menuPanel.setShareMediaSelection();
                        window.setMainPanel(MainWindow.CHANNEL_LIST);
                    }
                }
        );


        fd = new FormData();
        fd.top = new FormAttachment(shareMediaDescription, 15);
        // Same 587 px right edge as the other buttons, so all three buttons line up in one column.
        fd.right = new FormAttachment(0, 587);
        fd.width = 170;
        fd.height = 33;
        shareMediaButton.setLayoutData(fd);

        Canvas shareAccentCanvas = new Canvas(panel, SWT.NONE);
        shareAccentCanvas.addPaintListener(new PaintListener()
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

        shareAccentCanvas.setLayoutData(fd);

        // The publish section is chained to the share button. Its position therefore depends on
        // how tall the share description wraps.
        Image publishIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/publishMedia/topicIcon.gif"));
        Canvas publishIconCanvas = new Canvas(panel, SWT.NONE);
        publishIconCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(publishIcon, 0, 0);
            }
        });

        final FormData publishIconCanvasFormData = new FormData();
        // The icon sits 25 px below the share button; the separator below is 45 px below it, as in
        // the share section.
        publishIconCanvasFormData.top = new FormAttachment(shareMediaButton, 25);
        publishIconCanvasFormData.left = new FormAttachment(0, 35);
        publishIconCanvasFormData.width = publishIcon.getImageData().width;
        publishIconCanvasFormData.height = publishIcon.getImageData().height;
        publishIconCanvas.setLayoutData(publishIconCanvasFormData);

        Canvas publishSeparatorCanvas = new Canvas(panel, SWT.NONE);
        publishSeparatorCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(separatorIcon, 0, 0);
            }
        });

        fd = new FormData();
        fd.top = new FormAttachment(shareMediaButton, 45);
        fd.left = new FormAttachment(publishIconCanvas, 0);
        fd.width = separatorIcon.getImageData().width;
        fd.height = separatorIcon.getImageData().height;
        publishSeparatorCanvas.setLayoutData(fd);


        String publishTopic = Crossweb.getProperty("getStarted.publishMedia.topic.text");
        publishMediaTopic = new Label(panel, SWT.SHADOW_OUT);
        publishMediaTopic.setFont(topicFontProperty.getFont(panel.getDisplay()));
        publishMediaTopic.setForeground(topicFontProperty.getColor(panel.getDisplay()));

        publishMediaTopic.setText(publishTopic);
        fd = new FormData();
        // Keeps the publish topic 1 px above its separator, like the other two topics.
        fd.bottom = new FormAttachment(publishSeparatorCanvas, -1);
        fd.left = new FormAttachment(publishIconCanvas, 25);

        publishMediaTopic.setLayoutData(fd);


        String publishDescription = Crossweb.getProperty("getStarted.publishMedia.description.text");
        publishMediaDescription = new Label(panel, SWT.WRAP);
        publishMediaDescription.setFont(descriptionFontProperty.getFont(panel.getDisplay()));
        publishMediaDescription.setForeground(descriptionFontProperty.getColor(panel.getDisplay()));

        publishMediaDescription.setText(publishDescription);
        fd = new FormData();
        fd.top = new FormAttachment(publishSeparatorCanvas, 10);
        fd.left = new FormAttachment(publishIconCanvas, 25);
        // Same 453 px wrapping width, so the publish description pushes its button down as its
        // text grows.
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
                    // Selecting this button shows the main window's publish panel.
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

        Canvas publishAccentCanvas = new Canvas(panel, SWT.NONE);
        publishAccentCanvas.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                e.gc.drawImage(buttonAccentIcon, 0, 0);
            }
        });

        // The accent sits beside the publish button and moves with it, like the other two accents.
        fd = new FormData();
        fd.top = new FormAttachment(publishMediaDescription, 15);
        fd.right = new FormAttachment(publishMediaButton, -1);
        fd.width = buttonAccentIcon.getImageData().width;
        fd.height = buttonAccentIcon.getImageData().height;

        publishAccentCanvas.setLayoutData(fd);
    }

    /**
     * The data argument is ignored. Setting topControl and then relaying out the parent makes
     * StackLayout show this panel and hide the parent's other children.
     */
    public void display(Object data)
    {
        System.out.println("Display GetSTarted Page");
        mainPanelLayout.topControl = panel;
        parent.layout();
    }


    /**
     * Only makes the panel invisible and leaves topControl unchanged. A later display call shows
     * the page again, because the relayout in display makes the top control visible.
     */
    public void hide()
    {
        System.out.println("Hide getSTarted Page");
        panel.setVisible(false);
    }
}
