/*
 * Verifies an account by phone number and password against the server's login endpoint and, on
 * success, hands the returned user ID and the typed password to NewBindActivity. onClick validates
 * the fields with checkInput, then login posts the request through VolleyUtils with a fresh tag.
 * The Volley callbacks do not touch the UI; they post a what code (-1, 0 or 1) to mHandler, which
 * first cancels the request by tag and then shows a toast or navigates. mPassword is written in
 * login and read by mHandler's success branch, so login must run before that branch can forward
 * it.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.telvitor.bodyguards_xiaodao.utils.CheckNumber;
import com.telvitor.bodyguards_xiaodao.utils.InputMethod;
import com.telvitor.bodyguards_xiaodao.utils.ToastUtil;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面，主要用于解除绑定
 *
 */
public class UnBindActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = UnBindActivity.class.getSimpleName();
    private TextView textHeadTitle;
    private EditText etUnbindPhone;
    private EditText etUnbindPwd;
    private Button btnUnbindSubmit;

    private VolleyUtils mVolleyUtils = null;
    private String mPassword = null;//用于储存密码，在绑定的时候还用到

    /**
     * 用来异步处理volley返回来的结果
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This cancel runs for every code, so the progress shown by postShowProgress goes away
            // whether the outcome is an error toast or the jump to NewBindActivity.
            mVolleyUtils.cancel(tag);
            switch (msg.what) {
                // -1 carries the server's non-empty message text in obj, 0 covers both a failed
                // request and a reply that could not be parsed, and 1 carries the user ID.
                case -1:
                    String message = (String) msg.obj;
                    ToastUtil.show(UnBindActivity.this, message);
                    break;

                case 0:
                    ToastUtil.show(UnBindActivity.this, R.string.login_no_net);

                    break;

                case 1:
                    ToastUtil.show(UnBindActivity.this, R.string.submit_success);
                    //获取到用户的ID并传给NewBindActivity类作为参数
                    Intent bindToNew = new Intent(UnBindActivity.this,
                            NewBindActivity.class);
                    // obj is the Integer boxed by obtainMessage(1, user_id) in login, and the cast
                    // unboxes it back to the ID.
                    bindToNew.putExtra("user_id", (int) msg.obj);
                    bindToNew.putExtra("password", mPassword);
                    startActivity(bindToNew);
                    // Finishing removes this screen from the back stack, so backing out of
                    // NewBindActivity does not return here.
                    finish();
                    break;
            }
        }

    };
    /**
     * 用来标示请求的tag，用于取消加载Dialog
     */
    private Object tag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题栏
        setContentView(R.layout.activity_unbind1);

        // mVolleyUtils must exist before init wires the submit button, because login uses it
        // without a null check.
        mVolleyUtils = new VolleyUtils(this, getString(R.string.submitting));
        init();
    }

    private void init() {
        Button back = (Button) findViewById(R.id.btn_head_back);
        // The shared header's back button is hidden by default in other screens' layouts only as
        // far as this call shows; here it is made visible and routed to onClick, which just
        // finishes.
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        etUnbindPhone = (EditText) findViewById(R.id.et_unbind_phone);
        etUnbindPwd = (EditText) findViewById(R.id.et_unbind_pwd);
        btnUnbindSubmit = (Button) findViewById(R.id.btn_unbind_submit);
        textHeadTitle = (TextView) findViewById(R.id.text_head_title);
        textHeadTitle.setText(R.string.login_unbind);

        btnUnbindSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_unbind_submit:
                // The keyboard is closed on every submit, even when validation then fails.
                InputMethod.closeInputMethod(this);
                // 收起输入法
                String phone = etUnbindPhone.getText().toString();
                String password = etUnbindPwd.getText().toString();
                // A request is sent only when checkInput passes; otherwise checkInput has already
                // shown the reason.
                if (checkInput(phone, password)) {
                    login(phone, password);
                }
                break;
            case R.id.btn_head_back:
                finish();
                break;
            default:
                break;
        }
    }



    /**
     * 验证用户输入框
     *
     * @param phone    作为用户名的电话号码
     * @param password 密码
     * @return 用户输入是否有效 true--有效 false--无效
     */
    private boolean checkInput(String phone, String password) {
        // Checks run in order and stop at the first failure, so only one toast appears. An empty
        // phone reports the phone hint even if the password is also empty, and a phone rejected by
        // CheckNumber.isMobileNO reports the format error before the password is looked at.
        boolean valid = false;
        if (phone == null || phone.length() == 0) {
            ToastUtil.show(UnBindActivity.this, R.string.register_phone_hint);

        } else if (!CheckNumber.isMobileNO(phone)) {
            showToast(R.string.register_phone_format_error);
        } else if (password == null || password.length() == 0) {
            ToastUtil.show(UnBindActivity.this, R.string.login_password_hint);

        } else {
            valid = true;
        }
        return valid;

    }

    /**
     * 登录函数，与服务器交互 登录成功后，跳转到重新绑定界面并关闭当前界面.
     *
     * @param phone    作为用户名的电话号码
     * @param password 密码
     */
    private void login(String phone, String password) {
        // Stored before the request so that mHandler's success branch can forward it as the
        // "password" extra.
        mPassword = password;
        // A new tag per submit lets cancel(tag) in mHandler target only this request.
        tag = new Object();
        // 用HashMap存放参数，put到post方法中
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("product_key", "YOUR_PRODUCT_KEY");
        map.put("mobile", phone);
        map.put("member_pass", password);
        mVolleyUtils.postShowProgress(tag,
                "https://api.example/index.php?g=Api&m=User&a=Login&",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            // Status 0 is success; any other value is a failure whose reason is
                            // read from message.
                            if (status == 0) {// 登录成功
                                JSONObject data = jsonObject.getJSONObject("data");
                                int user_id = data.getInt("user_id");
                                // A missing data object or user_id throws JSONException and falls
                                // into the catch, which gives the no-network toast instead.
                                mHandler.obtainMessage(1, user_id).sendToTarget();
                            } else {
                                String tips = jsonObject.getString("message");
                                if (!TextUtils.isEmpty(tips)) {
                                    mHandler.obtainMessage(-1, tips).sendToTarget();
                                } else {
                                    // With a failing status and an empty message, nothing is
                                    // posted to mHandler, so the request is cancelled here
                                    // directly and no toast appears.
                                    mVolleyUtils.cancel(tag);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Appending "" turns a null error message into the text "null" before it is
                // logged.
                Log.e(TAG, error.getMessage() + "");
                mHandler.sendEmptyMessage(0);
            }
        }, map);
    }


    /**
     * 页面销毁时回收资源
     */
    @Override
    protected void onDestroy() {
        // The keyboard is closed and the VolleyUtils instance released before the base class tears
        // the activity down.
        InputMethod.closeInputMethod(this);
        if (mVolleyUtils != null) {
            mVolleyUtils.close();
        }
        super.onDestroy();
    }
}
