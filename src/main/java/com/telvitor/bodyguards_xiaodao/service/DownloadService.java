/*
 * Downloads a list of image URLs and hands each decoded bitmap, scaled to 252 pixels wide, to an
 * optional listener. download() queues one task per URL on a single static thread. Fetches from
 * every instance therefore run one at a time in queue order, and listener callbacks run on that
 * pool thread, not on the caller's. HTTP status failures, malformed URLs, I/O errors and
 * undecodable data go to onFailed.
 */
package com.telvitor.bodyguards_xiaodao.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 图片下载服务，异步获取图片
 * 
 * 
 * */
public class DownloadService {
    final String TAG = this.getClass().getSimpleName();
    /**
     * The pool is static with one thread, so it is shared by every instance and one slow download
     * delays all queued ones.
     */
    static final ExecutorService DEFAULT_EXECUTOR = Executors.newFixedThreadPool(1);
    final int BUFFER_SIZE = 1024;

    public interface DownloadListener {

        public void onFinish(String url, Bitmap bitmap);

        public void onFailed(String url, String message);
    }

    private List<String> mUrlList;
    private DownloadListener mListener;

    public DownloadService(List<String> urlList, DownloadListener listener) {
        mUrlList = urlList;
        mListener = listener;
    }

    public void download() {
        try {
            // The RejectedExecutionException catch wraps the whole loop, so a rejection stops the
            // URLs after it from being queued.
            for (final String url : mUrlList) {
                DEFAULT_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        downloadImage(url);
                    }
                });
            }
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    private void downloadImage(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            int rspCode = conn.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) {
                    // decodeStream returns null for data it cannot decode. Throwing an IOException
                    // sends that case to onFailed with the message "not an image".
                    throw new IOException("not an image");
                }
                // 按宽度252等比缩放
                float rate = (float) bitmap.getHeight() / bitmap.getWidth();
                int targetWidth = 252;
                int targetHeight = (int) (targetWidth * rate);
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                if (mListener != null) {
                    mListener.onFinish(urlStr, bitmap);
                }
            } else {
                if (mListener != null) {
                    // Any code other than 200 is reported as its number in text, for example
                    // "404".
                    mListener.onFailed(urlStr, String.valueOf(rspCode));
                }
            }
        } catch (MalformedURLException e) {
            if (mListener != null) {
                mListener.onFailed(urlStr, e.getMessage());
            }
        } catch (IOException e) {
            if (mListener != null) {
                mListener.onFailed(urlStr, e.getMessage());
            }
        } finally {
            // Runs after success, failure or any exception; onFinish has already returned by then.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
