// Stand-in for the peer platform's peer messaging (unnamed.SpinMessage): a message between peers: headers, then on
// the wire a header block describing the body ("Content-Type" and "Content-Length" lines and an empty line), then
// the body. The connection of a message is the pooled one to the peer that sent it (header PID).
package unnamed;

import HTTPClient.NVPair;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class SpinMessage {
	private static final AtomicInteger lastId = new AtomicInteger();

	private int id = lastId.incrementAndGet();
	private String remoteAddress;
	NVPair[] headers;
	private InputStream body;
	private long bodyLength;
	private String contentType;
	private byte[] headerBytes = new byte[0];

	SpinMessage(String remoteAddress, NVPair[] headers, InputStream body, long bodyLength, String contentType) {
		this.remoteAddress = remoteAddress;
		this.headers = headers;
		this.body = body;
		this.bodyLength = bodyLength;
		this.contentType = contentType;
	}

	public int getId() {
		return id;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	String getHeader(String name) {
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getName().equalsIgnoreCase(name)) {
				return headers[i].getValue();
			}
		}
		return null;
	}

	public PeerConnection getConnection() {
		return ConnectionPool.getInstance().getConnection(getHeader("PID"));
	}

	// Builds the header block.
	public void prepare() throws IOException {
		headerBytes = ("Content-Type: " + contentType + "\r\nContent-Length: " + bodyLength + "\r\n\r\n").getBytes("ISO-8859-1");
	}

	public long getContentLength() {
		return headerBytes.length + bodyLength;
	}

	public int getHeaderLength() {
		return headerBytes.length;
	}

	public byte[] getHeaderBytes() {
		return headerBytes;
	}

	public long getBodyLength() {
		return bodyLength;
	}

	public InputStream getBody() {
		return body;
	}

	// The message is sent: its body is closed.
	public void finish() throws IOException {
		body.close();
	}
}
