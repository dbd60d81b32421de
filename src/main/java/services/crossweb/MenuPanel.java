/*
 * Builds a navigation column of fixed tree entries above a clickable advertisement button, with
 * one child entry per channel kept in alphabetical order under the channels node. Selecting an
 * entry tells the owning MainWindow which main panel to show, and the expand state of the share
 * and channels nodes is saved as user properties and restored when the menu is built. Channel
 * entries are driven by space events: the added adapter creates an item, and per-channel removed,
 * changed and metadata listeners dispose, re-sort or refresh it. The shared spaces map links each
 * channel to its item, and these event-driven tree changes are marshalled onto the SWT display
 * thread. An AdRotator pushes new ad images and links through setAdvertisment.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceChangedListener;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.SpaceAddedAdapter;
import com.outhink.spin.api.coreapi.SpaceChangedListener;
import com.outhink.spin.api.coreapi.SpaceRemovedListener;
import com.outhink.util.Platform;

import java.text.Collator;
import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import services.crossweb.util.AdInterface;
import services.crossweb.util.AdRotator;
import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.SpaceTreeItem;
import services.crossweb.util.draganddrop.ChannelMenuDropTargetListener;
import services.crossweb.util.pBoolean;
import services.spinTo.Channel;

/**
 * The Class MenuPanel.
 */
public class MenuPanel extends Composite implements ResourceChangedListener, AdInterface {
  
  /** The window. */
  MainWindow window;
  
  /** The ad panel. */
  Composite adPanel;
  
  /** The menu panel. */
  Composite menuPanel;
  
  /** The media boxes. */
  TreeItem mediaBoxes;
  
  /** The spaces. */
  HashMap spaces = new HashMap();
  
  /** The current ad image. */
  Image currentAdImage;

  /** The menu. */
  Tree menu;
  
  /** The current. */
  MenuPanel current;
  
  /** The last selection. */
  TreeItem lastSelection;

  /** The create channel. */
  TreeItem createChannel;
  
  /** The get started. */
  TreeItem getStarted;
  
  /** The share. */
  TreeItem share;
  
  /** The create group. */
  TreeItem createGroup;
  
  /** The publish. */
  TreeItem publish;
  
  /** The content. */
  TreeItem content;
  
  /** The inbox. */
  TreeItem inbox;
  
  /** The contacts. */
  TreeItem contacts;

  /** The ad. */
  Button ad;

  /** The link. */
  String link;

  /** The ad rotator. */
  AdRotator adRotator;

  /** The old image. */
  Image oldImage;

  /** The space removed listener. */
  private SpaceRemovedListener spaceRemovedListener = new SpaceRemovedListener()
  {
    // Runs when a tracked channel goes away. The work is done synchronously on the display thread,
    // so the caller waits until the item is disposed and the map entry is gone. A disposed
    // channels node means the panel is already torn down, and nothing is done.
    public void spaceRemoved(final Space space)
    {
      try
      {
        if(mediaBoxes.isDisposed()==false)
        {
          mediaBoxes.getDisplay().syncExec(new Runnable()
          {
            public void run()
            {
              try
              {
                try
                {
                  // Stop listening to the metadata and drop the menu item
                  if(spaces.containsKey(space))
                  {
                    // Map values may be null placeholders, so the item is checked before it is
                    // disposed.
                    final TreeItem item = (TreeItem)spaces.get(space);
                    Resource metaData = space.findMetaDataResource();
                    // The listener was registered as this panel, so it is removed through the same
                    // reference; a channel without a metadata resource never got it.
                    if(metaData!=null) metaData.removeResourceChangedListener(current);
                    if(item!=null)item.dispose();
                  }
                }
                catch (Throwable e1)
                {
                  // Failures while detaching are logged with only the message, and the map entry
                  // is still removed afterwards.
                  Log.err("SpinBoxContentProvider",e1.getMessage());
                }
                // Removal happens even if the lookup or disposal threw, so a later spaceAdded for
                // the same channel is treated as new again.
                synchronized(spaces)
                {
                  spaces.remove(space);
                }
              }
              catch (Exception e1)
              {
                Log.err("SpinBoxContentProvider",e1);
              }
            }
          });
        }
      }
      catch (Throwable e)
      {
        Log.err("SpinBoxContentProvider:SpaceRemovedListener",e);
      }
    }
  };

  /** The space changed listener. */
  private SpaceChangedListener spaceChangedListener = new SpaceChangedListener()
  {
    // The map lookup happens on the calling thread and the update is queued asynchronously, so the
    // item is checked for disposal again when the runnable actually runs.
    public void spaceChanged(final Space space)
    {
      final SpaceTreeItem item = (SpaceTreeItem)spaces.get(space);

      if(item!=null && !menu.isDisposed() && !menu.getDisplay().isDisposed())
      {
        menu.getDisplay().asyncExec(new Runnable()
            {
              public void run()
              {
                if (space instanceof Channel && !item.isDisposed())
                {
                  final Channel channel = (Channel)space;
                  // Item text begins with the channel name, so a failed prefix match means the
                  // channel was renamed and its alphabetical position may now be wrong.
                  if(!item.getText().startsWith(channel.getName()))
                  {
                    System.out.println("Name change...updating space menu");
                    // The key is kept with a null placeholder while the old item is disposed and a
                    // new one is inserted at the sorted position for the new name. For example,
                    // renaming "Alpha" to "Zeta" moves the entry after "Gamma".
                    spaces.put(channel,null);
                    if(!item.isDisposed()) { item.dispose(); }
                    spaces.put(space,addSpaceItem(channel));
                  }
                  else
                  {
                    // The name is unchanged, so the existing item only refreshes its displayed
                    // details in place.
                    item.updateInformation();
                  }
                }
              }
            });
      }
    }
  };

  /** The space added adapter. */
  private SpaceAddedAdapter spaceAddedAdapter = new SpaceAddedAdapter()
  {
    // Only Channel spaces get a menu item, and other space types are ignored. Exceptions are
    // logged so they do not propagate back into the space notification code.
    public void spaceAdded(final Space space)
    {
      try
      {
        if(space instanceof Channel)
        {
          Channel channel = (Channel)space;
            addItem(channel);
        }
      }
      catch(Throwable e)
      {
        Log.err("SpinBoxContentProvider:SpaceAddedAdapter",e);
      }
    }
  };

  /**
   * Instantiates a new menu panel.
   *
   * @param parent the parent
   * @param window the window
   */
  public MenuPanel(final Composite parent,MainWindow window)
  {
    // `current` holds this panel so the anonymous listeners, where `this` means the listener
    // itself, can register and unregister the panel as a ResourceChangedListener.
    super(parent,SWT.NONE);
    this.window = window;
    current = this;
    this.setLayout(new FormLayout());
    // The ad panel must exist before createMenuPanel runs, because the menu panel's bottom edge is
    // attached to it.
    this.createAdPanel();
    this.createMenuPanel();

    // The rotator is wired and started only after both panels exist, since its callbacks update
    // the ad button.
    adRotator = new AdRotator(Crossweb.getProperty("ad.main.feed.url"));
    adRotator.addAdInterface(this);
    adRotator.start();
    // The space-added listener is registered last, so channel items are added only after the
    // channels node exists.
    Space.addSpaceAddedListener(this.spaceAddedAdapter, true);
    pack();
    layout();
  }

  /**
   * Creates the menu panel.
   */
  private void createMenuPanel()
  {
    // The menu panel fills from the top of this composite down to the ad panel's top edge.
    menuPanel = new Composite(this,SWT.NONE);
    menuPanel.setLayout(new FillLayout());
    FormData fdMenuPanel = new FormData();
    fdMenuPanel.top = new FormAttachment(0,0);
    fdMenuPanel.bottom = new FormAttachment(adPanel);
    fdMenuPanel.left = new FormAttachment(0,0);
    fdMenuPanel.right = new FormAttachment(100);
    menuPanel.setLayoutData(fdMenuPanel);
    //---- Action Menu
    menu = new Tree(menuPanel,SWT.SINGLE|SWT.FULL_SELECTION);
    menu.setLayout(new FillLayout());
    menu.setFont(new Font(menu.getDisplay(),"Arial",14,SWT.NONE));
    menu.setLinesVisible(false);
    menu.setBackgroundMode(SWT.INHERIT_DEFAULT);

    // Rebuild the gradient background image whenever the tree is resized
    menu.addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event event)
      {
        // The width comes from menuPanel's bounds, and the image is one pixel tall so the tree
        // tiles it as its background. Math.max keeps the width at least 1 because SWT rejects
        // zero-sized images, which matters while the panel is still 0 pixels wide.
        Rectangle b = menuPanel.getBounds();

        final Image image = new Image(menu.getDisplay(), Math.max(1,b.width), 1);
        GC gc = new GC(image);
        gc.setForeground(new Color(getDisplay(),215,223,242));
        gc.setBackground(new Color(getDisplay(),149,177,255));
        // Passing false gives a horizontal gradient, running from the light foreground colour to
        // the darker background colour across the width.
        gc.fillGradientRectangle(b.x, b.y, b.width, 1, false);
        gc.dispose();

        menu.setBackgroundImage(image);

        // The previous image is disposed only after the new one is set, so the tree never holds a
        // disposed image.
        if(oldImage != null)
        {
          oldImage.dispose();
        }
        oldImage = image;

      }});

    // Top-level entries are created in display order, and getStarted starts out selected.
    getStarted = new TreeItem(menu,SWT.NONE);
    getStarted.setImage(CrosswebImageRegistry.get("home16x16d8"));
    getStarted.setText(Crossweb.getProperty("menu.getStarted.text"));
    menu.setSelection(new TreeItem[]{getStarted});

    content  = new TreeItem(menu,SWT.NONE);
    content.setImage(CrosswebImageRegistry.get("content16x16d8"));
    content.setText(Crossweb.getProperty("menu.getMedia.text"));

    share  = new TreeItem(menu,SWT.NONE);
    share.setImage(CrosswebImageRegistry.get("media16x16d8"));
    share.setText(Crossweb.getProperty("menu.share.text"));

    // Inbox, create group and channels are children of share. Channel items are later inserted
    // under mediaBoxes.
    inbox = new TreeItem(share,SWT.NONE);
    inbox.setImage(CrosswebImageRegistry.get("inbox16x16d8"));
    inbox.setText(Crossweb.getProperty("menu.inbox.text"));

    createGroup = new TreeItem(share,SWT.NONE);
    createGroup.setImage(CrosswebImageRegistry.get("create16x16d8"));
    createGroup.setText(Crossweb.getProperty("menu.create.text"));

    mediaBoxes = new TreeItem(share,SWT.NONE);
    mediaBoxes.setImage(CrosswebImageRegistry.get("media16x16d8"));
    mediaBoxes.setText(Crossweb.getProperty("menu.channels.text"));

    contacts = new TreeItem(menu,SWT.NONE);
    contacts.setImage(CrosswebImageRegistry.get("friends16x16d8"));
    contacts.setText(Crossweb.getProperty("menu.contacts.text"));

    TreeItem profile = new TreeItem(menu,SWT.NONE);
    profile.setImage(CrosswebImageRegistry.get("profile16x16d8"));
    profile.setText(Crossweb.getProperty("menu.profile.text"));

    publish = new TreeItem(menu,SWT.NONE);
    publish.setImage(CrosswebImageRegistry.get("publish16x16d8"));
    publish.setText(Crossweb.getProperty("menu.publish.text"));

    TreeItem preferences = new TreeItem(menu,SWT.NONE);
    preferences.setImage(CrosswebImageRegistry.get("preferences16x16d8"));
    preferences.setText(Crossweb.getProperty("menu.preferences.text"));

    TreeItem help = new TreeItem(menu,SWT.NONE);
    help.setImage(CrosswebImageRegistry.get("help16x16d8"));
    help.setText(Crossweb.getProperty("menu.help.text"));

    menu.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        System.out.println("Menu Item Selected");
        // Each branch records lastSelection and maps the item to a MainWindow panel constant. Any
        // SpaceTreeItem (a channel entry) opens the media-boxes panel, and both share and the
        // channels node open the channel list.
        TreeItem item = (TreeItem)event.item;
        if(item!=null)
        {
          System.out.println("Selected Item: "+item.getText());
          if(item instanceof SpaceTreeItem)
          {
            lastSelection = item;
            window.setMainPanel(MainWindow.MEDIA_BOXES);
          }
          else if(item instanceof TreeItem)
          {
            lastSelection = item;
            if(item==getStarted) 
            { 
              System.out.println("Get Started Selection");
              window.setMainPanel(MainWindow.GET_STARTED); 
            }
            else if(item==createGroup) 
            { 
              System.out.println("create Group Selection");
              window.setMainPanel(MainWindow.CREATE_CHANNEL); 
            }
            else if(item==share) 
            { 
              System.out.println("Share Media Selection");
              window.setMainPanel(MainWindow.CHANNEL_LIST); 
            }
            else if(item==contacts) 
            { 
              System.out.println("Contacts Selection");
              window.setMainPanel(MainWindow.CONTACTS); 
            }
            else if(item==publish) 
            { 
              System.out.println("Publish Selection");
              window.setMainPanel(MainWindow.PUBLISH); 
            }
            else if(item==mediaBoxes) 
            { 
              System.out.println("Channel list Selection");
              window.setMainPanel(MainWindow.CHANNEL_LIST); 
            }
            else if(item==content) 
            { 
              System.out.println("Content Selection");
              window.setMainPanel(MainWindow.CONTENT); 
            }
            else if(item==inbox) 
            { 
              System.out.println("Inbox Selection");
              window.setMainPanel(MainWindow.INBOX); 
            }
            else if(item==preferences) 
            { 
              System.out.println("Preference Selection");
              window.setMainPanel(MainWindow.PREFERENCE); 
            }
            else if(item==profile) 
            { 
              System.out.println("Preference Selection");
              window.setMainPanel(MainWindow.PROFILE); 
            }
            else if(item==help) 
            { 
              System.out.println("Help Selection");
              window.setMainPanel(MainWindow.TUTORIALS); 
            }
          }
        }
      }
    });

    menu.addTreeListener(new TreeListener()
    {
      // Only the share and channels nodes are persisted. The saved "true"/"false" strings are read
      // back as booleans when the menu is built.
      public void treeCollapsed(TreeEvent e)
      {
        if(e.item==share)
        {
          System.out.println("Share Collapse");
          TDProperties.getInstance().updateUserProperty("crossweb.share.expand","false");
        }
        else if(e.item==mediaBoxes)
        {
          System.out.println("Groups Collapse");
          TDProperties.getInstance().updateUserProperty("crossweb.groups.expand","false");
        }
      }

      public void treeExpanded(TreeEvent e)
      {
        if(e.item==share)
        {
          System.out.println("Share Expand");
          TDProperties.getInstance().updateUserProperty("crossweb.share.expand","true");
        }
        else if(e.item==mediaBoxes)
        {
          System.out.println("Groups Expand");
          TDProperties.getInstance().updateUserProperty("crossweb.groups.expand","true");
        }
      }
    });

    // These window actions also listen to tree selections, so these MainWindow fields must already
    // be set when this panel is constructed.
    menu.addSelectionListener(this.window.removeGroupAction);
    menu.addSelectionListener(this.window.addFileAction);
    menu.addSelectionListener(this.window.addMemberAction);

    // Drops onto the tree are accepted for default, copy, move and link operations, using the
    // transfer types that the channel-menu drop listener declares.
    DropTarget target = new DropTarget(menu, DND.DROP_DEFAULT | DND.DROP_COPY
        | DND.DROP_MOVE | DND.DROP_LINK);
    ChannelMenuDropTargetListener listener = new ChannelMenuDropTargetListener(menu);
    target.setTransfer(ChannelMenuDropTargetListener.dropTypes);
    target.addDropListener(listener);

    menu.pack();
    menu.layout(true);

    // Restores the saved expand state. When no value has been saved yet, both nodes start
    // expanded.
    if(TDProperties.getInstance().propertyExists("crossweb.share.expand"))
    {
      boolean expand = TDProperties.getInstance().getBooleanProperty("crossweb.share.expand");
      this.share.setExpanded(expand);
    }
    else
    {
      System.out.println("Expanding Share");
      this.share.setExpanded(true);
    }
    if(TDProperties.getInstance().propertyExists("crossweb.groups.expand"))
    {
      boolean expand = TDProperties.getInstance().getBooleanProperty("crossweb.groups.expand");
      this.mediaBoxes.setExpanded(expand);
    }
    else
    {
      System.out.println("Expanding Groups");
      this.mediaBoxes.setExpanded(true);
    }
  }

  /**
   * Selects the get started item.
   */
  public void setGetStartedSelection()
  {
    // Programmatic setSelection fires no selection event, so neither lastSelection nor the main
    // panel changes through these helpers.
    this.menu.setSelection(this.getStarted);
  }

  /**
   * Selects the publish item.
   */
  public void setPublishSelection()
  {
    this.menu.setSelection(this.publish);
  }

  /**
   * Selects the contacts item.
   */
  public void setContactsSelection()
  {
    this.menu.setSelection(this.contacts);
  }

  /**
   * Selects the share media item.
   */
  public void setShareMediaSelection()
  {
    this.menu.setSelection(this.share);
  }

  /**
   * Selects the create group item.
   */
  public void setCreateGroupSelection()
  {
    this.menu.setSelection(this.createGroup);
  }

  /**
   * Selects the inbox item.
   */
  public void setInboxSelection()
  {
    this.menu.setSelection(this.inbox);
  }

  /**
   * Selects the get media item.
   */
  public void setGetMediaSelection()
  {
    this.menu.setSelection(this.content);
  }

  /**
   * Enable menu.
   *
   * @param enable the enable
   */
  public void enableMenu(boolean enable)
  {
    // getItems returns only top-level entries, so channel children under mediaBoxes are not
    // recoloured. A null foreground restores the default colour, and disabled entries are drawn
    // grey before the whole tree is disabled.
    TreeItem[] items = menu.getItems();
    for(int i=0;i<items.length;i++)
    {
      if(enable || items[i]==this.createChannel)
      {
        items[i].setForeground(null);
      }
      else
      {
        items[i].setForeground(menu.getDisplay().getSystemColor(SWT.COLOR_GRAY));
      }
    }
    menu.setEnabled(enable);
    System.out.println("Done enable menu");
  }

  /**
   * Creates the channel.
   *
   * @param create the create
   */
  public void createChannel(boolean create)
  {
    // Passing true adds a temporary "new channel" entry under the channels node and disables the
    // menu. Passing false disposes that entry, so a false call must follow a true one or
    // createChannel is null.
    if(create)
    {
      this.createChannel = new TreeItem(this.mediaBoxes,SWT.NONE);
      this.createChannel.setText(Crossweb.getProperty("menu.newChannel.text"));
      this.createChannel.setImage(CrosswebImageRegistry.get("group16x16d8"));
      // Only on Mac is the new entry also selected.
      if(Platform.isMac())this.menu.setSelection(this.createChannel);
      this.enableMenu(false);
    }
    else
    {
      this.createChannel.dispose();
      this.enableMenu(true);
      // After the temporary entry is removed, the selection returns to the get-started entry.
      this.menu.setSelection(new TreeItem[]{this.getStarted});
    }
    System.out.println("Done Create channel");
  }

  /**
   * Creates the ad panel.
   */
  private void createAdPanel()
  {
    // The ad panel is pinned to the left, right and bottom with no top attachment, so its height
    // is the button's preferred height.
    adPanel = new Composite(this,SWT.NONE);
    adPanel.setLayout(new FillLayout());
    FormData fdAdPanel = new FormData();
    fdAdPanel.left = new FormAttachment(0);
    fdAdPanel.right = new FormAttachment(100);
    fdAdPanel.bottom = new FormAttachment(100);
    adPanel.setLayoutData(fdAdPanel);

    ad = new Button(adPanel,SWT.FLAT);
    ad.setBackground(ad.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    // Registers the built-in default ad image, which is shown until the rotator supplies one.
    CrosswebImageRegistry.put("macmini180x120d7",ImageDescriptor.createFromFile(Crossweb.class, "images/macmini.gif"));
    currentAdImage = CrosswebImageRegistry.get("macmini180x120d7");
    ad.setImage(currentAdImage);
    link = "http://www.apple.com/";
    // The link field is read at click time, so a later setAdvertisment changes the click target.
    // Program.launch hands the link to the system's default handler.
    ad.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        Program.launch(link);
      }
    });

  }

  /* (non-Javadoc)
   * @see services.crossweb.util.AdInterface#setAdvertisment(org.eclipse.swt.graphics.Image, java.lang.String)
   */
  public void setAdvertisment(final Image image, String link)
  {
    // The link is stored at once on the caller's thread, while the image swap and relayout are
    // queued on the display thread. A click in between therefore opens the new link over the old
    // image.
    this.link = link;
    this.getDisplay().asyncExec(new Runnable(){
      public void run()
      {
         ad.setImage(image);
         adPanel.layout();
      }
    });
  }

  /**
   * Adds the item.
   *
   * @param space the space
   */
  private void addItem(final Channel space)
  {
    // The mutable flag carries the "is this channel new" result out of the runnable, because an
    // anonymous class cannot assign a local boolean.
    final pBoolean isNew = new pBoolean(false);
    this.mediaBoxes.getDisplay().syncExec(new Runnable(){
      public void run()
      {
        try
        {
          if(mediaBoxes.isDisposed()==false)
          {
            // Claiming the key with a null value under the lock makes any later call for the same
            // channel see it as already present, so only the first call builds the item.
            synchronized(spaces)
            {
              isNew.setValue(!spaces.containsKey(space));
              if(isNew.isTrue())
              {
                spaces.put(space,null);
              }
            }
            if(isNew.isTrue())
            {
              spaces.put(space,addSpaceItem(space));
              // When the first channel is added, the saved expand state of the channels node is
              // applied again, because the earlier restore in createMenuPanel ran before the node
              // had any children.
              if(spaces.size()==1)
              {
                if(TDProperties.getInstance().propertyExists("crossweb.groups.expand"))
                {
                  boolean expand = TDProperties.getInstance().getBooleanProperty("crossweb.groups.expand");
                  mediaBoxes.setExpanded(expand);
                }
                else
                {
                  mediaBoxes.setExpanded(true);
                }
              }
              // The panel listens to the channel's metadata resource so resourceChanged can
              // refresh the item. A channel without a metadata resource is logged and gets no such
              // refresh.
              Resource metaData = space.findMetaDataResource();
              if(metaData!=null)
              {
                metaData.addResourceChangedListener(current);
              }
              else
              {
                Log.dev("MenuPanel:addItem","New Channel MetaResource null");
              }
              Log.dev("MenuPanel:addItem","New Channel added");
            }
          }
        }
        catch (Exception e1)
        {
          Log.err("SpinBoxContentProvider:addItem",e1);
        }
      }});
    // The removed and changed listeners are added after the synchronous runnable completes, and
    // only for new channels, so repeated spaceAdded calls for one channel do not register them
    // twice.
    if(isNew.isTrue())
    {
      space.addSpaceRemovedListener(spaceRemovedListener);
      space.addSpaceChangedListener(spaceChangedListener);
    }
  }

  /**
   * Adds the space item.
   *
   * @param space the space
   * @return the space tree item
   */
  SpaceTreeItem addSpaceItem(final Channel space)
  {
    // Scans the children in order and stops at the first one whose text sorts after the name under
    // the locale Collator, so equal names go after existing ones. With children "Alpha" and
    // "Gamma" and the name "Beta": Beta is not less than Alpha, so i becomes 1; Beta is less than
    // Gamma, so the scan stops and the item is inserted at index 1.
    TreeItem[] items = this.mediaBoxes.getItems();
    int i=0;
    Collator collator = Collator.getInstance();
    System.out.println("Adding Channel: "+space.getName());
    // find the alphabetical insertion position
    for(;i<items.length&&collator.compare(space.getName(),items[i].getText())>=0;i++)
    {
    }
    return new SpaceTreeItem(this.mediaBoxes,space,i);
  }


  
  /**
   * Maps the changed metadata resource back to its channel's item and refreshes it asynchronously.
   * Unknown channels and null placeholders are ignored.
   */
  public void resourceChanged(Resource changedMetaData)
  {
    final SpaceTreeItem item = (SpaceTreeItem)spaces.get(changedMetaData.getSpace());
    if(item!=null)
    {
      this.mediaBoxes.getDisplay().asyncExec(new Runnable(){
        public void run() { if (!item.isDisposed()) item.updateInformation(); }});
    }
  }

  /**
   * Gets the last selection.
   *
   * @return the last selection
   */
  public TreeItem getLastSelection()
  {
    // Updated only by user selection events and by setGroupSelection, not by the setXxxSelection
    // helpers.
    return lastSelection;
  }

  /**
   * Gets the selection.
   *
   * @return the selection
   */
  public TreeItem[] getSelection()
  {
    // The tree is SWT.SINGLE, so this array holds at most one item.
    return this.menu.getSelection();
  }

  /**
   * Sets the group selection.
   *
   * @param group the new group selection
   */
  public void setGroupSelection(Channel group)
  {
    // Unlike the other selection helpers, this one also records lastSelection and switches the
    // main panel itself, since programmatic setSelection fires no selection event.
    TreeItem item = (TreeItem)spaces.get(group);
    if(item!=null)
    {
      this.lastSelection = item;
      this.menu.setSelection(new TreeItem[]{item});
      this.window.setMainPanel(MainWindow.MEDIA_BOXES);
    }
    else
    {
      Log.err("MenuPanel:setGroupSelection","No menu item found for space: "+group.getName());
    }
  }

  /**
   * Menu available.
   *
   * @param space the space
   * @return true, if successful
   */
  public boolean menuAvailable(Space space)
  {
    // Returns false both for unknown spaces and for channels whose entry is still a null
    // placeholder.
    return (this.spaces.get(space)!=null);
  }

  /**
   * Load menu images.
   */
  public static void loadMenuImages()
  {
    // Every icon is loaded relative to the Crossweb class. This must run before createMenuPanel
    // looks up these keys.
    CrosswebImageRegistry.put("home16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/getStartedIcon.gif"));
    CrosswebImageRegistry.put("publish16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/publishMediaIcon.gif"));
    CrosswebImageRegistry.put("content16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/getMediaIcon.gif"));
    CrosswebImageRegistry.put("friends16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/contactsIcon.gif"));
    CrosswebImageRegistry.put("create16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/createGroup.gif"));
    CrosswebImageRegistry.put("local16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/channelIconLocal.gif"));
    CrosswebImageRegistry.put("help16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/helpIcon.gif"));
    CrosswebImageRegistry.put("profile16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/profileIcon.gif"));
    CrosswebImageRegistry.put("preferences16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/preferencesIcon.gif"));
    CrosswebImageRegistry.put("inbox16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/inboxIcon.gif"));
    CrosswebImageRegistry.put("media16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/channelsIcon.gif"));
    CrosswebImageRegistry.put("remote16x16d8",ImageDescriptor.createFromFile(Crossweb.class, "images/channelIconRemote.gif"));
  }
  
  /**
   * The main method.
   *
   * @param args the arguments
   */
  @SuppressWarnings("unused")
public static void main(String[] args)
  {
    // Standalone SWT example with two buttons split by a vertical sash that the user can drag. It
    // does not create a MenuPanel.
    Display display = new Display();
    Shell shell = new Shell (display);
    Button button1 = new Button (shell, SWT.PUSH);
    button1.setText ("Button 1");
    final Sash sash = new Sash (shell, SWT.VERTICAL);
    Button button2 = new Button (shell, SWT.PUSH);
    button2.setText ("Button 2");
    shell.setLayout (new FormLayout ());
    FormData data = new FormData ();
    data.left = new FormAttachment (0, 0);
    data.right = new FormAttachment (sash, 0);
    data.top = new FormAttachment (0, 0);
    data.bottom = new FormAttachment (100, 0);
    button1.setLayoutData (data);
    final FormData sashData = new FormData ();
    sashData.left = new FormAttachment (50, 0);
    sashData.top = new FormAttachment (0, 0);
    sashData.bottom = new FormAttachment (100, 0);
    sash.setLayoutData (sashData);
    sash.addListener (SWT.Selection, new Listener () {
      public void handleEvent (Event e) {
        Rectangle sashRect = sash.getBounds ();
        Rectangle shellRect = shell.getClientArea ();
        // The sash is clamped so that at least 100 pixels remain on each side. With a 500-pixel
        // client area and a 3-pixel sash, right is 397, so a drag to 450 stops at 397 and a drag
        // to 50 stops at 100.
        int right = shellRect.width - sashRect.width - 100;
        e.x = Math.max (Math.min (e.x, right), 100);
        // Relayout happens only when the clamped position differs from the current one. Attaching
        // the sash at offset e.x from the left replaces its initial 50% attachment.
        if (e.x != sashRect.x)  {
          sashData.left = new FormAttachment (0, e.x);
          shell.layout();
        }
      }
    });
    data = new FormData ();
    data.left = new FormAttachment (sash, 0);
    data.right = new FormAttachment (100, 0);
    data.top = new FormAttachment (0, 0);
    data.bottom = new FormAttachment (100, 0);
    button2.setLayoutData (data);
    shell.pack ();
    shell.open ();
    // Standard SWT event loop that runs until the shell is closed and then frees the display.
    while (!shell.isDisposed ()) {
      if (!display.readAndDispatch ()) display.sleep ();
    }
    display.dispose ();
  }
}
