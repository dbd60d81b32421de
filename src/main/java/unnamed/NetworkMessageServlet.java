package unnamed;

import HTTPClient.NVPair;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.util.StreamUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the web listener that peers connect to.
 *
 *
 */
public class NetworkMessageServlet extends HttpServlet {

  /** 
   * Startup. 
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Process peer messages and bandwidth tests.
   * These come via POST 
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
                      throws ServletException, IOException {

    // without a server all messages are rejected
    if (SpinEnvironment.instance().getServer() == null) {
      // Without a server every peer message gets 403.
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // check for bandwidth test
    if (request.getHeader("TEST") != null) {
      // A TEST header with any value other than BANDWIDTH gets no status or body of its own.
      if (request.getHeader("TEST").equalsIgnoreCase("BANDWIDTH")) {
        String pid = request.getHeader("PID");
        String did = request.getHeader("DEST_PID");
        
        // ensure that this connection was originally made to the destination
        if (did != null) {
          // If DEST_PID is absent this check is skipped.
          if (!did.equalsIgnoreCase(((LocalPeer)LocalPeerHolder.getInstance()).getPeerId())) {
            Log.dev("NetworkMessageServlet:doPost", "Not the correct peer: " + did);
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            response.setContentLength(0);
            response.flushBuffer();
            return;
          }
        }
        
        // respond only if the source and destination are not the same
        if (((LocalPeer)LocalPeerHolder.getInstance()).getPeerId().equalsIgnoreCase(pid)) {
          Log.dev("NetworkMessageServlet:doPost", "Checking own connection...peer " + pid + " has same address.");
          response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
          response.setContentLength(0);
          response.flushBuffer();
          return;
        }

        // get the peer
        SpinBandwidth peer = PeerRegistry.getInstance().findLocalPeer(pid);

        // read the test body and time it
        byte[] fluff = new byte[request.getContentLength()];
        long start = System.currentTimeMillis();
        // read() may return fewer bytes than asked for, so it loops. At an early end of stream the
        // rest stays zero, but the full array is still echoed back.
        for (int r = 0; r < fluff.length; ) {
          int n = request.getInputStream().read(fluff, r, fluff.length - r);
          if (n < 0) break;
          r += n;
        }
        long duration = System.currentTimeMillis() - start;
        if (duration > 0) {
          // The rate is bytes per millisecond: 50000 bytes in 20 ms gives 2500. A zero duration is
          // skipped, which avoids dividing by zero.
          long val = fluff.length / duration;
          if (peer != null) peer.recordIncoming(val);
        }

        // respond
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(fluff.length);
        start = System.currentTimeMillis();
        // The same bytes are echoed back, and the outgoing rate is timed around this write.
        response.getOutputStream().write(fluff);
        if (System.currentTimeMillis() - start > 0) {
          long val = fluff.length / (System.currentTimeMillis() - start);
          if (peer != null) peer.recordOutgoing(val);
        }
        return;
      }
      return;
    }

    SpinMessage smsg = null;
    SpinRequest resp = null;
    try {

      // package up the request
      smsg = new SpinRequest(request);
      Log.dev("NetworkMessageServlet", "Request "+smsg.getId()+" from "+smsg.getRemoteAddress());

      // deliver it to the handler
      // get a response from the handler
      resp = (SpinRequest)new SpinDispatcher().dispatch(smsg);

      // if there is a response to send back
      if (resp != null) {

        // prepare the response data...this puts the data into SpinMessage private members
        resp.prepare();

        // OK, no errors so far
        response.setStatus(HttpServletResponse.SC_OK);

        // set the headers
        NVPair[] headers = resp.getHeaders();
        for (int i = 0; i < headers.length; i++) {
          response.setHeader(headers[i].getName(), headers[i].getValue());
        }
        // The long content length is narrowed to int, so it must stay below 2^31.
        response.setContentLength((new Long(resp.getContentLength())).intValue());

        // Status and headers are committed before any body bytes are written.
        response.flushBuffer();

        // first prepare the header and write into response
        if (resp.getHeaderLength() > 0) {
          response.getOutputStream().write(resp.getHeaderBytes());
        }

        // then the body
        if (resp.getBodyLength() > 0) {
          // Exactly getBodyLength() bytes are copied, through a stream tagged with the caller's
          // PID.
          StreamUtilities.copy(resp.getBody(), new ForwardingOutputStream(response.getOutputStream(), request.getHeader("PID")), resp.getBodyLength());
        }
        response.getOutputStream().flush();


        resp.finish();

        // send an NO CONTENT as there is NO RESPONSE from the handler
      } else {
        // OK, NO ERROR so far and NO RESPONSE
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        response.setContentLength(0);
        response.flushBuffer();
        response.getOutputStream().flush();
        Log.dev("NetworkMessageServlet", "Finished Response  NO CONTENT");
      }

    } catch (IOException ex) {
      // The inner try keeps a failure while logging, such as smsg still being null, from escaping
      // this handler.
      try {
        Log.err("NetworkMessageServlet", "IO Problems in communications with "+smsg.getRemoteAddress()  +" - "+ex.getMessage());
        Log.err("NetworkMessageServlet", ex);
      } catch (Exception exe) {
        Log.err("OOPS", exe);
      }
      
      // be sure to drop the connection to the remote site
      smsg.getConnection().disconnect();
    } catch (Exception e) {
      try {
        Log.err("NetworkMessageServlet", "Problems in communications with "+smsg.getRemoteAddress()+" - "+e.getMessage());
      } catch (Exception exe) {
        Log.err("OOPSE", exe);
      }
      
      // be sure to drop the connection to the remote site
      smsg.getConnection().disconnect();
    } finally {

      // if the response has an open inputstream, close it off
      if ((resp != null) && (resp.getBody() != null)) {
        // The body stream is closed whether the send succeeded or failed.
        resp.getBody().close();
      }

      // release the connection
      if (smsg != null) {
        PeerConnection conn = smsg.getConnection();
        // The connection is released even after a disconnect above.
        if (conn != null) conn.release();
      }
    }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) 
                      throws ServletException, IOException {

    // without a server all messages are rejected
    if (SpinEnvironment.instance().getServer() == null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // a PING request gets an empty response, otherwise show the status page
    String ping = request.getParameter("PING");
    // The status is set before the branch, so both the status page and PING answer 200.
    response.setStatus(HttpServletResponse.SC_OK);
    if (ping == null) {

      LocalPeer peer = (LocalPeer)LocalPeerHolder.getInstance();

      // set the content type
      response.setContentType("text/html");
      
      PrintWriter out = response.getWriter();
      out.println("<HTML>");

      // do the header
      out.println("<HEAD>");
      out.println("<TITLE>"+Brand.getName()+" Status</TITLE>");
      out.println("</HEAD>");

      out.println("<BODY>");

      // header
      out.println("<H1 ALIGN=center>"+Brand.getName()+" Status - <font color=green>Running</font></H1>");

      // write out the table
      out.println("<HR><CENTER>");
      
      // main frame
      out.println("<TABLE BORDER=2><TR>");

      // peer properties
      out.println("<TD valign=top>");
      out.println("<TABLE BORDER=1><TR>");

      out.println("<TD colspan=2 align=center><H3><B>PEER PROPERTIES</B></H3></TD>");
      out.println("</TR><TR>");
      out.println("<TD><B>Name:</B></TD>"+"<TD>"+peer.getName()+"</TD>");
      out.println("</TR><TR>");
      out.println("<TD><B>ID:</B></TD>"+"<TD>"+peer.getPeerId()+"</TD>");
      out.println("</TR><TR>");
      out.println("<TD><B>IP:</B></TD>"+"<TD>"+peer.getHost()+"</TD>");
      out.println("</TR><TR>");
      out.println("<TD></TD>");
      out.println("</TR></TABLE>");

      out.println("</TD>");


      // configuration table
      out.println("<TD valign=top>");
      out.println("<TABLE BORDER=1>");
      Properties prop = TDProperties.getInstance().getProperties();
      out.println("<TR><TD colspan=2 align=center><H3><B>CONFIGURATION FILE</B></H3></TD></TR>");
      Object[] sorted = prop.keySet().toArray();
      Arrays.sort(sorted);
      for (int i = 0; i < sorted.length; i++) {
        // Every key is cast to String. The keys are sorted so the table order stays stable.
        String key = (String)sorted[i];

        out.println("<TR><TD><B>"+key+":</B></TD>"+"<TD>"+prop.getProperty(key)+"</TD></TR>");
      }
      out.println("</TABLE>");
      out.println("</TD>");

      // end main frame
      out.println("</TR></TABLE>");
      
      out.println("</CENTER><HR>");
      out.println("</BODY>");
      
      out.println("</HTML>");
      out.close();
      return;
    }

    // PING gets an empty 200 response.
    response.setContentLength(0);
    response.flushBuffer();

  }

  public void destroy() {
  }
}
