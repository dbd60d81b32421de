/*
 * Supplies the cells of the channel table: only the subject column gets an icon, picked from the
 * image registry by whether the channel is local, and each column's text is read from the Channel
 * element, with dates formatted by the dateFormat that ChannelList shares.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import services.crossweb.util.CrosswebImageRegistry;
import services.spinTo.Channel;

/**
 * Labels for the channel list: name (with the local or remote icon), last modified, created and
 * owner, in the column order of ChannelList.
 */
public class ChannelListLabelProvider extends LabelProvider implements ITableLabelProvider
{
	public Image getColumnImage(Object element, int columnIndex)
	{
		// Any column other than the subject returns null, so it shows text only.
		if (columnIndex != ChannelList.INDEX_SUBJECT)
			return null;
		return CrosswebImageRegistry.get(((Channel) element).isLocal() ? "local16x16d8" : "remote16x16d8");
	}

	public String getColumnText(Object element, int columnIndex)
	{
		// A failure while reading the channel, such as a null owner or a null date passed to
		// format, is logged and the cell falls back to an empty string.
		try
		{
			Channel channel = (Channel) element;
			switch (columnIndex)
			{
				case ChannelList.INDEX_SUBJECT:
					return channel.getName();
				case ChannelList.INDEX_DATE_LAST_MODIFIED:
					return ChannelList.dateFormat.format(channel.getLastModifiedDate());
				case ChannelList.INDEX_DATE_CREATED:
					return ChannelList.dateFormat.format(channel.getCreationDate());
				case ChannelList.INDEX_OWNER:
					return channel.getOwner().getName();
			}
		}
		catch (Throwable t)
		{
			Log.err("ChannelListLabelProvider:getColumnText", t);
		}
		// Also reached for a column index outside the four handled cases, which gives an empty
		// cell.
		return "";
	}
}
