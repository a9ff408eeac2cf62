/*
 * 代替品（stand-in）：SOAP 客户端库 ksoap2 的 SoapEnvelope，只含 UploadImpl 用到的部分。
 * 本项目自己写的实现，只支持 SOAP 1.1。
 */
package org.ksoap2;

public class SoapEnvelope {
	/** SOAP 1.1 */
	public static final int VER11 = 110;
	/** SOAP 1.1 信封的命名空间 */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	/** 发出的请求体 */
	public Object bodyOut;
	/** 收到的结果 */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
