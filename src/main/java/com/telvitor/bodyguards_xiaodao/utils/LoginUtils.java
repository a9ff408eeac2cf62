package com.telvitor.bodyguards_xiaodao.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.bodyguards_xiaodao.entity.User;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录及本地用户信息的保存
 */
public class LoginUtils {
	private static final String PREFS_NAME = "user_info";

	public interface OnLoginListener {
		/** 登录成功，参数为服务器返回内容 */
		void onSuccess(String result);

		/** 网络错误 */
		void onNetError(VolleyError volleyError);

		/** 登录失败，参数为服务器提示 */
		void onFailed(String result);
	}

	/**
	 * 读取保存的用户，未登录时 user_id 为 0；字符串字段（含 isShake、isBat）不为 null
	 */
	public static User getUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		User user = new User();
		user.setUser_id(sp.getInt("user_id", 0));
		user.setMobile(sp.getString("mobile", ""));
		user.setPassword(sp.getString("password", ""));
		user.setSign_key(sp.getString("sign_key", ""));
		user.setBle_mac(sp.getString("ble_mac", ""));
		user.setIsShake(sp.getString("isShake", ""));
		user.setIsBat(sp.getString("isBat", ""));
		user.setFramenum(sp.getString("framenum", ""));
		user.setDealer(sp.getString("dealer", ""));
		user.setBuy_date(sp.getString("buy_date", ""));
		user.setBuy_area(sp.getString("buy_area", ""));
		user.setBuy_address(sp.getString("buy_address", ""));
		user.setTel_no(sp.getString("tel_no", ""));
		return user;
	}

	/**
	 * 保存用户信息（覆盖原有信息）
	 */
	public static void setUser(Context context, User user) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear()
				.putInt("user_id", user.getUser_id())
				.putString("mobile", user.getMobile())
				.putString("password", user.getPassword())
				.putString("sign_key", user.getSign_key())
				.putString("ble_mac", user.getBle_mac())
				.putString("isShake", user.getIsShake())
				.putString("isBat", user.getIsBat())
				.putString("framenum", user.getFramenum())
				.putString("dealer", user.getDealer())
				.putString("buy_date", user.getBuy_date())
				.putString("buy_area", user.getBuy_area())
				.putString("buy_address", user.getBuy_address())
				.putString("tel_no", user.getTel_no())
				.commit();
	}

	/**
	 * 清除保存的用户信息（退出登录）
	 */
	public static void clearUserInfo(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * 登录，成功后保存用户信息（保留原来的震动、电池开关）再回调
	 */
	public static void login(final VolleyUtils volleyUtils, final String phone, final String password,
			final OnLoginListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("product_key", "YOUR_PRODUCT_KEY");
		map.put("mobile", phone);
		map.put("member_pass", password);
		volleyUtils.postShowProgress(new Object(), "https://api.example/index.php?g=Api&m=User&a=Login&",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.getInt("status") != 0) {
								listener.onFailed(jsonObject.getString("message"));
								return;
							}
							JSONObject data = jsonObject.getJSONObject("data");
							User savedUser = getUser(volleyUtils.getContext());
							User user = new User();
							user.setUser_id(data.getInt("user_id"));
							user.setMobile(data.optString("mobile", phone));
							user.setPassword(password);
							user.setSign_key(data.optString("sign_key"));
							user.setBle_mac(data.optString("ble_mac"));
							user.setIsShake(savedUser.getIsShake());
							user.setIsBat(savedUser.getIsBat());
							user.setFramenum(data.optString("framenum"));
							user.setDealer(data.optString("dealer"));
							user.setBuy_date(data.optString("buy_date"));
							user.setBuy_area(data.optString("buy_area"));
							user.setBuy_address(data.optString("buy_address"));
							user.setTel_no(data.optString("tel_no"));
							setUser(volleyUtils.getContext(), user);
						} catch (JSONException e) {
							listener.onNetError(new ParseError(e));
							return;
						}
						listener.onSuccess(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						listener.onNetError(volleyError);
					}
				}, map);
	}
}
