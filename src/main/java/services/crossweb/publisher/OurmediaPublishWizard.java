/*
 * Sets up the publish wizard for a provider described by a bundled XML configuration, then hands
 * page construction to the shared wizard setup.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;
import com.outhink.uploader.MetadataSchemaException;
import com.outhink.uploader.UploadProvider;

import java.io.IOException;
import java.net.URLDecoder;

import org.xml.sax.SAXException;

public class OurmediaPublishWizard extends PublishWizard {

	public OurmediaPublishWizard(Contribution contribution) throws SAXException, MetadataSchemaException, IOException {

		try {
			this.contribution = contribution;
			// The resource URL path is percent-decoded as UTF-8, so a space stored as %20 reaches
			// the provider loader as a real space.
			provider =
					new UploadProvider(URLDecoder.decode(this.getClass().getResource("configuration/ourmediaProvider.xml").getPath(), "UTF-8"));
			contribution.setProviderMetadataCollection(this.provider);

			setupWizard();
		} catch (Throwable t) {
			Log.err("OurmediaPublishWizard:init", t);
		}
	}
}
