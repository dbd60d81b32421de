// Stand-in for the peer platform's multi-line input dialog (com.outhink.util.swt.MultilineInputDialog):
// JFace's InputDialog with a multi-line text field.
package com.outhink.util.swt;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MultilineInputDialog extends InputDialog {
	private boolean readOnly;

	/**
	 * getValue() is null after Cancel; readOnly shows the initial text without letting it change.
	 */
	public MultilineInputDialog(Shell parent, String title, String message, String initialValue, IInputValidator validator, boolean readOnly) {
		super(parent, title, message, initialValue, validator);
		this.readOnly = readOnly;
	}

	protected int getInputTextStyle() {
		return SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | (readOnly ? SWT.READ_ONLY : 0);
	}

	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);
		GridData data = (GridData) getText().getLayoutData();
		data.heightHint = 100;
		return area;
	}
}
