/*
 * Shows a login window for a hosted account on the shared global SWT display, unless a saved
 * password already logs in. startup() does the saved-password check and builds the window on the
 * display thread, and it keeps the single instance. The constructor lays out email and password
 * fields, image-drawn login and register buttons, a save-password check box and a link over a
 * background image. The login button and the Return key start LoginThread off the UI thread, which
 * posts its outcome back through asyncExec. A close without success checks the display back in and
 * shuts the session down, and shutdown() closes the window from any thread.
 */
package login;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.SecurityDialogHelper;
import com.outhink.spin.api.coreapi.SecurityDialogResponse;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.util.swt.DisplayUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Java dialog for Login.
 *
 */
public class SpinLogin extends Dialog
{
    /**
     * Created by startup's runnable before the private constructor runs, then read by the
     * constructor, the Return handler and LoginThread. Constructing the dialog on any other path
     * would find it unset.
     */
    private static SecurityDialogHelper SDH;

    StackLayout mainPanelLayout;
    Label description, emailLabel, passwordLabel;
    Text emailfield, passwordfield;
    Composite loginButton;
    Button saveButton; 
    Label  registerText;
    Composite registerButton;
    /**
     * Set only after a result code of 100. The dispose listener reads it to tell a successful
     * close from a cancel, so it must be set before the shell is closed.
     */
    boolean loginOk = false;
    Composite panel;
    Shell shell;
    String email;
    boolean localSetupDone; 
    /**
     * Chooses which of the two images the login button's paint listener draws.
     */
    boolean loginButtonPressed = false;
    /**
     * Chooses which of the two images the register button's paint listener draws.
     */
    boolean registerButtonPressed = false;
    Image loginButtonImage;
    Image loginActiveButtonImage;
    /**
     * A zero-size, invisible button registered as the shell's default button, so that
     * default-button selection from the text fields runs login().
     */
    Button hiddenLoginButton;
    Image registerButtonImage;
    Image registerActiveButtonImage;

    /**
     * Checked out in the constructor and checked back in either by the dispose listener on a
     * cancel or by shutdown().
     */
    private final Display display;

    /**
     * Stays null when the saved password logs in, so startup() then creates no window.
     */
    private static SpinLogin instance;

    /**
     * Closing the window any way other than a successful login, such as the title-bar close,
     * releases the display and ends the session.
     */
    private DisposeListener loginWindowDisposeListener = new DisposeListener(){
        public void widgetDisposed(DisposeEvent e){
            Log.dev("SpinLogin", "Login window disposed");
            if (!loginOk){
                Log.dev("SpinLogin", "Cancelling login");
                //finished with shared display
                DisplayUtils.checkinGlobalDisplay(display);
                Session.getInstance().shutdownSpin();
            }
        }
    };
  
    /**
     * Synchronized on the class, as shutdown() is. The check and the widget creation are posted
     * with asyncExec, so they run on the display thread and not on the caller's. A later call does
     * nothing once a window exists.
     */
    static public synchronized void startup()
    {
        if (instance == null) {
            // login window uses the shared global display
            Display display = DisplayUtils.checkoutGlobalDisplay();
            display.asyncExec(new Runnable(){
                public void run(){
                    //check for saved account
                    SDH = new SecurityDialogHelper();
                    String passwd = SDH.getPasswordIfSaved(); 
                    if (passwd != null && passwd.length() > 0){
                        // The saved-password path passes true for saving, so a working saved
                        // password stays saved.
                        SecurityDialogResponse sdr = SDH.loginHostedAccount(SDH.getHostedAccountEmailAddress(), passwd, true);
                        if(sdr.getResultCode() == 100){
                            //ok goes on
                            return;
                        }
                    }

                    // login shell is a child of the first existing shell
                    Shell loginShell = new Shell(display.getShells()[0], SWT.DIALOG_TRIM);
                    instance = new SpinLogin(loginShell);
                    loginShell.open();

                }
            });
        }
    }

    /**
     * Construct login.
     */
    private SpinLogin(Shell parent)
    {
        // The widgets are built directly into the passed shell, which startup() opens, so this
        // Dialog wrapper only supplies the parent and style.
        super(parent, SWT.TITLE | SWT.CLOSE);

        shell = parent;

        shell.setImages(DisplayUtils.getApplicationIcons());

        shell.setText(Brand.getName());
        shell.setLayout(new FillLayout());
        shell.addDisposeListener(loginWindowDisposeListener);

        //ensure modal dialogs have app icons
        Window.setDefaultImages(DisplayUtils.getApplicationIcons());

        //grab shared display for spin
        display = DisplayUtils.checkoutGlobalDisplay();

        email = SDH.getHostedAccountEmailAddress();

        Log.dev("SpinLogin", "Regular Login");
        panel = new Composite(shell, SWT.NONE);
        panel.setLayout(new FormLayout());
        panel.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // INHERIT_DEFAULT lets child labels and buttons show this image behind them. The path is
        // resolved relative to this class's package, while the button images below load from the
        // classpath root.
        panel.setBackgroundImage(new Image(panel.getDisplay(), ImageDescriptor.createFromFile(getClass(),"../images/login.jpg").getImageData()));

        // Create the controls for this dialogue
        description = new Label(panel, SWT.WRAP);
        description.setFont(new Font(shell.getDisplay(), "Arial", 11, SWT.NORMAL));
        description.setText(TDProperties.getInstance().getProperty("login.description.text"));
        FormData descriptionData = new FormData();
        // Places the description 84 px from the top and 154 px from the left, with its right edge
        // 12 px inside the panel's right edge.
        descriptionData.top = new FormAttachment(0, 84);
        descriptionData.left = new FormAttachment(0, 154);
        descriptionData.right = new FormAttachment(100, -12);
        description.setLayoutData(descriptionData);

        emailfield = new Text(panel, SWT.BORDER);
        emailfield.setFont(new Font(shell.getDisplay(), "Arial", 11, SWT.NORMAL));
        FormData emailFieldData = new FormData();
        // Each field hangs below the control above it, is right-anchored 12 px from the edge and
        // is 145 px wide. Each label attaches 5 px to the left of its field, so labels and fields
        // line up in two columns.
        emailFieldData.top = new FormAttachment(description, 15);
        emailFieldData.right = new FormAttachment(100, -12);
        emailFieldData.width = 145;        
        emailfield.setLayoutData(emailFieldData);

        emailLabel = new Label(panel, SWT.NONE);
        emailLabel.setText("Email:");
        emailLabel.setFont(new Font(shell.getDisplay(),"Arial", 11, SWT.BOLD));
        FormData emailLabelData = new FormData();
        emailLabelData.top = new FormAttachment(description, 15);
        emailLabelData.right = new FormAttachment(emailfield, -5);
        emailLabel.setLayoutData(emailLabelData);
       

        passwordfield = new Text(panel, SWT.PASSWORD | SWT.BORDER);
        passwordfield.setFont(new Font(shell.getDisplay(), "Arial", 11, SWT.NORMAL));
        // Prefills the saved password, so a user with saved credentials only needs to press
        // Return.
        passwordfield.setText(SDH.getPasswordIfSaved());
        FormData passwordFieldData = new FormData();
        passwordFieldData.top = new FormAttachment(emailfield, 7);
        passwordFieldData.right = new FormAttachment(100, -12);
        passwordFieldData.width = 145;
        passwordfield.setLayoutData(passwordFieldData);
        passwordfield.addTraverseListener(new TraverseListener(){
        	// Return on the password field logs in synchronously on the UI thread and then closes
        	// the window or shows the error; other traversal keys (Tab) only move the focus.
        	public void keyTraversed(TraverseEvent event){
        		// Other traversal keys fall through to normal focus handling.
        		if (event.detail != SWT.TRAVERSE_RETURN) return;
        		// Unlike login(), this call blocks the UI thread until the helper returns.
        		SecurityDialogResponse sdr = SDH.loginHostedAccount(emailfield.getText(), passwordfield.getText(), saveButton.getSelection());
                if(sdr.getResultCode() == 100){          
                    loginOk = true;
                    shell.close();
                }else{
                    MessageDialog.openError(loginButton.getShell(), "Login Error", sdr.getResultMessage());
                }
        	}
        });

        passwordLabel = new Label(panel, SWT.NONE);
        passwordLabel.setText("Password:");
        passwordLabel.setFont(new Font(shell.getDisplay(),"Arial", 11, SWT.BOLD));
        FormData passwordLabelData = new FormData();
        passwordLabelData.top = new FormAttachment(emailfield, 7);
        passwordLabelData.right = new FormAttachment(passwordfield, -5);
        passwordLabel.setLayoutData(passwordLabelData);

        // With a known email, focus goes straight to the password field; otherwise the user starts
        // at the email field.
        if ((email != null) && (email.length() > 0)) {
            emailfield.setText(email);
            passwordfield.setFocus();
        } else {
            emailfield.setFocus();
        }
      
        
        loginButtonImage = new Image(panel.getDisplay(), getClass().getResourceAsStream("/images/loginButton.gif"));
        loginActiveButtonImage = new Image(panel.getDisplay(), getClass().getResourceAsStream("/images/loginButtonActive.gif"));
        // A composite acts as the button: it has no native look, its paint listener draws the
        // image, and a release of any mouse button over it runs login().
        loginButton = new Composite(panel, SWT.PUSH);
        loginButton.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (loginButtonPressed) {
                    e.gc.drawImage(loginActiveButtonImage, 0, 0);
                } else {
                    e.gc.drawImage(loginButtonImage, 0, 0);
                }
            }
        });
        loginButton.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                login();
            }
        });
        FormData loginButtonData = new FormData();
        loginButtonData.top = new FormAttachment(passwordfield, 7);
        loginButtonData.right = new FormAttachment(100, -12);
        // The button is sized to its image, so a larger image enlarges the clickable area.
        loginButtonData.width = loginButtonImage.getImageData().width;
        loginButtonData.height = loginButtonImage.getImageData().height;
        loginButton.setLayoutData(loginButtonData);

        hiddenLoginButton = new Button(panel, SWT.NONE);
        hiddenLoginButton.setBounds(0,0,0,0);
        hiddenLoginButton.setVisible(false);
        hiddenLoginButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e){
                login();
            }
        });
        shell.setDefaultButton(hiddenLoginButton);

        saveButton = new Button(panel, SWT.CHECK);
        saveButton.setFont(new Font(shell.getDisplay(), "Arial", 10, SWT.NORMAL));
        saveButton.setText("Save Password?");
        // Pre-ticked when a password is already saved, so logging in again keeps it saved unless
        // the user clears the box.
        if((SDH.getPasswordIfSaved() != null)&&(SDH.getPasswordIfSaved().length() > 0)){
        	saveButton.setSelection(true);
        }
      
        FormData saveButtonData = new FormData();
        saveButtonData.top = new FormAttachment(passwordfield, 10);
        saveButtonData.right = new FormAttachment(loginButton, -10);
        saveButton.setLayoutData(saveButtonData);
       
        Link forgottenPasswordLink = new Link(panel, SWT.NONE);
        forgottenPasswordLink.setFont(new Font(shell.getDisplay(), "Arial", 10,SWT.NORMAL));
        forgottenPasswordLink.setText(TDProperties.getInstance().getProperty("login.forgottenPassword.link"));
        forgottenPasswordLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The link text comes from a property. The event text is the href of the anchor
                // that was clicked, which Program.launch hands to the operating system's default
                // handler.
                Program.launch(e.text);
            }
        });
        FormData linkData = new FormData();
        linkData.top = new FormAttachment(loginButton, 8);
        linkData.left = new FormAttachment(0, 167);
        forgottenPasswordLink.setLayoutData(linkData);

        registerText = new Label(panel, SWT.NONE);
        registerText.setText(TDProperties.getInstance().getProperty("login.register.text"));
        registerText.setFont(new Font(shell.getDisplay(), "Arial", 11,SWT.NORMAL));
        FormData registerTextData = new FormData();
        registerTextData.top = new FormAttachment(forgottenPasswordLink, 7);
        registerTextData.left = new FormAttachment(0, 180);
        registerText.setLayoutData(registerTextData);

        registerButtonImage = new Image(panel.getDisplay(), getClass().getResourceAsStream("/images/registerButton.gif"));
        registerActiveButtonImage = new Image(panel.getDisplay(), getClass().getResourceAsStream("/images/registerButtonActive.gif"));
        registerButton = new Composite(panel, SWT.PUSH);
        registerButton.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (registerButtonPressed) {
                    e.gc.drawImage(registerActiveButtonImage, 0, 0);
                } else {
                    e.gc.drawImage(registerButtonImage, 0, 0);
                }
            }
        });
        registerButton.setBackground(new Color(panel.getDisplay(), 180, 195, 218));
        registerButton.setFont(new Font(shell.getDisplay(), "Arial", 12, SWT.NORMAL));
        
        registerButton.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                // Shows the active image and disables the button, and update() repaints it at
                // once. The launch is deferred with asyncExec so that repaint happens before the
                // browser starts.
                registerButtonPressed = true;
                registerButton.setEnabled(false);
                registerButton.redraw();
                registerButton.layout();
                registerButton.update();
                
                panel.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        Program.launch(TDProperties.getInstance().getProperty("login.register.url"));
                    }
                });
            }
        });
        FormData registerButtonData = new FormData();
        registerButtonData.top = new FormAttachment(registerText, 5);
        registerButtonData.left = new FormAttachment(0, 195);
        registerButtonData.width = registerButtonImage.getImageData().width;
        registerButtonData.height = registerButtonImage.getImageData().height;
        registerButton.setLayoutData(registerButtonData);

        shell.setSize(392, 366);
        Rectangle bounds = shell.getBounds();
        Rectangle rect = display.getPrimaryMonitor().getClientArea();
        // Centres the fixed 392×366 window on the primary monitor's client area; for example, a
        // 1920×1040 area gives x = (1920−392)/2 = 764 and y = (1040−366)/2 = 337.
        shell.setLocation((rect.width - bounds.width) / 2, (rect.height - bounds.height) / 2);

        // Brings the window to the front above other applications' windows.
        shell.forceActive();
    }
   
    /**
     * Runs on the UI thread. It disables the button to block repeat clicks and forces an immediate
     * repaint in the pressed image. It then reads the widget values here, because the login thread
     * cannot touch widgets, and hands plain copies to LoginThread.
     */
    void login()
    {
    		loginButtonPressed = true;
            loginButton.setEnabled(false);
            registerButton.layout();
            loginButton.redraw();
            loginButton.update();
            (new LoginThread(emailfield.getText(), passwordfield.getText(), saveButton.getSelection())).start();
    }
   
    
      
    /**
     * Carries the credentials as plain fields, so its run method never reads SWT widgets off the
     * display thread.
     */
    class LoginThread extends Thread
    {
    	String email;
        String password;
        boolean savePassword;
        
        public LoginThread(String email, String password, boolean savePass){
            super();
            this.email = email;
            this.password = password;
            this.savePassword = savePass;
        }
        
        public void run(){
        	// A blocking call on this background thread, so the window stays responsive while the
        	// helper works.
        	final SecurityDialogResponse sdr = SDH.loginHostedAccount(email, password, savePassword);
	        if (sdr.getResultCode() == 100) {
                // Set before the close is posted, so the dispose listener sees success and does
                // not end the session.
                SpinLogin.this.loginOk = true;
                // Widget work is posted to the display thread, because SWT widgets may only be
                // touched there.
                panel.getDisplay().asyncExec(new Runnable(){
                    public void run(){
                        shell.close();
                    }
                });
	        } else {
                panel.getDisplay().asyncExec(new Runnable(){
                    public void run(){
	        	        // Returns the button to its normal image and re-enables it so the user can
	        	        // retry after reading the error.
	        	        loginButtonPressed = false;
	        	        loginButton.setEnabled(true);
	        	        loginButton.redraw();
	        	        loginButton.update();
	        	        MessageDialog.openError(loginButton.getShell(), "Login Error", sdr.getResultMessage());
                    }
                });
	        }
        }        
    }

    /**
     * Close the login window and release the shared display.
     */
    static public synchronized void shutdown()
    {
        // Does nothing if no window was ever created, for example after a saved-password login.
        if (instance != null) {
            // The close runs inside its own try, so a failure is logged rather than thrown to
            // syncExec's caller.
            Runnable closeTask = new Runnable(){
                public void run(){
                    try{
                        if(instance.shell != null && !instance.shell.isDisposed()){
                            instance.shell.close();
                        }
                    }catch(Throwable t){
                        Log.err("SpinLogin:Shutdown", t);
                    }
                }
            };
            try{
                if (instance.display != null && !instance.display.isDisposed()) {
                    // syncExec makes the caller wait until the shell is closed on the display
                    // thread, and only then is the display checked in.
                    instance.display.syncExec(closeTask);
                }
            }catch(Throwable t){
                Log.err("SpinLogin:Shutdown", t);
            }
            //finished with shared display
            try {
                // Kept in a separate try so the display is still checked in when the close step
                // fails.
                DisplayUtils.checkinGlobalDisplay(instance.display);
            } catch (Throwable t) {
                Log.err("SpinLogin:Shutdown", t);
            }
        }
    }
}
