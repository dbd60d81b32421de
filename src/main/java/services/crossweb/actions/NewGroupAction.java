/*
 * Starts and carries out group creation. run only switches the main window to the create-channel
 * panel; createGroup builds the Channel, invites the given people, uploads the given files with a
 * web-link metadata entry each, and records a file count. sendThinClientEmails, called from
 * createGroup after the invites, asks the user on the UI thread whether to email a web link and,
 * if so, opens a custom-message dialog. resize swaps the icon by toolbar size.
 */
package services.crossweb.actions;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.CreateSpaceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Person;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import services.crossweb.Crossweb;
import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.EmailCustomMessageDialog;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.SpinTo;

/**
 * New Group action 
 */
public class NewGroupAction extends ResizableAction
  {
  MainWindow window;
  
  
  /** 
   * Constructor
   * 
   * @param win
   */
  public NewGroupAction(MainWindow win)
    {
    window = win;
    setText(Crossweb.getProperty("action.newChannel.text"));
    setAccelerator(SWT.MOD1 | 'G');
    setToolTipText(Crossweb.getProperty("action.newChannel.tooltip.text"));
    }
    
    public void run()
      {
      // show the new group panel
      window.setMainPanel(MainWindow.CREATE_CHANNEL);
      }
    
    /**
     * Create a new group.
     * 
     * @param files
     * @param invitees
     * @param description
     * @param type
     * @param commentsEnabled
     * @return the new group
     * @throws CreateSpaceException
     * @throws ModifyMetaDataException
     * @throws CreateResourceException
     */
    public Channel createGroup(File[] files,Person[] invitees,String description, int type, boolean commentsEnabled) throws CreateSpaceException, ModifyMetaDataException, CreateResourceException
      {
      // The group is created before any invite or upload, so a later exception leaves it in place
      // with only the steps done so far; a null invitees or files array skips that step.
      Channel group = Channel.createNew(description,"",false,type,commentsEnabled);
      //Send invites
      if ( invitees != null ) {
        // Invites go out one by one; an exception from sendInvite propagates and skips the email
        // prompt and all file uploads.
        for ( int i = 0; i < invitees.length; i++ ){
          Person person = invitees[i];
          group.sendInvite(person);
        }
        sendThinClientEmails(invitees, group);
      }
      
      if ( files != null ) 
        {
        // Add all the files passed
        Log.dev("SpinToUI:newGroup","Add files: " +files.length);
        for(int i = 0; i < files.length; i++ )
          {
          File oldFile = files[i];
          Log.dev("SpinToUI:newGroup","Add file: " + oldFile.getName());
          String fileName= oldFile.getName();
          // Entries that are missing or are directories are skipped silently.
          if ( oldFile.exists() && oldFile.isFile() )
            {
            // The file's own name is passed for both name arguments.
            ChannelFile file = ChannelFile.createNew(group, Person.getCurrentPerson(), fileName, oldFile,fileName);
            try
              {
        // Add Thin Client metadata to uploaded file
        MetaDataWriter metaData = new MetaDataWriter();
        // Failures writing the Thin Client entry are only logged, so the uploaded file is kept
        // without it.
        metaData.put("Thin Client", SpinTo.getURL(group, file));
        file.modifyMetaData(metaData);
        } 
      catch (ModifyMetaDataException e)
        {
        Log.err("SpinToUI", e);
        } 
      catch (UnsupportedEncodingException e)
        {
        Log.err("SpinToUI", e);
        }
            }
          }
        // The count is taken from the array length, so skipped entries are included: three files
        // with one missing give a count of 3.
        group.setFileCount(files.length);      
        }
      return group;
      }
    
        
    /**
     * Ask whether to send an e-mail with a web link to invitees who may not have an account,
     * and if so, open a dialog for a custom message.
     * 
     * @param invitees
     * @param group
     */
    public void sendThinClientEmails( final Person[] invitees, final Channel group )
      {
      // invitees must be non-null; an empty array returns before any dialog.
      if ( invitees.length == 0 )
        {
        return;
        }
      //find invitees with no account
      final Shell shell = window.getShell();
      final Display display = shell.getDisplay();
      ArrayList l = new ArrayList();
      // Collect invitees without an account; the size of this list picks the prompt.
      for ( int i=0; i<invitees.length; i++ )
        {
        Person person = invitees[i];
        if ( !person.hasAccount() )
          {
          l.add( person );
          }
        }
      String message;
      // Cases in order: none missing; one missing (checked before the all-missing case, so a
      // single invitee without an account gets the singular text); all of several missing;
      // otherwise some. For example 3 invitees with 2 missing fall through to the Some of the
      // people text.
      if ( l.size() == 0 )
        {  //everyone already has an account
        if ( invitees.length == 1 )
          {
          message = "The person you are inviting has " + Brand.getName() + ".";
          } else {
          message = "All of the people you are inviting have " + Brand.getName() + ".";
          }
        } else if ( l.size() == 1 )
        {  //one has no account
        if ( invitees.length == 1 )
          {
          message = "The person you are inviting may not have " + Brand.getName() + ".";
          } else {
          message = "One of the people you are inviting may not have " + Brand.getName() + ".";
          }
        } else if ( l.size() == invitees.length )
        {  //none have account
        message = "The people you are inviting may not have " + Brand.getName() + ".";
        } else
          {  //some have no account
          message = "Some of the people you are inviting may not have " + Brand.getName() + ".";
          }
      message += " Would you like to send an e-mail with a web link?";
      
      final String prompt = message;
      // A one-element array lets the anonymous Runnable write the answer, since it can only
      // capture final locals.
      final boolean[] result = new boolean[1];
        // syncExec runs the question on the display's UI thread and waits for it, so result[0] is
        // set before it is read below.
        display.syncExec(new Runnable() {
        public void run()
          {
          result[0] = MessageDialog.openQuestion(shell,
          Brand.getName(),
          prompt);
          }
        });
      if ( result[0] ) 
        {
        final EmailCustomMessageDialog inputDialog = new EmailCustomMessageDialog( shell, invitees, group );
        // The custom-message dialog is also opened through syncExec, on the same display.
        display.syncExec(new Runnable() { public void run() { inputDialog.open(); } } );
      
        }
      }

    public void resize(int size)
      {
      // 32 and 48 take the second key; other sizes the first.
      switch (size){
        case 16: setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32")); break;
        case 24: setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32")); break;
        case 32: setImageDescriptor(CrosswebImageRegistry.getDescriptor("48x48d32")); break;
        case 48: setImageDescriptor(CrosswebImageRegistry.getDescriptor("48x48d32")); break;
        default: setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
      }
      
      window.getToolBarManager().update(true);
      window.getMenuBarManager().updateAll(true);
      }

  }
