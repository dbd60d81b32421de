// Stand-in for the peer platform's mail sender (com.outhink.spin.api.common.SmtpMail): sends over SMTP
// with javax.mail to the settings smtp.host and smtp.port.
package com.outhink.spin.api.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmtpMail {
	private List to = new ArrayList();

	private String from;

	private String subject;

	private String bodyText;

	private String bodyHTML;

	private Exception sendMailException;

	public void addToAddress(String address) {
		to.add(address);
	}

	public void setFromAddress(String address) {
		from = address;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBodyText(String text) {
		bodyText = text;
	}

	public void setBodyHTML(String html) {
		bodyHTML = html;
	}

	/**
	 * Sends the message; text and HTML bodies together go as multipart/alternative.
	 * Returns false on failure and keeps the exception for getSendMailException; logs it when logErrors.
	 */
	public boolean sendMail(boolean logErrors) {
		sendMailException = null;
		try {
			TDProperties props = TDProperties.getInstance();
			Properties session = new Properties();
			session.setProperty("mail.smtp.host", props.getProperty("smtp.host"));
			session.setProperty("mail.smtp.port", props.getProperty("smtp.port"));
			MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(session));
			message.setFrom(new InternetAddress(from));
			for (Iterator i = to.iterator(); i.hasNext();)
				message.addRecipient(Message.RecipientType.TO, new InternetAddress((String) i.next()));
			message.setSubject(subject, "UTF-8");
			if (bodyHTML == null) {
				message.setText(bodyText, "UTF-8");
			} else if (bodyText == null) {
				message.setContent(bodyHTML, "text/html; charset=UTF-8");
			} else {
				MimeMultipart alternative = new MimeMultipart("alternative");
				MimeBodyPart text = new MimeBodyPart();
				text.setText(bodyText, "UTF-8");
				alternative.addBodyPart(text);
				MimeBodyPart html = new MimeBodyPart();
				html.setContent(bodyHTML, "text/html; charset=UTF-8");
				alternative.addBodyPart(html);
				message.setContent(alternative);
			}
			Transport.send(message);
			return true;
		} catch (Exception e) {
			sendMailException = e;
			if (logErrors)
				Log.err("SmtpMail:sendMail", e);
			return false;
		}
	}

	public Exception getSendMailException() {
		return sendMailException;
	}
}
