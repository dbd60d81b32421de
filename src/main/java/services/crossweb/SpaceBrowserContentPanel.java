/*
 * Hosts an embedded browser for one web page of a channel, with a "Loading...." placeholder, both
 * held in a StackLayout. display shows the placeholder and loads the URL, and the changed handler
 * swaps in the browser once a navigation completes. While stillOnPage is true, the changing
 * handler cancels every navigation outside baseURL. Five pseudo-hosts switch MainWindow panels,
 * and other web locations are opened outside the application. hide clears stillOnPage so both
 * handlers go quiet.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SpaceBrowserContentPanel {
	  Composite      parent;
	  Composite      loading;
	  StackLayout    browserLayout;
	  Composite		 stack;
	  Browser        browser;
      String         currentURL;
      MainWindow     window;
      /**
       * Read once when the class loads; pages under this prefix load normally in the embedded
       * browser.
       */
      public static String    baseURL = Crossweb.getProperty ( "browser.base.url" ); 
      /**
       * Gate for both location handlers; it is true between a call to display and the next call to
       * hide.
       */
      boolean stillOnPage = false;
	  
	 public SpaceBrowserContentPanel ( Composite parent, MainWindow window ) {
		 parent.setLayout ( new FillLayout ());
		this.parent = parent;
		this.window = window;
		 browserLayout = new StackLayout();
		 stack = new Composite ( this.parent, SWT.NONE );
		 stack.setLayout ( browserLayout );
		 
		 browser = new Browser ( stack, SWT.NONE );
		 browser.addLocationListener ( new LocationAdapter() {
			public void changing ( LocationEvent event ) {
				try {
				if ( stillOnPage ) {
					Log.dev("SubscriptionPreferencesPage","LocationChanging: " + maskSession ( event.location ) );
				if ( !event.location.startsWith(baseURL )) {
					// Page links to these hosts act as commands: the navigation is cancelled and
					// the main window switches panel instead.
					if ( event.location.startsWith("http://javascript.getmedia")) {
						event.doit = false;
						SpaceBrowserContentPanel.this.window.setMainPanel(MainWindow.CONTENT);
					} else if ( event.location.startsWith("http://javascript.creategroup")) {
						event.doit = false;
						SpaceBrowserContentPanel.this.window.setMainPanel(MainWindow.CREATE_CHANNEL);
					} else if ( event.location.startsWith("http://javascript.sharemedia")) {
						event.doit = false;
						// Share media also marks the menu's share entry as selected before
						// switching.
						SpaceBrowserContentPanel.this.window.menuPanel.setShareMediaSelection();
						SpaceBrowserContentPanel.this.window.setMainPanel(MainWindow.SHARE);
					} else if ( event.location.startsWith("http://javascript.publishmedia")) {
						event.doit = false;
						SpaceBrowserContentPanel.this.window.setMainPanel(MainWindow.PUBLISH);
					}else if ( event.location.startsWith("http://javascript.contacts")) {
						event.doit = false;
						SpaceBrowserContentPanel.this.window.setMainPanel(MainWindow.CONTACTS);
					} else {
						System.out.println("location: " + event.location );
						event.doit = false;
						// Any other off-site URL is cancelled here. It is launched in the system
						// browser only if BrowserContentPanel accepts it as a web location;
						// otherwise it is dropped.
						if ( BrowserContentPanel.isWebLocation( event.location )) {
							Program.launch ( event.location );
						}
					}
				}
			  }
				} catch ( Throwable t ) {
					t.printStackTrace();
				}
			}

			public void changed ( LocationEvent event ) {
				try {
				  // Only the first completed navigation after display swaps the placeholder out;
				  // the check avoids a relayout on every later page.
				  if ( stillOnPage && browserLayout.topControl != browser ) {
					browserLayout.topControl = browser;
					SpaceBrowserContentPanel.this.parent.layout(true,true);
					System.out.println("Browser Changed.....");
				  } 
				} catch ( Throwable t ) {
					t.printStackTrace();
				}
			}
		});
		 
		 loading = new Composite ( stack, SWT.NONE );
		 loading.setLayout( new FillLayout() );
		 Label label = new Label ( loading, SWT.NONE );
		 label.setText("Loading....");
		 this.parent = parent;
	 }
	 
	 // Hides the session credentials that follow "_session=" in logged URLs
	 private static String maskSession ( String url ) {
		 // A null URL is returned as is; for example "x?id=7_session=abc" becomes
		 // "x?id=7_session=***".
		 if ( url == null ) return url;
		 int index = url.indexOf("_session=");
		 return index < 0 ? url : url.substring(0, index + "_session=".length()) + "***";
	 }
	 
	 public void display ( String currentURL ) {
		 // Set before setUrl so that navigations started by this load are checked by the changing
		 // handler.
		 stillOnPage = true;
		 loading.setVisible(true);
		  browserLayout.topControl = loading;
		  parent.layout();
		  this. currentURL = currentURL; 
		  Log.dev("SpaceBrowserContentPanel:display","URL: " + maskSession ( currentURL ));
		  browser.setUrl ( currentURL );
	 }
	 
	 public void hide ( ) {
		 stillOnPage = false;
		 // stillOnPage is cleared first, so any location events this placeholder page causes are
		 // ignored by both handlers instead of being cancelled or launched.
		 browser.setText("<html><head><title>Loading....</title></head><body>Loading...</body></html>");
	 }

}
