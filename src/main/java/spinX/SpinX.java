/*
 * Renders XML from this peer's SpinData servlet through an XSLT stylesheet straight into the HTTP
 * response. Each request first goes through the parent's doGet and is stored in SpinTools. The
 * servlet then picks a stylesheet confined to docroot/templates and checks that the data URL
 * points back at SpinData. It fetches that URL and transforms the result into the response writer.
 * Because it implements SingleThreadModel, the container sends one request at a time to each
 * instance.
 */
package spinX;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.outhink.util.RelayServletException;

import spin.SpinServlet;

/**
 * A simple Servlet to show Use of XSLT
 *
 */

public class SpinX extends SpinServlet implements SingleThreadModel {
  DocumentBuilderFactory m_factory = DocumentBuilderFactory.newInstance();
  DocumentBuilder m_newDocBuilder = null;
  TransformerFactory  m_transFact = TransformerFactory.newInstance();

  /*
   * here we're instantiating a DocumentBuilder.
   */
  public void init(ServletConfig sc) throws ServletException {
    // If parser configuration fails, the builder stays null and initialisation still completes.
    super.init(sc);
    try {
      m_newDocBuilder = m_factory.newDocumentBuilder();
    } catch (ParserConfigurationException pce) {
      pce.printStackTrace();
    }
  }
  
  /*
   * HTTP POST is handled the same way as GET.
   */
  public void doPost(HttpServletRequest request,
                     HttpServletResponse response)
  throws ServletException, IOException
  {
    doGet(request, response);
  }
  
  public void doGet(HttpServletRequest request,
                        HttpServletResponse response)
  throws ServletException, IOException
  {
    try {
      super.doGet(request, response);
    } catch (RelayServletException e) {
      // A RelayServletException from the parent ends the request here without further output.
      return;
    }
    SpinTools.setRequest(request);
    SpinTools.setResponse(response);
    SpinTools.setServletContext(getServletContext());

    // Get the reader for writing the result document. 
    // This is where the transform result gets sent.
    
    PrintWriter resultWriter;
    try {
      resultWriter = response.getWriter();
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return;
    }

    // Which template to use.
    String stylesheet = request.getParameter("template");
    if (stylesheet == null || stylesheet.length()==0) {
      stylesheet = "SpinItList.xslt";
    }
    // Both paths are relative, so they resolve against the process working directory.
    File templateDir = new File("docroot/templates/");
    File styleSheetFile = new File("docroot/templates/"+stylesheet);
    // Canonical paths resolve ".." segments and links, so template=../x.xslt lands outside the
    // directory and gets 400 Bad Request.
    if (!isInside(templateDir, styleSheetFile)) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // Which data to use.
    String sourceId = request.getParameter("data");
    if ((sourceId==null) || (sourceId.length()==0)) {
    	// With no data parameter the whole query string is forwarded, so SpinData gets the same
    	// template, output and other parameters.
    	sourceId = SpinTools.getRequestBase()+"/servlet/spinX.SpinData?"+ request.getQueryString();
    } else if (sourceId.compareToIgnoreCase("none")==0) {
        sourceId = SpinTools.getRequestBase()+"/servlet/spinX.SpinData?data=none";
      } else if (!sourceId.startsWith(SpinTools.getRequestBase()+"/servlet/spinX.SpinData?")) {
        // the data can only be this peer's own SpinData XML
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
    
    // Get an input stream to the XML file.
    InputStream inStream = null;
    try {
      URL url = new URL(sourceId);
      
      try {
        // On a failed fetch the response stays empty; the finally block still runs with inStream
        // null.
        inStream = url.openStream();
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }

      StreamSource source = new StreamSource(inStream);
      StreamSource sheet 
        = new StreamSource(styleSheetFile);

      // the transform result goes to the response writer
      StreamResult result = new StreamResult(resultWriter);
      
      // The stylesheet is compiled again on every request, and a syntax error surfaces as
      // TransformerConfigurationException.
      Transformer trans = m_transFact.newTransformer(sheet);

      // set the layout.xsl path
      String layout = request.getParameter("layout");
      if ((layout!=null)&&(layout.length()>0)) {
        // The layout file gets the same containment check. The stylesheet receives its path as the
        // string parameter "layout", relative to the working directory.
        if (!isInside(templateDir, new File("docroot/templates/"+layout))) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        trans.setParameter("layout", "docroot/templates/"+layout);
      }
      // set the content/mime-type
      String mime = request.getParameter("output");
      if ((mime==null)||(mime.length()==0)) mime="text/html";
      // A bare subtype gets a text/ prefix, so output=xml becomes text/xml while application/json
      // is kept.
      if (mime.indexOf("/")==-1) mime="text/"+mime;
      response.setContentType(mime);
      
      trans.transform(source, result);
    } catch (MalformedURLException mue) {
      // Error messages go into the response body, after whatever output the transform has already
      // written.
      resultWriter.println(mue.getMessage());
    } catch (TransformerConfigurationException tce) {
      resultWriter.println(tce.getMessage());
    } catch (TransformerException te) {
      resultWriter.println(te.getMessage());
    } finally {
      // An IOException from close propagates to the container.
      if (inStream != null) inStream.close();
    }
  }

  private static boolean isInside(File base, File f) throws IOException {
    // The trailing separator keeps a sibling such as docroot/templatesOld from matching. It also
    // means the directory does not count as inside itself.
    String basePath = base.getCanonicalPath() + File.separator;
    return f.getCanonicalPath().startsWith(basePath);
  }
  
}
