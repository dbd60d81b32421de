// Stand-in for the publishing uploader library (com.outhink.uploader): the identifier of a contribution at the
// provider (its directory and the last part of its addresses): letters, digits, '.', '-' and '_' only.
package com.outhink.uploader;

import java.net.URLEncoder;

import org.w3c.dom.Element;

public class ContributionIdentifier {

	String identifier;

	public ContributionIdentifier(String text) throws InvalidContributionIdentifierException {
		identifier = text.replaceAll("[^A-Za-z0-9._-]", "");
		if (identifier.length() == 0) throw new InvalidContributionIdentifierException("No letters or digits for an identifier in \"" + text + "\"");
	}

	/**
	 * Asks the provider whether the identifier is free (reply success="true"). When it is taken, makeUnique
	 * appends _1, _2, ... until the provider accepts one; otherwise it is an error.
	 */
	public void checkDuplicateIdentifier(UploadProvider provider, boolean makeUnique) throws Exception {
		String base = identifier;
		for (int n = 1; ; n++) {
			Element reply = HttpUpload.post(provider.checkIdentifierURL, "identifier=" + URLEncoder.encode(identifier, "UTF-8"));
			if ("true".equals(reply.getAttribute("success"))) return;
			if (!makeUnique) throw new InvalidContributionIdentifierException("The identifier " + identifier + " is already in use");
			identifier = base + "_" + n;
		}
	}

	public String toString() {
		return identifier;
	}
}
