/*
 * Feeds a JFace TableViewer with the ChannelFiles and Conversations of the current Space and keeps
 * the table in step with resource events. The displayed resources live in one HashSet, and every
 * access to it is synchronized on the set. inputChanged switches spaces by detaching from the old
 * one and removing each of its resources, then registering for child additions on the new one.
 * Each newly added resource gets removed and changed listeners; channel files also get progress
 * and query/retrieve listeners, and conversations get a child-added listener, so their children
 * arrive through the same path. Table changes go through Display.syncExec, or asyncExec for
 * progress, because the events may arrive off the UI thread.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.RemoteResourceQueryListener;
import com.outhink.spin.api.coreapi.RemoteResourceRetrieveListener;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceAddedListener;
import com.outhink.spin.api.coreapi.ResourceChangedListener;
import com.outhink.spin.api.coreapi.ResourceRemovedListener;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.util.ProgressListener;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

import services.crossweb.util.ResourceSorter;
import services.crossweb.util.pBoolean;
import services.spinTo.ChannelFile;
import services.spinTo.Conversation;
import services.spinTo.SpinToURL;

public class GroupViewContentProvider implements IStructuredContentProvider,
        ResourceAddedListener,
        ResourceChangedListener,
        ResourceRemovedListener, RemoteResourceQueryListener, RemoteResourceRetrieveListener {
    
    /**
     * Membership here decides what the table shows: a resource gets a row and listeners only when
     * it is added to this set.
     */
    private HashSet resources = new HashSet();
    /**
     * Set by inputChanged; addResource admits only resources whose space ID matches this one's.
     */
    private Space currentSpace;
    GroupView groupView;
    /**
     * Assigned in inputChanged, so every other method assumes the viewer has already been given an
     * input.
     */
    private TableViewer tableViewer;
    
    
    public GroupViewContentProvider(GroupView groupView) {
        this.groupView = groupView;
    }
    
    /**
     * Ignores its argument and returns a snapshot array, so callers can iterate it without holding
     * the lock.
     */
    public Object[] getElements(Object parent) {
        
        synchronized (resources) {
            return resources.toArray();
        }
        
    }
    
    public void dispose() {
    }
    
    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        
        // The viewer must be a TableViewer whose sorter is a ResourceSorter, because the last step
        // sorts through it even after a caught exception.
        tableViewer = (TableViewer) v;
        try {
            if (oldInput != null && oldInput instanceof Space ) {
                ((Space)oldInput).removeChildResourceAddedListener(this);
                
                // Removes each old resource one at a time, so its row disappears and its listeners
                // are detached; clear() then empties whatever is left in the set.
                Object[] oldResources = getElements(oldInput);
                for (int i=0;i<oldResources.length;i++) {
                    removeResource ((Resource)oldResources[i]);
                }
                
                synchronized (resources) {
                    resources.clear();
                }
            }
            
            if (newInput != null && newInput instanceof Space) {
                currentSpace = (Space) newInput;
                System.out.println("Setting group content view");
                currentSpace.addChildResourceAddedListener(this, true);
            }
        } catch (Throwable e) {
            Log.err("ContextViewContentProvider:inputChanged", e);
        }
        ((ResourceSorter)tableViewer.getSorter()).doSort();
    }
    
    private void addResource(final Resource resource) {
        /* Only ChannelFiles and Conversations are shown in the view. */
        final boolean isChannelFile = resource instanceof ChannelFile;
        final boolean isConversation = resource instanceof Conversation;
        final boolean isSpinToUrl = resource instanceof SpinToURL;
        
        if (isChannelFile || isConversation) {
            
            // A mutable holder carries the result out of the Runnable, whose captured locals must
            // be final; syncExec blocks until run() finishes, so isNew is settled before it is
            // read below.
            final pBoolean isNew = new pBoolean(false);
            tableViewer.getControl().getDisplay().syncExec(
                    new Runnable() {
                        
                        @SuppressWarnings("unchecked")
                        public void run() {
                            try {
                                // A resource from another space is not kept in the set, gets no
                                // listeners and is not shown in the table.
                                synchronized (resources) {
                                    // Short-circuiting skips add() for a resource from another
                                    // space, and add() returns false for a duplicate; a resource
                                    // announced twice therefore gets one row and one set of
                                    // listeners.
                                    isNew.setValue(resource.getSpace().getID().equalsIgnoreCase(currentSpace.getID()) && resources.add(resource));
                                }
                                if (isNew.isTrue())  {
                                    tableViewer.add(resource);
                                    System.out.println("Adding Resource " + resource.getResourceName() + " To view.");
                                }
                            } catch (Exception e) {
                                Log.err("ContextViewContentProvider:addResource", e);
                            }
                        }
                    }
            );
            // Listeners are attached outside the UI runnable and only for a resource that was new,
            // keeping registrations one per resource.
            if (isNew.isTrue()) {
                resource.addResourceRemovedListener(this);
                resource.addResourceChangedListener(this);
                
                if (isChannelFile) {
                    ChannelFile channelFile = (ChannelFile) resource;
                    channelFile.addDownloadingListener(downloadListener, true);
                    channelFile.addCachingListener(cachingListener, true);
                    channelFile.addRemoteResourceQueryListener(this);
                    channelFile.addRemoteResourceRetrieveListener(this);
                }
                else if (isConversation) {
                    ((Conversation)resource).addChildResourceAddedListener(this, true);
                }
            }
        }
    }
    
    /**
     * First clears the table selection if it holds this resource, so the viewer keeps no selection
     * of an element that is about to vanish.
     */
    private void removeResource(final Resource resource) {
        
        tableViewer.getTable().getDisplay().syncExec(new Runnable() {
            public void run() {
                IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
                Iterator iter = selection.iterator();
                while(iter.hasNext()) {
                    Object o = iter.next();
                    if(resource == o)
                    {
                        System.out.println("Currently selected resource is being removed");
                        tableViewer.setSelection(null);
                    }
                }
            }
        });
        final boolean removed;
        synchronized (resources) {
            // Only a resource that was actually in the set goes on to lose its row and listeners;
            // removing an unknown resource does nothing beyond the selection check.
            removed = resources.remove(resource);
        }
        if (removed) {
            tableViewer.getTable().getDisplay().syncExec(new Runnable() {
                
                public void run() {
                    try {
                        tableViewer.remove(resource);
                        
                    } catch (Exception e) {
                        Log.err("ContextViewContentProvider:removeResource", e.getMessage());
                    }
                }
            });
            
            resource.removeResourceRemovedListener(this);
            resource.removeResourceChangedListener(this);
            
            if (resource instanceof ChannelFile) {
                
                ChannelFile channelFile = (ChannelFile) resource;
                channelFile.removeDownloadingListener(downloadListener);
                channelFile.removeCachingListener(cachingListener);
                channelFile.removeRemoteResourceQueryListener(this);
                channelFile.removeRemoteResourceRetrieveListener(this);

                
                // The label provider must be a GroupViewLabelProvider; it releases the image
                // cached under the channel file's ID.
                GroupViewLabelProvider grlp = (GroupViewLabelProvider) tableViewer.getLabelProvider();
                grlp.disposeImage(channelFile.getID());        
            }
            else if (resource instanceof Conversation) {
                Conversation conversation = (Conversation)resource;
                conversation.removeChildResourceAddedListener(this);
            }
        }
    }
    
    /**
     * Catching Throwable here and in resourceRemoved logs any failure instead of letting it
     * propagate back into the code that fired the event.
     */
    public void resourceAdded(final Resource resource) {
        try {
            addResource(resource);
        } catch (Throwable e) {
            Log.err("ContextViewContentProvider:ResourceAddedListener", e);
        }
    }
    
    public void resourceRemoved(Resource resource) {
        try {
            removeResource(resource);
        } catch (Throwable e) {
            Log.err("ContextViewContentProvider:ResourceRemovedListener", e);
        }
    }
    
    /**
     * All change, query and retrieve callbacks funnel into updateResource.
     */
    public void resourceChanged(Resource resource) {
        updateResource(resource);
    }
    
    public void queryResourceInitiated(Resource resource) {
        updateResource(resource);
    }
    
    public void queryResourceQueryUpdated(Resource resource) {
        updateResource(resource);
    }
    
    public void queryResourceQueryComplete(Resource resource) {
        updateResource(resource);
    }
    
    public void resourceRetrieveUpdated(Resource resource) {
        updateResource(resource);
    }
    
    /**
     * Passing null properties to update() refreshes every label of the row; syncExec makes the
     * notifying thread wait until the row is redrawn.
     */
    private void updateResource(final Resource resource) {
        try {
            tableViewer.getTable().getDisplay().syncExec(
                    new Runnable() {
                        public void run() {
                            try {
                                tableViewer.update(resource, null);
                            } catch (Exception e) {
                                Log.err("ContextViewContentProvider:resourcechangedResource", e);
                            }
                        }
                    }
            );
        } catch (Throwable e) {
            Log.err("ContextViewContentProvider:ResourceChangedListener", e);
        }
    }
    
    /**
     * Uses asyncExec, so progress callbacks return without waiting for the UI; the percentage is
     * not used, and the row is simply re-read from the label provider.
     */
    private void updateTableViewer(final Object object) {
        tableViewer.getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
                tableViewer.update(object,null);
            }
        });
    }
    
    /**
     * Held in fields so that removeResource detaches the same instances that addResource attached;
     * the download and caching listeners behave identically.
     */
    private ProgressListener downloadListener = new ProgressListener() {
        
        public void progress(Object resource, double percentageComplete) {
            updateTableViewer(resource);
        }
        
        public void succeeded(Object resource) {
            updateTableViewer(resource);
        }
        
        public void failed(Object resource) {
            updateTableViewer(resource);
        }
    };
    
    private ProgressListener cachingListener = new ProgressListener() {
        
        public void progress(Object resource, double percentageComplete) {
            updateTableViewer(resource);
        }
        
        public void succeeded(Object resource) {
            updateTableViewer(resource);
        }
        
        public void failed(Object resource) {
            updateTableViewer(resource);
        }
    };
    
}
