/*
 * 代替品（stand-in）：kobjects 的 Base64，交给 JDK 的 java.util.Base64。
 */
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
