/*
 * Base wizard shared by the upload providers: it holds the contribution and provider, loads
 * persistent user properties and provider text, parses the provider's XML field layout, and adds
 * the pages in a fixed order. Subclasses set contribution and provider before calling setupWizard,
 * since every loader builds resource names from the provider id. Finishing stays disabled until
 * setProcessingComplete is called.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;
import com.outhink.uploader.UploadProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class PublishWizard extends Wizard {

	Contribution contribution;
	UploadProvider provider;
	WizardPage about;
	WizardPage login;
	WizardPage chooseRights;
	WizardPage commonInfo;
	WizardPage mediaDetails;
	WizardPage mediaFormat;
	WizardPage confirmation;
	WizardPage transferProgress;
	WizardPage results;

	boolean processingComplete = false;
	boolean badUserInformation = false;
	boolean doNotshowAboutPage = true;
	Document contributionDocument;
	Document filesDocument;
	Element license;
	Element common;
	HashMap mediaTypes = new HashMap();
	public Properties properties;
	public Properties textProperties;

	static final String PROPERTIES_FILE = "publish.properties";
	/**
	 * One DOM parser, built in the static initializer and shared by every wizard instance; it
	 * stays null if parser configuration throws.
	 */
	private static DocumentBuilder parser;

	static {
		try {
			System.out.println("Static Init PublishWizard");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			System.out.println("PublishWizard:2");
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.err("PublishWizard", "Problems initializing DOM factory: " + e.getMessage());
		}
	}

	public boolean performFinish() {
		/* Finishing is only allowed once processing has completed */
		return processingComplete;
	}

	/**
	 * The Finish button follows the same flag that performFinish returns.
	 */
	public boolean canFinish() {
		return processingComplete;
	}

	public void setProcessingComplete() {
		processingComplete = true;
	}

	public Contribution getContribution() {
		return contribution;
	}

	public void setBadUserInformation(boolean setting) {
		badUserInformation = setting;
	}

	public boolean isUserInformationBad() {
		return badUserInformation;
	}

	/* Loads the persistent user properties and the provider's interface text */
	void loadProperties() throws IOException {

		/* Move a properties file left in the launching directory into the user data directory */
		File strayFile = new File(PROPERTIES_FILE);
		// A properties file found in the working directory is copied into the user.data directory
		// and then deleted, so that copy replaces any file of the same name there.
		if (strayFile.exists()) {
			Properties holder = new Properties();
			holder.load(new FileInputStream(strayFile));
			holder.store(new FileOutputStream(System.getProperty("user.data") + File.separator + PROPERTIES_FILE), null);

			/* Delete the file from the launching directory */
			strayFile.delete();
		}

		File propertiesFile = new File(System.getProperty("user.data") + File.separator + PROPERTIES_FILE);
		if (!propertiesFile.exists()) {
			// An empty file is created on first use, so the load below always has a file to read.
			propertiesFile.createNewFile();
		}

		/* Getting the application properties - Persistent User Properties */
		properties = new Properties();
		properties.load(new FileInputStream(propertiesFile));

		/* Load User Interface Text */
		textProperties = new Properties();
		// Interface text comes from the classpath, for example configuration/<id>.properties for
		// the provider's id.
		String interfacePropertyFile = "configuration/" + provider.getId() + ".properties";
		textProperties.load(this.getClass().getResourceAsStream(interfacePropertyFile));
	}

	public void saveProperties() throws IOException {
		File propertiesFile = new File(System.getProperty("user.data") + File.separator + PROPERTIES_FILE);
		properties.store(new FileOutputStream(propertiesFile), null);
	}

	public HashMap getMediaTypes() {
		return mediaTypes;
	}

	/* Load in XML description of fields to be Generated for MediaType Panel */
	void loadDataLayout() throws IOException, SAXException {
		// Each provider has its own contribution layout named after its id, while files.xml is
		// shared by all of them.
		contributionDocument = parser.parse(this.getClass().getResourceAsStream("configuration/" + provider.getId() + "Contribution.xml"));
		filesDocument = parser.parse(this.getClass().getResourceAsStream("configuration/files.xml"));

		// The document's first child is cast to an Element, so the layout root must come before
		// any other node.
		Element settings = (Element) contributionDocument.getFirstChild();
		NodeList nodes = settings.getChildNodes();
		for (int o = 0; o < nodes.getLength(); o++) {
			if (nodes.item(o) instanceof Element) {
				Element current = (Element) nodes.item(o);
				// Child names are matched ignoring case; media types are keyed by displayName, so
				// a second entry with the same name replaces the first.
				if (current.getNodeName().equalsIgnoreCase("license")) {
					license = current;
				} else if (current.getNodeName().equalsIgnoreCase("common")) {
					common = current;
				} else if (current.getNodeName().equalsIgnoreCase("mediatype")) {
					Log.dev("PublishWizard", "Set mediatype: " + current.getAttribute("displayName"));
					mediaTypes.put(current.getAttribute("displayName"), current);
				}
			}
		}

	}

	/* Errors while creating the page controls are logged instead of thrown */
	public void createPageControls(Composite pageContainer) {
		try {
			super.createPageControls(pageContainer);
		} catch (Throwable t) {
			Log.err("PublishWizard:createPageControls", t);
		}
	}

	void setupWizard() {
		try {
			/* Check on the user properties */

			loadProperties();

			String do_not_show = properties.getProperty(provider.getId() + ".about.donotshow");
			// Boolean.valueOf is true only for "true" in any case, so a missing or other value
			// leaves the flag false and the about page is shown.
			doNotshowAboutPage = Boolean.valueOf(do_not_show == null ? "" : do_not_show);
			loadDataLayout();

			setWindowTitle(textProperties.getProperty("window.title"));

			/* Prepare the image for the wizard page */
			setDefaultPageImageDescriptor(
					ImageDescriptor.createFromFile(this.getClass(), "images/" + provider.getId() + ".png"));

			/* Common to all the publication providers */
			if (!doNotshowAboutPage) {
				// Pages are added in navigation order: about if shown, login, rights, common info,
				// media details, media format, confirmation, transfer progress and results.
				about = new AboutPage(provider, textProperties, properties);
				addPage(about);
			}
			login = new LoginPage(provider, textProperties, properties);
			this.addPage(login);

			chooseRights = new ChooseRightsPage(contribution);
			this.addPage(chooseRights);

			// This page receives the common element and the next page receives the mediatype map,
			// both filled by loadDataLayout, so that load must run first.
			commonInfo = new CommonInfoPage(provider, contribution, common);
			this.addPage(commonInfo);


			/* Used to collect details about the media types being uploaded */
			mediaDetails = new MediaDetailsPage(contribution, mediaTypes);
			this.addPage(mediaDetails);

			/* File metadata - the format of each uploaded resource */
			mediaFormat = new MediaFormatPage(provider, contribution);
			this.addPage(mediaFormat);

			/* Confirmation page */
			confirmation = new ConfirmPage(textProperties, contribution);
			this.addPage(confirmation);

			/* The transfer progress page  */
			transferProgress = new TransferProgressPage(provider, textProperties, contribution);
			this.addPage(transferProgress);

			/* Final success page */
			results = new ResultsPage(provider, textProperties, contribution);
			this.addPage(results);


			Log.dev("OurmediaPublishWizard", "Completed initialization...");

		} catch (Exception e) {
			// A failure logs the error and stops setup; pages added before it stay in the wizard.
			Log.err("PublishWizard", e);
			Log.err("OurmediaPublishWizard", "Problems initializing publish engine: " + e.getMessage());
		}
	}

}
