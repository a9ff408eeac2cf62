/*
 * Lets the signed-in user change the password. The stored user is loaded once in init, then
 * updatePassword validates the three fields with checkInfo and posts the old and new passwords
 * plus a signature through VolleyUtils. The callbacks report back only through handler's what
 * codes. On success the stored user is replaced with a new empty User, RESULT_OK is set and the
 * screen finishes. On failure a toast shows the server message or the no-network text. The request
 * tag is replaced on each valid submit and read by handler to cancel that request.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.os.Bundle;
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
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.utils.InputMethod;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.MD5Util;
import com.telvitor.bodyguards_xiaodao.utils.StringUtil;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码页面
 */
public class UpdatePasswordActivity extends BaseActivity {

    private Button mBtnBack;
    private Button mBtnSubmit;
    private TextView mTextTitle;
    private VolleyUtils volleyUtils;
    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private EditText mEditAgainPassword;
    /**
     * Taken from LoginUtils in init; updatePassword reads its ID and sign key from this object.
     */
    private User user;

    /**
     * 用来标示请求的tag，用于取消加载Dialog
     */
    private Object tag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_password);
        init();

    }

    private void init() {
        volleyUtils = new VolleyUtils(this, getString(R.string.login_logining));
        user = LoginUtils.getUser(mContext);
        mBtnBack = (Button) findViewById(R.id.btn_head_back);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(backOnClickListener);
        mTextTitle = (TextView) findViewById(R.id.text_head_title);
        mTextTitle.setText(R.string.updatepassword_password);
        mEditOldPassword = (EditText) findViewById(R.id.edit_update_password_old);
        mEditNewPassword = (EditText) findViewById(R.id.edit_update_password_new);
        mEditAgainPassword = (EditText) findViewById(R.id.edit_update_password_again_password);

        // 提交按钮
        mBtnSubmit = (Button) findViewById(R.id.btn_update_password_submit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap goes through updatePassword's login check and field validation before
                // any request is made.
                updatePassword();
            }
        });

    }

    /**
     * 修改密码
     */
    private void updatePassword() {
        // A missing stored user or an ID of 0 counts as not logged in, and no fields are read in
        // that case.
        if (user == null || user.getUser_id() == 0) {
            showToast(R.string.updatepassword_no_login);
            return;
        }

        // Inputs are trimmed, so "  abc " and "abc" count as the same password and a field of only
        // spaces counts as empty.
        String oldPassword = mEditOldPassword.getText().toString().trim();
        String newPassword = mEditNewPassword.getText().toString().trim();
        String againPassword = mEditAgainPassword.getText().toString().trim();
        if (!checkInfo(oldPassword, newPassword, againPassword)) {
            return;
        }

        // Set only after validation, so a rejected submit leaves the previous tag in place.
        tag = new Object();
        // 关闭虚拟键盘
        InputMethod.closeInputMethod(UpdatePasswordActivity.this);

        // 用HashMap存放参数，put到post方法中
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", user.getUser_id() + "");
        map.put("old_pass", oldPassword);// 原始密码
        map.put("member_pass", newPassword);// 更改后的密码

        // The signature is the MD5 of the literal prefix joined with the user's sign key,
        // converted by StringUtil to upper case, and it is sent as sign alongside user_id.
        String sign = "smartphone" + user.getSign_key();
        sign = MD5Util.GetMD5Code(sign);
        sign = StringUtil.toUpperCase(sign);
        map.put("sign", sign);

        volleyUtils.postShowProgress(tag, "https://api.example/index.php?g=Api&m=User&a=Changepass&",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if (status == 0) {// 修改成功
                                handler.sendEmptyMessage(1);

                                // 重置用户信息
                                LoginUtils.setUser(mContext, new User());
                            } else {
                                String tips = jsonObject.getString("message");
                                if (!TextUtils.isEmpty(tips)) {
                                    handler.obtainMessage(-1, tips).sendToTarget();
                                } else {
                                    // A failing status without message text posts nothing, so the
                                    // request is cancelled here and no toast appears.
                                    volleyUtils.cancel(tag);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures and network errors both wait 1000 ms before handler
                            // cancels the request and shows the no-network toast.
                            handler.sendEmptyMessageDelayed(0, 1000);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                }, map);
    }

    /**
     * 检测密码是否空
     */
    private boolean checkInfo(String oldPassword, String newPassword, String againPassword) {
        // Checks stop at the first failure. For example, old "a1" with new "a1" fails as
        // same-as-old, and old "a1", new "b2", again "b3" fails as a mismatch. An empty
        // confirmation with a non-empty new password also counts as a mismatch.
        if (TextUtils.isEmpty(oldPassword)) {
            showToast(R.string.updatepassword_oldpassword_hint);
            return false;
        } else if (TextUtils.isEmpty(newPassword)) {
            showToast(R.string.updatepassword_newpassword_hint);
            return false;
        } else if (oldPassword.equals(newPassword)) {
            showToast(R.string.updatepassword_password_same_hint);
            return false;
        } else if (!newPassword.equals(againPassword)) {
            showToast(R.string.updatepassword_newpassword_same_hint);
            return false;
        }
        return true;
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each known code cancels the tag first so the progress from postShowProgress is gone
            // before the toast; unknown codes do nothing.
            switch (msg.what) {
                case -1:// 更新失败
                    volleyUtils.cancel(tag);
                    String message = (String) msg.obj;
                    showToast(message);
                    break;
                case 0:// 网络错误
                    volleyUtils.cancel(tag);
                    showToast(R.string.login_no_net);
                    break;
                case 1:// 更新成功
                    volleyUtils.cancel(tag);
                    showToast(R.string.updatepassword_success);
                    // RESULT_OK reports the change to the starting activity when it was opened
                    // with startActivityForResult.
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 页面销毁，关闭键盘
     */
    @Override
    protected void onDestroy() {
        // The keyboard is closed and VolleyUtils released, with a null guard, before the base
        // class destroys the activity.
        InputMethod.closeInputMethod(UpdatePasswordActivity.this);
        if (volleyUtils != null) {
            volleyUtils.close();
        }
        super.onDestroy();
    }

}
