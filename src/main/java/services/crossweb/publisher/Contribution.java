/*
 * Holds everything one upload needs: the resources to send, metadata and per-file metadata
 * collections loaded from XML configuration bundled beside the class, credentials, media type,
 * license, and what the upload yields (an identifier and a result URL). Both constructors load the
 * default configuration, and setProviderMetadataCollection can then swap in a provider-specific
 * metadata file. During an upload, mapResourceToFile records which ContributionFile was made for
 * each resource so that getFileFromResource can find it later.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.uploader.ContributionFile;
import com.outhink.uploader.ContributionIdentifier;
import com.outhink.uploader.Credentials;
import com.outhink.uploader.MetadataCollection;
import com.outhink.uploader.MetadataSchemaException;
import com.outhink.uploader.MetafileCollection;
import com.outhink.uploader.UploadProvider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.xml.sax.SAXException;

import services.spinTo.Channel;

public class Contribution {

	Credentials credentials;
	ContributionIdentifier identifier;
	MetadataCollection metadata;
	MetafileCollection metafile;
	/**
	 * Raw map from Resource to ContributionFile; lookups rely on the Resource's equals and
	 * hashCode, and mapping the same resource again replaces its earlier file.
	 */
	HashMap filemap = new HashMap();
	Resource[] contributionFiles;
	Channel group;
	/**
	 * Set to true only by the constructor that takes a Channel.
	 */
	boolean fromSpinXpress = false;
	String mediatype;
	String resultUrl;
	int license = 1; //CC by license


	/**
	 * Each configuration path is URL-decoded so escaped characters such as %20 in the classpath
	 * location become a usable file path; if a resource is absent, getResource returns null and
	 * the getFile call throws NullPointerException.
	 */
	public Contribution(Resource[] resourceFiles, Channel group) throws IOException, SAXException, MetadataSchemaException, URISyntaxException {
		this.contributionFiles = resourceFiles;
		this.group = group;
		fromSpinXpress = true;

		// Metadata configuration file
		this.metadata = new MetadataCollection(URLDecoder.decode(this.getClass().getResource("configuration/contribution.xml").getFile(), "UTF-8"));
		// Stamps the metadata with the application name and the version.spin property, as the
		// other constructor and setProviderMetadataCollection also do.
		this.metadata.setApplicationInfo(TDProperties.getInstance().getProperty("name"), TDProperties.getInstance().getProperty("version.spin"));

		// File metadata configuration file
        this.metafile = new MetafileCollection(URLDecoder.decode(this.getClass().getResource("configuration/files.xml").getFile(), "UTF-8"));
	}


	/**
	 * Loads the same configuration as the other constructor but leaves group null and
	 * fromSpinXpress false.
	 */
	public Contribution(Resource[] resourceFiles) throws IOException, SAXException, MetadataSchemaException, URISyntaxException {
		this.contributionFiles = resourceFiles;

		// Metadata contribution configuration file
        this.metadata = new MetadataCollection(URLDecoder.decode(this.getClass().getResource("configuration/contribution.xml").getFile(), "UTF-8"));
		this.metadata.setApplicationInfo(TDProperties.getInstance().getProperty("name"), TDProperties.getInstance().getProperty("version.spin"));

		// File metadata configuration file
        this.metafile =  new MetafileCollection(URLDecoder.decode(this.getClass().getResource("configuration/files.xml").getFile(), "UTF-8"));
	}


	public boolean isSpinXpressContribution() {
		return this.fromSpinXpress;
	}


	public void setProviderMetadataCollection(UploadProvider provider) throws IOException, SAXException, MetadataSchemaException {
		// The provider id is prefixed directly to the file name, so id "abc" loads
		// configuration/abccontribution.xml; the new collection is built only from that file and
		// the one held before is dropped.
		this.metadata = new MetadataCollection(URLDecoder.decode(this.getClass().getResource("configuration/" + provider.getId() + "contribution.xml").getFile(), "UTF-8"));
		this.metadata.setApplicationInfo(TDProperties.getInstance().getProperty("name"), TDProperties.getInstance().getProperty("version.spin"));
	}


	public void setCredentials(String username, String password) {
		this.credentials = new Credentials(username, password);
	}


	public Resource[] getFiles() {
		return this.contributionFiles;
	}

	public void setMediaType(String mediatype) {
		this.mediatype = mediatype;
	}


	public String getMediaType() {
		return this.mediatype;
	}


	public MetadataCollection getMetadata() {
		return this.metadata;
	}


	public MetafileCollection getMetafile() {
		return this.metafile;
	}


	public Channel getGroup() {
		return this.group;
	}


	public void setContributionIdentifier(ContributionIdentifier identifier) {
		this.identifier = identifier;
	}


	public ContributionIdentifier getContributionIdentifier() {
		return this.identifier;
	}


	public int getLicense() {
		return this.license;
	}


	public void setLicense(int license) {
		this.license = license;
	}

	public String getResultUrl() {
		return this.resultUrl;
	}


	public void setResultUrl(String resultUrl) {
		this.resultUrl = resultUrl;
	}


	public void mapResourceToFile(Resource resource, ContributionFile file) {
		this.filemap.put(resource, file);
	}


	/**
	 * Returns null for a resource that was never mapped; the cast holds because mapResourceToFile
	 * only stores ContributionFile values.
	 */
	public ContributionFile getFileFromResource(Resource resource) {
		return (ContributionFile)this.filemap.get(resource);
	}


	public String getLicenseURL() {
		try {
			switch (this.license) {
			case 1:
				return "http://creativecommons.org/licenses/by/2.5/";
			case 2:
				return "http://creativecommons.org/licenses/by-nd/2.5/";
			case 3:
				return "http://creativecommons.org/licenses/by-nc/2.5/";
			case 4:
				return "http://creativecommons.org/licenses/by-nc-nd/2.5/";
			case 5:
				return "http://creativecommons.org/licenses/by-nc-sa/2.5/";
			case 6:
				return "http://creativecommons.org/licenses/by-sa/2.5/";
			case 7:
				return "http://creativecommons.org/licenses/publicdomain/";
			}
		} catch (Exception e) {}
		return "http://www.copyright.gov/";
	}
}
