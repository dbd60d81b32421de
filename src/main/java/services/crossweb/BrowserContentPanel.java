package services.crossweb;

import com.outhink.spin.api.common.Log;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import java.util.Locale;

public class BrowserContentPanel implements ContentPanel{

	Composite parent;
	
	Composite loading;
	
	StackLayout mainPanelLayout;
	
	Browser browser;
	
	String currentURL;
	
	MainWindow window;
	
	boolean commandPressed;
	
	/**
	 * Read once, when the class is initialised; every navigation whose address starts with this
	 * prefix is allowed to load in place.
	 */
	public static String baseURL = Crossweb.getProperty("browser.base.url");
	
	/**
	 * Gates both location handlers, so navigation events that arrive after `hide` are neither
	 * intercepted nor allowed to change the stack.
	 */
	boolean stillOnPage = false;

	public BrowserContentPanel(MainWindow theWindow) {
		window = theWindow;
	}
	
	public void createContent(Composite theParent) {
		browser = new Browser(theParent,SWT.NONE);
		
		browser.addLocationListener(new LocationAdapter() {
			public void changing(LocationEvent event) {
				try {
					// Each `javascript` prefix below maps to one main window panel; matching is by
					// prefix, so any suffix after the name is ignored.
					if (stillOnPage) {
						Log.dev("SubscriptionPreferencesPage", "LocationChanging: " + event.location);
						if (!event.location.startsWith(baseURL)) {
							if (event.location.startsWith("http://javascript.getmedia")) {
								event.doit = false;
								window.setMainPanel(MainWindow.CONTENT);
								
							} else if (event.location.startsWith("http://javascript.creategroup")) {
								event.doit = false;
								window.setMainPanel(MainWindow.CREATE_CHANNEL);
								
							} else if (event.location.startsWith("http://javascript.sharemedia")) {
								event.doit = false;
								// The menu's share selection is set before the panel is switched.
								window.menuPanel.setShareMediaSelection();
								window.setMainPanel(MainWindow.SHARE);
								
							} else if (event.location.startsWith("http://javascript.publishmedia")) {
								event.doit = false;
								window.setMainPanel(MainWindow.PUBLISH);
								
							} else if (event.location.startsWith("http://javascript.contacts")) {
								event.doit = false;
								window.setMainPanel(MainWindow.CONTACTS);
								
							} else {
								System.out.println("location: " + event.location);
								// Any other outside address is always cancelled in this browser;
								// only http or https ones are passed to the system browser, and
								// the rest are dropped.
								event.doit = false;
								if (isWebLocation(event.location)) {
									Program.launch(event.location);
								}
								
							}
						}
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			// The first completed navigation after `display` swaps the placeholder for the
			// browser. The `topControl` check avoids a relayout on later page changes.
			public void changed(LocationEvent event){
				try{
					if(stillOnPage) {
						if(mainPanelLayout.topControl != browser){
							mainPanelLayout.topControl = browser;
							parent.layout();
							System.out.println("Browser Changed.....");
						}
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		});
		
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event){
				// Only when the platform needs a browser supplied is a hidden shell created; its
				// first http or https navigation is handed to the system browser and the shell is
				// closed, which disposes the shell and its browser.
				if(event.required){
					System.out.println("required");
					final Shell newShell = new Shell(browser.getDisplay());
					if(event.size!=null){
						// `computeTrim` adds the window decorations so that the client area, not
						// the whole shell, gets the requested size.
						Rectangle bounds = newShell.computeTrim(0, 0, event.size.x, event.size.y);
						newShell.setBounds(event.location.x, event.location.y, bounds.width, bounds.height);
					}
					final Browser newBrowser = new Browser(newShell, SWT.NULL);
					event.browser = newBrowser;
					
					
					System.out.println("Location: " + event.data);
					
					event.browser.addLocationListener(new LocationListener() {
						public void changing(LocationEvent event) {	
							if (isWebLocation(event.location)) {
								System.out.println("Blank Browser Launch: " + event.location);
								Program.launch(event.location);
								if (!(newShell==null) && !newShell.isDisposed()){
									newBrowser.stop();
									newShell.close();
								}
							}
						}
						public void changed(LocationEvent event) {	
						}
					});	
											
				} else {
					// Here the platform supplies the window itself, so no handler is attached and
					// its navigations are not redirected.
					System.out.println("os provides new window: "+event.browser);
				}
			}
		});
		
		// The parent's layout must already be a `StackLayout`; any other layout makes this cast
		// throw.
		mainPanelLayout = (StackLayout)theParent.getLayout(); 
		loading = new Composite(theParent, SWT.NONE);
		loading.setLayout(new FillLayout());
		new Label(loading, SWT.NONE).setText("Loading....");
		
		parent = theParent;
	}

	/**
	 * The argument must be a `String` URL. The flag is set before `setUrl` so the events that load
	 * fires are handled.
	 */
	public void display(Object object) {
		stillOnPage = true;
		loading.setVisible(true);
		mainPanelLayout.topControl = loading;
		parent.layout();
		String theURL = (String)object;
		currentURL = theURL;
		Log.dev("BrowserContentPanel:display", "URL: " + theURL);
		browser.setUrl(theURL);
	}
	
	static boolean isWebLocation(String location) {
		if (location == null) {
			return false;
		}
		String aLower = location.toLowerCase(Locale.ENGLISH);
		return aLower.startsWith("http://") || aLower.startsWith("https://");
	}
	
	public void hide(){
		stillOnPage = false;
		// Because the flag is already cleared, this placeholder page does not change the stack,
		// and its navigation is not intercepted.
		browser.setText("<html><head><title>Loading....</title></head><body>Loading...</body></html>");
	}

}
