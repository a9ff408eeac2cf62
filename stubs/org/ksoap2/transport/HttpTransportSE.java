/*
 * 代替品（stand-in）：ksoap2 的 HttpTransportSE。用 HttpURLConnection 以 SOAP 1.1 POST 到给定地址
 * （因此 JVM 的 http.proxyHost / http.proxyPort 设置同样适用）。
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.toXml();
		// No connect or read timeout is set here, unlike ksoap2's transport, which applies a
		// default timeout.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is == null) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, len);
			}
			is.close();
			envelope.parse(baos.toByteArray());
		} finally {
			conn.disconnect();
		}
	}
}
