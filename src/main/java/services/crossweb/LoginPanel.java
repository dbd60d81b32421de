/*
 * Builds and shows a login page inside a container that uses a StackLayout. The constructor reads
 * the stored hosted-account email and setup state. createContent lays out a title, a description,
 * email and password fields and a Login button with a FormLayout, and display brings that page to
 * the top of the stack. createContent must run before display or hide, since both use the panel
 * and layout it stores. Pressing Login passes the typed email and password to the security helper.
 */
package services.crossweb;

import com.outhink.spin.api.coreapi.SecurityDialogHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LoginPanel implements ContentPanel {

	Composite parent;
	StackLayout mainPanelLayout;
	
	StyledText topic;
	Label description;
	
	// email
	Label emailLabel;
	Text emailfield;
	
	// password
	
	Label passwordLabel;
	Text passwordfield;
	
	Button loginButton;
	
	Label registerText;
	Button registerButton;
	
	Composite panel;
	
	MainWindow window;
	SecurityDialogHelper SDH;
	
	String email;
	boolean localSetupDone;
	
	public LoginPanel(MainWindow window) {

		this.window = window;
		
		SDH = new SecurityDialogHelper();
		// The stored address pre-fills the email field when createContent runs.
		email = SDH.getHostedAccountEmailAddress();
		localSetupDone = SDH.isAccountSetup();
	}
	public void createContent(Composite parent) {

		// The parent must already have a StackLayout; any other layout fails this cast.
		this.mainPanelLayout = (StackLayout) parent.getLayout();

		this.parent = parent;
		
		panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FormLayout());
		panel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		String text = "Welcome!";
		topic = new StyledText(this.panel, SWT.READ_ONLY);
		topic.setFont(new Font(parent.getDisplay(), "Arial", 18, SWT.NORMAL));
		topic.setText(text);
		// The style spans all 8 characters of the title, using the system title colors plus an
		// underline.
		StyleRange sr = new StyleRange(0, text.length(), parent.getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND), parent.getDisplay().getSystemColor(SWT.COLOR_TITLE_FOREGROUND));
		sr.underline = true;
		topic.setStyleRange(sr);
		FormData topicData = new FormData();
		topicData.top = new FormAttachment(0, 10);
		topicData.left = new FormAttachment(0, 10);
		topic.setLayoutData(topicData);
	
		text = "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Curabitur consectetuer. Vestibulum ante ipsum primis in faucibus orci luctus et ultrices posuere cubilia Curae;";
		description = new Label(this.panel, SWT.WRAP);
		description.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		description.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		description.setFont(new Font(parent.getDisplay(), "Arial", 12, SWT.NORMAL));
		description.setText(text);
		FormData descriptionData = new FormData();
		descriptionData.top = new FormAttachment(topic, 10);
		descriptionData.left = new FormAttachment(0, 10);
		descriptionData.width = 400;
		description.setLayoutData(descriptionData);

		emailLabel = new Label(this.panel, SWT.NONE);
		emailLabel.setText("Email:");
		emailLabel.setFont(new Font(parent.getDisplay(), "Arial", 14, SWT.NORMAL));
		FormData emailLabelData = new FormData();
		// Each label is attached 2 pixels lower than its field: 12 against 10 here, and 7 against
		// 5 for the password row.
		emailLabelData.top = new FormAttachment(description, 12);
		// Labels end at x = 160 and their fields start 5 pixels to the right, so both fields span
		// about 165 to 315. The Login button at x = 290 sits under their right end.
		emailLabelData.right = new FormAttachment(0, 160);
		emailLabel.setLayoutData(emailLabelData);
		emailfield = new Text(this.panel, SWT.BORDER);
		emailfield.setText(this.email);
		emailfield.setFont(new Font(parent.getDisplay(), "Arial", 14, SWT.NORMAL));
		FormData emailfieldData = new FormData();
		emailfieldData.top = new FormAttachment(description, 10);
		emailfieldData.left = new FormAttachment(emailLabel, 5);
		emailfieldData.width = 150;
		emailfield.setLayoutData(emailfieldData);
		
		passwordLabel = new Label(this.panel, SWT.NONE);
		passwordLabel.setText("Password:");
		passwordLabel.setFont(new Font(parent.getDisplay(), "Arial", 14, SWT.NORMAL));
		FormData passwordLabelData = new FormData();
		passwordLabelData.top = new FormAttachment(emailfield, 7);
		passwordLabelData.right = new FormAttachment(0, 160);
		passwordLabel.setLayoutData(passwordLabelData);
		passwordfield = new Text(this.panel, SWT.BORDER | SWT.PASSWORD);
		passwordfield.setFont(new Font(parent.getDisplay(), "Arial", 14, SWT.NORMAL));
		FormData passwordfieldData = new FormData();
		passwordfieldData.top = new FormAttachment(emailfield, 5);
		passwordfieldData.left = new FormAttachment(passwordLabel, 5);
		passwordfieldData.width = 150;
		passwordfield.setLayoutData(passwordfieldData);
		
		loginButton = new Button(this.panel, SWT.PUSH);
		loginButton.setText("Login");
		loginButton.setFont(new Font(parent.getDisplay(), "Arial", 14, SWT.NORMAL));
		loginButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Reads the field contents at click time, so whatever the user has typed since the
				// panel was built is what gets sent.
				SDH.loginHostedAccount(emailfield.getText(), passwordfield.getText(), true);
			}
		});
		FormData loginButtonData = new FormData();
		loginButtonData.top = new FormAttachment(passwordfield, 5);
		loginButtonData.left = new FormAttachment(0, 290);
		loginButton.setLayoutData(loginButtonData);
		
	}

	public void display(Object data) {

		// Making the panel the top control and then re-laying out the parent is what swaps it into
		// view; setting topControl alone shows nothing until layout runs.
		this.mainPanelLayout.topControl = this.panel;
		parent.layout();
	}

	public void hide() {
		// Only hides the panel; the StackLayout's top control stays as it is until topControl is
		// changed elsewhere.
		this.panel.setVisible(false);
	}
}
