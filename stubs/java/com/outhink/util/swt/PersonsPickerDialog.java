// Stand-in for the peer platform's person picker (com.outhink.util.swt.PersonsPickerDialog): lists the
// persons the program knows, narrowed by what is typed (part of a name or e-mail), and returns the
// chosen ones.
package com.outhink.util.swt;

import com.outhink.spin.api.coreapi.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PersonsPickerDialog extends Dialog {
	private String title;
	private Text filter;
	private TableViewer viewer;
	private Person[] result;

	/**
	 * The first and last arguments are not used (every caller passes null).
	 */
	public PersonsPickerDialog(Object unused, Shell parent, String title, Object unused2) {
		super(parent);
		this.title = title;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Name or e-mail:");
		filter = new Text(area, SWT.BORDER);
		filter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		viewer = new TableViewer(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 320;
		data.heightHint = 200;
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				Person person = (Person) element;
				return person.getName() + " <" + person.getEmail() + ">";
			}
		});
		viewer.addFilter(new ViewerFilter() {
			public boolean select(Viewer v, Object parentElement, Object element) {
				String text = filter.getText().toLowerCase();
				Person person = (Person) element;
				return person.getName().toLowerCase().indexOf(text) >= 0 || person.getEmail().toLowerCase().indexOf(text) >= 0;
			}
		});
		List persons = new ArrayList(Arrays.asList(Person.getPersons()));
		persons.remove(Person.getCurrentPerson());
		viewer.setInput(persons);
		filter.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				viewer.refresh();
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		});
		return area;
	}

	/**
	 * OK with nothing chosen counts as no choice.
	 */
	protected void okPressed() {
		List chosen = ((IStructuredSelection) viewer.getSelection()).toList();
		result = chosen.isEmpty() ? null : (Person[]) chosen.toArray(new Person[chosen.size()]);
		super.okPressed();
	}

	/**
	 * The chosen persons, or null after Cancel.
	 */
	public Person[] getResult() {
		return result;
	}
}
