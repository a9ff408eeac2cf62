// 替身：地图厂商定位服务的回调接口（原为厂商的SDK）。
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
