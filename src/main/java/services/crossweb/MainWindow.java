/*
 * Builds the client's main application window: a menu bar of actions, a left navigation panel and
 * a right content area split by a draggable sash, and a bottom status bar refreshed by a
 * background thread. The constructor runs first, loading icons and creating the actions that
 * createMenuManager later places in the File and Help menus. createContents then builds the
 * widgets, creates every content panel inside one StackLayout composite and shows the get-started
 * page. setMainPanel and setChannel switch content by hiding the current panel when the new one
 * differs in type and recording the new one in currentMainPanel. Window bounds persist in the
 * "crossweb.position" property, written by close and shutdown and read back by createContents and
 * activateWindow.
 */
package services.crossweb;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Account;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.UpdateListener;
import com.outhink.util.FileUtils;
import com.outhink.util.Platform;
import com.outhink.util.swt.DisplayUtils;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import services.crossweb.actions.AboutAction;
import services.crossweb.actions.AddFileAction;
import services.crossweb.actions.AddMemberAction;
import services.crossweb.actions.AddToolbarAction;
import services.crossweb.actions.ExitAction;
import services.crossweb.actions.HelpAction;
import services.crossweb.actions.NewGroupAction;
import services.crossweb.actions.RemoveFileAction;
import services.crossweb.actions.RemoveGroupAction;
import services.crossweb.actions.RemoveMemberAction;
import services.crossweb.actions.ReportAction;
import services.crossweb.util.CommunityNotification;
import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.CurrentDownloadsItem;
import services.crossweb.util.CurrentUploadsItem;
import services.crossweb.util.DataImageDescriptor;
import services.crossweb.util.TrayNotification;
import services.spinTo.Channel;

public class MainWindow extends ApplicationWindow implements UpdateListener
{
    //content panel statics
	public static final int GET_STARTED = 0;
    /**
     * Panel IDs for setMainPanel, running from GET_STARTED at zero up to SHARE at twelve;
     * setMainPanel has no default branch, so an ID outside this range changes nothing.
     */
    public static final int MY_PAGE = 1;
	public static final int MEDIA_BOXES = 2;
	public static final int CONTACTS = 3;
	public static final int CONTENT = 4;
	public static final int INBOX = 5;
	public static final int TUTORIALS = 6;
    public static final int PUBLISH = 7;
    public static final int CREATE_CHANNEL = 8;
    public static final int CHANNEL_LIST = 9;
    public static final int PREFERENCE = 10;
    public static final int PROFILE = 11;
    public static final int SHARE = 12;
	
	
	/**
	 * Created in createContents; setMainPanel calls into it to mark the chosen navigation entry,
	 * so it must exist before the first panel switch.
	 */
	public MenuPanel menuPanel;
    private Composite adPanel;
    /**
     * Parent of every content panel, stacked by mainPanelStack; betaAlert treats null as "widgets
     * not built yet" and returns early.
     */
    public Composite mainPanel;
    /**
     * Each flag is set the first time its alert is shown, so repeated alerts show nothing; both
     * are read and written only inside asyncExec runnables on the UI thread.
     */
    boolean betaAlert = false;
    boolean updateAlert = false;
	
    //content panel
    private BrowserContentPanel browserContentPanel;
	private GetStartedContentPanel getStartedContentPanel;
	private SpaceContentPanel spaceContentPanel;
	private InboxContentPanel inboxContentPanel;
    private CreateChannelPanel createChannelPanel;
    private PublishContentPanel publishContentPanel;
    private ChannelListPanel channelListPanel;
	private ContactsPanel contactsPanel;
	private MediaPanel mediaPanel;
    private PreferencesPanel preferencesPanel;

    
    //actions
	ToolBarManager toolBarManager;
	MenuManager menuManager;
    public MenuManager fileMenu;
    public MenuManager helpMenu;	
    ExitAction exitAction;
    AddToolbarAction addAction;
    NewGroupAction newGroupAction;
    RemoveGroupAction removeGroupAction;
    AddFileAction addFileAction;
    RemoveFileAction removeFileAction;
    AddMemberAction addMemberAction;
    RemoveMemberAction removeMemberAction;
    HelpAction helpAction;
    ReportAction reportAction;
    AboutAction aboutAction;
    TrayNotification trayNotification;
    CommunityNotification communityPoll;
    Image connectedState;
    Composite statusBar;
    
    /**
     * Panel last shown; null until the first setMainPanel call, which is why every switch tests
     * for null before calling hide.
     */
    private ContentPanel currentMainPanel;
    private StackLayout mainPanelStack;
    private Image oldImage;
    /**
     * Registry keys of the form width x height d depth, such as "32x32d32", filled by loadIcon;
     * the set keeps one entry per size and depth, so getIcons returns no duplicate keys.
     */
    HashSet possibleIcons = new HashSet();    
    /**
     * Root composite returned by createContents; its FormLayout places the navigation host, sash,
     * content area and status bar.
     */
    Composite mainWindow;
    
	/**
	 * Passing null gives this window no parent shell. Any failure while loading icons or creating
	 * actions is printed and swallowed, so the action fields after the failing step may stay null.
	 */
	public MainWindow()
	{
		super(null);
        try {
            //set up images so we can protect against nulls for icons in toolbar later
            loadIcon();
            MenuPanel.loadMenuImages();
            exitAction = new ExitAction(this);
            addAction = new AddToolbarAction(this);
            newGroupAction = new NewGroupAction(this);
            removeGroupAction = new RemoveGroupAction(this);
            addFileAction = new AddFileAction(this);
            removeFileAction = new RemoveFileAction(this);
            addMemberAction = new AddMemberAction(this);
            removeMemberAction = new RemoveMemberAction(this);
            helpAction = new HelpAction(this);
            reportAction = new ReportAction(this);
            aboutAction = new AboutAction(this);
            // Registers this window with the session so it receives update notifications.
            Session.getInstance().addUpdateListener(this);
            // Tells JFace to build a menu bar, which makes it call createMenuManager when the
            // shell is created; the actions above must already exist by then.
            addMenuBar();
        }catch (Throwable t)
        {
            t.printStackTrace();
        }
	}

	/**
	 * Builds all widgets under the parent shell and returns the root composite. Failures after the
	 * root is created are printed and swallowed, so the window still returns mainWindow, possibly
	 * only partly filled.
	 */
	protected Control createContents(final Composite parent) 
	{
		Log.dev("MainWindow:createContents", "Start");
		
		
		//create and dispose a browser first so the native browser components get loaded
		Browser browser = new Browser(parent, SWT.NONE);
		browser.dispose();
		
		mainWindow = new Composite(parent, SWT.NONE);
		mainWindow.setLayout(new FormLayout());
		
		try{
            // Created before the panels so tray messages can be queued as soon as content starts
            // loading.
            trayNotification = new TrayNotification(this);
            
            
            //left panel for navigation menus/links            
            final Composite menuHost = new Composite(mainWindow, SWT.NONE);
            menuHost.setLayout(new FillLayout());

            //right panel for content
            //slider between left and right panel
            final Sash sash = new Sash(mainWindow, SWT.VERTICAL);
            mainPanel = new Composite(mainWindow, SWT.NONE);
            //status bar information at bottom            
             statusBar = new Composite(mainWindow, SWT.NONE);
            
                        
            // The status bar spans the full width at the bottom; the sash, navigation host and
            // content area all attach their bottom edge to its top, so they shrink when it grows.
            statusBar.setLayout(new FormLayout());
            FormData statusData = new FormData();
            statusData.left = new FormAttachment(0);
            statusData.right = new FormAttachment(100);
            statusData.bottom = new FormAttachment(100);
            statusBar.setLayoutData(statusData);

            final FormData sashData = new FormData();
            // The sash starts 190 pixels from the left edge, the same minimum the drag listener
            // enforces.
            sashData.left = new FormAttachment(0, 190);
            sashData.top = new FormAttachment(0);
            sashData.bottom = new FormAttachment( statusBar, 0);
            sash.setLayoutData(sashData);
            // Clamps each drag so both sides keep at least 190 pixels. For a 1024-wide client area
            // and a 3-pixel sash, right is 1024 - 3 - 190 = 831, so a drag to x=900 stops at 831
            // and a drag to x=100 stops at 190. Layout is redone only when the clamped position
            // actually moves.
            sash.addListener(SWT.Selection, new Listener() {
              public void handleEvent(Event e) {
                Rectangle sashRect = sash.getBounds();
                // keep at least 190 pixels on either side of the sash
                Rectangle shellRect = sash.getShell().getClientArea();
                int right = shellRect.width - sashRect.width - 190;
                e.x = Math.max(Math.min(e.x, right), 190);
                if (e.x != sashRect.x)  {
                  sashData.left = new FormAttachment(0, e.x);
                  mainWindow.layout(true);
                }
              }
            });
            FormData menuData = new FormData();
            menuData.top = new FormAttachment(0);
            menuData.left = new FormAttachment(0);
            // The navigation host fills from the left edge up to the sash, and the content area
            // below fills from the sash to the right edge, so moving the sash resizes both.
            menuData.right = new FormAttachment(sash);
            menuData.bottom = new FormAttachment(statusBar, 0);
            menuHost.setLayoutData(menuData);
            
            FormData contentData = new FormData();
            contentData.top = new FormAttachment(0);
            contentData.left = new FormAttachment(sash);
            contentData.right = new FormAttachment(100);
            contentData.bottom = new FormAttachment(statusBar, 0);    
            mainPanel.setLayoutData(contentData);
                               
            // Must be built before setMainPanel(GET_STARTED) runs, because that call may select an
            // entry in the menu panel.
            menuPanel = new MenuPanel(menuHost, this);         
									
			//content window stuff            
            mainPanelStack = new StackLayout();
            mainPanel.setLayout(mainPanelStack);
            browserContentPanel = new BrowserContentPanel(this);
 			browserContentPanel.createContent(mainPanel);
 			this.getStartedContentPanel = new GetStartedContentPanel(this);
 			this.getStartedContentPanel.createContent(mainPanel);
 			this.spaceContentPanel = new SpaceContentPanel(this);
 			spaceContentPanel.createContent(mainPanel);
 			this.inboxContentPanel = new InboxContentPanel(this);
 			inboxContentPanel.createContent(mainPanel);
            this.createChannelPanel = new CreateChannelPanel(this);
            createChannelPanel.createContent(mainPanel);
            this.publishContentPanel = new PublishContentPanel(this);
            publishContentPanel.createContent(mainPanel);
            this.channelListPanel = new ChannelListPanel(this);
            channelListPanel.createContent(mainPanel);
			this.contactsPanel = new ContactsPanel(this);
			contactsPanel.createContent(mainPanel);
			this.mediaPanel = new MediaPanel(this);
			mediaPanel.createContent(mainPanel);
            this.preferencesPanel = new PreferencesPanel(this);
            preferencesPanel.createContent(mainPanel);
 			
 			
 			//show the get started page
 			setMainPanel(GET_STARTED);

            //restore window size to last position
            try {
                // The property holds "x:y:width:height", such as "100:50:1024:768". A missing
                // property, fewer than four parts or a non-number throws, and the catch falls back
                // to a 1024x768 size.
                String[] pos = TDProperties.getInstance().getProperty("crossweb.position").split(":");
                getShell().setBounds(Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), Integer.parseInt(pos[2]), Integer.parseInt(pos[3]));
            }catch (Throwable t)
            {
                System.out.println("No shell position found...setting default.");
                getShell().setSize(new Point(1024, 768));
            }            
			
			// The system tray icon is added only on platforms other than Mac, matching shutdown,
			// which disposes the tray only there too.
			if( !Platform.isMac() )
			{
				addTrayIcon();
			}
			
			//set app title
			getShell().setText(Brand.getName());
			// Uses every size registered by loadIcon so the platform can pick the best match.
			getShell().setImages(getIcons());
			
            getShell().layout();
			
			//status line
			setupStatusLine();

	        // The background poller is started last, once all panels and the status line exist.
	        Log.dev("MainWindow:createContents", "Complete");
            
            //start community notification polling
            communityPoll = new CommunityNotification(this);
            communityPoll.start();
        }catch (Throwable t)
        {
            t.printStackTrace();
        }
		
		return mainWindow;
	}
    
    /**
     * Forwards to the tray notifier created in createContents; calling this before createContents
     * has run finds trayNotification still null.
     */
    public void addTrayNotificationMessage(String message)
    {
        trayNotification.addMessage(message);        
    }
    
    /**
     * "inbox" in any letter case brings the window forward on the inbox panel; any text starting
     * with "http", which includes "https", opens in the system's handler; anything else is
     * ignored.
     */
    public void trayNotificationActivated(String url)
    {
        if( url.equalsIgnoreCase("inbox"))
        {
            activateWindow();
            setMainPanel(MainWindow.INBOX);            
        }else if( url.startsWith("http"))
        {
            Program.launch(url);
        }
    }

	
	/**
	 * When the window is set not to show a top separator, a composite that always reports zero
	 * size is added to the shell before JFace configures it.
	 */
	protected void configureShell(Shell shell) 
	{
		//hide the top menu seperator with an empty spacer
		if( !showTopSeperator() )
		{
			Composite spacer = new Composite(shell, SWT.NONE)
			{
				public Point computeSize(int wHint, int hHint, boolean changed) 
				{
					return new Point(0,0);
				}
			};
		}
			
		super.configureShell(shell);
	}
	
	/**
	 * Delegates to the menu panel, which must already exist, so calling this before createContents
	 * throws.
	 */
	public void enableMenu(boolean enabled)
	{
        this.menuPanel.enableMenu(enabled);
	}
    
    public void createChannel(boolean enabled)
    {
        menuPanel.createChannel(enabled);
    }
		
	/**
	 * Builds the menu bar with a File and a Help menu; JFace calls it once because the constructor
	 * requested a menu bar.
	 */
	protected MenuManager createMenuManager() 
	{
		
		//build menu bar
		this.menuManager = new MenuManager("");

        //file menu
        this.fileMenu = new MenuManager("&File");
			
		//help menu
		this.helpMenu = new MenuManager("&Help");

		this.menuManager.add(this.fileMenu);
		this.menuManager.add(this.helpMenu);
		
		this.fileMenu.add(newGroupAction);
		this.fileMenu.add(this.removeGroupAction);
		this.fileMenu.add(this.addFileAction);
		this.fileMenu.add(this.removeFileAction);
		this.fileMenu.add(this.addMemberAction);
		this.fileMenu.add(this.removeMemberAction);
		// On Mac, the Exit item and its separator, and below the About item and its separator, are
		// left out of the menus.
		if( !Platform.isMac() )
		{
			//exit item only for non-macs
			this.fileMenu.add(new Separator());
			this.fileMenu.add(this.exitAction);
		}
		helpMenu.add(helpAction);
		helpMenu.add(new Separator());
		helpMenu.add(reportAction);
		if( !Platform.isMac() )
		{
			//about item only for non-macs
			helpMenu.add(new Separator());
			helpMenu.add(this.aboutAction);		
		}
		
		return menuManager;
	}

	public MenuPanel getMenuPanel()
	{
		return menuPanel;
	}
	
	public ContentPanel getContentPanel()
	{
		return currentMainPanel;
	}
	
	/**
	 * Returning true lets JFace route the shell's close button through close() below.
	 */
	protected boolean canHandleShellCloseEvent()
	{
		return true;
	}
	
	/**
	 * Closing does not end the application. The shell is hidden, or minimized on Mac, and false is
	 * returned so JFace keeps it open. Only a missing or disposed shell reaches super.close. An
	 * already hidden shell returns true without saving its position.
	 */
	public boolean close()
	{	
		if( getShell() == null || getShell().isDisposed() )
		{
			return super.close();
		}
		else if( !getShell().isVisible() )
		{
			return true;
		}
		
		//save position
		Rectangle rect = getShell().getBounds();
		// Saved as "x:y:width:height"; for bounds 100,50,1024,768 the value is "100:50:1024:768",
		// the format createContents and activateWindow parse.
		TDProperties.getInstance().updateUserProperty("crossweb.position", rect.x + ":" + rect.y + ":" + rect.width + ":" + rect.height);
		
		//minimize if Mac, otherwise hide the window
		if( Platform.isMac() )
		{
			getShell().setMinimized(true);
		}	        
		else
		{
			getShell().setVisible(false);
		}
		
		Runtime.getRuntime().gc();
		// False tells the JFace close handling that the window stayed open.
		return false;
	}
	
	/**
	 * Adds a tray icon whose click brings the window forward and whose menu-detect event shows a
	 * one-item popup with Exit.
	 */
	private void addTrayIcon()
	{
		final Tray systemTray = getShell().getDisplay().getSystemTray();
		
		//if there's no system tray, then return
		if( systemTray == null )
			return;
				
		//create tray item
		final TrayItem trayItem = new TrayItem(systemTray, SWT.NONE);
		trayItem.setToolTipText(Brand.getName());
		// The key follows loadIcon's width x height d depth format, so the image exists only if a
		// 16x16, 24-bit image was registered there.
		trayItem.setImage(CrosswebImageRegistry.get("16x16d24"));
		
		//single click activates app, right click pops up options menu
		final Listener traySelectListener = new Listener()
		{
			public void handleEvent(Event event) {							
				activateWindow();					
			}
		};
		trayItem.addListener(SWT.Selection, traySelectListener);
		
		// The popup belongs to the shell and is shown only through the MenuDetect listener below.
		final Menu menu = new Menu(getShell(), SWT.POP_UP);
		final MenuItem exitItem = new MenuItem(menu, SWT.PUSH);
		exitItem.setText("Exit");
		
		final Listener trayMenuListener = new Listener(){
			public void handleEvent(Event event) {						
				menu.setVisible(true);
			}
		};				
		
		trayItem.addListener(SWT.MenuDetect, trayMenuListener);
		// On Exit, the tray item's text changes and its listeners are removed before shutdown
		// runs, so further clicks cannot reopen the window during shutdown.
		exitItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
                try
                {
                    if( trayItem != null && !trayItem.isDisposed())
                    {
                        System.out.println("Shutting down...");
                        trayItem.setText("Shutting down...");
                        trayItem.setToolTipText("Shutting down...");
                        if( trayMenuListener != null )
                            trayItem.removeListener(SWT.MenuDetect, trayMenuListener);
                        if( traySelectListener != null )
                            trayItem.removeListener(SWT.Selection, traySelectListener);
                        shutdown();
                    }
                }catch (Throwable t)
                {
                    t.printStackTrace();
                }
			}
		});
	}
	
	
	/**
	 * Brings the window to the front whether it was minimized or hidden by close. Nothing happens
	 * when there is no shell.
	 */
	public void activateWindow()
	{
		Shell shell = getShell();
		if( shell != null )
		{
			// Read before un-minimizing, so a shell that is not minimized and not visible can be
			// told apart as one that close hid.
			boolean currentlyMinimized = shell.getMinimized();
			shell.setMinimized(false);
			
			//set our window visible if necessary
			if( currentlyMinimized == false && shell.isVisible() == false)
			{
				//if we've been hidden, then restore size and position
				try {
                    // A hidden shell gets its saved bounds back from the "x:y:width:height"
                    // property; a parse failure is printed and the shell keeps its current bounds.
                    String[] pos = TDProperties.getInstance().getProperty("crossweb.position").split(":");
                    shell.setBounds(Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), Integer.parseInt(pos[2]), Integer.parseInt(pos[3]));
				}catch (Throwable t)
				{
					t.printStackTrace();
				}
                
				shell.setVisible(true);
			}
			
			// Activation and focus are forced even when the shell was already visible.
			shell.forceActive();
			shell.forceFocus();
		}
	}
	
	/**
	 * Really closes the window, unlike close. Any error while saving state is swallowed so
	 * super.close is always reached.
	 */
	public void shutdown()
	{
        try
        {
            System.out.println("Shutting down crossweb");

            if( getShell() == null || getShell().isDisposed() )
            {
                System.out.println("Shell is disposed.");
            }
            else 
            {
                System.out.println("Shell is not disposed");
                //save position if not minimized
                if( getShell().getMinimized() == false )
                {
                    // Bounds are saved only when not minimized, so the next start does not restore
                    // a minimized rectangle.
                    Rectangle rect = getShell().getBounds();
                    TDProperties.getInstance().updateUserProperty("crossweb.position", rect.x + ":" + rect.y + ":" + rect.width + ":" + rect.height);             
                }
                
                //dispose of tray icon
                if( !Platform.isMac() )
                    getShell().getDisplay().getSystemTray().dispose();
            }
        }catch (Throwable t)
        {
            //do nothing here
        }
        
		super.close();
	}


    
	/**
	 * Registers every image in the bundled application.ico and every platform application icon in
	 * the image registry under a size-and-depth key. Each source has its own catch, so a failure
	 * in one does not stop the other.
	 */
	private void loadIcon()
	{
		//load application icon
		try {
            
			//load .ico file
			ImageData[] imageData = new ImageLoader().load(URLDecoder.decode(getClass().getResource("/images/application.ico").getFile(),"UTF-8"));
            
            //print transparency information and register each image
            for( int i = 0; i < imageData.length; i++)
            {
                // For images with an alpha channel, the alpha bytes are printed row by row;
                // alpha.length divided by the width gives the row count, such as 1024 / 32 = 32
                // rows for a 32x32 image.
                ImageData data = imageData[i];
                byte[] alpha = data.alphaData;
                if( alpha != null)
                {
                    for( int j = 0; j < alpha.length/data.width; j++)
                    {
                        for( int k = 0; k < data.width; k++)
                        {
                            System.out.print( alpha[(j*data.width)+k]);
                        }
                        System.out.println();
                    }
                }
                else {
                    System.out.println("TransparentPixel: " + data.transparentPixel);
                    System.out.println("No Transparency information.");
                }                
                // A 48x48 image at depth 32 gets the key "48x48d32". A later image with the same
                // key replaces the registry entry, and the set keeps a single key.
                String key = data.width + "x" + data.height + "d" + data.depth;
                CrosswebImageRegistry.put(key, DataImageDescriptor.createFromImageData(data));
                this.possibleIcons.add(key);
                System.out.println("Adding Image: " + key + " - Trans: " + data.getTransparencyType());
            }
		}catch (Throwable t)
		{
			Log.dev("MainWindow:loadIcons", "Problems loading .ico file: " + t.getMessage());
		}
        
        //add system icons as well
        try {
            // Platform icons are added after the .ico images, so a matching size and depth takes
            // the platform version's key entry last.
            Image[] systemIcons = DisplayUtils.getApplicationIcons();
            for( int i = 0; i < systemIcons.length; i++)
            {
                ImageData data = systemIcons[i].getImageData();
                String key = data.width + "x" + data.height + "d" + data.depth;
                CrosswebImageRegistry.put(key, DataImageDescriptor.createFromImageData(data));
                this.possibleIcons.add(key);
                System.out.println("Adding Image: " + key);
                
            
            }           
                
        }catch(Throwable t){
            t.printStackTrace();
        }
	}
    
    /**
     * Returns one registry image per key in possibleIcons. HashSet order is unspecified, so the
     * array order can vary.
     */
    public Image[] getIcons()
    {
        Iterator iter = possibleIcons.iterator();
        Image[] icons = new Image[possibleIcons.size()];
        int index = 0;
        while(iter.hasNext())
        {
            String key = (String)iter.next();
            icons[index++] = CrosswebImageRegistry.get(key);
            
        }
        
        return icons;
    }


	/**
	 * Synchronized so concurrent callers cannot interleave hide, display and the currentMainPanel
	 * update. A panel is hidden only when the new one has a different type, so moving between two
	 * browser-backed pages just redisplays the same browser panel.
	 */
	public synchronized void setMainPanel( int panelID)
	{
		switch( panelID )
		{
			case GET_STARTED:
				// With a "getstarted.url" property, the page is loaded in the browser panel with
				// the "partnerid" property appended; without it, the built-in get-started panel is
				// shown and selected in the menu.
				if( Crossweb.getProperty("getstarted.url") != null )
				{
                    if( !(this.currentMainPanel instanceof BrowserContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
                    String url = Crossweb.getProperty("getstarted.url") + TDProperties.getInstance().getProperty("partnerid");
					browserContentPanel.display(url);
					this.currentMainPanel = browserContentPanel;
                    System.out.println("Set Get Started Page: " + url);
				}
                else {
                    if( !(this.currentMainPanel instanceof GetStartedContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
                    this.getStartedContentPanel.display(null);
                    menuPanel.setGetStartedSelection();
                    this.currentMainPanel = getStartedContentPanel;
                    System.out.println("Set Get STarted Page");
                }
			break;
                
            case MY_PAGE:
				//display crossweb content panel
                if( !(this.currentMainPanel instanceof BrowserContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
				// The page URL is the "mypage" property followed by the current person's ID.
				browserContentPanel.display(Crossweb.getProperty("mypage") + Person.getCurrentPerson().getID()); 
				this.currentMainPanel = browserContentPanel;
			break;
    
			case MEDIA_BOXES:
				if( !(this.currentMainPanel instanceof SpaceContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
				this.currentMainPanel = spaceContentPanel;
				// Shows whatever data the menu panel's last selection carries, so a selection must
				// already exist.
				this.currentMainPanel.display(this.menuPanel.getLastSelection().getData());
			break;
			
			case CONTACTS:
				if( !(this.currentMainPanel instanceof ContactsPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
				this.currentMainPanel = contactsPanel;
				this.menuPanel.setContactsSelection();
				this.contactsPanel.display(null);
			break;
			
			case CONTENT:
				if( !(this.currentMainPanel instanceof MediaPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
				this.currentMainPanel = mediaPanel;
				this.menuPanel.setGetMediaSelection();
				this.mediaPanel.display(null);
			break;	
			
			case INBOX:
				if( !(this.currentMainPanel instanceof InboxContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
				this.currentMainPanel = inboxContentPanel;
				this.menuPanel.setInboxSelection();
				this.inboxContentPanel.display(null);
			break;

            case TUTORIALS:
				if( !(this.currentMainPanel instanceof BrowserContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
				this.browserContentPanel.display(Crossweb.getProperty("tutorials"));
				this.currentMainPanel = browserContentPanel;
			break;
			
            case PROFILE:
                if( !(this.currentMainPanel instanceof BrowserContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();                
                // The URL is the profile property, the person's ID, "_session=" and the Base64
                // encoding of "id:password" taken from the account.
                this.browserContentPanel.display(Crossweb.getProperty("preferences.profile.url") + Person.getCurrentPerson().getID() + "_session=" +
                                                 new String(Base64.encode( (Person.getCurrentPerson().getID() + ":" + Account.getInstance().getPassword()).getBytes())));
                this.currentMainPanel = browserContentPanel;
                break;
            
            case PUBLISH:
                if( !(this.currentMainPanel instanceof PublishContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
				this.publishContentPanel.display(null);
                this.menuPanel.setPublishSelection();
                this.currentMainPanel = publishContentPanel;
            break;
            
            case CREATE_CHANNEL:
                if( !(this.currentMainPanel instanceof CreateChannelPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
                this.createChannelPanel.display(null);
                this.currentMainPanel = this.createChannelPanel;
            break;
            
            case CHANNEL_LIST:
                if( !(this.currentMainPanel instanceof ChannelListPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
                this.channelListPanel.display(null);
                this.currentMainPanel = this.channelListPanel;
            break;
            
            case PREFERENCE:
                if( !(this.currentMainPanel instanceof PreferencesPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
                this.preferencesPanel.display(null);
                this.currentMainPanel = this.preferencesPanel;
            break;
            
            // Reuses the channel list panel, marking the share entry instead of a channel-list
            // entry in the menu.
            case SHARE:
                if( !(this.currentMainPanel instanceof ChannelListPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
                this.channelListPanel.display(null);
                this.menuPanel.setShareMediaSelection();
                this.currentMainPanel = this.channelListPanel;
            break;
		}
	}
	
	/**
	 * Shows the given channel in the space panel and selects the matching group in the menu,
	 * hiding the current panel first when it is of another type.
	 */
	public void setChannel(Channel channel)
	{
		if( !(this.currentMainPanel instanceof SpaceContentPanel) && this.currentMainPanel != null ) currentMainPanel.hide();
		this.currentMainPanel = spaceContentPanel;
		this.currentMainPanel.display(channel);
		menuPanel.setGroupSelection(channel);
	}
	
	/**
	 * Shows a one-time beta notice; the version argument is not used, the message uses the
	 * session's version instead.
	 */
	public void betaAlert(String version)
	{
		if( mainPanel == null )
		{
			return;
		}
		
		// Run later on the UI thread so this can be called from any thread; the flag check inside
		// the runnable stops repeat dialogs.
		mainPanel.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if( betaAlert == false )
				{
					betaAlert = true;
					MessageDialog.openInformation(mainPanel.getShell(), "Beta Application", "You are using a beta application (" + Session.getSPINVersion() + "), please report all problems directly to support@vendor.example.");
				}
			}
		});
		
	}
	
	/**
	 * Shows a one-time, non-modal dialog offering an upgrade. Upgrade opens updateURL in the
	 * system handler and then shuts the whole application down; Cancel only closes the dialog.
	 */
	public void updateAlert(final String version, final String updateURL)
	{
		mainPanel.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if( !updateAlert )
				{
					updateAlert = true;

					// A child shell of the main window with title, close and border trims only.
					final Shell shell = new Shell(getShell(), SWT.TITLE | SWT.CLOSE | SWT.BORDER);
					shell.setText("New " + Brand.getName() + " Client Version Available");

					//build up the form for this dialog.
					Link promptText = new Link(shell, SWT.NONE);
					promptText.setFont(new Font(shell.getDisplay(), "Arial", 12, SWT.NORMAL));
					promptText.setText("There is a newer version (" + version + ") of the application available.");

					//upgrade button
					final Button upgradeButton = new Button(shell, SWT.PUSH);
					upgradeButton.setText("&Upgrade Now");
					upgradeButton.setFont(new Font(shell.getDisplay(), "Arial", 12, SWT.BOLD));
					upgradeButton.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent s)
						{
							//launch update url in a browser
							Program.launch(updateURL);
							// The dialog closes before shutdown so it is not left open while the
							// main window is torn down.
							shell.close();
							shutdown();

						}
					});

					//cancel
					final Button cancelButton = new Button(shell, SWT.PUSH);
					cancelButton.setText("&Cancel");
					cancelButton.setFont(new Font(shell.getDisplay(), "Arial", 12, SWT.NORMAL));
					cancelButton.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent s)
						{
							shell.close();
						}
					});

					//add layout to this shell for buttons
					FormLayout layout = new FormLayout();
					layout.marginHeight = 8;
					layout.marginWidth = 8;
					shell.setLayout(layout);

					// Upgrade sits 20 pixels below the prompt at the right edge; Cancel sits 5
					// pixels to its left on the same line.
					FormData data = new FormData();
					data.top = new FormAttachment(promptText, 20);
					data.right = new FormAttachment(100);
					upgradeButton.setLayoutData(data);

					data = new FormData();
					data.top = new FormAttachment(promptText, 20);
					data.right = new FormAttachment(upgradeButton, -5);
					cancelButton.setLayoutData(data);

					// Cancel is the default button, so pressing Enter dismisses the dialog instead
					// of upgrading.
					shell.setDefaultButton(cancelButton);

					shell.pack();
					shell.open();

					// Centered after pack and open, once the shell has its final size.
					centerShell(shell);
				}
			}
		});
	}
	
	public void forcedUpdateAlert(String version)
	{
	}

	/**
	 * Builds the status bar: a 19x19 canvas for the connection light, a text label with an
	 * uploads/downloads context menu, an optional powered-by link, and a daemon thread that
	 * refreshes them every two seconds.
	 */
	private void setupStatusLine()
	{
        final Image connectedIcon = loadImage(mainPanel.getDisplay(), "good.gif");
        final Image disconnectedIcon = loadImage(mainPanel.getDisplay(), "bad.gif");
		
		//status light
		connectedState = disconnectedIcon;
		
		// Paints whatever image connectedState holds; the status thread changes that field and
		// calls redraw.
		final Canvas icon = new Canvas(statusBar, SWT.NONE);
		icon.addPaintListener(new PaintListener()
		{

			public void paintControl(PaintEvent e) 
			{
			     e.gc.drawImage(MainWindow.this.connectedState, 0, 0);
			}
		});
		FormData iconData = new FormData();
		iconData.left = new FormAttachment(0);
		iconData.bottom = new FormAttachment(100);
		iconData.width = 19;
		iconData.height = 19;
		icon.setLayoutData(iconData);

		//add status label		
		final Label connectionStatusLabel = new Label(statusBar, SWT.NONE);
		// The label starts with the disconnected image and sits 2 pixels right of the light,
		// lifted 2 pixels off the bottom.
		connectionStatusLabel.setFont(new Font(mainWindow.getDisplay(), "Arial", 12, SWT.NONE));
		connectionStatusLabel.setImage(disconnectedIcon);
				
		FormData statusData = new FormData();
		statusData.left = new FormAttachment(icon, 2);
		statusData.bottom = new FormAttachment(100, -2);
		connectionStatusLabel.setLayoutData(statusData);
		
		//power by link
		String poweredBy = Crossweb.getProperty("poweredby.visible");
		// The link appears only when "poweredby.visible" reads as true, compared without regard to
		// letter case; a missing or other value hides it.
		if( poweredBy != null && new Boolean(poweredBy).booleanValue())
		{
			final Link poweredByLabel = new Link(statusBar, SWT.NONE);
			poweredByLabel.setFont(new Font(mainWindow.getDisplay(), "Arial", 12, SWT.NONE));
			poweredByLabel.setText("<a href=\"" + Crossweb.getProperty("poweredby.url") + "\">" +  Crossweb.getProperty("poweredby.text") + "</a>");
			poweredByLabel.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// e.text is the href of the clicked link, the "poweredby.url" property.
					Program.launch(e.text);
				}
			});
				
			FormData poweredByData = new FormData();
			poweredByData.right = new FormAttachment(100, -20);
			poweredByData.bottom = new FormAttachment(100, -2);
			poweredByLabel.setLayoutData(poweredByData);
		}
		mainWindow.layout(true);
		
		//context menu for upload and downloads
        MenuManager manager = new MenuManager();
        MenuManager uploadsMenu = new MenuManager("Uploads");
        uploadsMenu.add(new CurrentUploadsItem());		
        MenuManager downloadsMenu = new MenuManager("Downloads");
        downloadsMenu.add(new CurrentDownloadsItem());
        manager.add(uploadsMenu);
        manager.add(downloadsMenu);
        // The menu is attached to the status label, so it opens from a right click on the status
        // text, matching the tooltip shown while transfers run.
        Menu contextMenu = manager.createContextMenu(connectionStatusLabel);
        connectionStatusLabel.setMenu(contextMenu);

        // Mac is detected by the presence of the "mrj.version" system property; this only changes
        // the tooltip wording.
        final boolean isMac = (System.getProperty("mrj.version") != null);
		
		//screen update thread
        final Thread thread = new Thread(new Runnable()
        {
			public void run() {
		        while(true)
		        {
		        	// syncExec runs the update on the UI thread and blocks this thread until it
		        	// finishes, so widgets are never touched from the background thread.
		        	mainWindow.getDisplay().syncExec(new Runnable()
	                {
						public void run() 
						{
							String statusMessage = "";
							String toolTip = "";
							// Connected sessions show the green light, transfer counts, email and
							// disk use; otherwise the red light and "Disconnected".
							if( Session.getInstance().isConnected() )
							{
							    connectedState = connectedIcon;
                                statusMessage += "Connected";
                                
                                //show current slot allocations
                                int uploadSlots = Space.getTotalCurrentUploads();
                                int downloadSlots = Space.getTotalCurrentDownloads();
                                int totalUploadSlots = TDProperties.getInstance().getIntProperty("spin.upload.slots");
                                int totalDownloadSlots = TDProperties.getInstance().getIntProperty("spin.download.slots");
                                // A total of zero drops the denominator. With 2 of 5 upload slots
                                // and 0 downloads with no total, the text reads "Uploads (2/5) -
                                // Downloads (0)".
                                statusMessage += "  |  Uploads (" + uploadSlots + (totalUploadSlots==0?"":"/"+totalUploadSlots)+ ") - Downloads (" + downloadSlots + (totalDownloadSlots==0?"":"/"+totalDownloadSlots) + ")";
                                
                                //append personal email address as well
                                statusMessage += " | " + Person.getCurrentPerson().getEmail();
                                
                                //display disk usage in approximate file sizes
                                statusMessage += " | Disk Usage: " + getFormattedDiskSpaceUsed();
                                                              
                                // The hint tooltip appears only while a transfer is running, since
                                // only then has the context menu something to list; otherwise the
                                // tooltip is cleared.
                                if( uploadSlots > 0 || downloadSlots > 0)
                                {
									if( !isMac )
										toolTip += "Right click here for more details.";
									else 
										toolTip += "Command click here for more details.";
                                }                            
							}
							else
							{
                                connectedState = disconnectedIcon;
                                statusMessage += "Disconnected";
							}
							icon.redraw();
							connectionStatusLabel.setToolTipText(toolTip);
							connectionStatusLabel.setText( statusMessage );							
							statusBar.layout(true);
						}
					});
	                
		        	// Waits on the runnable itself for 2000 ms between refreshes; an interrupt
		        	// ends the loop and the thread.
		        	synchronized(this)
	                {
	                    try {
	                            wait(2000L);
	                    } catch (InterruptedException e) {
	                            return;
	                    }
	                }
	        	}
			}
	        }, "Daemon: SpinToUI.MainWindow status");
        
        // Daemon status lets the JVM exit without stopping this thread, and the lower priority
        // keeps it behind UI work.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 2);
        thread.start();
        
        // Disposing the shell interrupts the thread, ending it at its next wait.
        getShell().addDisposeListener(new DisposeListener()
        {
			public void widgetDisposed(DisposeEvent e) {
				thread.interrupt();
			}
		});
	}

    /**
     * Formats the session's total disk use in bytes as an approximate size string.
     */
    public static String getFormattedDiskSpaceUsed()
    {
        return FileUtils.toApproximateFileSize(Session.getDiskUsageInBytes());
    }
	
	/**
	 * Load an image from the images resources next to this class.
	 * @param display the display to create the image on
	 * @param imageName file name of the image
	 * @return the image, or null if it could not be loaded
	 */
	public static Image loadImage(Display display, String imageName)
	{
        try {
            // Looks up the image relative to this class's package folder and URL-decodes the path,
            // so an escaped space becomes a real space. Only the first frame is used. A missing
            // resource throws inside the try, so the method returns null.
            ImageData[] imageData = new ImageLoader().load(URLDecoder.decode(MainWindow.class.getResource("images/"+imageName).getFile(), "UTF-8"));
            if( imageData[0] == null )
                return null;
            return new Image(display, imageData[0]);
        }catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
}
	
	/**
	 * Center a shell on the client area of its display.
	 * @param shell the shell to center
	 */
	public static void centerShell(Shell shell)
	{
		// Centers using the display's client width and height. A 400x200 shell on a 1920x1080 area
		// goes to x = (1920 - 400) / 2 = 760 and y = (1080 - 200) / 2 = 440.
		int width = shell.getBounds().width;
		int height = shell.getBounds().height;
			
		Rectangle bounds = shell.getDisplay().getClientArea();
			
		int x = (bounds.width - width)/2;
		int y = (bounds.height - height)/2;
			
		shell.setLocation(x,y);

	}
	
}
