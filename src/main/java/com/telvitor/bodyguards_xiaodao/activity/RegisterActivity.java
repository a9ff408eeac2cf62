/*
 * Registers a new account by phone number: the user asks for an SMS verification code, enters the
 * password twice plus the code, and submits. getVerificationCode and register send Volley
 * requests. Their callbacks post codes to handler, which shows toasts, starts the 30-second resend
 * countdown, or, after a successful registration, logs in with the same phone and password through
 * LoginUtils. mOnLoginListener then opens MainActivity and finishes this screen. The registration
 * request carries the tag object so the error paths can cancel it, and onDestroy stops the timer
 * and closes VolleyUtils.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.utils.CheckNumber;
import com.telvitor.bodyguards_xiaodao.utils.InputMethod;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity{

    /**
     * 用户名
     */
    public static String userStr;
    /**
     * 密码
     */
    public static String passwordStr;
    /**
     * 第二次密码
     */
    public static String againPasswordStr;

    /**
     * Used only as the log tag for the Log.e calls below.
     */
    private String TAG = RegisterActivity.class.getSimpleName();

    private Button mBtnBack;
    private TextView mTextTitle;
    private Button mBtnNext;
    private EditText mEditUser;
    private EditText mEditPassword;
    private EditText mEditAgainPassword;
    private EditText mEditVerification;
    private Button mBtnRegister;
    private TextView mTextVerificationCode;

    /**
     * Created in init and shared by the code request, the registration request and the follow-up
     * login; setMessage sets the text shown while a request runs.
     */
    private VolleyUtils volleyUtils;
    /**
     * Runs 30 s and ticks every second; built in init, started only by handler code 2 and
     * cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Shared by the register button and the get-code text, told apart by view id; clicks on any
     * other view do nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_register_get_verification_code:
                    getVerificationCode();
                    break;
                case R.id.btn_register_register:
                    register();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        // Runs after setContentView because every findViewById in init looks in the inflated
        // layout.
        init();

    }

    private void init() {
        volleyUtils = new VolleyUtils(this);

        mBtnBack = (Button) findViewById(R.id.btn_head_back);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(backOnClickListener);
        mTextTitle = (TextView) findViewById(R.id.text_head_title);
        mTextTitle.setText(R.string.register_register);

        mEditUser = (EditText) findViewById(R.id.edit_register_user);
        mEditPassword = (EditText) findViewById(R.id.edit_register_password);
        mEditAgainPassword = (EditText) findViewById(R.id.edit_register_again_password);

        mBtnNext = (Button) findViewById(R.id.btn_head_right);
        // The header's right button is not used on this screen.
        mBtnNext.setVisibility(View.GONE);

        mBtnRegister = (Button) findViewById(R.id.btn_register_register);
        mBtnRegister.setOnClickListener(onClickListener);

        mEditVerification = (EditText) findViewById(R.id.edit_register_verification_code);
        mTextVerificationCode = (TextView) findViewById(R.id.text_register_get_verification_code);
        mTextVerificationCode.setOnClickListener(onClickListener);

        // The label counts down in whole seconds; for example, with 12400 ms left, 12400 / 1000
        // gives 12, and that number is shown before the reget text.
        countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mTextVerificationCode.setText(millisUntilFinished / 1000+getString(R.string.register_reget));
            }

            @Override
            public void onFinish() {
                // Re-enables the label that handler code 2 disabled, so a new code can be
                // requested.
                mTextVerificationCode.setEnabled(true);
                mTextVerificationCode.setText(R.string.register_get_verification_code);
            }
        };
    }

    private void register() {
        //获取原登录信息
        final User savedUser = LoginUtils.getUser(this);

        InputMethod.closeInputMethod(this);
        final String phone = mEditUser.getText().toString().trim();
        final String password = mEditPassword.getText().toString().trim();
        String againPassword = mEditAgainPassword.getText().toString().trim();
        String verificationCode = mEditVerification.getText().toString().trim();

        // checkInfo shows its own toast on failure, so when it returns false nothing else happens.
        if (checkInfo(phone, password, againPassword, verificationCode)) {
            InputMethod.closeInputMethod(this);

            // Sent as POST form fields; the phone number doubles as member_name.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("product_key", "YOUR_PRODUCT_KEY");
            params.put("mobile", phone);
            params.put("member_pass", password);
            params.put("captcha", verificationCode);
            params.put("member_name", phone);

            volleyUtils.setMessage(getString(R.string.register_registering));
            // Passing tag lets handler codes 0 and -1 cancel this request through
            // volleyUtils.cancel(tag).
            volleyUtils.postShowProgress(tag, "https://api.example/index.php?g=Api&m=User&a=Register&", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        int status = jsonObject.getInt("status");
                        // Status 0 means success and comes with a data object; any other status is
                        // expected to carry a message.
                        if (status == 0) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            //设置用户信息
                            User user = new User();
                            user.setUser_id(dataObject.getInt("user_id"));
                            user.setMobile(phone);
                            user.setPassword(password);
                            user.setIsShake(savedUser.getIsShake());
                            user.setIsBat(savedUser.getIsBat());
                            user.setSign_key(savedUser.getSign_key());

                            // Stores the new user before the login starts.
                            LoginUtils.setUser(mContext, user);

                            // Reports success to whichever activity started this one for a result.
                            setResult(RESULT_OK);
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle data = new Bundle();
                            data.putString("phone", phone);
                            data.putString("password", password);
                            msg.setData(data);
                            // After a 1000 ms delay, handler code 1 shows the success toast and
                            // logs in with the phone and password from this bundle.
                            handler.sendMessageDelayed(msg, 1000);
                        } else {//操作失败
                            String tips = jsonObject.getString("message");
                            // When the message is empty, nothing is posted: no toast appears and
                            // cancel(tag) is not called.
                            if (!TextUtils.isEmpty(tips)) {
                                handler.obtainMessage(-1, tips).sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not the expected JSON is handled like a lost connection:
                        // code 0 after 1 s.
                        e.printStackTrace();
                        handler.sendEmptyMessageDelayed(0, 1000);//没有连接
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A network error also leads to code 0 after a 1 s delay.
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }, params);
        }
    }

    //获取验证码
    private void getVerificationCode() {
        final String phone = mEditUser.getText().toString().trim();
        // trim() never returns null, so in practice only the empty check applies here.
        if (phone == null || phone.length() == 0) {
            showToast(R.string.register_phone_hint);
        } else if (!CheckNumber.isMobileNO(phone)) {//验证手机号码是否有效
            showToast(R.string.register_phone_format_error);
        } else {

            // Builds a GET request with the query parameters added to the base URL, using the same
            // product key as registration.
            String url = String.format("%sproduct_key=%s&mobile=%s&captcha_type=1", "http://api.example/index.php?g=Api&m=User&a=Captcha&", "YOUR_PRODUCT_KEY", phone);

            // This request is not given tag, so cancel(tag) in handler is not aimed at it.
            volleyUtils.getNoProgress(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {//操作成功
                            // Code 2 disables the get-code label and starts the countdown on the
                            // main thread.
                            handler.obtainMessage(2).sendToTarget();
                        } else {
                            String tips = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(tips)) {
                                handler.obtainMessage(-1, tips).sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessageDelayed(0, 1000);//没有连接
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Posted at once here, unlike the 1 s delay used by the registration errors.
                    handler.sendEmptyMessage(0);//没有连接
                }
            });
        }
    }


    /**
     * Identity object that marks the registration request so it can be cancelled.
     */
    private Object tag = new Object();
    /**
     * Built while the activity is constructed on the main thread, so messages are handled there.
     * Codes: 0 means no connection, -1 carries a server message in obj, 1 means registered and
     * starts the login, 2 means a code was sent.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://没有连接
                    volleyUtils.cancel(tag);
                    showToast(R.string.login_no_net);
                    break;
                case -1://操作失败
                    String message = (String) msg.obj;
                    showToast(message);
                    volleyUtils.cancel(tag);
                    break;
                case 1://登录
                    showToast(R.string.register_success);
                    Bundle data = msg.getData();
                    String phone = data.getString("phone");
                    String password = data.getString("password");

                    volleyUtils.setMessage(getString(R.string.login_logining));
                    // The outcome comes back through mOnLoginListener.
                    LoginUtils.login(volleyUtils, phone, password, mOnLoginListener);
                    break;
                case 2:
                    mTextVerificationCode.setEnabled(false);
                    countDownTimer.start();
                    break;
            }
        }
    };

    /**
     * Each callback does its UI work inside runOnUiThread. On success it opens MainActivity and
     * finishes this screen, so Back does not return here. On either failure it only logs and
     * cancels, and the user stays on the form.
     */
    private final LoginUtils.OnLoginListener mOnLoginListener = new LoginUtils.OnLoginListener() {

        @Override
        public void onSuccess(String respond_info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    volleyUtils.cancel();
                    showToast(R.string.login_success);
                    //跳转到首页
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    RegisterActivity.this.startActivity(intent);
                    RegisterActivity.this.finish();
                }
            });
        }

        @Override
        public void onNetError(final VolleyError volleyError) {
            Log.e(TAG, "onNetError() - " + volleyError.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    volleyUtils.cancel();
                }
            });
        }

        @Override
        public void onFailed(final String respond_info) {
            Log.e(TAG, "" + respond_info);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    volleyUtils.cancel();
                }
            });
        }
    };


    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its toast and
     * returning false. Example: a valid phone with passwords "abc" and "abd" shows the mismatch
     * toast, clears the second field and returns false, and the verification code is never
     * checked.
     */
    private boolean checkInfo(String user, String password, String againPassword, String verificationCode) {
        boolean result = false;
        if (user == null || user.length() == 0) {
            showToast(R.string.register_phone_hint);
        } else if (!CheckNumber.isMobileNO(user)) {//验证手机号码是否有效
            showToast(R.string.register_phone_format_error);
        } else if (password == null || password.length() == 0) {
            showToast(R.string.login_password_hint);
        } else if (againPassword == null || againPassword.length() == 0) {
            showToast(R.string.register_again_password_hint);
        } else if (!password.equals(againPassword)) {
            showToast(R.string.register_password_different_hint);
            mEditAgainPassword.setText("");
        } else if (verificationCode == null || verificationCode.length() == 0) {
            showToast(R.string.register_verification_code_hint);
        } else {
            result = true;
        }

        return result;
    }


    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy()");
        // Stops the countdown so that onTick and onFinish do not update the label after the
        // activity is gone.
        countDownTimer.cancel();
        InputMethod.closeInputMethod(this);
        if (volleyUtils != null) {
            volleyUtils.close();
        }
        super.onDestroy();
    }
}
