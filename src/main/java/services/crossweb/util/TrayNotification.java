/*
 * Shows queued text messages one at a time in a small tool window that slides up from the
 * bottom-right corner of the primary monitor. addMessage appends to messageList and, if no worker
 * is alive, starts a daemon thread that runs displayNotification. That thread changes widgets only
 * through syncExec: it slides the shell up over HEIGHT steps, waits DISPLAY_TIME, slides it down,
 * hides it, and repeats while messages remain. Clicking the message link or the close box
 * interrupts the worker, which ends the wait and hides the window without the slide-down; a link
 * click is also passed on to the main window.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import services.crossweb.MainWindow;

public class TrayNotification {
    
    Point defaultSize;
    Point notificationLocation;
    Point notificationSize; 
    
	/**
	 * Shell width in pixels; the gradient image has the same width.
	 */
	private int WIDTH = 150;
	/**
	 * Final height in pixels, and also the number of one-pixel slide steps.
	 */
	private int HEIGHT = 75;
	/**
	 * Milliseconds slept per slide step, so each slide takes about 75 × 10 = 750 ms.
	 */
	private int SPEED = 10;
	private static final int SECOND = 1000;
	private static final int MINUTE = 60 * SECOND;
	/**
	 * How long a fully raised notification stays up before sliding down: 20 seconds.
	 */
	private int DISPLAY_TIME = 20 * SECOND;
	
    /**
     * FIFO queue of pending message strings; displayNotification removes from the front.
     */
    ArrayList messageList = new ArrayList();
	Shell notificationShell;
	Image notificationImage;
	Link notificationLink;
	
	Composite background;
	Link message;
    /**
     * Worker that shows the queued messages; interrupting it ends the current message's wait
     * early.
     */
    Thread messageManagerThread;
    MainWindow window;
    
    Image closeImage;
	public TrayNotification(MainWindow window) {
        this.window = window;
		// A child of the main window's shell that stays on top without taking focus.
		notificationShell = new Shell(this.window.getShell(), SWT.NO_FOCUS | SWT.ON_TOP | SWT.TOOL);
		if (closeImage == null || closeImage.isDisposed()) {
            closeImage = MainWindow.loadImage(notificationShell.getDisplay(), "close.gif");
        }
        
		// Preferred size for a 150-pixel width; its x is used as the shell width from here on.
		defaultSize = notificationShell.computeSize(WIDTH,0);
		notificationShell.setSize(defaultSize);
        Rectangle displaySize = this.window.getShell().getDisplay().getPrimaryMonitor().getClientArea();
        // x leaves a 2-pixel gap to the right edge, and y is the client-area height, so the shell
        // starts just below the visible bottom. With a 1920-wide area and defaultSize.x of 150, x
        // is 1768.
        notificationLocation = new Point(displaySize.width - defaultSize.x-2,displaySize.height);
		notificationShell.setLocation(notificationLocation);
		notificationShell.setLayout(new FillLayout());
		
		background = new Composite(notificationShell, SWT.NONE);
		background.setLayout(new FormLayout());
		// Lets the children show the gradient background image instead of their own background.
		background.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		Label header = new Label(background, SWT.NONE);
		header.setFont(new Font(notificationShell.getDisplay(),"Arial",10,SWT.NORMAL));
		header.setText(Brand.getName()+" Notification");
		FormData fd = new FormData();
		fd.top = new FormAttachment(0,2);
		fd.left = new FormAttachment(0,2);
		header.setLayoutData(fd);
		
		message = new Link(background, SWT.WRAP);
		message.setFont(new Font(notificationShell.getDisplay(),"Arial",10,SWT.NORMAL));
		message.addSelectionListener(new SelectionAdapter() {

			// Ends the worker's wait so the window closes now, then forwards the event's text to
			// the main window.
			public void widgetSelected(SelectionEvent arg0) {
				synchronized (messageManagerThread) {
					messageManagerThread.interrupt();
				}
                TrayNotification.this.window.trayNotificationActivated(arg0.text);
			}
			
		});
		
		fd = new FormData();
		fd.top = new FormAttachment(header,5);
		fd.left = new FormAttachment(0,5);
		fd.right = new FormAttachment(100,-5);
		message.setLayoutData(fd);
		
		// One-pixel-high strip with a left-to-right gradient between the two colors; SWT tiles a
		// background image, so the strip fills the composite downward.
		Image image = new Image(background.getDisplay(),WIDTH,1);
		GC gc = new GC(image);
		gc.setForeground(new Color(background.getDisplay(),215, 223, 242));
		gc.setBackground(new Color(background.getDisplay(), 149, 177, 255));
		gc.fillGradientRectangle(0,0,WIDTH,1, false);
		gc.dispose();
		background.setBackgroundImage(image);
		Canvas closeCanvas = new Canvas(background, SWT.NONE);
		closeCanvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                e.gc.drawImage(closeImage, 0,0);		  
            }});

		// Clicking the close box interrupts the worker, which hides the window without the
		// slide-down.
		closeCanvas.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent me) {
				synchronized (messageManagerThread) {
					messageManagerThread.interrupt();
				}
			}
		});
		
		fd = new FormData();
		fd.top = new FormAttachment(0,2);
		fd.right = new FormAttachment(100,-2);
		fd.width = 14;
		fd.height = 14;
		closeCanvas.setLayoutData(fd);
		// open() shows the shell, so it is hidden before and again after. The window is then
		// created but stays invisible until a message arrives.
		notificationShell.setVisible(false);
		notificationShell.open();
		notificationShell.setVisible(false);
	}

	
	/**
	 * Runs on the worker thread and needs at least one queued message, since remove(0) on an empty
	 * list throws.
	 */
	public void displayNotification() {

		final String messageString = (String) messageList.remove(0);
		boolean interrupted = false;
		notificationShell.getDisplay().syncExec(new Runnable(){
            public void run() {
                message.setText(messageString);
		        background.layout(true);
		        notificationShell.layout();
            }});
		
		// Resets the starting point to the bottom every time, because a notification closed early
		// leaves y raised. With H the client-area height, an interrupt leaves y at H - 75, and
		// without the reset the next message would rise to H - 150.
		notificationShell.getDisplay().syncExec(new Runnable(){

            public void run() {
                Rectangle displaySize = notificationShell.getDisplay().getPrimaryMonitor().getClientArea();
                notificationLocation.y = displaySize.height;
            }});
		
		notificationShell.getDisplay().syncExec(new Runnable(){

            public void run() {
                notificationShell.setVisible(true);
            }});
		
		int i;
		
		// Step i moves the top up one pixel and sets the height to i, so the bottom edge stays at
		// the screen bottom; after step 30, y is H - 30 and the height is 30.
		for (i = 1; i <= HEIGHT; i++) {
			final int theHeight = i;
			notificationShell.getDisplay().syncExec(new Runnable(){
                
                public void run() {
                    notificationLocation.y--;
                    notificationShell.setBounds(notificationLocation.x,notificationLocation.y,defaultSize.x,theHeight);
                    }});
			// An interrupt here is only logged. The sleep's exception clears the interrupt status,
			// so a click during the slide-up does not shorten the wait that follows.
			try {
				Thread.sleep(SPEED);
			} catch (InterruptedException ie) {
				Log.err("", ie);
			}
		}
		// An interrupt during this wait is the close request: it ends the wait and skips the
		// slide-down.
		try {
			Thread.sleep(DISPLAY_TIME);
		} catch (InterruptedException ie) {
			interrupted = true;
            Log.err("", ie);
		}
		
		if (!interrupted) {
			// Mirror of the slide-up: step i lowers the top by one pixel and shrinks the height to
			// HEIGHT - i, ending at height 0 with y back at the bottom.
			for (i = 1; i <= HEIGHT; i++) {
				final int theHeight = i;
				notificationShell.getDisplay().syncExec(new Runnable(){
                    public void run() {
                        notificationLocation.y++;
                        notificationShell.setBounds(notificationLocation.x,notificationLocation.y,defaultSize.x,HEIGHT - theHeight);
                }});
				try {
					Thread.sleep(SPEED);
				} catch (InterruptedException ie) {
					Log.err("", ie);
				}
			}
		}
		closeNotification();
		// Shows the next queued message on the same thread by recursion.
		if (!messageList.isEmpty())
			displayNotification();
	}

	public void closeNotification() {
		// syncExec lets the worker thread call this; it returns only after the shell is hidden.
		notificationShell.getDisplay().syncExec(new Runnable(){
            public void run() {
                notificationShell.setVisible(false);
            }});
	}

	public void addMessage(final String m) {
		messageList.add(m);
		// A running worker reaches the new message through its isEmpty check, so a new thread is
		// needed only when none is alive.
		if (messageManagerThread == null || !messageManagerThread.isAlive())
			synchronized (messageList) {
				// Checked again under the lock so that two callers who both saw no live worker do
				// not each start one.
				if (messageManagerThread == null || !messageManagerThread.isAlive()) {
					messageManagerThread = new Thread() {
						public void run() {
                            displayNotification();
						}
					};
					messageManagerThread.setDaemon(true);
					messageManagerThread.start();
				}
			}
	}

}
