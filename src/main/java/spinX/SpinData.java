package spinX;

import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.Peer;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.UnknownResourceException;
import com.outhink.spin.api.coreapi.UnknownSpaceException;
import com.outhink.util.ProgressListener;
import com.outhink.util.RelayServletException;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import spin.SpinServlet;

public class SpinData extends SpinServlet
    implements SingleThreadModel, ProgressListener {

  /**
   * Resolved once at class load, relative to the container's working directory.
   */
  private static final String UPLOAD_TEMP_DIR = 
    System.getProperty("user.dir") + java.io.File.separator + "upload_temp";

  // max single upload file size in bytes (about 1.8 GB)
  private static final int MAX_FILE_SIZE = 1895825408;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    SpinTools.createFolder(UPLOAD_TEMP_DIR);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    try {
      super.doGet(request, response);
      // Request, response and context are handed to SpinTools before any of its output calls,
      // because those helpers are static and take no response argument; SingleThreadModel keeps
      // one request per servlet instance at a time.
      SpinTools.setRequest(request);
      SpinTools.setResponse(response);
      SpinTools.setServletContext(this.getServletContext());

      // ?sid=l4nBJ
      String sidGet = request.getParameter("sid");
      String ridGet = request.getParameter("rid");
      String typeGet = request.getParameter("type");

      if (!SpinUtils.isValid(ridGet)) {
		  // Get all the spaces of a peer or information about one space
		  // eg. http://localhost:8080/SpinX/SpinData?sid=l4nBJ
		  // or http://localhost:8080/SpinX/SpinData

				//<SPIN>\n
        SpinTools.beginTag("SPIN");

				//<PARAMETERS>\n
				//	<NAME>sid</NAME><VALUE>{sid}</VALUE>
        // the <NAME> can be rid, type, inline for calls that request resources
        SpinTools.output(SpinTools.getParameterXML());

				//<SESSION>\n
        SpinTools.generateXML(Session.getInstance(), "Session");

        if (SpinUtils.isValid(sidGet)) {
        // gets all the information from the one space - info, meta, peers, urls, etc.
          try {
            Space space = Space.getSpace(sidGet);
            // remote callers only get a public space
            if (!SpinUtils.isLocalhost(request.getRemoteHost()) && SpinTools.filterPrivateSpaces(new Space[] { space }).length == 0) {
              SpinTools.outputError("unknown space: " + sidGet);
            } else {
              SpinTools.generateXML4OneSpace(space);
            }
          } catch (UnknownSpaceException use) {
            SpinTools.outputError(use.getMessage());
          }
        
        // remote callers only get the public spaces
        } else if (!SpinUtils.isLocalhost(request.getRemoteHost())) {
          SpinTools.generateXML4AllPublicSpaces();

        // get all the Peer's spaces
        } else {
          SpinTools.generateXML4AllSpaces();
        }

				//</SPIN>
        SpinTools.endTag("SPIN");					
        return;
      }

      try {
		  	// Get Resource or file
		  	// eg. http://localhost:8080/SpinX/SpinData?rid=5YXKR&type=SpinToFile&inline=false
        Resource resource = Resource.getResource(ridGet);
        // Without a type only the XML description is sent; any non-empty type value leads to the
        // file itself.
        if (!SpinUtils.isValid(typeGet)) {
				  // <SPIN>\n
          SpinTools.beginTag("SPIN");

				  // <PARAMETERS>\n
					//	<NAME>rid</NAME><VALUE>{rid}</VALUE>
					//	<NAME>type</NAME><VALUE>{type}</VALUE>
          SpinTools.output(SpinTools.getParameterXML());

				  // <SESSION>\n
          SpinTools.generateXML(Session.getInstance(), "Session");

          SpinTools.generateXML(resource, "Resource");

				  // </SPIN>
          SpinTools.endTag("SPIN");
          return;
        }

        // Types are compared case-insensitively.
        if (!resource.getResourceType().equalsIgnoreCase("services.spinTo.SpinToFile")
          && !resource.getResourceType().equalsIgnoreCase("services.spinTo.ChannelFile")) {

          SpinTools.outputError("invalid resource type");
          return;
        }

        try {
          // The type check above admits only the SpinToFile and ChannelFile types before this cast
          // is reached.
          BinaryResource binaryResource = (BinaryResource) resource;
          // getMimeType returns null when the container has no mapping for the file's extension.
          String mt = this.getServletContext().getMimeType(binaryResource.getFileName());
          String inlineGet = request.getParameter("inline");

          //force user to download
          if (inlineGet != null && inlineGet.equalsIgnoreCase("false")) {
            SpinTools.getResource(binaryResource, mt, false);

          //best guess as to content disposition
          } else {
            SpinTools.getResource(binaryResource, mt, true);
          }
        } catch (IOException ioe) {
          SpinTools.outputError(ioe.getMessage());
        }

      } catch (UnknownResourceException ure) {
        SpinTools.outputError(ure.getMessage());
        return;
      }
    } catch (RelayServletException e) {
      System.out.println("Relayed Client");
      return;
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    try {
      super.doPost(request, response);
      SpinTools.setRequest(request);
      SpinTools.setResponse(response);
      SpinTools.setServletContext(this.getServletContext());

			// POST is accepted only from localhost, and this is checked before the cmd is read.
			if (!SpinUtils.isLocalhost(request.getRemoteHost())) {
				SpinTools.outputError("remote host calls not allowed at this time");
				return;
			}

      // Post to: http://localhost:8080/SpinX/SpinData
      String cmdPost = request.getParameter("cmd"); //add, remove, remove rid
      if (!SpinUtils.isValid(cmdPost)) {
      
        //Upload file
        SpinTools.output(SpinTools.uploadFile(UPLOAD_TEMP_DIR, MAX_FILE_SIZE));
        return;
      }

      String sidPost = request.getParameter("sid"); //space id
			String pidPost = request.getParameter("pid"); //peer id
			String ridPost = request.getParameter("rid"); //resource id
      String urlPost = request.getParameter("url"); //url to add to space
			String titlePost = request.getParameter("title"); //name of space (used for empty add)
			String keyPost = request.getParameter("key"); //the key label for metadata
      String licPost = request.getParameter("lic"); //the license number

      //add url & perhaps title & description to space, if url is present
			if (cmdPost.compareToIgnoreCase("add") == 0) {

        //add a space,	url, info, etc... to existing space
        if (SpinUtils.isValid(sidPost)) {

          try {
            Space space = Space.getSpace(sidPost);

            // Priority within an existing space is title with url, then pid, then title with key;
            // any other combination does nothing and returns without an error.
            if (SpinUtils.isValid(titlePost) && SpinUtils.isValid(urlPost)) {
              SpinTools.addSpinToURL(urlPost, titlePost, space);

            //add peer readers, admins, etc.. to existing space
            } else if (SpinUtils.isValid(pidPost)) {
              SpinTools.addMember(pidPost, space);

            } else {
              if (SpinUtils.isValid(titlePost) && SpinUtils.isValid(keyPost))
                SpinTools.addSpaceMetadata(space, keyPost, titlePost);
            }
            
          } catch (UnknownSpaceException use) {
            SpinTools.outputError(use.getMessage());
            return;
          }
          return;
        }

        // If the resource exists but no title is given, this branch does not return, so control
        // falls through and creates an empty space below.
        if (SpinUtils.isValid(ridPost)) {
          try {
		  		  Resource resource = Resource.getResource(ridPost);

            if (SpinUtils.isValid(titlePost) && SpinUtils.isValid(keyPost)) {
              SpinTools.addResourceMetadata(resource, keyPost, titlePost);
              return;

            } else if (SpinUtils.isValid(titlePost) && !SpinUtils.isValid(keyPost)) {
              SpinTools.addAnnotation(resource, titlePost);
              return;
            }
            
          } catch (UnknownResourceException ure) {
            SpinTools.outputError(ure.getMessage());
            return;
          }
        }

        //create empty space, if nothing else was added
          if (!SpinUtils.isValid(licPost)) {
            licPost = "0";
          }

          // licPost defaults to "0" when absent; a non-numeric value makes parseInt throw
          // NumberFormatException, which this method does not catch.
          int lic = Integer.parseInt(licPost);
          // titlePost may be null here, and the new space is always created for the local peer.
          SpinTools.addSpace(titlePost, Peer.getPeer(Session.getInstance().getLocalPeerID()), lic);

			//remove url or person from space
			} else if (cmdPost.compareToIgnoreCase("remove") == 0) {

        //remove resource from space
        if (SpinUtils.isValid(ridPost)) {
          // Removal priority is rid, then sid with pid, then sid alone, then pid alone.
          SpinTools.removeResource(ridPost);

        } else if (SpinUtils.isValid(sidPost)) {
          
          //remove person from space
				  if (SpinUtils.isValid(pidPost)) {
					  SpinTools.removePersonFromSpace(sidPost, pidPost);

          //remove a space
          } else { 
            SpinTools.removeSpace(sidPost);
          }

        //remove person entirely
        } else if(SpinUtils.isValid(pidPost)) {
          SpinTools.removePerson(pidPost);

        } else {
          SpinTools.outputError("remove: missing parameter(s)");
        }

			//unknown command
			} else {
				SpinTools.outputError("unknown command: " + cmdPost);
				return;
			}
    } catch (RelayServletException e) {
      System.out.println("Relayed Client");
      return;
    }
  }

  //--ProgressListener
  public void progress( Object context, double proportionComplete ) {
    SpinTools.trace("Inside: progress - value = " + proportionComplete);
  }

  public void succeeded( Object object ) {
    SpinTools.trace("Inside: succeeded");
    BinaryResource br = (BinaryResource)object;

    // The listener is detached first so this instance gets no further callbacks for the resource.
    br.removeCachingListener(this);
    String fileName = br.getFileName();
    SpinTools.trace(fileName);

    //find the file in our temp directory and delete it
    File droppedFile = new File(UPLOAD_TEMP_DIR + File.separator + fileName);
  
    if (droppedFile.exists()) {
      droppedFile.delete();
    }
  }

  public void failed( Object object ) {
    SpinTools.trace("Inside: failed");
    BinaryResource br = (BinaryResource)object;
    // On failure the temp file is left in place.
    br.removeCachingListener(this);
  }
}
