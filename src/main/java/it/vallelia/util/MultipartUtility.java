/*
 * Builds a multipart/form-data POST body straight onto an HttpURLConnection's output stream. The
 * constructor opens the connection and its stream, so it must come first. addFormField and
 * addFilePart then each write one part, in call order. execute writes the closing boundary. Text
 * goes through the PrintWriter in the given charset, while file bytes go to the raw stream
 * underneath it.
 */
package it.vallelia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * An HTTP POST in multipart/form-data. The parts are written as they are added; execute() ends
 * the body and hands back the open connection, which the caller reads and disconnects.
 */
public class MultipartUtility {
	private static final String LINE_FEED = "\r\n";
	private final String boundary;
	private final HttpURLConnection httpConn;
	private final OutputStream outputStream;
	private final PrintWriter writer;

	public MultipartUtility(String requestUrl, String charset) throws IOException {
		// The boundary is four dashes followed by the current time in milliseconds, so each part's
		// delimiter line reads six dashes and then those digits.
		boundary = "----" + System.currentTimeMillis();
		httpConn = (HttpURLConnection) new URL(requestUrl).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Getting the output stream connects the request, and request properties can no longer be
		// set after that, so every setting stays above this line.
		outputStream = httpConn.getOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--").append(boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, InputStream in, String fileName) throws IOException {
		writer.append("--").append(boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
				.append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
		writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
		writer.append(LINE_FEED);
		// The header is flushed before the raw bytes are copied, because the writer buffers its
		// text and would otherwise put it after the file content.
		writer.flush();
		IOUtils.copy(in, outputStream);
		// The caller's stream is closed here, so the caller must not read from it afterwards.
		in.close();
		outputStream.flush();
		writer.append(LINE_FEED);
		writer.flush();
	}

	public HttpURLConnection execute() throws IOException {
		// The final boundary carries two trailing dashes to end the body. Closing the writer also
		// closes the connection's output stream, so no part can be added after this call.
		writer.append("--").append(boundary).append("--").append(LINE_FEED);
		writer.close();
		return httpConn;
	}
}
