/*
 * 代替品（stand-in）：ksoap2 的 SoapSerializationEnvelope。把 SoapObject 写成 SOAP 1.1 请求，
 * 从应答中取出第一个返回值；应答是 Fault 时抛出异常。
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** 是否 .Net 的 WebService（此处只记下，不改变格式） */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() {
		// Gives the first result element's text as a String, while ksoap2 gives a SoapPrimitive or
		// SoapObject.
		return bodyIn;
	}

	/** 请求的 XML */
	public byte[] toXml() {
		SoapObject so = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		sb.append("<n0:").append(so.name).append(" xmlns:n0=\"").append(escape(so.namespace)).append("\">");
		for (Map.Entry<String, Object> e : so.properties.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue())))
					.append("</").append(e.getKey()).append('>');
		}
		sb.append("</n0:").append(so.name).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** 解析应答：bodyIn 为返回元素的第一个子元素的文本 */
	public void parse(byte[] xml) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("不是SOAP应答", e);
		}
		Element response = body == null ? null : firstChild(body);
		if (response == null) {
			throw new IOException("SOAP应答为空");
		}
		// A fault throws IOException here, during HttpTransportSE.call; ksoap2 stores it and
		// throws SoapFault from getResponse instead.
		if ("Fault".equals(response.getLocalName())) {
			Node fs = response.getElementsByTagName("faultstring").item(0);
			throw new IOException("SOAP Fault: " + (fs == null ? "" : fs.getTextContent()));
		}
		Element value = firstChild(response);
		bodyIn = value == null ? null : value.getTextContent();
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
