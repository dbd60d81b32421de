/*
 * Draws one upload row for one person: the person's email in a right-aligned label in the first
 * column, beside a smooth progress bar that fills the second. TransferPanel creates one per
 * person, moves it through progress and disposes it when the upload ends or the selection changes.
 */
package services.crossweb;

import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.Person;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class TransferProgress extends Composite {

	BinaryResource resource;
	Person person;
	Label username;
	ProgressBar progressBar;
	
	public TransferProgress(Composite parentComposite, BinaryResource resource, Person person) {

		super(parentComposite, SWT.NONE);
		
		this.resource = resource;
		this.person = person;
		
		GridLayout gridLayout = new GridLayout(2, false);
		setLayout(gridLayout);
		
		username = new Label(this, SWT.NONE);
		// Each row creates its own Font, disposed with the row.
		final Font font = new Font(getDisplay(), "Arial", 12, SWT.NORMAL);
		username.setFont(font);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		username.setText(person.getEmail());
		username.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		progressBar = new ProgressBar(this, SWT.SMOOTH);
		// The bar runs from SWT's default minimum of 0 up to 100, so progress values are
		// percentages.
		progressBar.setMaximum(100);
		progressBar.setSelection(0);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	
	}

	public void progress(double value) {
		
		// The fraction is cut off, so 42.9 shows as 42.
		progressBar.setSelection((int)value);
		
	}
	
	public void setComplete() {
		
		// Jumps straight to the maximum set in the constructor.
		progressBar.setSelection(100);
		
	}
	
}
