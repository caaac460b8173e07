package com.seldatix.dbwatcher.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends an HTML mail through an SMTP server. Other mail.smtp settings, such as mail.smtp.port,
 * come from the system properties.
 */
public class MailSender {
	/**
	 * @param to comma-separated addresses
	 */
	public static void send(String from, String to, String smtpHost, String subject, String body)
			throws AddressException, MessagingException {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put("mail.smtp.host", smtpHost);

		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setContent(body, "text/html; charset=UTF-8");
		Transport.send(message);
	}
}
