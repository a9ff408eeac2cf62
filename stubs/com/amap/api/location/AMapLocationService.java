// 替身：地图厂商的定位服务（原为厂商的SDK及其服务器）。这里用平台的LocationManager定位，用Geocoder取地址。
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * 单次定位：启用的定位源中第一个结果有效，超时或没有定位源则失败
 */
public class AMapLocationService {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NO_FIX = 1;
	public static final int ERROR_NO_ADDRESS = 2;
	private static final long TIMEOUT = 30000;

	private static Geocoder geocoder;

	public static synchronized Geocoder getGeocoder(Context context) {
		if (geocoder == null) {
			geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
		}
		return geocoder;
	}

	/**
	 * 请求一次定位，结果在主线程回调listener.onLocationChanged(AMapLocation)
	 */
	public static void requestLocation(Context context, final AMapLocationListener listener) {
		final Geocoder coder = getGeocoder(context);
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final Handler handler = new Handler(Looper.getMainLooper());
		final LocationListener[] platform = new LocationListener[1];
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				manager.removeUpdates(platform[0]);
				listener.onLocationChanged(new AMapLocation(new Location(""), "", ERROR_NO_FIX));
			}
		};
		platform[0] = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				handler.removeCallbacks(timeout);
				manager.removeUpdates(this);
				// 取地址可能要联网，放到后台线程
				new Thread() {
					@Override
					public void run() {
						final AMapLocation result = geocode(coder, location);
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onLocationChanged(result);
							}
						});
					}
				}.start();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		List<String> providers = manager.getProviders(true);
		for (String provider : providers) {
			manager.requestLocationUpdates(provider, 0, 0, platform[0], Looper.getMainLooper());
		}
		handler.postDelayed(timeout, providers.isEmpty() ? 0 : TIMEOUT);
	}

	private static AMapLocation geocode(Geocoder coder, Location location) {
		try {
			List<Address> addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				StringBuilder text = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					text.append(address.getAddressLine(i));
				}
				return new AMapLocation(location, text.toString(), ERROR_NONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new AMapLocation(location, "", ERROR_NO_ADDRESS);
	}
}
