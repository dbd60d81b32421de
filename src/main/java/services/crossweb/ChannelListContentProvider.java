/*
 * Provides a `TableViewer`'s rows as the set of `Channel` spaces announced through `Space`'s
 * space-added listener, and keeps the rows in step with later events. Each new channel is entered
 * in the `spaces` map and added to the table inside a `syncExec` on the UI thread. Listeners for
 * its host peer, removal, changes and membership are attached afterwards. Change events all go
 * through `updateSpace`, which relabels the row on the UI thread. Removal drops the row and the
 * map entry and detaches that channel's host listener. The map is always accessed under its own
 * lock, because events can arrive on other threads.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.MemberAddedListener;
import com.outhink.spin.api.coreapi.MemberRemovedListener;
import com.outhink.spin.api.coreapi.Peer;
import com.outhink.spin.api.coreapi.PeerChangedListener;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceChangedListener;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.SpaceAddedAdapter;
import com.outhink.spin.api.coreapi.SpaceChangedListener;
import com.outhink.spin.api.coreapi.SpaceRemovedListener;

import java.util.Hashtable;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

import services.spinTo.Channel;

public class ChannelListContentProvider implements IStructuredContentProvider, ResourceChangedListener {

	/**
	 * Holds `this` so the `Runnable` inside `addItem` can register the provider itself, where
	 * `this` would mean the `Runnable`.
	 */
	ChannelListContentProvider contentProvider;

	/**
	 * Channels shown in the table, mapped to their host change listeners
	 */
	private final Hashtable spaces = new Hashtable();

	TableViewer tableViewer;

	public ChannelListContentProvider(TableViewer theTableViewer) {
		tableViewer = theTableViewer;
		contentProvider = this;

		Space.addSpaceAddedListener(spaceAddedAdapter, true);
	}

	/**
	 * The input argument is ignored; the result is a copy of the current keys, taken under the
	 * lock.
	 */
	public Object[] getElements(Object object) {
		synchronized (spaces) {
			return spaces.keySet().toArray();
		}
	}
	
	/**
	 * The one-element arrays carry results out of the `Runnable`. `syncExec` blocks until it has
	 * run, so they can be read afterwards.
	 */
	private void addItem(final Channel space) {
		final HostChangedListener[] hostChangedListener = new HostChangedListener[1];
		final boolean[] isNew = new boolean[1];
		tableViewer.getTable().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					if (!tableViewer.getTable().isDisposed()) {
						synchronized (spaces) {
							// A channel already in the map is ignored, so a repeated announcement
							// does not add a second row or second listeners.
							isNew[0] = !spaces.containsKey(space);
							if (isNew[0]) {	
								hostChangedListener[0] = new HostChangedListener(space);
								spaces.put(space, hostChangedListener[0]);
							}
						}
						if (isNew[0]) {

							tableViewer.add(space);
							Resource r = space.findMetaDataResource();
							if (r!=null) {
								r.addResourceChangedListener(contentProvider);					
							}
						}
					}
				} catch (Exception e) {
					Log.err("SpinBoxContentProvider:addItem", e);
				}
			}
		});
		// If the table was disposed or the channel was already known, `isNew` stays false and no
		// listeners are attached.
		if (isNew[0]) {
			space.getHostPeer().addPeerChangedListener(hostChangedListener[0]);
			space.addSpaceRemovedListener(spaceRemovedListener);
			space.addSpaceChangedListener(spaceChangedListener);
			space.addMemberAddedListener(memberAddedListener, false);
			space.addMemberRemovedListener(memberRemovedListener);
		}
	}

	/**
	 * Only the space-added registration is undone; listeners attached to each channel stay
	 * registered.
	 */
	public void dispose() {
		Space.removeSpaceAddedListener(spaceAddedAdapter);
	}

	public void inputChanged(Viewer viewer, Object object, Object object1) {
	}   

	/**
	 * A change to a channel's metadata resource refreshes the row of the space it belongs to; a
	 * resource with no space is ignored.
	 */
	public void resourceChanged(Resource theResource) {
		Space aSpace = theResource.getSpace();
		if (aSpace != null) updateSpace(aSpace);
	}
	
	private void updateSpace(Space space) {
		// Spaces other than `Channel` never have rows, so they are skipped.
		if (space instanceof Channel) {
			final Channel spinToSpace = (Channel)space;
			if (!tableViewer.getTable().isDisposed()) {
				tableViewer.getTable().getDisplay().syncExec(new Runnable() {
					public void run() {
						try {
							if (!tableViewer.getTable().isDisposed()){
								// A null property list makes the viewer relabel every column of
								// the row.
								tableViewer.update(spinToSpace,null);
							}
						} catch (Exception e) {
							Log.err("SpinBoxContentProvider:updateSpace", e);
						}
					}
				});
			}
		} 
	}

	
	/**
	 * The row removal is wrapped in its own try block, so a failure there still lets the map entry
	 * and host listener be cleaned up.
	 */
	private SpaceRemovedListener spaceRemovedListener = new SpaceRemovedListener(){
		public void spaceRemoved(final Space theSpace) {
			try {	
				// No work is posted when the table or display is already disposed.
				if(!tableViewer.getTable().isDisposed()&&!tableViewer.getTable().getDisplay().isDisposed()){
					tableViewer.getTable().getDisplay().syncExec(new Runnable() {

						public void run() {
							try {
								try{
									tableViewer.remove(theSpace);
								}catch (Throwable e) {
									Log.err("SpinBoxContentProvider", e.getMessage());
								}
								HostChangedListener aHostChangedListener = null;
								synchronized(spaces){
									aHostChangedListener = (HostChangedListener)spaces.remove(theSpace);
								}
								if(aHostChangedListener!=null){
									theSpace.getHostPeer().removePeerChangedListener(aHostChangedListener);
								}
							}catch (Exception e) {
								Log.err("SpinBoxContentProvider", e);
							}
						}
					});
				}								
			} catch (Throwable e) {
				Log.err("SpinBoxContentProvider:SpaceRemovedListener", e);
			}
		}
	};
	
	
	/**
	 * A member added to or removed from a channel only causes its row to be relabelled.
	 */
	protected MemberAddedListener memberAddedListener = new MemberAddedListener(){
		public void memberAdded(Space theSpace, Person person) {	
			try {
				updateSpace(theSpace);
			} catch (Throwable e) {
				Log.err("SpinBoxContentProvider:MemberAddedListener", e);
			}
		}		
	};
	
	protected MemberRemovedListener memberRemovedListener = new MemberRemovedListener(){
		public void memberRemoved(Space theSpace, Person person) {	
			try {
				updateSpace(theSpace);
			} catch (Throwable e) {
				Log.err("SpinBoxContentProvider:MemberRemovedListener", e);
			}
		}		
	};
	
	
	private SpaceChangedListener spaceChangedListener = new SpaceChangedListener(){
		public void spaceChanged(Space theSpace) {
			try {	
				updateSpace(theSpace);							
			} catch (Throwable e) {
				Log.err("SpinBoxContentProvider:SpaceChangedListener", e);
			}
		}
	};
	
	/**
	 * Only `Channel` spaces are passed to `addItem`.
	 */
	private SpaceAddedAdapter spaceAddedAdapter = new SpaceAddedAdapter() {
		public void spaceAdded(Space theSpace) {
			try {
				if(theSpace instanceof Channel){
					Channel aSpinToSpace = (Channel)theSpace;
					addItem(aSpinToSpace);
				}
			}catch (Throwable e) {
				Log.err("SpinBoxContentProvider:SpaceAddedAdapter", e);
			}
		}
	};
			
	
	/**
	 * One instance exists per channel and is stored as that channel's map value, so removal can
	 * detach exactly that listener from the host peer. Any change on the host peer relabels the
	 * channel's row.
	 */
	class HostChangedListener implements PeerChangedListener {
		private final Space space;
		private final Peer host;

		public HostChangedListener(Space theSpace) {
			host = theSpace.getHostPeer();
			space = theSpace;
		}

		public void peerChanged(Peer thePeer) {
			updateSpace(space);
		}
	}
}
