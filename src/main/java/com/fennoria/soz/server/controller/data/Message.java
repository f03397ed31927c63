/*
 * Serializable text message with a short type code; the empty and text-only constructors leave the
 * type at its default of 10, while the two-argument constructor sets both.
 */
package com.fennoria.soz.server.controller.data;

import java.io.Serializable;

public class Message implements Serializable {

	private short messageType = 10;
	private String messageText;

	public Message() {
	}

	public Message(String messageText) {
		this.messageText = messageText;
	}

	public Message(short messageType, String messageText) {
		this.messageType = messageType;
		this.messageText = messageText;
	}

	public short getMessageType() {
		return messageType;
	}

	public void setMessageType(short messageType) {
		this.messageType = messageType;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
}
