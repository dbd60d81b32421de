/*
 * Relays HTTP requests from this peer to the peer named by the PID parameter and streams the reply
 * back. doGet, when PID is absent, takes the first label of the host name as a person id and
 * resolves it through the static map, then the peer registry, then a directory-service POST.
 * Requests naming the local peer are left unhandled, while others go over a pooled PeerConnection
 * tagged with RID set to the local peer id, and processForwardResponse copies headers and body
 * into the servlet response. Every relayed or rejected request ends by throwing
 * RelayServletException, and createURL and createFormAction build links that carry PID.
 */
package spin;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.util.RelayServletException;
import com.outhink.util.StreamUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.LocalPeerHolder;
import unnamed.PeerInfo;
import unnamed.ConnectionPool;
import unnamed.ForwardingInputStream;
import unnamed.ForwardingOutputStream;
import unnamed.LocalPeer;
import unnamed.PeerConnection;
import unnamed.PeerRegistry;

public class SpinServlet extends HttpServlet {
    private static final String CONTENT_LENGTH = "Content-length";

    /**
     * Person id to peer id, static and so shared by every request thread; it is consulted before
     * the registry or directory.
     */
    private static final HashMap personToPeerMapping = new HashMap();

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String peerId = req.getParameter("PID");

        String host = req.getServerName();
        System.out.println("DNS: " + host);

        //if the peer id is not given, derive the person id from the first
        //label of the host name and look up the peer for that person.
        if (host != null && peerId == null) {
            // A host of "abc.example.org" gives tokens[0] "abc" as the person id.
            String[] tokens = host.split("\\.");

            if (tokens != null && tokens.length > 0) {
                String personId = tokens[0];

                if (personToPeerMapping.containsKey(personId)) {
                    peerId = (String) personToPeerMapping.get(personId);
                }
                else {
                    ArrayList peers = PeerRegistry.getInstance().findPeersByPersonId(personId);

                    if (peers != null && peers.size() > 0) {
                        // When the registry lists several peers for the person, only the first is
                        // used.
                        PeerInfo info = (PeerInfo) peers.get(0);
                        peerId = info.getPeerId();

                        System.out.println("GOT PEER: " + peerId);
                    }
                    else {
                        System.out.println("Lookup personid: " + personId);

                        try {
                            //lookup the peer associated with this person.
                            HTTPConnection conn = new PeerConnection(TDProperties.getInstance().getLocationProperty("spin.directory"), true);
                            // Asks the directory for the person's peer, sending personid as a form
                            // field and METHOD as a header; peerId is set only if
                            // SpinDirectoryResult is 200.
                            HTTPResponse response = conn.Post("/servlet/DirectoryServiceServlet",
                                    new NVPair[] { new NVPair("personid", personId) },
                                    new NVPair[] { new NVPair("METHOD", Integer.toString(55)) }
                            );

                            if (response.getHeaderAsInt("SpinDirectoryResult") == HttpURLConnection.HTTP_OK) {
                                peerId = response.getHeader("peerid");

                                System.out.println("Got peerid from server: " + peerId);
                            }
                        }
                        catch (Exception e) {
                            // Lookup failures are only logged, leaving peerId null so the error
                            // page below is sent.
                            Log.err("SpinServlet:doGet", e);
                        }
                    }
                }
            }
        }

        // Writes a "Null PeerID" page, flushes it, then ends the request with
        // RelayServletException.
        if (peerId == null) {
            res.setStatus(HttpURLConnection.HTTP_OK);

            res.setContentType("text/html");
	        res.flushBuffer();
            PrintWriter writer = res.getWriter();
            writer.println("<font face=arial><b><img src=\"/SPINicon_r.gif\" align=middle> Null PeerID. </b></font>");

            throw new RelayServletException();
        }
        else {
            LocalPeer localPeer = (LocalPeer) LocalPeerHolder.getInstance();

            // Case-insensitive match on the local id; this return is the only way out of doGet
            // that does not throw.
            if (localPeer.getPeerId().equalsIgnoreCase(peerId)) {
                // not a relayed request
                return;
            }
            else {
                // relay the request
                Log.dev("SpinServlet:doGet", "Processing web forward request for " + peerId);

                PeerConnection conn;
                conn = ConnectionPool.getInstance().getConnection(peerId);

                String uri = null;

                if (conn != null) {
                    try {
                        // Forwards the original URI and query with RID appended, so "/x" with
                        // "a=1" from local peer L becomes "/x?a=1&RID=L".
                        HTTPResponse response = conn.Get(req.getRequestURI() + "?" + req.getQueryString() + "&RID=" + localPeer.getPeerId());
                        processForwardResponse(response, res, peerId);
                    }
                    catch (Throwable e) {
                        // Any failure drops the connection; the finally block still releases it to
                        // the pool.
                        Log.err("SpinServlet:Get", e.toString() + " : " + req.getRemoteAddr());
                        Log.err("SpinServlet:Get", "request URL= " + req.getRequestURI() + "?" + req.getQueryString());
                        Log.err("SpinServlet:Get", "Relaying connection to " + conn.getSocket().getInetAddress() + ":" + conn.getSocket().getPort());

                        conn.disconnect();
                    } finally {
                        if (conn != null) {
                            conn.release();
                        }
                    }
                }
                else {
                    // With no pooled connection, the browser is sent through the directory's CRS
                    // servlet with PID and the encoded original URI, and the PeerInfo pairing for
                    // the two peers is reset.
                    String baseURL = "https://" + TDProperties.getInstance().getProperty("spin.directory") + "/servlet/CRS?PID=";

                    uri = baseURL + URLEncoder.encode(peerId, "UTF-8") + "&URI=" + URLEncoder.encode(req.getRequestURI() + "?" + req.getQueryString(), "UTF-8");

                    Log.err("SpinServlet:doGet", "Attempting to relay for a client with no connection...force reset and redirect to: " + uri);
	                PeerInfo.reset(localPeer.getPeerId(), peerId);

                    res.setStatus(HttpURLConnection.HTTP_OK);

                    res.setContentType("text/html");
                    res.getWriter().println();
	                res.flushBuffer();

                    // The redirect is done with a script that sets window.location, after a 200
                    // status.
                    res.getWriter().print("<script type=\"text/javascript\"><!--\nwindow.location = \"");
                    res.getWriter().print(uri);
                    res.getWriter().println("\" //--></script>");
	                res.flushBuffer();
                }
            }
        }

        // Reached after both successful relays and redirects, so every non-local GET ends in this
        // exception.
        System.out.println("Relaying - Throwing Exception " + req.getRequestURI() + req.getQueryString());
        throw new RelayServletException();
    }

    public void doPost(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException {
        // Unlike doGet, a POST has no host-name lookup, so PID must be given.
        String peerId = req.getParameter("PID");
        if (peerId == null) {
            res.setStatus(HttpURLConnection.HTTP_OK);

            res.setContentType("text/html");
            res.flushBuffer();
            PrintWriter writer = res.getWriter();
            writer.println("<font face=arial><b><img src=\"/SPINicon_r.gif\" align=middle> Null PeerID. </b></font>");

            throw new RelayServletException();
        }
        else {
            LocalPeer localPeer = (LocalPeer) LocalPeerHolder.getInstance();

            // A POST addressed to the local peer falls through and returns normally without
            // writing.
            if (localPeer.getPeerId().equalsIgnoreCase(peerId)) {
                // not a relayed request
            }
            else {
                // relay the request
                PeerConnection conn;
                conn = ConnectionPool.getInstance().getConnection(peerId);

                if (conn != null) {
                    try {
                        // Sized by the incoming Content-Length, this stream is handed to Post
                        // first and filled with the body afterwards.
                        HttpOutputStream out = new HttpOutputStream(req.getContentLength());

                        // Every incoming request header is copied as a name/value pair onto the
                        // forwarded POST.
                        Enumeration nameCollection = req.getHeaderNames();
                        ArrayList pairCollection = new ArrayList();

                        while (nameCollection.hasMoreElements()) {
                            String name = (String) nameCollection.nextElement();

                            pairCollection.add(new NVPair(name, req.getHeader(name)));
                        }

                        HTTPResponse response = conn.Post(req.getRequestURI() + "?" + req.getQueryString() + "&RID=" + localPeer.getPeerId(),
                                out, (NVPair []) pairCollection.toArray(new NVPair[pairCollection.size()]));
                        
                        ForwardingInputStream fis;
                        // The request body goes into out through the forwarding streams, copying
                        // exactly Content-Length bytes before the reply is read.
                        fis = new ForwardingInputStream(req.getInputStream(), null);
                        try {
                            StreamUtilities.copy
                                (fis, new ForwardingOutputStream(out, peerId), req.getContentLength());
                        }
                        finally {
                            fis.close();
                        }

                        processForwardResponse(response, res, peerId);

                    }
                    catch (Throwable e) {
                        Log.err("SpinServlet:Get", e.toString() + " : " + req.getRemoteAddr());
                        Log.err("SpinServlet:Get", "request URL= " + req.getRequestURI() + "?" + req.getQueryString());
                        Log.err("SpinServlet:Get", "Relaying connection to " + conn.getSocket().getInetAddress() + ":" + conn.getSocket().getPort());

                        conn.disconnect();
                    } finally {
                        if (conn != null) {
                            conn.release();
                        }
                    }
                }
                else {
                    // Without a pooled connection the client gets a "Peer is not available" page
                    // instead of doGet's redirect.
                    res.setStatus(HttpURLConnection.HTTP_OK);

                    res.setContentType("text/html");
	                res.flushBuffer();
                    PrintWriter writer = res.getWriter();
                    writer.println("<font face=arial><b><img src=\"/SPINicon_r.gif\" align=middle> Peer is not available - Please try again later. </b></font>");
                }

                // Both the relayed and unavailable paths end in this exception.
                Log.dev("SpinServlet", "Relaying - Throwing Exception " + req.getRequestURI() + req.getQueryString());
                throw new RelayServletException();
            }
        }
    }

    /**
     * Copies every header of the peer's reply onto res, then streams the body through forwarding
     * streams tagged with the peer id.
     */
    private void processForwardResponse(HTTPResponse fromServer, HttpServletResponse res, String peerId)
        throws ModuleException, IOException {
        Enumeration enumeration = fromServer.listHeaders();

        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            String value = fromServer.getHeader(name);

            res.setHeader(name, value);
        }

        // Flushing commits status and headers, so header changes after this point would be ignored
        // by the servlet container.
        res.flushBuffer();

        ForwardingInputStream in = new ForwardingInputStream(fromServer.getInputStream(), peerId);

        try {
            ForwardingOutputStream out = new ForwardingOutputStream(res.getOutputStream(), null);

            // Copies the declared Content-length when the reply has one, and -1 as the length
            // otherwise.
            if (fromServer.getHeader(CONTENT_LENGTH) != null) {
                StreamUtilities.copy(in, out, fromServer.getHeaderAsInt(CONTENT_LENGTH));
            }
            else {
                StreamUtilities.copy(in, out, -1);
            }
        }
        finally {
            // Only the input side is closed; the servlet output stream is left open.
            in.close();
        }
    }

    protected String createURL(HttpServletRequest req, String query) {
        // Uses the current request URI as the path.
        return createURL(req, req.getRequestURI(), query);
    }

    protected String createURL(HttpServletRequest req, String path, String query) {
        StringBuffer sb = new StringBuffer();

        String peerId = req.getParameter("RID");

        if (peerId != null) {
            PeerRegistry reg = PeerRegistry.getInstance();
            LocalPeer localPeer = reg.findLocalPeer(peerId);
            if (localPeer != null) {
                sb.append("https://");
                sb.append(localPeer.getHost());
                sb.append(":");
                sb.append(localPeer.getPort());
                sb.append(path);
            }
        }

        sb.append("?");
        sb.append(query);

        // PID is appended unless the query already contains "PID=", so query "a=1" with no RID and
        // local id L gives "?a=1&PID=L".
        if (query.indexOf("PID=") == -1) {
            sb.append ("&PID=" + ((LocalPeer) LocalPeerHolder.getInstance()).getPeerId());
        }

        return sb.toString();
    }

    protected String createFormAction(String path) {
        // Always appends the local peer id, so "/f" becomes "/f?PID=" followed by that id.
        StringBuffer sb = new StringBuffer(path);

        sb.append("?");
        sb.append("PID=");
        sb.append(((LocalPeer) LocalPeerHolder.getInstance()).getPeerId());

        return sb.toString();
    }
}
