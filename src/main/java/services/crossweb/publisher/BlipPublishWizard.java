/*
 * Sets up a PublishWizard from the blipProvider.xml resource next to this class, URL-decoding that
 * resource's path, attaches the provider's metadata to the given contribution, and runs
 * setupWizard once both fields are assigned.
 */
package services.crossweb.publisher;

import com.outhink.uploader.MetadataSchemaException;
import com.outhink.uploader.UploadProvider;

import java.io.IOException;
import java.net.URLDecoder;

import org.xml.sax.SAXException;

public class BlipPublishWizard extends PublishWizard {
	
	public BlipPublishWizard(Contribution contribution) throws IOException, SAXException, MetadataSchemaException {
		provider = new UploadProvider(URLDecoder.decode(this.getClass().getResource("configuration/blipProvider.xml").getPath(), "UTF-8"));
		contribution.setProviderMetadataCollection(provider);
		this.contribution = contribution;
		
		setupWizard();
	}
}
