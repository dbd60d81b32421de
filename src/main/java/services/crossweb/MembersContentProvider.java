/*
 * Feeds a JFace table with the people of one Space and keeps it current as the space changes.
 * inputChanged drops every listener held on the old space, its people and its invitee resources,
 * then registers for member, removal and resource events on the new one. Events update the shared
 * people set and the viewer through syncExec on the table's display thread. Removing an invitee or
 * the space itself resets the viewer input, which runs inputChanged again. The current person is
 * never added.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.MemberAddedListener;
import com.outhink.spin.api.coreapi.MemberRemovedListener;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.PersonChangedListener;
import com.outhink.spin.api.coreapi.PersonRemovedListener;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceAddedListener;
import com.outhink.spin.api.coreapi.ResourceRemovedListener;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.SpaceRemovedListener;
import com.outhink.spin.api.coreapi.UnknownPersonException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

import services.crossweb.util.pBoolean;
import services.spinTo.Invitee;

public class MembersContentProvider implements IStructuredContentProvider, MemberAddedListener,
		MemberRemovedListener, SpaceRemovedListener, ResourceAddedListener, ResourceRemovedListener,
		PersonChangedListener, PersonRemovedListener {

	private Space currentSpace;
	private HashSet people = new HashSet();
	/**
	 * Invitees this provider listens on for removal, kept so inputChanged can unregister from each
	 * of them.
	 */
	ArrayList resourceRemoveListeners = new ArrayList();

	private TableViewer tableViewer;

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Set before any listener is registered below, since every event callback dereferences it.
		this.tableViewer = (TableViewer) viewer;
		try {
			// nuke any existing listeners
			for (Iterator iter = people.iterator(); iter.hasNext();) {
				Person person = (Person) iter.next();
				person.removePersonChangedListener(this);
				person.removePersonRemovedListener(this);
			}
			
			// Old people are forgotten before the new space is attached, so rows from a previous
			// space do not linger.
			people.clear();
			
			if (currentSpace != null) {
				currentSpace.removeMemberAddedListener(this);
				currentSpace.removeMemberRemovedListener(this);
				currentSpace.removeSpaceRemovedListener(this);
				currentSpace.removeResourceAddedListener(this);
				this.cleanResourceRemoveListeners();
				currentSpace = null;
			}
			

			this.currentSpace = (Space) newInput;

			if (this.currentSpace != null) {
				this.currentSpace.addMemberAddedListener(this, true);
				this.currentSpace.addMemberRemovedListener(this);
				this.currentSpace.addSpaceRemovedListener(this);

				// recipients arrive as resources of the space
				this.currentSpace.addResourceAddedListener(this, true);
			}

		} catch (Throwable t) {
			Log.err("MembersContentProvider:inputChanged", t);
		}
	}

	public Space getCurrentSpace() {
		// Reads the viewer's input rather than currentSpace, so it needs inputChanged to have
		// stored the viewer first.
		return (Space) this.tableViewer.getInput();
	}

	public Object[] getElements(Object inputElement) {
		// Returns a snapshot array, taken while holding the people set's lock.
		synchronized (people) {
			Object[] toReturn = people.toArray();
			for (int i = 0; i < toReturn.length; i++) {
				Person person = (Person) toReturn[i];


			}
			return toReturn;

		}
	}

	public void dispose() {
	}
	public void memberAdded(Space space, final Person member) {
		// members here are Person objects,
		// do not add self and also make sure
		// of membership
		if (member != Person.getCurrentPerson() && this.currentSpace.isMember(member)) {

			// Set.add is true only for a person not yet present, so a repeated memberAdded
			// registers the person listeners just once.
			if (new pBoolean(people.add(member)).isTrue()) {
				// avoid registering twice for member listener
				member.addPersonChangedListener(this);
				member.addPersonRemovedListener(this);
			}

			this.tableViewer.getTable().getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						// Membership is checked again on the display thread because it may have
						// changed between the event and this run.
						if (!tableViewer.getTable().isDisposed()
								&& currentSpace.isMember(member)) {
							tableViewer.refresh();
						}

					} catch (Exception ex) {
						Log.err("PersonContentProvider:addPerson", ex);

					} // end try/catch
				}
			});
		}
	}

	public void memberRemoved(Space space, final Person member) {
		member.removePersonChangedListener(this);
		member.removePersonRemovedListener(this);
		// The set and the viewer are both updated on the display thread, so the table and the
		// people it shows stay in step.
		tableViewer.getTable().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					people.remove(member);
					tableViewer.remove(member);
				} catch (Exception e) {
					Log.err("MembersContentProvider:memberRemvoedListener", e);
				}
			}
		});
	}

	public void spaceRemoved(Space space) {
		try {
			tableViewer.getTable().getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						// nuke the members of the current space
						if (!tableViewer.getTable().isDisposed()) {
							// Setting a null input runs inputChanged with null, which unregisters
							// everything and leaves no current space.
							tableViewer.setInput(null);
						}
					} catch (Exception e1) {
						Log.err("MembersContentProvider:SpaceRemovedListener", e1);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public void resourceAdded(Resource resource) {

		if (resource instanceof Invitee) {

			final Invitee recipient = (Invitee) resource;
			recipient.addResourceRemovedListener(this);
			resourceRemoveListeners.add(recipient);

			try {
				if (recipient.getPerson() != Person.getCurrentPerson()) {
					tableViewer.getTable().getDisplay().syncExec(new Runnable() {
						public void run() {
							try {
								if (!tableViewer.getTable().isDisposed()) {
									// A person already in the set, for example one also reported
									// through memberAdded, only gets their row relabelled instead
									// of a second row.
									if (people.add(recipient.getPerson()))
										tableViewer.add(recipient.getPerson());
									else
										tableViewer.update(recipient.getPerson(), null);
								}
							} catch (Exception ex) {
								Log.err("PersonContentProvider:addPerson", ex);

							} // end try/catch
						}
					});
				}
			} catch (UnknownPersonException e) {
				Log.err("MembersContentProvider", e);
			} catch (MissingMetaDataException e) {
				Log.err("MembersContentProvider", e);
			}
		}
	}

	public void resourceRemoved(Resource resource) {

		// reload the members of the current space
		tableViewer.getTable().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					if (!tableViewer.getTable().isDisposed()) {

						// Re-setting the same space makes JFace call inputChanged again, which
						// clears the people and all listeners and then registers afresh on this
						// space.
						tableViewer.setInput(currentSpace);
					}
				} catch (Exception e1) {
					Log.err("MembersContentProvider:inputChanged", e1);
				}
			}
		});
	}

	private void cleanResourceRemoveListeners() {
		// Drains the list from the front, so it is empty afterwards, and an invitee recorded twice
		// is unregistered twice.
		while (!resourceRemoveListeners.isEmpty()) {
			((Resource) resourceRemoveListeners.remove(0)).removeResourceRemovedListener(this);
		}
	}

	public void personChanged(Person person) {
	}

	public void personRemoved(final Person person) {
	}
}
