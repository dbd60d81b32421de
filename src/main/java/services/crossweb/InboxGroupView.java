/*
 * Builds the inbox panel: an icon, a separator, and topic and description labels read from
 * properties, above a multi-select table of resources. The table takes rows from
 * InboxContentProvider, labels from InboxLabelProvider and order from InboxResourceSorter. The
 * provider starts receiving channels only once the viewer is fully configured. User input drives
 * the rest: double-click opens a file or web link, and selection clears update markers. Delete
 * removes after confirmation, and the primary modifier with A selects all. setInput fills the
 * table and selects its first row.
 */
package services.crossweb;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.util.Platform;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import services.crossweb.util.FontProperty;
import services.crossweb.util.InboxResourceSorter;
import services.crossweb.util.ResourceSorter;
import services.crossweb.util.ViewFile;
import services.crossweb.util.draganddrop.GroupViewDragSourceListener;
import services.crossweb.util.draganddrop.MacGroupViewDragSourceListener;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

/**
 * View for looking at the contents of a particular context.
 *
 */
public class InboxGroupView implements ISelectionChangedProducer {

  TableViewer tableViewer;

  InboxContentProvider icp;

  /**
   * Listeners registered through this view, kept alongside their registration on the viewer.
   */
  ArrayList selectionChangedListeners = new ArrayList();

  /**
   * Channel passed to setInput; the table shows the whole inbox regardless of it.
   */
  Channel space;

  Label topic;

  Label description;

  Composite panel;

  MainWindow window;

  ResourceSorter sorter;

  public final static String IMAGE_COLUMN = "";
  public final static String NAME_COLUMN = "Name";
  public final static String STATUS_COLUMN = "Status";
  public final static String SIZE_COLUMN = "Size";
  public final static String DATE_COLUMN = "Date";
  public final static String OWNER_COLUMN = "Owner";
  public final static String CHANNEL_COLUMN = "Group";

  /**
   * Used as the viewer's column properties; position i holds the header of the column at index i.
   */
  private final String[] tableColumnNames =
      new String[] {IMAGE_COLUMN,
      NAME_COLUMN,
      STATUS_COLUMN,
      SIZE_COLUMN,
      DATE_COLUMN,
      OWNER_COLUMN,
      CHANNEL_COLUMN};


  // THESE MUST CORRESPOND TO THE NAMES ABOVE!!!!
  public final static int INDEX_IMAGE = 0;
  public final static int INDEX_NAME = 1;
  public final static int INDEX_STATUS = 2;
  public final static int INDEX_SIZE = 3;
  public final static int INDEX_DATE = 4;
  public final static int INDEX_OWNER = 5;
  public final static int INDEX_CHANNEL = 6;


  /**
   * Order matters here. Content provider, label provider and sorter are attached before the
   * columns exist and before the provider receives channels, and the initial date sort runs last.
   */
  public InboxGroupView(Composite parent, MainWindow window) {
    this.window = window;

    panel = new Composite(parent, SWT.NONE);
    FormLayout layout = new FormLayout();
    panel.setLayout(layout);

    // properties file accessed by class for topic description
    FontProperty topicFontProperty = Crossweb.getFontProperty(getClass(), ".topic.font");
    FontProperty descriptionFontProperty = Crossweb.getFontProperty(getClass(), ".description.font");

    // upper left image and location
    final Image topicImage = new Image(panel.getDisplay(), getClass().getResourceAsStream("images/inbox/topicIcon.gif"));
    // Sized to the image so the form layout reserves exactly its pixels, 20 px from the top and 35
    // px from the left.
    Canvas c = new Canvas(panel, SWT.NONE);
    c.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(topicImage, 0, 0);
      }
    }
    );
    FormData formData = new FormData();
    formData.top = new FormAttachment(0, 20);
    formData.left = new FormAttachment(0, 35);
    formData.width = topicImage.getImageData().width;
    formData.height = topicImage.getImageData().height;
    c.setLayoutData(formData);


    final Image topicSeparatorImage = new Image(panel.getDisplay(), getClass()
        .getResourceAsStream("images/topicSeparator.gif"));
    Canvas separator =
        new Canvas(panel, SWT.NONE);
    separator.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(topicSeparatorImage, 0, 0);
      }
    });
    // The separator sits 40 px from the top, directly right of the icon.
    formData = new FormData();
    formData.top = new FormAttachment(0, 40);
    formData.left = new FormAttachment(c, 0);
    formData.width = topicSeparatorImage.getImageData().width;
    formData.height =
        topicSeparatorImage.getImageData().height;
    separator.setLayoutData(formData);

    String topicText = Crossweb.getProperty("inbox.topic.text");
    topic = new Label(panel, SWT.SHADOW_OUT);
    topic.setFont(topicFontProperty.getFont(panel.getDisplay()));
    topic.setForeground(topicFontProperty.getColor(panel.getDisplay()));
    topic.setText(topicText);
    formData = new FormData();
    // The topic's bottom is attached 1 px above the separator, so the text sits on the line,
    // indented 25 px from the icon.
    formData.bottom = new FormAttachment(separator, -1);
    formData.left = new FormAttachment(c, 25);
    topic.setLayoutData(formData);

    String descriptionText = Crossweb.getProperty("inbox.description.text");
    description = new Label(panel, SWT.WRAP);
    description.setFont(descriptionFontProperty.getFont(panel.getDisplay()));
    description.setForeground(descriptionFontProperty.getColor(panel.getDisplay()));
    description.setText(descriptionText);
    formData = new FormData();
    // The description starts 10 px below the separator; the fixed 453 px width lets SWT.WRAP break
    // long text.
    formData.top = new FormAttachment(separator, 10);
    formData.left = new FormAttachment(c, 25);
    formData.width = 453;
    description.setLayoutData(formData);

    tableViewer = new TableViewer(new Table(panel, SWT.MULTI |
                                            SWT.BORDER | SWT.H_SCROLL |
                                            SWT.V_SCROLL | SWT.FULL_SELECTION));
    tableViewer.getTable().setHeaderVisible(true);
    formData = new FormData();
    // The table sits 20 px under the icon and stretches with 15 px side margins and a 10 px bottom
    // margin.
    formData.top = new FormAttachment(c, 20);
    formData.left = new FormAttachment(0, 15);
    formData.right = new FormAttachment(100, -15);
    formData.bottom = new FormAttachment(100, -10);
    tableViewer.getTable().setLayoutData(formData);
    // The provider needs the viewer at construction to reach its display thread.
    icp = new InboxContentProvider(window, tableViewer);
    tableViewer.setContentProvider(icp);
    tableViewer.setLabelProvider(new InboxLabelProvider());
    tableViewer.setColumnProperties(tableColumnNames);
    tableViewer.getTable().setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NORMAL));

    // Set up the listeners on the objects
    tableViewer.addDoubleClickListener(new IDoubleClickListener() {
      // Acts only on a single selected row. A ChannelFile opens through ViewFile. A SpinToURL
      // launches the system program only when BrowserContentPanel.isWebLocation accepts its
      // address. Other types are ignored.
      public void doubleClick(DoubleClickEvent evt) {
        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
        if (selection.size() == 1) {
          Resource selectedObject = (Resource) selection.getFirstElement();
          if (selectedObject instanceof ChannelFile) {
            ViewFile.viewFile((ChannelFile) selectedObject,
                              tableViewer.getTable().getShell());
          } else if (selectedObject instanceof SpinToURL) {
            String url = ((SpinToURL) selectedObject).getURL();
            if (BrowserContentPanel.isWebLocation(url)) {
              Program.launch(url);
            }
          }
        }
      }
    });

    // Clear the update markers of the selected resources
    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        Iterator selectedObjects = sel.iterator();
        while (selectedObjects.hasNext()) {
          Resource resource = (Resource) selectedObjects.next();
          resource.clearUpdatesForResourceAndChildren();
        }
      }
    });

    // The remove action follows the selection; its enabled state gates the Delete key below.
    tableViewer.addSelectionChangedListener(window.removeFileAction);

    // Register drag support on the table
    DragSourceListener dsl = null;
    // Mac gets its own drag listener; both share the same drag types and allow copy only.
    if (Platform.isMac()) {
      dsl = new MacGroupViewDragSourceListener(tableViewer);
    } else {
      dsl = new GroupViewDragSourceListener(tableViewer);
    }
    tableViewer.addDragSupport(DND.DROP_COPY, GroupViewDragSourceListener.dragTypes, dsl);

    // Set up sorter
    sorter = new InboxResourceSorter(tableViewer.getTable());
    tableViewer.setSorter(sorter);
    createColumns();

    // And enable delete
    tableViewer.getTable().addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        if (evt.keyCode == SWT.DEL) {
          if (window.removeFileAction.isEnabled()) {
            // delete the file
            if (MessageDialog.openQuestion(tableViewer.getTable().getShell(),
                                           Crossweb.getProperty(
                "resource.removedialog.title.text"),
                                           Crossweb.getProperty("resource.removedialog.question.text"))) {
              deleteSelection();
            }
          }
        }
        // Exact equality means only the primary modifier may be held; with Shift added, the
        // shortcut is ignored.
        if (evt.stateMask == SWT.MOD1) {
          char key = getCharacter(evt);
          char upperCaseKey = Character.toUpperCase(key);
          if (upperCaseKey == 'A') {
            tableViewer.getTable().selectAll();
            // Table.selectAll does not notify the viewer. Setting the selection again lets the
            // viewer's listeners, such as the remove action and update clearing, see the new
            // selection.
            tableViewer.setSelection(tableViewer.getSelection());
          }
        }
      }
    });

    // Registered last so channels reported from here on reach a fully configured viewer.
    Space.addSpaceAddedListener(icp, true);

    sorter.doSort(INDEX_DATE, ResourceSorter.DESCENDING);

  }

  /**
   * If the current person owns neither the resource nor its space, only removeArchivedData is
   * called; otherwise the resource itself is removed. IDs compare case-insensitively, so deleting
   * someone else's file in your own channel calls remove.
   */
  void deleteSelection() {
    // Delete the selected objects on the screen
    Resource[] selectedResources = getSelection();
    for (int i = 0; i < selectedResources.length; i++) {
      Resource resource = selectedResources[i];
      if (!resource.getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID()) &&
          !resource.getSpace().getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().
          getID())) {
        resource.removeArchivedData();
      } else {
        resource.remove();
      }
    }
  }

  /**
   * Empty array before the viewer exists; otherwise the selected rows in the viewer's selection
   * order, cast to Resource.
   */
  public Resource[] getSelection() {
    if (tableViewer == null)
      return new Resource[0];

    IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
    Resource[] selObj = new Resource[sel.size()];

    int ii = 0;
    for (Iterator m = sel.iterator(); m.hasNext(); ) {
      Resource selection = (Resource) m.next();
      selObj[ii++] = selection;
    }
    return selObj;
  }

  /**
   * With Control held, character may carry a control code instead of the letter, and adding 64
   * maps it back. Example: Ctrl+A gives 1, and 1 + 64 = 65, 'A'. A character equal to the key
   * code, or 32 and above, is left alone.
   */
  private static char getCharacter(KeyEvent evt) {
    char key = evt.character;
    boolean controlDown = (evt.stateMask & SWT.CONTROL) != 0;
    if (controlDown && evt.character != evt.keyCode && evt.character < 32) {
      key += 64;
    }
    return key;
  }

  /**
   * The channel is only stored; the viewer input is always "All", and getElements ignores it and
   * returns the full inbox. After layout, the first row in the current sort order is selected when
   * the table is not empty.
   */
  public void setInput(Object oChannel) {
    space = (Channel) oChannel;
    tableViewer.setInput("All");

    panel.layout();
    if (tableViewer.getTable().getItemCount() > 0) {
      tableViewer.setSelection(new StructuredSelection(tableViewer.getTable().getItem(0).getData()));
    }
  }

  public Channel getCurrentSpace() {
    return space;
  }

  /**
   * Registers with the viewer as well, so listeners fire on table selection changes.
   */
  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    // For the ISelectionChangedProducer interface
    selectionChangedListeners.add(listener);
    tableViewer.addSelectionChangedListener(listener);
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    // For the ISelectionChangedProducer interface
    selectionChangedListeners.remove(listener);
    tableViewer.removeSelectionChangedListener(listener);
  }


  public void hide() {
    // clear selection
    tableViewer.setSelection(null);
  }


  /**
   * Creates the seven columns in the order of tableColumnNames, storing each INDEX constant as the
   * column's data. Clicking any header except the image column re-sorts by that index and
   * refreshes the rows.
   */
  private void createColumns() {
    TableColumn c;
    c = new TableColumn(tableViewer.getTable(), SWT.NONE);
    c.setText(IMAGE_COLUMN);
    // Widths are fixed pixels: 36, 160, 120, 85, 140, 150 and 100.
    c.setWidth(36);
    c.setData(new Integer(INDEX_IMAGE));

    c = new TableColumn(tableViewer.getTable(), SWT.NONE);
    c.setText(NAME_COLUMN);
    c.setWidth(160);
    c.setData(new Integer(INDEX_NAME));
    c.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_NAME);
        // Only the name header passes true to refresh; the other headers call the no-argument
        // refresh.
        tableViewer.refresh(true);
      }
    });

    c = new TableColumn(tableViewer.getTable(), SWT.NONE);
    c.setText(STATUS_COLUMN);
    c.setWidth(120);
    c.setData(new Integer(INDEX_STATUS));
    c.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_STATUS);
        tableViewer.refresh();
      }
    });

    c = new TableColumn(tableViewer.getTable(), SWT.NONE);
    c.setText(SIZE_COLUMN);
    c.setWidth(85);
    c.setData(new Integer(INDEX_SIZE));
    // Sizes are right-aligned so digits line up.
    c.setAlignment(SWT.RIGHT);
    c.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_SIZE);
        tableViewer.refresh();
      }
    });

    c = new TableColumn(tableViewer.getTable(), SWT.NONE);
    c.setText(DATE_COLUMN);
    c.setWidth(140);
    c.setData(new Integer(INDEX_DATE));
    c.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_DATE);
        tableViewer.refresh();
      }
    });

    c = new TableColumn(tableViewer.getTable(), SWT.NONE);
    c.setText(OWNER_COLUMN);
    c.setWidth(150);
    c.setData(new Integer(INDEX_OWNER));
    c.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_OWNER);
        tableViewer.refresh();
      }
    });

    c = new TableColumn(tableViewer.getTable(), SWT.NONE);
    c.setText(CHANNEL_COLUMN);
    c.setWidth(100);
    c.setData(new Integer(INDEX_CHANNEL));
    c.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_CHANNEL);
        tableViewer.refresh();
      }
    });

  }
}
