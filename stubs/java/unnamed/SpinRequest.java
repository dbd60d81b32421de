// Stand-in for the peer platform's peer messaging (unnamed.SpinRequest): a message as it travels over HTTP, its
// headers as HTTP headers; one that came in as a request from a peer, or an answer to send back.
package unnamed;

import HTTPClient.NVPair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class SpinRequest extends SpinMessage {
	public SpinRequest(HttpServletRequest request) throws IOException {
		super(request.getRemoteAddr(), headers(request), request.getInputStream(), request.getContentLength(), request.getContentType());
	}

	SpinRequest(NVPair[] headers, InputStream body, long bodyLength, String contentType) {
		super(null, headers, body, bodyLength, contentType);
	}

	private static NVPair[] headers(HttpServletRequest request) {
		ArrayList headers = new ArrayList();
		for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			headers.add(new NVPair(name, request.getHeader(name)));
		}
		return (NVPair[]) headers.toArray(new NVPair[headers.size()]);
	}

	public NVPair[] getHeaders() {
		return headers;
	}
}
