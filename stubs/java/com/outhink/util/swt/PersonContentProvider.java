// Stand-in for the peer platform's person table content (com.outhink.util.swt.PersonContentProvider):
// the persons handed to addPerson, shown in a TableViewer.
package com.outhink.util.swt;

import com.outhink.spin.api.coreapi.Person;

import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class PersonContentProvider implements IStructuredContentProvider {
	private boolean allowRemote;
	private TableViewer viewer;
	private Vector persons = new Vector();

	/**
	 * Without allowRemote only persons added to the local address book are shown. The viewer
	 * gets its input once the constructing code has installed this provider.
	 */
	public PersonContentProvider(boolean allowRemote, final TableViewer viewer) {
		this.allowRemote = allowRemote;
		this.viewer = viewer;
		viewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!viewer.getControl().isDisposed()) {
					viewer.setInput(persons);
				}
			}
		});
	}

	/**
	 * May be called from any thread.
	 */
	protected void addPerson(Person person) {
		if ((!allowRemote && !person.wasAddedLocally()) || persons.contains(person)) {
			return;
		}
		persons.add(person);
		viewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!viewer.getControl().isDisposed()) {
					viewer.refresh();
				}
			}
		});
	}

	public Object[] getElements(Object inputElement) {
		return persons.toArray();
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void dispose() {
		persons.clear();
	}
}
