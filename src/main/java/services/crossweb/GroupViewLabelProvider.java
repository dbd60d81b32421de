/*
 * Supplies the image and text for each cell of a table of group resources, as a JFace table label
 * provider. getColumnText fills columns 1 to 5 of a ChannelFile with name, status, size, added
 * date and owner email, while getColumnImage puts a thumbnail or a link icon in column 0. The
 * status text comes from getResourceStatus, a static method that tests the file's transfer states
 * in a fixed order and turns wait times into day, hour, minute and second text through
 * formatTimeString. Both cell methods catch any Throwable, log it and return null or an empty
 * string instead.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.UnknownPersonException;
import com.outhink.util.FileUtils;

import java.util.HashMap;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import services.crossweb.util.DocumentIcons;
import services.crossweb.util.DownloadManager;
import services.crossweb.util.DownloadStatus;
import services.crossweb.util.ResourceThumbnailCache;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

public class GroupViewLabelProvider extends LabelProvider implements ITableLabelProvider
{
   protected final HashMap imageRegistry = new HashMap();
   static DownloadManager dm = DownloadManager.getInstance();

   /**
    * Time units in seconds: hour is 60 * 60 = 3600 and day is 3600 * 24 = 86400, and
    * formatTimeString divides by these.
    */
   private final static long minute = 60;
   private final static long hour = minute * minute;
   private final static long day = hour * 24;


   /**
    * Only column 0 gets an image; an element that is not a Resource fails the cast, and the error
    * is logged and null returned.
    */
   public Image getColumnImage(Object element, int columnIndex)
   {
      try
      {
         Resource object = (Resource) element;

         // force a change
         object.hasChanged(true);

         Image image = null;

         switch (columnIndex)
         {
         case 0:
            if (object instanceof ChannelFile)
            {
               ChannelFile file = (ChannelFile) element;
               // Files show a thumbnail from the shared ResourceThumbnailCache instead of a type
               // icon.
               return services.crossweb.util.ResourceThumbnailCache.getInstance().getThumbnail(file);
            }
            else if (object instanceof SpinToURL)
            {
               // Links use the icon registered for the .htm extension.
               image = DocumentIcons.getImage(".htm");
            }
            else
               return null;
            break;

         default:
            return null;
         }
         return image;
      }
      catch (Throwable t)
      {
         Log.err("ContextViewLabelProvider", t);
         return null;
      }
   }

   /**
    * Elements that are not files, such as links, get blank text in every column, so they show only
    * the column 0 image.
    */
   public String getColumnText(Object element, int columnIndex)
   {
      try
      {
         if (!(element instanceof ChannelFile))
            return "";
         ChannelFile file = (ChannelFile) element;
         String temp = null;

         switch (columnIndex)
         {
         case 0:
            // Column 0 holds only the image.
            return "";
         case 1:
            temp = file.getDisplayName();
            return (temp != null ? temp : "");
         case 2:
            temp = getResourceStatus(file);
            return (temp != null ? temp : "");
         // Size is shown in the approximate form produced by FileUtils, not as raw bytes.
         case 3:
            if (element instanceof ChannelFile)
               return FileUtils.toApproximateFileSize(((ChannelFile) element).getFileSizeInBytes());
            else
               return "";
         case 4:
            temp = Crossweb.dateFormat.format(file.getResourceAddedDate());
            return (temp != null ? temp : "");
         case 5:
            // If getOwner returns null the resulting exception is caught below and the cell shows
            // empty.
            temp = file.getOwner().getEmail();
            return (temp != null ? temp : "");
         }

         return "";
      }
      catch (Throwable t)
      {
         Log.err("ContextViewLabelProvider", t);
         return "";
      }
   }

   public void disposeImage(String key)
   {
      imageRegistry.remove(key);
   }

   /**
    * Checks run in a fixed order and the first true state wins, so an archived file reads
    * Available even if another flag is also set; resources that are neither files nor links get an
    * empty string.
    */
   public static String getResourceStatus(Resource resource)
   {
      boolean isFile = resource instanceof ChannelFile;
      boolean isURL = resource instanceof SpinToURL;
      if (isFile)
      {
         ChannelFile file = (ChannelFile) resource;

         if (file.isArchived())
            return "Available";
         else if (file.isRetrieving())
         {
            // Example: 512 of 2048 bytes gives 51200 / 2048.0 = 25, shown as Downloading - 25%.
            int percentComplete = calculatePercentComplete(file.getBytesRetrieved(), file.getFileSizeInBytes());
            return "Downloading - " + percentComplete + "%";

         }
         else if (file.isCurrentlyAttemptingRetrieve())
         {
            String[] people = file.getCurrentRetrieveAttemptList();

            String resourceStatus = "Requesting: ";
            // Emails are joined with commas by index; an unknown person is logged and left out,
            // but the comma after earlier entries is still decided by position alone.
            for (int i = 0; i < people.length; i++)
            {
               try
               {
                  resourceStatus = resourceStatus + Person.getPerson(people[i]).getEmail();
                  if (i < people.length - 1)
                     resourceStatus = resourceStatus + ",";
               }
               catch (UnknownPersonException e)
               {
                  Log.err("GroupViewLabelProvider:getResourceStatus", "Problems getting person: " + people[i]);
               }
            }

            return resourceStatus;
         }
         else if (file.isCurrentlyQuerying())
         {
            return "Querying: " + file.getCurrentQueries() + " peers";
         }
         else if (file.isQueuedForArchiveCaching())
         {
            return "Queued For Local Compression";

         }
         else if (file.isArchiveCurrentlyCaching())
         {
            return "Compressing Locally";
         }
         else if (file.isQueuedForDownload())
         {
            // When every download slot is taken the status says so; otherwise it shows the time
            // until the next attempt, formatted by formatTimeString.
            if (file.areDownloadSpotsFilled())
               return "Queued: Max Downloads";
            else
               return "Queued: Waiting - " + formatTimeString(file.getNextDownloadAttemptTime());
         }
         else if (file.getLastQueryPeerCheckSize() == 0)
         {
            // A last peer check size of zero reads as offline, a positive size as busy, and a
            // negative size falls through to plain Remote.
            return "Remote: Offline";
         }
         else if (file.getLastQueryPeerCheckSize() > 0)
         {
            return "Remote: Busy";
         }
         else
            return "Remote";
      }
      else if (isURL)
      {
         return "Available";
      }
      else
         return "";

   }

   /**
    * Splits a second count into D, H, M and S parts, skipping zero parts and putting a space
    * between the rest; a unit applies only when the remainder is strictly greater than it.
    * Example: 3725 gives 1 H with 125 left, then 2 M with 5 left, so "1 H 2 M 5 S"; 60 stays "60
    * S", and 0 or a negative count gives an empty string.
    */
   private static String formatTimeString(int num)
   {
      String time = "";
      int d = 0;
      int h = 0;
      int m = 0;

      if (num > day)
      {
         // Float division then the int cast truncates, so 90000 gives d = 1 with a remainder of
         // 3600.
         d = (int) (num / ((float) day));
         time = time + d + " D";
         num = (int) (num - (d * day));
      }

      if (num > hour)
      {
         if (d > 0)
            time = time + " ";

         h = (int) (num / ((float) hour));
         time = time + h + " H";
         num = (int) (num - (h * hour));
      }

      if (num > minute)
      {
         if (d > 0 || h > 0)
            time = time + " ";

         m = (int) (num / ((float) minute));
         time = time + m + " M";
         num = (int) (num - (m * minute));
      }

      if (num > 0)
      {
         if (d > 0 || h > 0 || m > 0)
            time = time + " ";

         time = time + num + " S";
      }

      return time;
   }

   /**
    * A zero total divides by 0.0 and does not throw: with nothing retrieved the result is NaN,
    * which converts to 0.
    */
   private static int calculatePercentComplete(long bytesRetrieved, long bytesTotal)
   {
      return new Double((bytesRetrieved * 100) / (double) bytesTotal).intValue();
   }

   private static String calculateTimeRemaining(long bytesRetrieved, long bytesTotal, DownloadStatus status)
   {
      String time = "";

      if (status != null)
      {
         double bytesPerSecond = ((double) (bytesRetrieved + status.getStartPosition())) / ((System.currentTimeMillis()
               - status.getStartDate().getTime()) / 1000);
         int numSeconds = (int) ((bytesTotal - bytesRetrieved) / bytesPerSecond);
         time = formatTimeString(numSeconds);
      }

      return time;
   }

}
