/*
 * Feeds the inbox table with the newest files and conversations that other people post to
 * channels. It subscribes to each added channel's resource additions. Each accepted resource goes
 * into a lock-guarded set used for duplicate checks and into a newest-first list capped at 100,
 * with viewer changes made on the display thread. Accepted resources also get change, removal and
 * progress listeners so their rows refresh. A background thread batches arrivals into one tray
 * notification, and removal undoes the registration and drops the row.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Invitation;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceAddedListener;
import com.outhink.spin.api.coreapi.ResourceChangedListener;
import com.outhink.spin.api.coreapi.ResourceRemovedListener;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.SpaceAddedListener;
import com.outhink.util.ProgressListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

import services.crossweb.util.ResourceSorter;
import services.crossweb.util.pBoolean;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.Conversation;
import services.spinTo.SpinToURL;

/**
 * Acts as the viewer's content provider and as the listener for space, resource add, change and
 * removal events. These callbacks can arrive on non-UI threads, so all viewer work is passed to
 * the display.
 */
public class InboxContentProvider implements IStructuredContentProvider,
                                    ResourceAddedListener,
                                    ResourceChangedListener,
                                    ResourceRemovedListener,
                                    SpaceAddedListener {

  // Content provider for the resources shown in the inbox
  private HashSet resources = new HashSet();

  private TableViewer tableViewer;

  /**
   * Only resources whose added date is at or after this instant raise a tray alert. It starts at
   * construction time and moves forward each time a notification is sent.
   */
  Date lastNotified = new Date();

  /**
   * Channels already subscribed to, so a channel reported twice is not given a second listener.
   */
  ArrayList spaces = new ArrayList();

  /**
   * Displayed resources, newest first, at most 100 entries
   */
  ArrayList resourceList = new ArrayList();

  Thread userAlertThread;

  int numberOfNewFiles = 0;

  /**
   * Set by each alert and cleared by the alert thread before each 500 ms sleep; the thread keeps
   * sleeping while it finds the flag set again.
   */
  boolean continueWait = false;

  MainWindow window;

  Display display;


  /**
   * Every download callback refreshes the row of the file given as source.
   */
  private ProgressListener downloadListener = new ProgressListener() {
    public void progress(Object source, double amount) {
      updateTableViewer(source);
    }

    public void succeeded(Object source) {
      updateTableViewer(source);
    }

    public void failed(Object source) {
      updateTableViewer(source);
    }
  };

  private ProgressListener cachingListener = new ProgressListener() {
    public void progress(Object source, double amount) {
      updateTableViewer(source);
    }

    public void succeeded(Object source) {
      updateTableViewer(source);
    }

    public void failed(Object source) {
      updateTableViewer(source);
    }
  };

  public InboxContentProvider(MainWindow window, TableViewer tableViewer) {
    super();
    this.window = window;
    this.tableViewer = tableViewer;
    this.display = tableViewer.getTable().getDisplay();
  }

  /**
   * Returns a snapshot taken under the set's lock, so the viewer never iterates the set while
   * event threads add or remove.
   */
  public Object[] getElements(Object parent) {
    synchronized (resources) {
      return resources.toArray();
    }
  }


  public void spaceAdded(Space space) {
    if (space instanceof Channel) {
      Channel channel = (Channel) space;
      System.out.print("Adding Space: ");
      if (!spaces.contains(channel)) {
        spaces.add(channel);
        System.out.print(channel.getName());
        channel.addResourceAddedListener(this, true);
      }
      System.out.println();
    }
  }


  public void spaceInvitation(Invitation invitation) {
    return;
  }

  /**
   * Requires a ResourceSorter on the viewer before input is set, because the cast runs on every
   * input change to re-sort the rows.
   */
  public void inputChanged(Viewer v, Object oldInput, Object newInput) {
    tableViewer = (TableViewer) v;
    ((ResourceSorter) tableViewer.getSorter()).doSort();
  }

  /**
   * Only ChannelFile and Conversation resources that canAddResource accepts are taken in. The set
   * insertion runs inside syncExec, so its result is known before listeners are attached below.
   */
  private void addResource(final Resource resource) {
    if (canAddResource(resource)) {
      final boolean isFile = resource instanceof ChannelFile;
      final boolean isConversation = resource instanceof Conversation;
      final boolean isUrl = resource instanceof SpinToURL;

      if (isFile || isConversation) {
        final services.crossweb.util.pBoolean isNew = new services.crossweb.util.pBoolean(false);
        tableViewer.getTable().getDisplay().syncExec(new Runnable() {
          public void run() {
            try {
              synchronized (resources) {
                // HashSet.add returns false for a resource already present, so a repeated add
                // event changes nothing and no listener is registered twice.
                isNew.setValue(resources.add(resource));
              }
              if (isNew.isTrue()) {
                addResourceToViewer(resource);
                // Older resources are still shown but raise no alert.
                if (resource.getResourceAddedDate().getTime() >= lastNotified.getTime()) {
                  userAlert();
                }
              }
            } catch (Exception e) {
              Log.err("ContextViewContentProvider:addResource", e);
            }
          }
        });

        if (isNew.isTrue()) {
          resource.addResourceRemovedListener(this);
          resource.addResourceChangedListener(this);

          if (isFile) {
            ChannelFile file = (ChannelFile) resource;
            file.addDownloadingListener(downloadListener, true);
            file.addCachingListener(cachingListener, true);

          } else if (isConversation) {
            // We register for all add messags, thrown up into the inbox
            Conversation conversation = (Conversation) resource;
            // Child additions of a conversation come back through resourceAdded and appear as
            // their own rows.
            conversation.addChildResourceAddedListener(this, true);
          }
        }
      }
    }
  }

  /**
   * Example: three files arriving 200 ms apart keep the thread looping until 500 ms pass with no
   * arrival. Then one message reads "3 - New Files." and the count returns to 0.
   */
  private void userAlert() {
    // Keep waiting in 500 millis steps while new files arrive, to batch these updates
    continueWait = true;
    numberOfNewFiles++;

    synchronized (this) {
      if (userAlertThread == null || !userAlertThread.isAlive()) {
        userAlertThread = new Thread() {
          public void run() {
            while (continueWait) {
              continueWait = false;
              try {
                Thread.sleep(500);
              } catch (InterruptedException e) {
                Log.err("", e);
              }
            }

            lastNotified = new Date();
            window.addTrayNotificationMessage("<a href=\"inbox\">" + numberOfNewFiles + " - New Files.</a>");
            numberOfNewFiles = 0;
          }
        };
        userAlertThread.setDaemon(true);
        userAlertThread.start();
      }
    }
  }

  /**
   * Rejects resources whose owner is the same object as the current person. With fewer than 100
   * rows, anything else is accepted. Once the list is full, a resource must be strictly newer than
   * the last (oldest) row, so one with an equal added date is refused.
   */
  private boolean canAddResource(Resource res) {
    if (res.getOwner() == Person.getCurrentPerson()) {
      return false;
    } else if (resourceList.size() < 100) {
      return true;
    } else {
      Resource last = (Resource) resourceList.get(resourceList.size() - 1);
      if (res.getResourceAddedDate().getTime() > last.getResourceAddedDate().getTime()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Runs on the display thread from addResource and inserts before the first older row. Example:
   * dates [30, 20, 10] plus 25 stop at index 1 and give [30, 25, 20, 10]. A resource older than
   * every row, or the first one, is appended.
   */
  private void addResourceToViewer(Resource res) {
    try {
      // In this method, we have already established that
      // the resource is not contained in the set
      boolean isAdded = false;



      for (int i = 0; i < resourceList.size(); i++) {
        Resource current = (Resource) resourceList.get(i);

        if (current.getResourceAddedDate().getTime() < res.getResourceAddedDate().getTime()) {
          tableViewer.add(res);
          resourceList.add(i, res);
          isAdded = true;
          break;
        }
      }

      if (!isAdded) {
        tableViewer.add(res);
        resourceList.add(res);
      }

      // The 101st entry, the oldest, leaves both list and set, so later capacity and duplicate
      // checks work on at most 100 entries.
      if (resourceList.size() > 100) {
        Object o = resourceList.get(100);
        resourceList.remove(o);
        resources.remove(o);
      }

      updateTableViewer(res);
      tableViewer.refresh(true);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Newest displayed resource; throws IndexOutOfBoundsException while the list is empty.
   */
  public Resource getFirstResource() {
    return (Resource) resourceList.get(0);
  }

  /**
   * Acts only if the resource was in the set, so a repeated removal event does nothing. The row
   * and list entry go on the display thread. Then every listener addResource attached is removed,
   * and for files the label provider's image for the file ID is disposed.
   */
  private void removeResource(final Resource resource) {
    // Remove listeners, including the progress listeners if it's a ChannelFile
    boolean remove;
    synchronized (resources) {
      remove = resources.remove(resource);
    }
    if (remove) {
      tableViewer.getTable().getDisplay().syncExec(new Runnable() {
        public void run() {
          try {
            tableViewer.remove(resource);
            resourceList.remove(resource);
          } catch (Exception e) {
            Log.err("ContextViewContentProvider:removeResource", e.getMessage());
          }
        }
      });

      resource.removeResourceRemovedListener(this);
      resource.removeResourceChangedListener(this);

      if (resource instanceof ChannelFile) {
        ChannelFile file = (ChannelFile) resource;
        file.removeDownloadingListener(downloadListener);
        file.removeCachingListener(cachingListener);
        ((InboxLabelProvider) tableViewer.getLabelProvider()).disposeImage(file.getID());
      } else if (resource instanceof Conversation) {
        ((Conversation) resource).removeChildResourceAddedListener(this);
      }

    }

  }



  public void resourceAdded(Resource resource) {
    try {
      addResource(resource);
    } catch (Throwable t) {
      Log.err("ContextViewContentProvider:ResourceAddedListener", t);
    }
  }

  public void resourceRemoved(Resource resource) {
    try {
      removeResource(resource);
    } catch (Throwable t) {
      Log.err("ContextViewContentProvider:ResourceRemovedListener", t);
    }
  }


  public void resourceChanged(final Resource resource) {
    try {
      tableViewer.getTable().getDisplay().syncExec(new Runnable() {
        public void run() {
          try {
            tableViewer.update(resource, null);
          } catch (Exception e) {
            Log.err("ContextViewContentProvider:resourcechangedResource", e);
          }
        }
      });
    } catch (Throwable t) {
      Log.err("ContextViewContentProvider:ResourceChangedListener", t);
    }
    ;
  }

  /**
   * asyncExec keeps progress callbacks from waiting on the display thread; the update is queued
   * and may run after later callbacks.
   */
  private void updateTableViewer(final Object object) {
    tableViewer.getControl().getDisplay().asyncExec(new Runnable() {
      public void run() {
        tableViewer.update(object, null);
      }
    });
  }

  public void dispose() {
  }
}
