/*
 * Wraps one Volley RequestQueue per instance, together with an optional spinner ProgressDialog
 * tied to the given Activity. The post and get methods enqueue StringRequests, and the
 * ShowProgress variants show or refresh the dialog first. cancel and dismissDialog stop requests
 * or the dialog but keep the instance usable. close is terminal, because it stops and drops the
 * queue and nothing here recreates it.
 */
package com.telvitor.bodyguards_xiaodao.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvitor.bodyguards_xiaodao.R;

import java.util.HashMap;
import java.util.Map;

public class VolleyUtils {
    private final String TAG = VolleyUtils.class.getSimpleName();

    private Activity activity;
    /**
     * This is the dialog text; when it is null or empty, the it_is_loading string is shown
     * instead.
     */
    private String message;
    private ProgressDialog dialog;
    private RequestQueue mQueue;

    /** 匹配所有请求，用于取消全部请求 */
    private static final RequestQueue.RequestFilter ALL = new RequestQueue.RequestFilter() {
        @Override
        public boolean apply(Request<?> request) {
            return true;
        }
    };

    public VolleyUtils(Activity context) {
        this.activity = context;

        mQueue = Volley.newRequestQueue(context);
    }

    /**
     * @param context
     * @param message 进度条Message
     */
    public VolleyUtils(Activity context, String message) {
        this.activity = context;
        this.message = message;

        mQueue = Volley.newRequestQueue(context);
    }

    public Activity getContext() {
        return activity;
    }

    public void setMessage(String message) {
        this.message = message;

        // A dialog that is not showing picks up the new text on the next setProgress call.
        if (dialog != null && dialog.isShowing())
            dialog.setMessage(message);
    }

    private void setProgress() {
        // The dialog is reused across calls. The back key can dismiss it, but touches outside it
        // cannot, and dismissing it does not cancel requests.
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        if (message == null || message.length() == 0)
            dialog.setMessage(activity.getString(R.string.it_is_loading));
        else
            dialog.setMessage(message);

        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * 带进度条的Post请求
     */
    public void postShowProgress(
            Object tag,
            String url,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            final HashMap<String, String> hashMap) {
        setProgress();

        postNoProgress(tag, url, listener, errorListener, hashMap);
    }

    /**
     * 不带进度条的Post请求
     */
    public void postNoProgress(
            Object tag,
            String url,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            final HashMap<String, String> hashMap) {
        // The caller's map is returned as the form body when Volley builds the request.
        StringRequest requestPost = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return hashMap;
            }
        };

        requestPost.setTag(tag);
        mQueue.add(requestPost);
    }

    /**
     * 带进度条的请求，实际以Post方式发送
     */
    public void getShowProgress(
            Object tag,
            String url,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            final HashMap<String, String> hashMap) {
        // Despite the name, this sends a POST with the map as its body, exactly like
        // postShowProgress.
        setProgress();

        postNoProgress(tag, url, listener, errorListener, hashMap);
    }

    /**
     * 不带进度条的Get请求
     */
    public void getNoProgress(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        StringRequest requestGet = new StringRequest(Request.Method.GET, url, listener, errorListener);

        mQueue.add(requestGet);
    }

    public void cancel() {
        if (mQueue != null) {
            mQueue.cancelAll(ALL);
        }

        dismissDialog();
    }

    public void cancel(Object tag) {
        // A null tag skips cancelling requests, but the dialog is still dismissed.
        if (mQueue != null && tag != null)
            mQueue.cancelAll(tag);

        dismissDialog();
    }

    public void close() {
        dismissDialog();

        if (mQueue != null) {
            mQueue.cancelAll(ALL);
            // stop halts the queue's dispatcher threads, and nulling the field makes later cancel
            // calls skip the queue.
            mQueue.stop();
            mQueue = null;
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            // Clearing the field makes the next setProgress build a new dialog.
            dialog = null;
        }
    }
}
