/*
 * Shows one row of the published-links group: a link label and a Copy button. It starts as the
 * text "None." with Copy hidden; setURL turns the label into an anchor for the address and shows
 * Copy. Clicking the link opens the stored url with the system's default program, and Copy puts it
 * on the clipboard as plain text.
 */
package services.crossweb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class PublishedURLPanel extends Composite {
	Composite parent;
	String url;
	Link link;
	Button button;

	public PublishedURLPanel ( Composite parent ){

		super ( parent, SWT.NONE );
		this.parent = parent;
		setLayout( new GridLayout( 2, false) );

		//Fix hardcoded strings, even internal.
		link = new Link( this, SWT.NONE );
		link.setText( "None." );
		link.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ) );
		link.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent se){
					System.out.println( "Launching: " + url );
					Program.launch(url);
			}});

		button = new Button( this, SWT.PUSH );
		button.setText("Copy");
		button.setLayoutData( new GridData( SWT.END, SWT.BEGINNING, false, false ));
		button.setVisible( false );
		button.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent se){
				Clipboard cb = new Clipboard(parent.getDisplay());
				cb.setContents( new Object[]{ url }, new Transfer[]{ TextTransfer.getInstance() } );
				}
			});
	}

	/**
	 * The same string is the anchor target and its visible text.
	 */
	public void setURL( String url ){
		this.url = url;
		link.setText( "<a href=\"" + url + "\">" + url + "</a>" );
		button.setVisible( true );
	}
}
