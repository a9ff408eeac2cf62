/*
 * Lets a user bind a new phone number. The captcha link requests a code for the number typed in.
 * The submit button checks all four fields, then posts the new number, the new password, the
 * captcha, the user ID and the old password taken from the launching intent. Network callbacks
 * report back through codes sent to mHandler, which shows toasts, starts the 30-second captcha
 * countdown, or logs in with the new number and opens MainActivity.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.utils.CheckNumber;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新手机号绑定界面
 * 
 */
public class NewBindActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = NewBindActivity.class.getSimpleName();
	/** 手机号 */
	private EditText mEdtPhone;
	/** 密码 */
	private EditText mEdtPassword;
	/** 再次输入密码 */
	private EditText mEdtPasswordAgain;
	/** 验证码 */
	private EditText mEdtCaptcha;

	/** 获取验证码的按钮 */
	private TextView mTxtGetCaptcha;

	/** 用户ID */
	private int mUserId;

	/** Volley请求工具类 */
	private VolleyUtils mVolleyUtils = null;
	/** 绑定时原来的手机号的密码 */
	private String mOldPassword = null;

	/** 处理消息 */
	private Handler mHandler = new Handler() {
		// Message codes are 1 when binding succeeded (phone and password in the data Bundle), 0
		// for a network or parse failure, -1 for a server message in msg.obj, and 2 when the
		// captcha was sent.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 请求成功
			case 1:
				showToast(R.string.bind_phone_success);
				// The same VolleyUtils is reused for the login, so its progress text is switched
				// from submitting to logging in first.
				mVolleyUtils.setMessage(getString(R.string.login_logining));
				Bundle data = msg.getData();
				String phone = data.getString("phone");
				String password = data.getString("password");
				LoginUtils.login(mVolleyUtils, phone, password, mOnLoginListener);
				break;
			// 出错
			case 0:
				// Cancels whatever is still registered under the tag of the latest submit before
				// showing the error.
				mVolleyUtils.cancel(tag);
				showToast(R.string.login_no_net);
				break;
			// 错误信息
			case -1:
				mVolleyUtils.cancel(tag);
				showToast((String) msg.obj);
				break;
			// 验证码请求成功
			case 2:
				Log.i(TAG, "验证码请求成功");
				// The link stays disabled until the countdown's onFinish re-enables it, so a
				// second captcha cannot be requested during the 30 seconds.
				mTxtGetCaptcha.setEnabled(false);
				mCountDownTimer.start();
				break;
			}
		}
	};

	/** 登录回调 */
	private final LoginUtils.OnLoginListener mOnLoginListener = new LoginUtils.OnLoginListener() {
		@Override
		public void onSuccess(String result) {
			// The login callback may arrive off the main thread, so the broadcast, the toast and
			// the activity switch are posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(
							new Intent("com.telvitor.bodyguards.utils.LoginUtils.ACTION_LOGIN_SUCCESS"));
					mVolleyUtils.cancel();
					showToast(R.string.login_success);
					Intent mainIntent = new Intent(mContext, MainActivity.class);
					startActivity(mainIntent);
					// Finishing removes this screen, so Back from MainActivity does not return to
					// the binding form.
					finish();
				}
			});
		}

		@Override
		public void onNetError(VolleyError error) {
			Log.e(TAG, "$mOnLoginListener.onNetError() - 新手机号绑定成功后登录异常：" + error.getMessage());
			// Goes through the handler so the toast is shown on the main thread.
			mHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onFailed(String message) {
			Log.e(TAG, "$mOnLoginListener.onFailed() - 新手机号绑定成功后登录失败：" + message);
			// Code -1 carries the server's failure text as msg.obj for the toast.
			mHandler.obtainMessage(-1, message).sendToTarget();
		}
	};

	/** 验证码倒计时 */
	private final CountDownTimer mCountDownTimer = new CountDownTimer(30000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the remaining time, for example 29500 ms shows 29 before the
			// re-get text.
			mTxtGetCaptcha.setText(millisUntilFinished / 1000 + getString(R.string.register_reget));
		}

		@Override
		public void onFinish() {
			mTxtGetCaptcha.setEnabled(true);
			mTxtGetCaptcha.setText(R.string.register_get_verification_code);
		}
	};

	/** Volley请求TAG */
	private Object tag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		// Falls back to 0 when the launching intent has no user_id extra, and that 0 is what
		// submit sends.
		mUserId = getIntent().getIntExtra("user_id", 0);
		// The old password is needed by submit, which sends it as member_pass.
		mOldPassword = getIntent().getStringExtra("password");
		Log.i(TAG, "user_id = " + mUserId);
		mVolleyUtils = new VolleyUtils(this, getString(R.string.submitting));
		initView();
	}

	/** 初始化组件 */
	private void initView() {
		((TextView) findViewById(R.id.text_head_title)).setText(R.string.bind_phone_title);

		Button back = (Button) findViewById(R.id.btn_head_back);
		back.setVisibility(View.VISIBLE);
		Button registerButton = (Button) findViewById(R.id.btn_register_register);
		registerButton.setText(R.string.submit);
		mTxtGetCaptcha = (TextView) findViewById(R.id.text_register_get_verification_code);
		mEdtPhone = (EditText) findViewById(R.id.edit_register_user);
		mEdtPassword = (EditText) findViewById(R.id.edit_register_password);
		mEdtPasswordAgain = (EditText) findViewById(R.id.edit_register_again_password);
		mEdtCaptcha = (EditText) findViewById(R.id.edit_register_verification_code);

		// All three clicks go to onClick, which tells them apart by view ID.
		back.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		mTxtGetCaptcha.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		String phone;
		switch (view.getId()) {
		// 获取验证码
		case R.id.text_register_get_verification_code:
			phone = mEdtPhone.getText().toString();
			// checkPhone already showed a toast when it returns false, so nothing else is done
			// here.
			if (checkPhone(phone)) {
				getCaptcha(phone);
			}
			break;
		// 提交表单
		case R.id.btn_register_register:
			phone = mEdtPhone.getText().toString();
			String password = mEdtPassword.getText().toString();
			String passwordAgain = mEdtPasswordAgain.getText().toString();
			String captcha = mEdtCaptcha.getText().toString();
			// checkInput stops at the first failing field and shows one toast for it.
			if (checkInput(phone, password, passwordAgain, captcha)) {
				submit(phone, password, captcha);
			}
			break;
		case R.id.btn_head_back:
			finish();
			break;
		}
	}

	/**
	 * 检查手机号是否可用
	 * 
	 * @param phone
	 *            手机号
	 * @return 输入手机号可用返回true，否则返回false
	 */
	private boolean checkPhone(String phone) {
		boolean can = false;
		// An empty field gets the hint toast and a badly formed number gets the format toast; only
		// a number that passes CheckNumber.isMobileNO returns true.
		if (phone == null || phone.length() == 0) {
			showToast(R.string.register_phone_hint);
		} else if (!CheckNumber.isMobileNO(phone)) {
			showToast(R.string.register_phone_format_error);
		} else {
			can = true;
		}
		return can;
	}

	/**
	 * 获取验证码
	 * 
	 * @param phone
	 *            手机号
	 */
	private void getCaptcha(String phone) {
		// The three %s slots are filled in order with the base URL, the product key and the phone
		// number.
		String format = "%sproduct_key=%s&mobile=%s&captcha_type=1";
		String url = String.format(format, "http://cloud-service.example/index.php?g=Api&m=User&a=Captcha&",
				"YOUR_PRODUCT_KEY", phone);
		mVolleyUtils.getNoProgress(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					// Status 0 means the captcha was sent; code 2 then disables the link and
					// starts the countdown.
					if (status == 0) {
						mHandler.obtainMessage(2).sendToTarget();
					} else {
						String tips = jsonObject.getString("message");
						// A failure with an empty message sends nothing, so the user sees no
						// toast.
						if (!TextUtils.isEmpty(tips)) {
							mHandler.obtainMessage(-1, tips).sendToTarget();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not JSON, or has no numeric status, is reported the same way
					// as a network error.
					mHandler.obtainMessage(0).sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * 提交新手机号到服务器
	 * 
	 * @param newPhone
	 *            新手机号
	 * @param newPassword
	 *            密码
	 * @param captcha
	 *            验证码
	 */
	private void submit(final String newPhone, final String newPassword, String captcha) {
		// Each submission gets a fresh tag, and the handler's cancel(tag) acts on the requests
		// registered under it.
		tag = new Object();
		String url = "https://cloud-service.example/index.php?g=Api&m=User&a=changemobile&";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("product_key", "YOUR_PRODUCT_KEY");
		params.put("user_id", String.valueOf(mUserId));
		params.put("member_pass", mOldPassword);
		params.put("newmobile", newPhone);
		params.put("newmember_pass", newPassword);
		params.put("newcaptcha", captcha);
		mVolleyUtils.postShowProgress(tag, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					if (status == 0) {
						Message msg = new Message();
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("phone", newPhone);
						data.putString("password", newPassword);
						msg.setData(data);
						// The login is sent with a one-second delay after the server reports
						// success, and the bundle hands the new phone and password to handler case
						// 1.
						mHandler.sendMessageDelayed(msg, 1000);
					} else {
						String message = jsonObject.getString("message");
						mHandler.obtainMessage(-1, message).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.obtainMessage(0).sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "submit() - error: " + error.getMessage());
				// A transport failure leads to the no-network toast.
				mHandler.obtainMessage(0).sendToTarget();
			}
		}, params);

	}

	/**
	 * 检查用户输入信息
	 * 
	 * @param phone
	 *            手机号
	 * @param password
	 *            密码
	 * @param passwordAgain
	 *            再次输入密码
	 * @param captcha
	 *            验证码
	 * @return 通过验证返回true，否则返回false
	 */
	private boolean checkInput(String phone, String password, String passwordAgain, String captcha) {
		// Checks run in order and the first failure wins; for example, mismatched passwords with
		// an empty captcha show only the mismatch toast.
		boolean ok = false;
		if (phone == null || phone.length() == 0) {
			showToast(R.string.register_phone_hint);
		} else if (!CheckNumber.isMobileNO(phone)) {
			showToast(R.string.register_phone_format_error);
		} else if (password == null || password.length() == 0) {
			showToast(R.string.login_password_hint);
		} else if (passwordAgain == null || passwordAgain.length() == 0) {
			showToast(R.string.register_again_password_hint);
		} else if (!password.equals(passwordAgain)) {
			showToast(R.string.register_password_different_hint);
		} else if (captcha == null || captcha.length() == 0) {
			showToast(R.string.register_verification_code_hint);
		} else {
			ok = true;
		}
		return ok;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so onTick and onFinish no longer update the link after the activity is
		// destroyed.
		mCountDownTimer.cancel();
		if (mVolleyUtils != null) {
			mVolleyUtils.close();
		}
	}

}
