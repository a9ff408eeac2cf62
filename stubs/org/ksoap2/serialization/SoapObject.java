/*
 * 代替品（stand-in）：ksoap2 的 SoapObject，一次 SOAP 调用的方法名、命名空间和参数（按加入顺序）。
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
	final String namespace;
	final String name;
	final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		// Repeated names overwrite here; ksoap2 keeps both.
		properties.put(name, value);
		return this;
	}
}
