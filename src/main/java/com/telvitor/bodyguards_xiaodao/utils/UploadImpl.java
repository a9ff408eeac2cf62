/*
 * Provides two upload paths. upload reads a local file fully into memory, Base64-encodes it and
 * sends it through a SOAP call in connectWebService; it returns true only if the call and the
 * response read both succeed. uploadBreakdowns builds a signed form POST of a fault report and
 * sends it through a fresh VolleyUtils with a progress dialog. It reports the outcome
 * asynchronously through exactly one OnUploadListener callback.
 */
package com.telvitor.bodyguards_xiaodao.utils;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.Breakdown;
import com.telvitor.bodyguards_xiaodao.entity.User;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UploadImpl {

	private final String TAG = UploadImpl.class.getSimpleName();

	public boolean upload(String srcUrl, String fileName) {
		try {
			// 文件转为字节流
			FileInputStream fis = new FileInputStream(srcUrl);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 only at end of stream, so the loop copies every chunk, including a
			// final partial one.
			while ((len = fis.read(buffer)) >= 0) {
				baos.write(buffer, 0, len);
			}

			// 字节流转为base64字符串
			String uploadBuffer = new String(Base64.encode(baos.toByteArray()));
			String methodName = "uploadImage";

			Log.i(TAG, "upload() - 上传之前的大小" + baos.size());
			// 连接使用webservice上传数据
			boolean uploaded = connectWebService(methodName, fileName, uploadBuffer);

			fis.close();
			return uploaded;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 连接使用webservice上传数据
	 * 
	 * @param methodName
	 *            上传的方法名
	 * @param fileName
	 *            文件名
	 * @param uploadBuffer
	 *            图片的base64字符串
	 * @return 上传成功时为 true
	 */
	private boolean connectWebService(String methodName, String fileName,
			String uploadBuffer) {
		// 命名空间，同时用作soapAction
		String targetNameSpace = "http://203.0.113.10:9080/";

		// The parameters are positional: arg0 carries the file name and arg1 the Base64 content.
		SoapObject soapObject = new SoapObject(targetNameSpace, methodName);
		// 设置所需参数，一个参数一个addProperty()方法
		soapObject.addProperty("arg0", fileName);
		soapObject.addProperty("arg1", uploadBuffer);

		// 实例化SoapSerializationEnvelope，传入WebService的SOAP协议的版本号
		SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// 设置是否调用的是.Net开发的WebService
		soapSerializationEnvelope.dotNet = false;
		// 将SoapObject对象设置为SoapSerializationEnvelope对象的传出SOAP消息
		soapSerializationEnvelope.setOutputSoapObject(soapObject);

		String wsdlUrl = "http://203.0.113.10:9080/testWebService/GreetingService";
		HttpTransportSE httpTransport = new HttpTransportSE(wsdlUrl);

		// 调用WebService，失败时打印异常信息
		try {
			// The namespace also serves as the SOAP action. A null response makes toString throw,
			// which lands in the catch and returns false.
			httpTransport.call(targetNameSpace, soapSerializationEnvelope);
			Object result = soapSerializationEnvelope.getResponse();
			Log.i(TAG, "connectWebService() - " + result.toString());
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * 上传故障信息到服务器
	 * 
	 * @param act
	 * @param breakdown
	 * @param listener
	 */
	public void uploadBreakdowns(Activity act, Breakdown breakdown,
			final OnUploadListener listener) {
		Log.e(TAG, "uploadBreakdowns()");
		// A new instance is created per call because close() in the callbacks stops and discards
		// its queue.
		final VolleyUtils volleyUtils = new VolleyUtils(act,
				act.getString(R.string.submitting));

		User user = LoginUtils.getUser(act);
		// This fresh object is the request tag, so only this request matches it.
		Object tag = new Object();
		final String url = "http://api.example/index.php?"
				+ "g=Api&m=User&a=Breakdowns&";

		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("user_id", String.valueOf(user.getUser_id()));
		paramsMap.put("product_key", "YOUR_PRODUCT_KEY");
		paramsMap.put("framenum", user.getFramenum());
		paramsMap.put("mobile", breakdown.getMobile());
		paramsMap.put("content", breakdown.getContent());
		paramsMap.put("cause", String.valueOf(breakdown.getCause()));
		paramsMap.put("mac", breakdown.getMac());
		paramsMap.put("lat", String.valueOf(breakdown.getLat()));
		paramsMap.put("lon", String.valueOf(breakdown.getLon()));
		paramsMap.put("location", breakdown.getLocation());
		paramsMap.put("record_date", DateUtil.getCurrentDate());
		// The signature is the upper-cased MD5 of the fixed salt followed by the user's sign_key.
		String sign = MD5Util.GetMD5Code("YOUR_SIGN_SALT" + user.getSign_key());
		sign = StringUtil.toUpperCase(sign);

		paramsMap.put("sign", sign);

		// Images are attached only when cause is 0, under keys image1, image2 and so on in list
		// order.
		if (breakdown.getCause() == 0) {
			List<String> images = breakdown.getImages();
			for (int i = 0; i < images.size(); i++) {
				paramsMap.put("image" + (i + 1), images.get(i));
				Log.e(TAG, "第" + (i + 1) + "图片");
			}
		}

		volleyUtils.postShowProgress(tag, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Closing first removes the dialog and queue whichever branch follows.
				volleyUtils.close();
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Status 0 means success; any other value is passed with the server's message.
					// A missing key throws JSONException and is reported as onNetError.
					int status = jsonObject.getInt("status");
					if (status == 0) {// 成功
						if (listener != null) {
							listener.onUploadSuccess();
						}
					} else {
						if (listener != null) {
							String message = jsonObject.getString("message");
							listener.onUploadFailed(status, message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onNetError(e.toString());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				volleyUtils.close();
				if (listener != null) {
					listener.onNetError(volleyError.toString());
				}
			}
		}, paramsMap);
	}

	/**
	 * Each callback is optional on the caller's side, because every call site checks the listener
	 * for null first.
	 */
	public interface OnUploadListener {
		/**
		 * 上传成功
		 */
		void onUploadSuccess();

		/**
		 * 上传失败
		 */
		void onUploadFailed(int status, String failed);

		/**
		 * 网络连接失败
		 */
		void onNetError(String failed);
	}
}
