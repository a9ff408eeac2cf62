/*
 * Password-reset screen built on the registration layout. The user first asks for an SMS captcha
 * by GET, which disables the captcha label and starts a 30-second countdown; submit then validates
 * the form and posts the phone, the new password and the captcha. Network callbacks never touch
 * views directly: they post codes to mHandler, which shows toasts, cancels the tagged request and
 * finishes the screen on success. A network or parse failure also resets the countdown through
 * stopCountTimer, so the user can request a new captcha at once.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.utils.CheckNumber;
import com.telvitor.bodyguards_xiaodao.utils.InputMethod;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity{
    private TextView mTextTitle,mTextVerificationCode;
    private Button mBtnBack,mBtnSubmit;
    private EditText mEditPhone,mEditPassword,mEditAgainPassword,mEditVerification;
    private CountDownTimer countDownTimer;
    private VolleyUtils volleyUtils;
    /**
     * Created fresh by each submit so that mHandler cancels that request; it stays null until the
     * first submit.
     */
    private Object tag=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The registration layout is reused, and init overwrites the title and button text for
        // this screen.
        setContentView(R.layout.activity_register);
        init();
    }
    private void init() {
        volleyUtils=new VolleyUtils(this);

        mBtnBack= (Button) findViewById(R.id.btn_head_back);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(backOnClickListener);
        mTextTitle= (TextView) findViewById(R.id.text_head_title);
        mTextTitle.setText(getString(R.string.login_find_password));
        mBtnSubmit= (Button) findViewById(R.id.btn_register_register);
        mBtnSubmit.setText(getString(R.string.submit));
        mBtnSubmit.setOnClickListener(mClickListener);
        mEditPhone= (EditText) findViewById(R.id.edit_register_user);
        mEditPassword= (EditText) findViewById(R.id.edit_register_password);
        mEditAgainPassword= (EditText) findViewById(R.id.edit_register_again_password);
        mEditVerification= (EditText) findViewById(R.id.edit_register_verification_code);
        mTextVerificationCode= (TextView) findViewById(R.id.text_register_get_verification_code);
        mTextVerificationCode.setOnClickListener(mClickListener);
        /** 绑定倒计时 **/
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTextVerificationCode.setText(millisUntilFinished / 1000 + getString(R.string.register_reget));
            }

            @Override
            public void onFinish() {
                // The label becomes clickable again only here or in stopCountTimer.
                mTextVerificationCode.setEnabled(true);
                mTextVerificationCode.setText(R.string.register_get_verification_code);
            }
        };
    }
    protected void getVerificationCode() {
        String phone = mEditPhone.getText().toString().trim();
        // Uses the same phone checks, in the same order, as checkInfo, so both requests reject the
        // same input.
        if(phone == null || phone.length() == 0){
            showToast(R.string.register_phone_hint);
        }else if(!CheckNumber.isMobileNO(phone)){
            showToast(R.string.register_phone_format_error);
        }else{
            // The label is disabled before the request is sent, so repeated taps cannot restart
            // the countdown or send duplicate requests.
            mTextVerificationCode.setEnabled(false);
            countDownTimer.start();
            // The query string carries the product key and the trimmed phone number.
            String url=String.format("%sproduct_key=%s&mobile=%s&captcha_type=2",
                    "http://api.example/index.php?g=Api&m=User&a=Captcha&","YOUR_PRODUCT_KEY",phone);
            volleyUtils.getNoProgress(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject=new JSONObject(response);
                        int status=jsonObject.getInt("status");
                        // Status 0 needs no action; a non-zero status shows the server message
                        // only if it is non-empty, and the countdown keeps running in either case.
                        if(status != 0){
                            String tips=jsonObject.getString("message");
                            if(!TextUtils.isEmpty(tips)){
                                mHandler.obtainMessage(-1,tips).sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON is treated as a network error one second
                        // later, which also resets the countdown.
                        mHandler.sendEmptyMessageDelayed(0,1000);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A transport error is reported at once, with no delay as in the JSON case.
                    mHandler.sendEmptyMessage(0);
                }
            });
        }
    }
    protected void submit() {
        InputMethod.closeInputMethod(this);
        String phone=mEditPhone.getText().toString().trim();
        String password=mEditPassword.getText().toString().trim();
        String againPassword=mEditAgainPassword.getText().toString().trim();
        String verificationCode=mEditVerification.getText().toString().trim();
        if(checkInfo(phone,password,againPassword,verificationCode)) {
            // A new tag per submit lets mHandler cancel exactly this request.
            tag=new Object();
            HashMap<String, String> map = new HashMap<>();
            map.put("product_key", "YOUR_PRODUCT_KEY");
            map.put("mobile", phone);
            map.put("member_pass", password);
            map.put("captcha", verificationCode);
            volleyUtils.postShowProgress(tag, "https://api.example/index.php?g=Api&m=User&a=Resetpass&", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            mHandler.sendEmptyMessage(1);
                        } else {
                            String tips=jsonObject.getString("message");
                            if(!TextUtils.isEmpty(tips)){
                                mHandler.obtainMessage(-1,tips).sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }, map);
        }
    }
    /**
     * Returns true only if every check passes; otherwise only the first failing check shows its
     * toast. The order is empty phone, phone format, empty password, empty confirmation, mismatch,
     * then empty captcha. Because callers trim the input, a field of only spaces counts as empty.
     */
    private boolean checkInfo(String phone, String password,String againPassword, String verificationCode) {
        if(phone == null || phone.length() == 0){
            showToast(R.string.register_phone_hint);
        }else if(!CheckNumber.isMobileNO(phone)){
            showToast(R.string.register_phone_format_error);
        }else if(password == null || password.length() == 0){
            showToast(R.string.login_password_hint);
        }else if(againPassword == null || againPassword.length() == 0){
            showToast(R.string.register_again_password_hint);
        }else if(!password.equals(againPassword)){
            showToast(R.string.register_password_different_hint);
            // After a mismatch only the confirmation field is cleared, so the first password is
            // kept.
            mEditAgainPassword.setText("");
        }else if(verificationCode == null || verificationCode.length() == 0){
            showToast(R.string.register_verification_code_hint);
        }else{
            return true;
        }
        return false;
    }

    // -1: 服务器提示, 0: 网络错误, 1: 成功
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -1:
                    // For code -1, obj holds the server message, posted only when non-empty.
                    String tips= (String) msg.obj;
                    showToast(tips);
                    volleyUtils.cancel(tag);
                    break;
                case 0:
                    // A network error resets the countdown even when it came from submit.
                    stopCountTimer();
                    volleyUtils.cancel(tag);
                    showToast(R.string.login_no_net);
                    break;
                case 1:
                    volleyUtils.cancel(tag);
                    showToast(R.string.findpassword_success);
                    // The screen is closed only after a successful reset.
                    finish();
                    break;
            }
        }
    };
    /**
     * Restores the label text and enables it before the timer is cancelled, so a pending onFinish
     * is not needed to recover.
     */
    private void stopCountTimer(){
        mTextVerificationCode.setText(R.string.register_get_verification_code);
        mTextVerificationCode.setEnabled(true);
        countDownTimer.cancel();
    }
    private View.OnClickListener mClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.text_register_get_verification_code:
                    getVerificationCode();
                    break;
                case R.id.btn_register_register:
                    submit();
                    break;
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onTick from writing to the label after the activity is gone.
        countDownTimer.cancel();
        InputMethod.closeInputMethod(this);
        if (volleyUtils!=null){
            volleyUtils.close();
        }
        super.onDestroy();
    }
}
