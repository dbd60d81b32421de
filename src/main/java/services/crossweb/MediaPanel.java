/*
 * Builds an SWT media-search panel with a header, a search row with a type filter, a collapsible
 * advanced row for source and license, a results table and a status line. Pressing Go (or Enter)
 * URL-encodes the text, opens a modal progress shell and starts a daemon SearchThread. That thread
 * queries one RSS feed source or all of them through SyndFeedInput and turns each entry with an
 * enclosure into a Media row. Results and status text reach the widgets only through
 * Display.asyncExec, and closing the progress shell stops the sources not yet queried. Rows can be
 * sorted by column, opened on default selection when the URL is http or https, or dragged out as
 * Media objects or as .url shortcut files. createContent must run before display or hide, and the
 * parent must use a StackLayout.
 */
package services.crossweb;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.sun.syndication.feed.module.Module;
import com.sun.syndication.feed.module.spinxpress.MediaModule;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import services.crossweb.util.FontProperty;
import services.crossweb.util.ResourceSorter;
import services.crossweb.util.Utils;
import services.crossweb.util.draganddrop.MediaTransfer;

/**
 * Widget references are kept in package fields so the anonymous listeners and SearchThread created
 * in createContent can reach them later. Every field except window, advancedVisible and the
 * constants stays null until createContent runs.
 */
public class MediaPanel implements ContentPanel {
    Composite parent;
    StackLayout mainPanelLayout;
    Label topic;
    Label description;
    Combo source;
    Combo type;
    Combo license;
    Text searchField;
    Button searchButton;

    Composite statusPanel;
    Label status;
    Composite panel;
    TableViewer mediaViewer;
    MainWindow window;
    Table table;
    /**
     * Tracks whether the advanced row is shown. The Advanced link flips it and uses it to choose
     * which composite the table is attached below.
     */
    boolean advancedVisible = false;

    Composite basicSearch;

    /**
     * Column indexes. They must match the order in which createMediaViewer creates the columns,
     * the positions in COLUMN_NAMES and the cases in MediaLabelProvider.getColumnText. Each header
     * listener also passes its index to the sorter as the sort key.
     */
    public static final int NAME = 0;
    public static final int AUTHOR = 1;
    public static final int DATE = 2;
    public static final int TYPE = 3;
    public static final int LICENSE = 4;
    public static final int SOURCE = 5;
    public static final String[] COLUMN_NAMES = {"Name", "Author", "Date", "Type", "License", "Source"};

    public MediaPanel(MainWindow theWindow) {
        window = theWindow;
    }

    /**
     * Builds the whole panel once inside theParent. The cast on the first line throws
     * ClassCastException unless theParent uses a StackLayout. FormAttachments refer to sibling
     * widgets directly, so each anchor (icon canvas, separator, basicSearch, statusPanel) is
     * created before anything attached to it. This is why createMediaViewer runs only after
     * statusPanel exists.
     */
    public void createContent(Composite theParent) {
        mainPanelLayout = (StackLayout) theParent.getLayout();
        parent = theParent;
        panel = new Composite(theParent, SWT.NONE);
        panel.setLayout(new FormLayout());

        // Get font properties
        FontProperty topicFont = Crossweb.getFontProperty(getClass(), ".topic.font");
        FontProperty descriptionFont = Crossweb.getFontProperty(getClass(), ".description.font");
        FontProperty fieldFont = Crossweb.getFontProperty(getClass(), ".form.field.font");
        FontProperty buttonFont = Crossweb.getFontProperty(getClass(), ".form.button.font");

        // The canvas is sized to the image's own width and height below, so the paint listener
        // only has to draw at the origin.
        final Image icon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/getMedia/topicIcon.gif"));
        Canvas iconCanvas = new Canvas(panel, SWT.NONE);
        iconCanvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                e.gc.drawImage(icon, 0, 0);
            }
        });
        FormData iconData = new FormData();
        iconData.top = new FormAttachment(0, 20);
        iconData.left = new FormAttachment(0, 35);
        iconData.width = icon.getImageData().width;
        iconData.height = icon.getImageData().height;
        iconCanvas.setLayoutData(iconData);

        final Image separatorIcon = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/topicSeparator.gif"));
        Canvas separatorCanvas = new Canvas(panel, SWT.NONE);
        separatorCanvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                e.gc.drawImage(separatorIcon, 0, 0);
            }
        });
        FormData separatorData = new FormData();
        separatorData.top = new FormAttachment(0, 40);
        // The separator sits directly right of the icon, 40 pixels from the top. The topic label
        // is attached just above it and the description 10 pixels below it.
        separatorData.left = new FormAttachment(iconCanvas, 0);
        separatorData.width = separatorIcon.getImageData().width;
        separatorData.height = separatorIcon.getImageData().height;
        separatorCanvas.setLayoutData(separatorData);

        String topicText = Crossweb.getProperty("getMedia.topic.text");
        topic = new Label(panel, SWT.READ_ONLY);
        topic.setFont(topicFont.getFont(panel.getDisplay()));
        topic.setForeground(topicFont.getColor(panel.getDisplay()));
        topic.setText(topicText);

        FormData topicData = new FormData();
        // A negative offset attaches the label's bottom edge 1 pixel above the separator's top
        // edge, so the topic text rests on the separator line.
        topicData.bottom = new FormAttachment(separatorCanvas, -1);
        topicData.left = new FormAttachment(iconCanvas, 25);
        topic.setLayoutData(topicData);

        String descriptionText = Crossweb.getProperty("getMedia.description.text");
        description = new Label(panel, SWT.WRAP);
        description.setFont(descriptionFont.getFont(panel.getDisplay()));
        description.setForeground(descriptionFont.getColor(panel.getDisplay()));

        description.setText(descriptionText);
        FormData descriptionData = new FormData();
        descriptionData.top = new FormAttachment(separatorCanvas, 10);
        descriptionData.left = new FormAttachment(iconCanvas, 25);
        // SWT.WRAP needs this fixed width to break the description into lines; otherwise the label
        // is measured as a single line.
        descriptionData.width = 453;
        description.setLayoutData(descriptionData);

        basicSearch = new Composite(panel, SWT.NONE);
        // Four columns put the search field, type combo, Go button and Advanced link on one row,
        // in the order they are created.
        GridLayout layout = new GridLayout(4, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        basicSearch.setLayout(layout);
        FormData searchData = new FormData();
        searchData.top = new FormAttachment(iconCanvas, 15);
        searchData.left = new FormAttachment(0, 35);
        searchData.right = new FormAttachment(100, -35);
        basicSearch.setLayoutData(searchData);

        // Created hidden and without layout data. The Advanced link gives it FormData under
        // basicSearch only when the row is expanded.
        final Composite advancedSearch = new Composite(panel, SWT.NONE);
        layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        advancedSearch.setLayout(layout);
        advancedSearch.setVisible(false);

        searchField = new Text(basicSearch, SWT.BORDER);
        searchField.setFont(new Font(theParent.getDisplay(), "Arial", 12, SWT.NORMAL));
        GridData searchGridData = new GridData(GridData.FILL_HORIZONTAL);
        searchField.setLayoutData(searchGridData);
        searchField.setFocus();
        // The type index doubles as the query value. Index 0 means any type and is left out of the
        // URL, indexes 1 to 3 are sent as &type=N, and searchOurmedia maps them to the words
        // audio, video and image.
        type = new Combo(basicSearch, SWT.READ_ONLY);
        type.setFont(fieldFont.getFont(panel.getDisplay()));
        type.add("Any Type");
        type.add("Audio");
        type.add("Video");
        type.add("Image");
        type.select(0);
        searchButton = new Button(basicSearch, SWT.PUSH);
        searchButton.setFont(buttonFont.getFont(panel.getDisplay()));
        searchButton.setText("Go");
        // Runs on the UI thread. redraw and update paint the status text at once, because the
        // event loop gets control back only after this listener ends. The listener then opens a
        // progress shell and hands the search to a background thread so the window keeps
        // responding.
        searchButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                status.setText("Searching....");
                status.redraw();
                status.update();
                // PRIMARY_MODAL blocks input to the main shell while the progress shell is open.
                // SWT.CLOSE lets the user close it, which disposes it, and SearchThread treats a
                // disposed shell as cancellation.
                final Shell progress = new Shell(panel.getDisplay(), SWT.BORDER | SWT.CLOSE | SWT.PRIMARY_MODAL);
                progress.setLayout(new GridLayout(1, false));
                progress.setSize(300, 50);

                // Get the current location and size of the window...
                Point location = progress.getLocation();
                System.out.println("CurrentProgress Location: " + location.x + "," + location.y);

                // For example, with main bounds at 100,50 sized 800 by 600 and the 300 by 50
                // progress shell, the centring below gives x = 100 + (800 - 300) / 2 = 350 and y =
                // 50 + (600 - 50) / 2 = 325.
                Rectangle taskBounds = panel.getShell().getBounds();
                System.out.println("Main window bounds: " + taskBounds.x + "," + taskBounds.y + " size: " + taskBounds.width + "-" + taskBounds.height);

                // Center the progress window over the main window
                progress.setLocation(taskBounds.x + ((taskBounds.width - progress.getBounds().width) / 2), taskBounds.y + ((taskBounds.height - progress.getBounds().height) / 2));
                Rectangle t = progress.getBounds();
                System.out.println("Progress window bounds: " + t.x + "," + t.y + " size: " + t.width + "-" + t.height);
                // INDETERMINATE because the searches report no fraction done. The shell title
                // shows which source is being queried instead.
                ProgressBar bar = new ProgressBar(progress, SWT.INDETERMINATE | SWT.HORIZONTAL);
                GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
                bar.setLayoutData(gridData);

                try {
                    // The text is URL-encoded once here as UTF-8, so spaces become + (red cats
                    // becomes red+cats). Each search method appends this string to its base URL
                    // without further encoding.
                    String searchString = URLEncoder.encode(searchField.getText(), "UTF-8");
                    System.out.println("SearchString: " + searchString);
                    // Combo indexes are read now on the UI thread and copied into the thread.
                    // Source 0 searches everything, 1 Ourmedia, 2 the branded source and 3 other
                    // sources.
                    SearchThread searchThread = new SearchThread(progress, source.getSelectionIndex(), searchString, type.getSelectionIndex(), license.getSelectionIndex());
                    // As a daemon the search thread does not keep the JVM alive if the application
                    // exits mid-search.
                    searchThread.setDaemon(true);
                    searchThread.start();
                } catch (Throwable t2) {
                    t2.printStackTrace();
                }

                // The shell opens after the thread has started. That is safe because the thread
                // reaches the shell only through asyncExec runnables, which cannot run until this
                // listener returns to the event loop.
                progress.layout();
                progress.open();
            }
        });
        // Enter pressed anywhere in the shell now triggers Go.
        panel.getShell().setDefaultButton(searchButton);

        // Selecting the link toggles the advanced row. Expanding attaches advancedSearch 5 pixels
        // under basicSearch and the table under it. Collapsing detaches and hides the row and
        // resets both advanced combos to their Any entry, so hidden filters stop narrowing later
        // searches. It then reattaches the table under basicSearch.
        final Link link = new Link(basicSearch, SWT.NONE);
        link.setText("<a href=\"AdvancedSearch\">Advanced</a>");
        link.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (!advancedVisible) {
                    advancedVisible = true;
                    FormData searchData = new FormData();
                    searchData.top = new FormAttachment(basicSearch, 5);
                    searchData.left = new FormAttachment(0, 35);
                    searchData.right = new FormAttachment(100, -35);
                    advancedSearch.setLayoutData(searchData);
                    advancedSearch.setVisible(true);

                    FormData tableData = new FormData();
                    tableData.top = new FormAttachment(advancedSearch, 5);
                    tableData.left = new FormAttachment(0, 35);
                    tableData.right = new FormAttachment(100, -35);
                    tableData.bottom = new FormAttachment(statusPanel, -5);
                    table.setLayoutData(tableData);

                    // New FormData only takes effect on the next layout pass, so panel.layout() is
                    // what actually moves the table and the advanced row.
                    panel.layout();
                } else {
                    advancedVisible = false;
                    advancedSearch.setLayoutData(null);
                    advancedSearch.setVisible(false);
                    source.select(0);
                    license.select(0);

                    FormData tableData = new FormData();
                    tableData.top = new FormAttachment(basicSearch, 5);
                    tableData.left = new FormAttachment(0, 35);
                    tableData.right = new FormAttachment(100, -35);
                    tableData.bottom = new FormAttachment(statusPanel, -5);
                    table.setLayoutData(tableData);

                    panel.layout();
                }
            }
        });

        // These combos are created after the Go listener that reads them. That is fine because the
        // listener reads them only when clicked. Entry order defines the source index that
        // SearchThread.run switches on.
        source = new Combo(advancedSearch, SWT.READ_ONLY);
        source.setFont(fieldFont.getFont(panel.getDisplay()));
        source.add("Any Source");
        source.add("Ourmedia");
        source.add(Brand.getName());
        source.add("Other Sources");
        source.select(0);

        license = new Combo(advancedSearch, SWT.READ_ONLY);
        license.setFont(fieldFont.getFont(panel.getDisplay()));
        license.add("Any License");
        // The explicit indexes 1 to 8 equal the append order, so each entry's position is the
        // number sent as &license=N. Index 0, Any License, is left out of the URL.
        license.add("Traditional Copyright", 1);
        license.add("Creative Commons Attribution", 2);
        license.add("Creative Commons Attrib-No Derivative Works", 3);
        license.add("Creative Commons Attrib-Noncommerical", 4);
        license.add("Creative Commons Attrib-No Derivative/Noncommerical", 5);
        license.add("Creative Commons Attrib-Noncommerical/Share Alike", 6);
        license.add("Creative Commons Attrib-Share Alike", 7);
        license.add("Public Domain", 8);
        license.select(0);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        license.setLayoutData(layoutData);

        // statusPanel is pinned 20 pixels above the panel's bottom edge. The table's bottom is
        // attached 5 pixels above statusPanel, so the table takes whatever height remains.
        statusPanel = new Composite(panel, SWT.BORDER);
        statusPanel.setLayout(new FillLayout());
        FormData statusData = new FormData();
        statusData.left = new FormAttachment(0, 35);
        statusData.right = new FormAttachment(100, -35);
        statusData.bottom = new FormAttachment(100, -20);
        statusPanel.setLayoutData(statusData);

        status = new Label(statusPanel, SWT.NONE);
        status.setFont(fieldFont.getFont(panel.getDisplay()));

        // The viewer must exist before drag support, the sorter and the selection listeners can be
        // attached to it.
        createMediaViewer();
        mediaViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY,
                new Transfer[]{MediaTransfer.getInstance(), FileTransfer.getInstance()},
                new DragSourceAdapter() {
                    // Snapshot taken in dragStart, so dragSetData hands over the rows selected
                    // when the drag began even if the selection changes meanwhile. dragFinished
                    // clears it.
                    private Media[] currentSelection;

                    public void dragStart(DragSourceEvent e) {
                        currentSelection = getSelection();
                        System.out.println("Set Start Drag Data: " + currentSelection.length);
                    }

                    public void dragSetData(DragSourceEvent e) {

                        // A target that accepts MediaTransfer receives the Media array itself.
                        // Other targets get the file branch below.
                        if (MediaTransfer.getInstance().isSupportedType(e.dataType)) {
                            try {
                                e.data = currentSelection;
                                System.out.println("Set Media Drag Data: " + currentSelection.length);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else if (FileTransfer.getInstance().isSupportedType(e.dataType)) {
                            // Build up the links from the current selection

                            ArrayList fileList = new ArrayList();
                            // nameList gathers names across this one drop and is passed to
                            // Utils.validateFilename for every selected item.
                            HashSet nameList = new HashSet();
                            for (int loop = 0; loop < currentSelection.length; loop++) {
                                try {
                                    // Create a unique temporary file and add it to the filelist

                                    String tempDirectory = System.getProperty("java.io.tmpdir");
                                    // Each item becomes an Internet Shortcut file in the JVM temp
                                    // directory: an [InternetShortcut] header and a URL= line,
                                    // both ending in CRLF. This gives a target that only accepts
                                    // files real paths to receive.
                                    File file = new File(tempDirectory + File.separator + Utils.validateFilename(currentSelection[loop].getName(), nameList) + ".url");
                                    FileWriter writer = new FileWriter(file);
                                    writer.write("[InternetShortcut]" + "\r\n");
                                    writer.write("URL=" + currentSelection[loop].getUrl() + "\r\n");
                                    writer.close();
                                    fileList.add(file.getAbsolutePath());

                                } catch (IOException e2) {
                                    // A failed write is logged and that item is skipped, so the
                                    // loop carries on with the rest of the selection.
                                    Log.err("", e2);
                                }
                            }

                            // The path array can be shorter than the selection when writes failed,
                            // and it is empty when nothing was selected.
                            String[] filePaths = new String[fileList.size()];
                            fileList.toArray(filePaths);
                            e.data = filePaths;
                        }
                    }

                    // Clears the snapshot so a later drag cannot reuse rows from this one.
                    public void dragFinished(DragSourceEvent e) {
                        System.out.println("Drag finished");
                        currentSelection = null;
                    }
                });


        // Installs the sorter that every column header listener casts to ResourceSorter. It must
        // be in place before any header is clicked.
        mediaViewer.setSorter(new MediaSorter(table));
        mediaViewer.getTable().addSelectionListener(new SelectionAdapter() {
            // Default selection (double-click or Enter on a row) opens the row's URL with the
            // platform's associated program. Only http and https URLs are launched; any other URL
            // is just reported in the status line.
            public void widgetDefaultSelected(SelectionEvent e) {
                Media media = (Media) e.item.getData();
                if (isWebUrl(media.getUrl())) {
                    Program.launch(media.getUrl());
                } else {
                    status.setText("Cannot open: " + media.getUrl());
                }
            }
        });

        mediaViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                System.out.println("Changing selection....");
            }
        });
    }

    /**
     * Runs one search off the UI thread. The constructor copies every input, so combo changes
     * after Go do not affect a running search. run fills results and then posts one runnable that
     * either shows them or reports cancellation. Widgets are reached only through asyncExec.
     */
    class SearchThread extends Thread {
        int selection;
        String searchString;
        int searchType;
        int searchLicense;
        Shell progressShell;
        /**
         * results starts empty. A single-source search replaces the list, while the all-sources
         * branch appends to it.
         */
        ArrayList results = new ArrayList();

        public SearchThread(Shell progressShell, int selection, String searchString, int searchType, int searchLicense) {
            this.progressShell = progressShell;
            this.selection = selection;
            this.searchString = searchString;
            this.searchType = searchType;
            this.searchLicense = searchLicense;
        }

        /**
         * Values follow the source combo. Any other value, including 0 and -1, takes the
         * all-sources branch.
         */
        public void run() {
            if (selection == 1) {
                setProgressShellStatus("Searching Ourmedia...");
                results = searchOurmedia(searchString, searchType, searchLicense);
            } else if (selection == 2) {
                setProgressShellStatus("Searching " + Brand.getName() + "...");
                results = searchSpin(searchString, searchType, searchLicense);
            } else if (selection == 3) {
                setProgressShellStatus("Searching Other Sources...");
                results = searchOuthinkSpider(searchString, searchType, searchLicense);
            } else { // Otherwise search all of the sources
                // All sources run in sequence: branded source, then Ourmedia, then other sources,
                // which is also the row order before any sort. Each source is skipped once the
                // progress shell is disposed, so closing the shell stops later requests but not
                // one already running.
                setProgressShellStatus("Searching " + Brand.getName() + "...");
                if (!progressShell.isDisposed()) {
                    results.addAll(searchSpin(searchString, searchType, searchLicense));
                }
                setProgressShellStatus("Searching Ourmedia...");
                if (!progressShell.isDisposed()) {
                    results.addAll(searchOurmedia(searchString, searchType, searchLicense));
                }
                setProgressShellStatus("Searching Other Sources...");
                if (!progressShell.isDisposed()) {
                    results.addAll(searchOuthinkSpider(searchString, searchType, searchLicense));
                }
            }

            // asyncExec runnables run in the order they were posted, so this one runs after every
            // title update and any ERROR text a search posted. Its Found or Cancelled text then
            // replaces that text. On cancel the table keeps its previous rows.
            panel.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!progressShell.isDisposed()) {
                        progressShell.close();
                        status.setText("Found: " + results.size() + " Results.");
                        // ArrayContentProvider turns the list into rows, and setting a new input
                        // replaces every earlier row.
                        mediaViewer.setInput(results);
                    } else {
                        status.setText("Search Cancelled.");
                    }
                }
            });
        }

        /**
         * Returns the live list, which is complete only after run has finished.
         */
        public ArrayList getResults() {
            return results;
        }

        /**
         * Posts the title change to the UI thread because this is called from the search thread,
         * not the UI thread.
         */
        public void setProgressShellStatus(final String string) {
            panel.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // The user may have closed the shell mid-search before this runs.
                    if (!progressShell.isDisposed()) {
                        progressShell.setText(string);
                    }
                }
            });
        }
    }

    /**
     * Queries the feed at getMedia.source.spinxpress.query.url and maps each entry with an
     * enclosure to a Media row labelled Brand.getName() with license Unknown. The URL is the base
     * plus the encoded text, then &type=N and &license=N only for non-zero indexes. For example,
     * red+cats with type 2 and license 0 gives base + red+cats&type=2.
     */
    private ArrayList searchSpin(String searchString, int searchType, int searchLicense) {
        ArrayList mediaList = new ArrayList();
        try {
            String mediaQuery = Crossweb.getProperty("getMedia.source.spinxpress.query.url");
            String feedUrl = mediaQuery + searchString;
            if (searchType != 0) {
                feedUrl += "&type=" + searchType;
            }
            if (searchLicense != 0) {
                feedUrl += "&license=" + searchLicense;
            }

            URL url = new URL(feedUrl);
            System.out.println("Checking feed: " + feedUrl);
            SyndFeedInput input = new SyndFeedInput();

            SyndFeed feed = input.build(new XmlReader(url));
            for (Iterator iterator = feed.getEntries().iterator(); iterator.hasNext();) {
                SyndEntry entry = (SyndEntry) iterator.next();
                System.out.println("Title: " + entry.getTitle());
                try {
                    // get(0) throws for an entry without enclosures, and a null description throws
                    // on getValue. Either lands in the catch below, which skips only that entry.
                    SyndEnclosure enclosure = (SyndEnclosure) entry.getEnclosures().get(0);
                    System.out.println("Type: " + enclosure.getType());
                    System.out.println("URL: " + enclosure.getUrl());
                    System.out.println("Name: " + entry.getLink());

                    mediaList.add(new Media(entry.getTitle(),
                            entry.getDescription().getValue(),
                            Brand.getName(),
                            entry.getLink(),
                            entry.getAuthor(),
                            entry.getPublishedDate(),
                            enclosure.getType(),
                            enclosure.getUrl(),
                            "Unknown",
                            entry.getCategories()));

                } catch (Throwable t) {
                    System.out.println("Problems reading enclosure..." + t.getMessage());
                }
            }
        } catch (Exception e) {
            // A malformed URL, network failure or parse failure ends this source only. The message
            // goes to the status line through setStatus, the entries mapped so far are returned,
            // and the other sources still run.
            e.printStackTrace();
            setStatus("ERROR: " + e.getMessage());
            return mediaList;
        }
        return mediaList;
    }

    /**
     * Called from SearchThread. SWT widgets may only be touched on the UI thread, so the label is
     * set inside an asyncExec runnable.
     */
    private void setStatus(final String string) {
        panel.getDisplay().asyncExec(new Runnable() {
            public void run() {
                status.setText(string);
            }
        });
    }

    /**
     * Same URL building and entry mapping as searchSpin, against
     * getMedia.source.outhink.query.url. It passes an empty id as the first argument and labels
     * every row Outhink.
     */
    private ArrayList searchOuthink(String searchString, int searchType, int searchLicense) {
        ArrayList mediaList = new ArrayList();
        try {
            String mediaQuery = Crossweb.getProperty("getMedia.source.outhink.query.url");
            String feedUrl = mediaQuery + searchString;
            if (searchType != 0) {
                feedUrl += "&type=" + searchType;
            }
            if (searchLicense != 0) {
                feedUrl += "&license=" + searchLicense;
            }

            URL url = new URL(feedUrl);
            System.out.println("Checking feed: " + feedUrl);
            SyndFeedInput input = new SyndFeedInput();

            SyndFeed feed = input.build(new XmlReader(url));
            for (Iterator iterator = feed.getEntries().iterator(); iterator.hasNext();) {
                SyndEntry entry = (SyndEntry) iterator.next();
                System.out.println("Title: " + entry.getTitle());
                try {
                    SyndEnclosure enclosure = (SyndEnclosure) entry.getEnclosures().get(0);
                    System.out.println("Type: " + enclosure.getType());
                    System.out.println("URL: " + enclosure.getUrl());
                    System.out.println("Name: " + entry.getLink());

                    mediaList.add(new Media("",
                            entry.getTitle(),
                            entry.getDescription().getValue(),
                            "Outhink",
                            entry.getLink(),
                            entry.getAuthor(),
                            entry.getPublishedDate(),
                            enclosure.getType(),
                            enclosure.getUrl(),
                            "Unknown",
                            entry.getCategories()));

                } catch (Throwable t) {
                    System.out.println("Problems reading enclosure..." + t.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            setStatus("ERROR: " + e.getMessage());
            return mediaList;
        }
        return mediaList;
    }

    /**
     * Like searchSpin, against getMedia.source.outhink.spider.query.url, with &limit=100 appended
     * after the filters. Each entry may carry two feed modules, looked up by namespace URI: the
     * media module supplies id and source, and the Creative Commons module supplies the license.
     */
    private ArrayList searchOuthinkSpider(String searchString, int searchType, int searchLicense) {
        ArrayList mediaList = new ArrayList();
        try {
            String mediaQuery = Crossweb.getProperty("getMedia.source.outhink.spider.query.url");
            String feedUrl = mediaQuery + searchString;
            if (searchType != 0) {
                feedUrl += "&type=" + searchType;
            }
            if (searchLicense != 0) {
                feedUrl += "&license=" + searchLicense;
            }
            feedUrl += "&limit=100";

            URL url = new URL(feedUrl);
            System.out.println("Checking feed: " + feedUrl);
            SyndFeedInput input = new SyndFeedInput();

            SyndFeed feed = input.build(new XmlReader(url));
            for (Iterator iterator = feed.getEntries().iterator(); iterator.hasNext();) {
                SyndEntry entry = (SyndEntry) iterator.next();
                Module module = entry.getModule("http://www.spinxpress.com/rss/module/media");
                String license = "Traditional Copyright";
                String source = "Unknown";
                String id = "";
                if (module != null) {
                    System.out.println("Got SpinXpress RSS Media Module");
                    // The cast expects the module registered for this namespace URI to be a
                    // MediaModule.
                    MediaModule sModule = (MediaModule) module;
                    id = sModule.getid();
                    source = sModule.getSource();
                    System.out.println("ID: " + sModule.getid() + " - Source: " + sModule.getSource());
                }

                com.sun.syndication.feed.module.cc.ccModule ccModule = (com.sun.syndication.feed.module.cc.ccModule) entry.getModule("http://backend.userland.com/creativeCommonsRssModule");
                if (ccModule != null) {
                    System.out.println("Got CC RSS Module");
                    license = ccModule.getLicense();
                    System.out.println("License: " + ccModule.getLicense());
                }
                System.out.println("URI: " + entry.getUri());
                try {
                    // An entry without an enclosure or description throws here and is skipped,
                    // with its stack trace printed.
                    SyndEnclosure enclosure = (SyndEnclosure) entry.getEnclosures().get(0);
                    mediaList.add(new Media(id,
                            entry.getTitle(),
                            entry.getDescription().getValue(),
                            source,
                            entry.getLink(),
                            entry.getAuthor(),
                            entry.getPublishedDate(),
                            enclosure.getType(),
                            enclosure.getUrl(),
                            license,
                            entry.getCategories()));

                } catch (Throwable t) {
                    t.printStackTrace();
                    System.out.println("Problems reading enclosure..." + t.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            setStatus("ERROR: " + e.getMessage());
            return mediaList;
        }
        return mediaList;
    }

    /**
     * Builds a search-engine style query instead of named URL parameters. The parts are an
     * optional type word, a colon, the encoded text, site:ourmedia.org and enc:y, joined by +
     * through appendUrlString, then &pp=100. Type 1 with text cats gives
     * audio+:cats+site:ourmedia.org+enc:y&pp=100; type 0 with empty text gives
     * site:ourmedia.org+enc:y&pp=100.
     */
    private ArrayList searchOurmedia(String searchString, int type, int license) {
        ArrayList mediaList = new ArrayList();
        try {
            String mediaQuery = Crossweb.getProperty("getMedia.source.ourmedia.query.url");
            StringBuffer query = new StringBuffer();
            if (type == 1) {
                appendUrlString(query, "audio");
            } else if (type == 2) {
                appendUrlString(query, "video");
            } else if (type == 3) {
                appendUrlString(query, "image");
            }
            // The colon is added only when there is both a type word and search text. Type 1 with
            // empty text gives audio+site:ourmedia.org+enc:y&pp=100.
            if (type != 0 && searchString != null && searchString.length() > 0) {
                appendUrlString(query, ":");
            }
            // Appended without appendUrlString, so the text follows the colon directly
            // (audio+:cats), or starts the query when no type word was added.
            query.append(searchString);
            appendUrlString(query, "site:ourmedia.org");

            appendUrlString(query, "enc:y");
            query.append("&pp=100");
            URL url = new URL(mediaQuery + query.toString());
            System.out.println("Checking feed: " + mediaQuery + query.toString());
            SyndFeedInput input = new SyndFeedInput();
            SyndFeed feed = input.build(new XmlReader(url));
            for (Iterator iterator = feed.getEntries().iterator(); iterator.hasNext();) {
                SyndEntry entry = (SyndEntry) iterator.next();

                try {
                    SyndEnclosure enclosure = (SyndEnclosure) entry.getEnclosures().get(0);
                    // Entries whose enclosure type is missing, or is the literal text null in any
                    // case, are left out.
                    if (enclosure.getType() != null && !enclosure.getType().equalsIgnoreCase("null")) {
                        mediaList.add(new Media(entry.getTitle(),
                                entry.getDescription().getValue(),
                                "Ourmedia",
                                entry.getLink(),
                                entry.getAuthor(),
                                entry.getPublishedDate(),
                                enclosure.getType(),
                                enclosure.getUrl(),
                                "Unknown",
                                entry.getCategories()));
                    }
                } catch (Throwable t) {
                    System.out.println("Problems reading enclosure...");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            setStatus("ERROR: " + e.getMessage());
            return mediaList;
        }
        return mediaList;
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Joins query parts with +, the encoded form of a space, and adds no separator before the
     * first part. An empty buffer plus audio gives audio, and a following colon gives audio+:.
     */
    public void appendUrlString(StringBuffer string, String appendString) {
        if (string.length() > 0) {
            string.append("+");
        }
        string.append(appendString);
    }

    /**
     * Creates the multi-select table under basicSearch and above statusPanel, so it must run after
     * both exist. It adds the six columns in index order and wraps the table in a TableViewer with
     * an array content provider and the label provider below.
     */
    private void createMediaViewer() {
        table = new Table(panel, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        Font font = new Font(table.getDisplay(), "Arial", 12, SWT.NORMAL);
        table.setFont(font);
        FormData data = new FormData();
        data.top = new FormAttachment(basicSearch, 5);
        data.left = new FormAttachment(0, 35);
        data.right = new FormAttachment(100, -35);
        data.bottom = new FormAttachment(statusPanel, -5);
        table.setLayoutData(data);

        TableColumn column;
        column = new TableColumn(table, SWT.LEFT);
        column.setText(COLUMN_NAMES[NAME]);
        column.setWidth(220);
        // Each header click passes its column index to the sorter, then refresh(true) re-sorts and
        // relabels every row. mediaViewer is assigned only at the end of this method, which works
        // because the listener runs on a later click.
        column.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ResourceSorter sorter = (ResourceSorter) mediaViewer.getSorter();
                sorter.doSort(NAME);
                // Refresh table
                mediaViewer.refresh(true);
            }
        });
        column = new TableColumn(table, SWT.LEFT);
        column.setText(COLUMN_NAMES[AUTHOR]);
        column.setWidth(150);
        column.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ResourceSorter sorter = (ResourceSorter) mediaViewer.getSorter();
                sorter.doSort(AUTHOR);
                // Refresh table
                mediaViewer.refresh(true);
            }
        });
        column = new TableColumn(table, SWT.LEFT);
        column.setText(COLUMN_NAMES[DATE]);
        column.setWidth(140);
        column.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ResourceSorter sorter = (ResourceSorter) mediaViewer.getSorter();
                sorter.doSort(DATE);
                // Refresh table
                mediaViewer.refresh(true);
            }
        });
        column = new TableColumn(table, SWT.LEFT);
        column.setText(COLUMN_NAMES[TYPE]);
        column.setWidth(110);
        column.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ResourceSorter sorter = (ResourceSorter) mediaViewer.getSorter();
                sorter.doSort(TYPE);
                // Refresh table
                mediaViewer.refresh(true);
            }
        });
        column = new TableColumn(table, SWT.LEFT);
        column.setText(COLUMN_NAMES[LICENSE]);
        column.setWidth(150);
        column.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ResourceSorter sorter = (ResourceSorter) mediaViewer.getSorter();
                sorter.doSort(LICENSE);
                // Refresh table
                mediaViewer.refresh(true);
            }
        });
        column = new TableColumn(table, SWT.LEFT);
        column.setText(COLUMN_NAMES[SOURCE]);
        column.setWidth(85);
        column.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ResourceSorter sorter = (ResourceSorter) mediaViewer.getSorter();
                sorter.doSort(SOURCE);
                // Refresh table
                mediaViewer.refresh(true);
            }
        });
        // The viewer wraps the table built above, so the columns already created become its
        // columns.
        mediaViewer = new TableViewer(table);
        mediaViewer.setContentProvider(new ArrayContentProvider());
        mediaViewer.setLabelProvider(new MediaLabelProvider());
    }

    /**
     * Supplies text only; getColumnImage always returns null, so rows show no icons.
     */
    private class MediaLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            Media media = (Media) element;
            // The index comes from column order. Any index outside 0 to 5 falls through to an
            // empty string.
            switch (columnIndex) {
                case NAME:
                    return media.getName();

                case AUTHOR:
                    return media.getAuthor();

                case DATE:
                    // A feed entry without a published date shows an empty date.
                    return media.getDate() == null ? "" : Crossweb.dateFormat.format(media.getDate());

                case TYPE:
                    return media.getType();

                case LICENSE:
                    return media.getLicense();

                case SOURCE:
                    return media.getSource();
            }
            return "";
        }
    }

    /**
     * Copies the viewer's structured selection into an array in selection order. An empty
     * selection gives a zero-length array, which the drag code relies on.
     */
    private Media[] getSelection() {
        IStructuredSelection selection = (IStructuredSelection) mediaViewer.getSelection();
        Iterator iterator = selection.iterator();
        Media[] items = new Media[selection.size()];
        int index = 0;
        while (iterator.hasNext()) {
            items[index++] = (Media) iterator.next();
        }
        return items;
    }

    /**
     * Makes this panel the StackLayout's top control and re-lays out the parent so the switch
     * shows, then puts the cursor back in the search field.
     */
    public void display(Object data) {
        mainPanelLayout.topControl = panel;
        parent.layout();
        searchField.setFocus();
    }

    /**
     * Only hides the composite. topControl is left unchanged, and display sets it again and
     * re-lays out the parent.
     */
    public void hide() {
        panel.setVisible(false);
    }
}
