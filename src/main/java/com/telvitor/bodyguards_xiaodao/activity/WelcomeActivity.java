/*
 * Shows a splash layout, and onCreate posts a runnable to handler that opens MainActivity and
 * finishes after 2000 ms. onStop clears all of handler's callbacks and messages and finishes, so
 * leaving the screen before the delay drops the pending jump. autoLogin is a separate path: once
 * init has loaded the stored user and created VolleyUtils, it logs in again with the saved mobile
 * and password. It reports through handler codes -1, 0 and 1, each of which cancels the request
 * and opens LoginActivity or MainActivity. Codes 0 and 1 first pad the wait to 2000 ms from
 * enterTime.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.utils.Check;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面
 *
 */
public class WelcomeActivity extends Activity {
    private final String TAG = WelcomeActivity.class.getSimpleName();
    private VolleyUtils volleyUtils = null;
    /**
     * 用来标示请求的tag，用于取消请求
     */
    private Object tag = new Object();
    private User user;
    /**
     * Wall-clock time recorded in init; handler uses it to keep the splash up for at least 2000 ms
     * in total.
     */
    private long enterTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);// 去标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        // The delay is posted on handler, so onStop's removeCallbacksAndMessages(null) also
        // removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoMainActivity();
            }
        }, 2000);
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing keeps the splash out of the back stack.
        finish();
    }

    private void init() {
        volleyUtils = new VolleyUtils(this);
        // Reads the saved login that autoLogin checks and reuses for the request body.
        user = LoginUtils.getUser(this);
        enterTime = System.currentTimeMillis();
    }

    /**
     * 在手机有网络的情况下自动登录
     */
    private void autoLogin() {
        tag = new Object();
        // Skips the request and schedules message 0 after 2000 ms when there is no saved user, the
        // ID is not positive, the saved mobile has 10 or fewer characters, or Check.checkNetwork
        // fails.
        if (user == null || user.getUser_id() <= 0
                || user.getMobile().length() <= 10
                || !Check.checkNetwork(WelcomeActivity.this)) {
            // 两秒后跳转到下一界面
            handler.sendEmptyMessageDelayed(0, 2000);
            return;
        }

        // These two settings are read from the saved user and copied unchanged into the User built
        // from the reply.
        final String isShake = user.getIsShake();
        final String isBat = user.getIsBat();

        // 用HashMap存放参数，put到post方法中
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("product_key", "YOUR_PRODUCT_KEY");
        map.put("mobile", user.getMobile());
        map.put("member_pass", user.getPassword());
        volleyUtils.postNoProgress(tag,
                "https://api.example/index.php?g=Api&m=User&a=Login&",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if (status == 0) {// 登录成功
                                // Message 1 is posted before the reply's data is read, so a
                                // JSONException from the fields below still queues message 0 after
                                // 1000 ms.
                                handler.sendEmptyMessage(1);

                                // 返回数据data
                                JSONObject data = jsonObject
                                        .getJSONObject("data");
                                User loggedInUser = new User();
                                loggedInUser.setMobile(data.getString("mobile"));
                                loggedInUser.setSign_key(data.getString("sign_key"));
                                loggedInUser.setUser_id(data.getInt("user_id"));
                                // The password is taken from the saved user rather than from data.
                                loggedInUser.setPassword(user
                                        .getPassword());
                                loggedInUser.setIsShake(isShake);
                                loggedInUser.setIsBat(isBat);
                                loggedInUser.setBle_mac(data.getString("ble_mac"));

                                // Replaces the saved login with the refreshed mobile, sign key, ID
                                // and ble_mac, keeping the old password and settings.
                                LoginUtils.setUser(WelcomeActivity.this, loggedInUser);
                            } else {
                                String tips = jsonObject.getString("message");
                                if (!TextUtils.isEmpty(tips)) {
                                    // -1 carries the server message, and handler sends the user to
                                    // LoginActivity.
                                    handler.obtainMessage(-1, tips).sendToTarget();
                                    Log.e(TAG, "登录失败：" + tips);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                case -1:// 登录失败
                    volleyUtils.cancel(tag);
                    intent = new Intent(WelcomeActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 0:// 网络错误
                    long currentTime = System.currentTimeMillis();
                    // Pads the splash to 2000 ms from enterTime. For example, a message handled
                    // 500 ms after entry sleeps this thread for 1500 ms before moving on.
                    if (currentTime - enterTime < 2000) {
                        SystemClock.sleep(2000 - (currentTime - enterTime));
                    }
                    // With usable saved credentials, a network failure still opens MainActivity;
                    // otherwise it opens LoginActivity.
                    if (user == null || user.getUser_id() <= 0
                            || user.getMobile().length() <= 10) {
                        volleyUtils.cancel(tag);
                        intent = new Intent(WelcomeActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        volleyUtils.cancel(tag);
                        intent = new Intent(WelcomeActivity.this,
                                MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case 1:// 登录成功
                    currentTime = System.currentTimeMillis();
                    if (currentTime - enterTime < 2000) {
                        SystemClock.sleep(2000 - (currentTime - enterTime));
                    }
                    volleyUtils.cancel(tag);
                    intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending requests, then clears every queued message and runnable, including the
        // delayed jump from onCreate, and finishes the splash.
        if (volleyUtils != null)
            volleyUtils.cancel();
        handler.removeMessages(-1);
        handler.removeMessages(1);
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    protected void onDestroy() {
        // volleyUtils is assigned only in init, hence the null checks here and in onStop.
        if (volleyUtils != null)
            volleyUtils.close();
        super.onDestroy();
    }
}
