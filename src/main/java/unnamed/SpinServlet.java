/*
 * Relays browser HTTP requests to another peer through a pooled peer connection, then streams that
 * peer's reply back to the client. doGet and doPost read the target peer id from the PID parameter
 * and compare it case-insensitively with the local peer id. For a different peer, each obtains a
 * connection from ConnectionPool and forwards the request URI and query with RID set to the local
 * peer id. Each then hands the peer's response to processForwardResponse, which copies its headers
 * and body to the servlet response. The createURL and createFormAction helpers build links that
 * carry PID.
 */
package unnamed;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.outhink.spin.api.common.Log;
import com.outhink.util.RelayServletException;
import com.outhink.util.StreamUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * <p>Description: Provides support for tunneling HTTP access</p>
 */
public class SpinServlet extends HttpServlet
{
    /**
     * Header name looked up in the peer's reply to decide whether the body copy gets a known byte
     * count.
     */
    private static final String CONTENT_LENGTH = "Content-length";

    /**
     * A GET for another peer always ends in RelayServletException, whether the relay worked or an
     * error page was written. Only a request naming the local peer returns normally.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // PID names the peer the request is meant for. Without it the client gets a "Null PeerID"
        // page and the method throws.
        String peerID = request.getParameter("PID");
        if (peerID == null)
        {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");
            // Flushing commits the status and content type before the page text is written.
            response.flushBuffer();
            response.getWriter().println(
                    "<font face=arial><b>" +
                    "<img src=\"/SPINicon_r.gif\" align=middle> " +
                    "Null PeerID." +
                    " </b></font>");

            throw new RelayServletException();
        }

        // Requests addressed to our own peer are not relayed
        if (((LocalPeer) LocalPeerHolder.getInstance()).getPeerId().equalsIgnoreCase(peerID))
        {
            // The request names this peer, so nothing is written and no exception is thrown.
            return;
        }
        else
        {
            Log.dev("SpinServlet:doGet",
                         "Processing web forward request for " + peerID);

            // Relay all GET requests via connection
            PeerConnection conn = ConnectionPool.getInstance().getConnection(peerID);
            // A null connection means no connection was available for that peer, so a "not
            // available" page is sent instead.
            if (conn != null)
            {
                try
                {
                    // The original URI and query are kept, and RID is appended with the local peer
                    // id. For example, /p?PID=B&a=1 sent from peer A becomes /p?PID=B&a=1&RID=A.
                    HTTPResponse peerResponse = conn.Get(request.getRequestURI() + "?" +
                        request.getQueryString() + "&RID=" + ((LocalPeer) LocalPeerHolder.getInstance()).getPeerId());

                    processForwardResponse(peerResponse, response, peerID);
                }
                catch (Throwable e)
                {
                    Log.err("SpinServlet:Get", e.toString() + " : " + request.getRemoteAddr());
                    Log.err("SpinServlet:Get", "request URL= " + request.getRequestURI() + "?" + request.getQueryString());
                    Log.err("SpinServlet:Get", "Relaying connection to " + conn.getSocket().getInetAddress() + ":" + conn.getSocket().getPort());
                    // Any failure disconnects the connection, including one that happens while the
                    // reply is being streamed back. The finally block still releases it.
                    conn.disconnect();
                }
                finally
                {
                    if (conn != null)
                    {
                        // Release runs on success and on failure, so each connection taken from
                        // the pool is released once.
                        conn.release();
                    }
                }
            }
            else
            {
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("text/html");
                response.flushBuffer();
                response.getWriter().println(
                        "<font face=arial><b><img src=\"/SPINicon_r.gif\" align=middle> Attempted forward connection:  Peer is not available - Please try again later. </b></font>");
                response.flushBuffer();
            }
        }

        // Reached after a relay, a failed relay or the unavailable page.
        System.out.println("Relaying - Throwing Exception " + request.getRequestURI() + request.getQueryString());
        throw new RelayServletException();
    }

    /**
     * Works like doGet, but it also forwards every request header and the request body. When PID
     * names the local peer it returns without writing anything.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String peerID = request.getParameter("PID");
        if (peerID == null)
        {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");
            response.flushBuffer();
            response.getWriter().println(
                    "<font face=arial><b>"
                    + "<img src=\"/SPINicon_r.gif\" align=middle> Null PeerID."
                    + " </b></font>");

            throw new RelayServletException();
        }

        if (!((LocalPeer) LocalPeerHolder.getInstance()).getPeerId().equalsIgnoreCase(peerID))
        {
            PeerConnection conn = ConnectionPool.getInstance().
                                                      getConnection(peerID);
            if (conn != null)
            {
                try
                {
                    // The stream is sized to the request's Content-Length. It is handed to Post
                    // first and filled afterwards by the copy below.
                    HttpOutputStream out = new HttpOutputStream(request.getContentLength());

                    // get all the headers
                    Enumeration headerNames = request.getHeaderNames();
                    ArrayList headers = new ArrayList();
                    // add headers here to go to the server
                    while (headerNames.hasMoreElements())
                    {
                        String name = (String) (headerNames.nextElement());
                        // Each incoming header name is paired with its first value and sent on to
                        // the peer.
                        headers.add(new NVPair(name, request.getHeader(name)));
                    }

                    // Post gets the output stream before any body bytes are written. The body copy
                    // therefore has to follow this call and come before the response is read.
                    HTTPResponse peerResponse = conn.Post(request.getRequestURI() + "?" +
                                                             request.getQueryString() + "&RID=" + ((LocalPeer) LocalPeerHolder.getInstance()).getPeerId(), out,
                                                             (NVPair[])headers.
                                                              toArray(new
                            NVPair[headers.
                            size()]));

                    // write the content
                    ForwardingInputStream relayInStream = new ForwardingInputStream(request.getInputStream(),
                        null);
                    try
                    {
                        // Copies exactly Content-Length bytes from the client into the peer
                        // request. The peer id goes with the output side here, while in
                        // processForwardResponse it goes with the input side.
                        StreamUtilities.copy(relayInStream, new ForwardingOutputStream(out, peerID), request.getContentLength());
                    }
                    finally
                    {
                        // The client input stream is closed even if the copy fails.
                        relayInStream.close();
                    }

                    // The peer's reply is read only after the whole request body has been written.
                    processForwardResponse(peerResponse, response, peerID);
                }
                catch (Throwable e)
                {
                    Log.err("SpinServlet:Get", e.toString() + " : " + request.getRemoteAddr());
                    Log.err("SpinServlet:Get", "request URL= " + request.getRequestURI() + "?" +
                            request.getQueryString());
                    Log.err("SpinServlet:Get", "Relaying connection to " + conn.getSocket().getInetAddress() +
                             ":" + conn.getSocket().getPort());
                    conn.disconnect();
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.release();
                    }
                }

            }
            else
            {
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("text/html");
                response.flushBuffer();
                response.getWriter().println("<font face=arial><b>"
                        + "<img src=\"/SPINicon_r.gif\" align=middle> "
                        + "Peer is not available - Please try again later."
                        + " </b></font>");
            }

            Log.dev("SpinServlet",
                         "Relaying - Throwing Exception " + request.getRequestURI() + request.getQueryString());
            // Every POST for a non-local peer ends here, whether it was relayed or the unavailable
            // page was sent.
            throw new RelayServletException();
        }
    }

    /**
     * Copies every header name from the peer reply onto the servlet response and flushes. It then
     * streams the reply body through a ForwardingInputStream tagged with the peer id. Headers must
     * be set before the flush, because the flush commits them.
     */
    private void processForwardResponse(HTTPResponse peerResponse,
                                        HttpServletResponse response, String peerID) throws ModuleException,
        IOException
    {
        // get the headers
        java.util.Enumeration h = peerResponse.listHeaders();
        while (h.hasMoreElements())
        {
            String s = (String) (h.nextElement());
            // setHeader stores one value per name, the one that getHeader returns for it.
            response.setHeader(s, peerResponse.getHeader(s));
        }

        // flush the headers
        response.flushBuffer();

        // get the content
        ForwardingInputStream relayInStream = new ForwardingInputStream(peerResponse.getInputStream(),
            peerID);
        try
        {
            ForwardingOutputStream out = new ForwardingOutputStream(response.getOutputStream(),
                null);
            String slen = peerResponse.getHeader(CONTENT_LENGTH);
            // When the peer sent Content-length, exactly that many bytes are copied. Otherwise -1L
            // is passed as the length.
            if (slen != null)
            {
                StreamUtilities.copy(relayInStream, out, peerResponse.getHeaderAsInt(CONTENT_LENGTH));
            }
            else
            {
                StreamUtilities.copy(relayInStream, out, -1L);
            }
        }
        finally
        {
            // Only the peer input stream is closed here. The servlet output stream is left open.
            relayInStream.close();
        }
    }


    /**
     * Uses the current request URI as the path.
     */
    protected String createURL(HttpServletRequest request, String queryString)
    {
        return createURL(request, request.getRequestURI(), queryString);
    }

    protected String createURL(HttpServletRequest request, String uri,
                               String queryString)
    {
        StringBuffer strurl = new StringBuffer();

        String rid = request.getParameter("RID");
        if (rid != null)
        {
            LocalPeer peer = PeerRegistry.getInstance().findLocalPeer(rid);
            if (peer != null)
            {
                strurl.append("https://").append(peer.getHost()).append(
                        ":").append(peer.getPort()).append(uri);
            }
        }

        strurl.append("?").append(queryString);
        // This is a plain substring test, so any occurrence of "PID=" in the query, even inside
        // another name, suppresses the appended local PID.
        if (queryString.indexOf("PID=") == -1)
        {
            strurl.append(
                    "&PID=" +
                    ((LocalPeer) LocalPeerHolder.getInstance()).getPeerId());
        }
        return strurl.toString();
    }

    /**
     * Builds uri?PID=<local peer id>, so a form posted back is addressed to this peer.
     */
    protected String createFormAction(String uri)
    {
        StringBuffer strurl = new StringBuffer(uri);
        strurl.append("?")
                .append("PID=")
                .append(((LocalPeer) LocalPeerHolder.getInstance()).getPeerId());
        return strurl.toString();
    }
}
