package com.fennoria.lib.ucatalog.common.utils;

import java.util.Collection;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;

/**
 * Sends plain-text mail over SMTP. The mail session takes every application setting whose name
 * starts with "mail." (mail.smtp.host, mail.smtp.port, mail.smtp.auth, mail.from, ...); with
 * mail.smtp.auth set, it logs in as mail.smtp.user with mail.smtp.password.
 */
public class MailSender {

	private static final String SETTINGS_PREFIX = "mail.";

	/**
	 * @param from the sender address; null takes mail.from (else the local address)
	 */
	public static void sendEmail(Collection<String> recipients, String subject, String body, String from) throws MessagingException {
		Properties mailProperties = new Properties();
		for (String name : ApplicationProperties.getSystemProperties().stringPropertyNames()) {
			if (name.startsWith(SETTINGS_PREFIX)) {
				mailProperties.put(name, ApplicationProperties.getSystemProperty(name));
			}
		}

		Authenticator authenticator = null;
		if (Boolean.parseBoolean(mailProperties.getProperty("mail.smtp.auth"))) {
			final String user = mailProperties.getProperty("mail.smtp.user");
			final String password = mailProperties.getProperty("mail.smtp.password");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		Session session = Session.getInstance(mailProperties, authenticator);

		MimeMessage message = new MimeMessage(session);
		if (from != null) {
			message.setFrom(new InternetAddress(from));
		} else {
			message.setFrom();
		}
		for (String recipient : recipients) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		Transport.send(message);
	}
}
