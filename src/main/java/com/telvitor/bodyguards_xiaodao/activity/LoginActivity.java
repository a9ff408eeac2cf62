/*
 * Login screen. It validates the phone number and password, hands them to LoginUtils.login, and
 * turns the listener callbacks into handler codes; on success it opens MainActivity and finishes.
 * It also finishes when the local login-success broadcast arrives or when RegisterActivity returns
 * RESULT_OK. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.utils.CheckNumber;
import com.telvitor.bodyguards_xiaodao.utils.InputMethod;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    private final String TAG=LoginActivity.class.getSimpleName();
    /**
     * Request code for RegisterActivity, matched in onActivityResult.
     */
    private static final int REGISTER=1;
    private EditText mEditUserName,mEditPassword;
    private Button mBtnLogin,mBtnRegister,mBtnBack;
    private TextView mTextUnbind,mTextFindPassword,mTextTitle;
    private VolleyUtils volleyUtils;
    /**
     * Finishes this screen when the login-success action is broadcast locally; any other action is
     * ignored.
     */
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.telvitor.bodyguards.utils.LoginUtils.ACTION_LOGIN_SUCCESS".equals(intent.getAction())){
                finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        init();
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // it; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,new IntentFilter("com.telvitor.bodyguards.utils.LoginUtils.ACTION_LOGIN_SUCCESS"));
    }

    private void init() {
        volleyUtils = new VolleyUtils(this,getString(R.string.login_logining));
        mBtnLogin= (Button) findViewById(R.id.btn_login_login);
        mBtnLogin.setOnClickListener(onClickListener);
        mBtnBack= (Button) findViewById(R.id.btn_head_back);
        // INVISIBLE, unlike GONE, keeps the back button's space so the header layout does not
        // shift.
        mBtnBack.setVisibility(View.INVISIBLE);
        mBtnBack.setOnClickListener(backOnClickListener);
        mBtnRegister= (Button) findViewById(R.id.btn_head_right);
        mBtnRegister.setVisibility(View.VISIBLE);
        mBtnRegister.setText(R.string.register_register);
        mBtnRegister.setTextColor(Color.rgb(255, 149, 0));
        mBtnRegister.setOnClickListener(onClickListener);
        mTextTitle= (TextView) findViewById(R.id.text_head_title);
        mTextTitle.setText(R.string.login_login);
        mEditUserName= (EditText) findViewById(R.id.edit_login_username);
        mEditPassword= (EditText) findViewById(R.id.edit_login_password);
        mTextFindPassword= (TextView) findViewById(R.id.text_login_findpassword);
        mTextFindPassword.setOnClickListener(onClickListener);
        mTextUnbind= (TextView) findViewById(R.id.text_login_unbind);
        mTextUnbind.setOnClickListener(onClickListener);
    }

    /**
     * 登录
     */
    private void Login() {
        String userName=mEditUserName.getText().toString().trim();
        String password=mEditPassword.getText().toString().trim();
        // The keyboard is closed and the request sent only when both fields are valid.
        if(checkInfo(userName,password)){
            InputMethod.closeInputMethod(this);
            LoginUtils.login(volleyUtils,userName,password,mOnLoginListener);
        }
    }

    /**
     * 判断输入框输入的内容是否合法
     * @param userName    用户名
     * @param password    密码
     * @return      合法返回true,否则返回false
     */
    private boolean checkInfo(String userName, String password) {
        // The user name must be a mobile number accepted by CheckNumber. Only the first failing
        // check shows a toast; a trimmed empty password is rejected last.
        if(userName == null || userName.length() == 0){
            showToast(R.string.register_phone_hint);
        }else if(!CheckNumber.isMobileNO(userName)){
            showToast(R.string.register_phone_format_error);
        }else if(password == null || password.length() == 0){
            showToast(R.string.login_password_hint);
        }else{
            return true;
        }
        return false;
    }

    /**
     * 点击事件监听
     */
    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()){
                case R.id.btn_head_right:
                    intent=new Intent(mContext,RegisterActivity.class);
                    // Started for a result, so a successful registration also closes this screen
                    // through onActivityResult.
                    startActivityForResult(intent,REGISTER);
                    break;
                case R.id.text_login_findpassword:
                    intent=new Intent(mContext,FindPasswordActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_login_login:
                    Login();
                    break;
                case R.id.text_login_unbind:
                    intent=new Intent(LoginActivity.this,UnBindActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    private LoginUtils.OnLoginListener mOnLoginListener=new LoginUtils.OnLoginListener() {

        @Override
        public void onSuccess(String result) {
            // Success is posted at once and a network error after one second; a failure carries
            // the result string as the message object.
            handler.sendEmptyMessage(1);
        }
        @Override
        public void onNetError(VolleyError volleyError) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }

        @Override
        public void onFailed(String result) {
            handler.obtainMessage(-1,result).sendToTarget();
        }
    };

    // -1: 登录失败提示, 0: 网络错误, 1: 登录成功
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -1:
                    // Every code cancels the pending request first, then shows its toast.
                    volleyUtils.cancel();
                    showToast((String)msg.obj);
                    break;
                case 0:
                    volleyUtils.cancel();
                    showToast(R.string.login_no_net);
                    break;
                case 1:
                    volleyUtils.cancel();
                    showToast(R.string.login_success);
                    // RESULT_OK is set before finishing, so an activity that started this one for
                    // a result sees the login.
                    setResult(RESULT_OK);
                    Intent intent=new Intent(LoginActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A registration that returns RESULT_OK closes this screen too; any other result leaves it
        // open.
        if(requestCode == REGISTER && resultCode == RESULT_OK){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG,"onDestroy()");
        // Pairs with the registration in onCreate, so the receiver cannot fire on a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        InputMethod.closeInputMethod(this);
        // The null check covers a destroy that happens before init has created volleyUtils.
        if (volleyUtils!=null){
            volleyUtils.close();
        }
        super.onDestroy();
    }
}
