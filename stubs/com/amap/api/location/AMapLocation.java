// 替身：地图厂商定位服务的定位结果（原为厂商的SDK）。位置来自平台LocationManager，地址来自Geocoder。
package com.amap.api.location;

import android.location.Location;

/**
 * 一次定位的结果：坐标、地址和错误码（0为成功）
 */
public class AMapLocation extends Location {
	private final String address;
	private final AMapException error;

	public AMapLocation(Location location, String address, int errorCode) {
		super(location);
		this.address = address;
		this.error = new AMapException(errorCode);
	}

	public String getAddress() {
		return address;
	}

	public AMapException getAMapException() {
		return error;
	}

	public static class AMapException {
		private final int errorCode;

		AMapException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}
}
