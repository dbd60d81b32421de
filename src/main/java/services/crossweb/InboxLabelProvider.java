/*
 * Supplies the images and text for the cells of a JFace table whose rows are space resources.
 * Column 0 carries only an image: a cached thumbnail for channel files, or the HTML document icon
 * for URLs. Columns 1 to 6 give text read from a ChannelFile, and any other element gets empty
 * text. Both lookups catch every Throwable, log it and fall back to null or an empty string, so
 * one bad row does not stop the table from painting.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.util.FileUtils;

import java.util.HashMap;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import services.crossweb.util.DocumentIcons;
import services.crossweb.util.ResourceThumbnailCache;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

public class InboxLabelProvider extends LabelProvider implements ITableLabelProvider {

	protected final HashMap imageRegistry = new HashMap();

	public Image getColumnImage(Object element, int columnIndex) {
		try {
			Resource resource = (Resource) element;
			resource.hasChanged(true);

			// Only column 0 has an image. Every other column, and a resource that is neither a
			// ChannelFile nor a SpinToURL, reaches the null return below.
			switch (columnIndex) {
			case 0: {
				if (resource instanceof ChannelFile) {
					ChannelFile file = (ChannelFile) element;

					return ResourceThumbnailCache.getInstance().getThumbnail(file);
				} else if (resource instanceof SpinToURL) {
					
					return DocumentIcons.getImage(".htm");
				}
			}
			}
		} catch (Throwable t) {
			Log.err("ContextViewLabelProvider", t);
		}

		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		try {

			// Non-file rows such as URLs show blank text in every column, even though column 0
			// gives them an icon.
			if (!(element instanceof ChannelFile))
				return "";

			ChannelFile file = (ChannelFile) element;
			switch (columnIndex) {

			case 0:
				return "";

			case 1: {
				String fileName = file.getDisplayName();
				return fileName != null ? fileName : "";
			}

			case 2: {
				String status = GroupViewLabelProvider.getResourceStatus(file);
				return status != null ? status : "";
			}
			case 3: {
				if (element instanceof ChannelFile) {
					ChannelFile remoteFile = (ChannelFile) element;
					String approximateSize = FileUtils.toApproximateFileSize(remoteFile.getFileSizeInBytes());
					return approximateSize;
				} else
					return "";
			}

			case 4: {
				String date = Crossweb.dateFormat.format(file.getResourceAddedDate());
				return date != null ? date : "";
			}

			case 5: {
				String owner = file.getOwner().getEmail();
				return owner != null ? owner : "";
			}
			case 6: {
				// Assumes the file's space is a Channel. Anything else throws here, and the catch
				// turns the cell blank.
				String channelName = ((Channel) file.getSpace()).getName();
				return channelName;
			}

			default:
				return "";
			}
		} catch (Throwable t) {
			Log.err("ContextViewLabelProvider", t);
		}

		return "";
	}

	public void disposeImage(String key) {

		this.imageRegistry.remove(key);
	}
	
	/**
	 * Multiplies by 100 before dividing so the fraction keeps its precision, then truncates: 2 of
	 * 3 bytes gives 200 / 3 = 66.67, returned as 66.
	 */
	private static int calculatePercentComplete(long totalBytesSent, long totalByteSize) {
		long percentInLong = totalBytesSent * 100;
		
		double percentInDouble = (double) percentInLong / totalByteSize;
		
		return new Double(percentInDouble).intValue();
	}
}
