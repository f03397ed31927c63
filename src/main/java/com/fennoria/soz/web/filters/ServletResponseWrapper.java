package com.fennoria.soz.web.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures the page written downstream of IscUIWebFilter instead of sending it, so the filter can
 * put its content in before writing the page itself. toString gives the captured text.
 */
public class ServletResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintWriter writer;

	public ServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	// Only file downloads write to the stream (pages go through the writer); IscUIWebFilter sends
	// nothing for them, so the stream is the real response's.
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return getResponse().getOutputStream();
	}

	@Override
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
		}
		return writer;
	}

	// The captured page is not sent, so neither its length nor a flush reaches the real response.
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void resetBuffer() {
		if (writer != null) {
			writer.flush();
		}
		buffer.reset();
	}

	@Override
	public void reset() {
		super.reset();
		if (writer != null) {
			writer.flush();
		}
		buffer.reset();
	}

	@Override
	public String toString() {
		if (writer != null) {
			writer.flush();
		}
		try {
			return buffer.toString(getCharacterEncoding());
		} catch (UnsupportedEncodingException exc) {
			return buffer.toString();
		}
	}
}
