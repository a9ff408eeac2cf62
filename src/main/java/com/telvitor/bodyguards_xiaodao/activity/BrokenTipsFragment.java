/*
 * Shows fault tips decoded from raw byte frames, keeps a swipe-to-delete history of them, and lets
 * the user file a breakdown report with phone, address, description, up to five photos and an
 * optional location fix. Frames arrive through recvData and are posted to handler. handler runs
 * ReceiveMessage, reloads history from BrokenHistoryDao and picks the tip text. It may also start
 * a Timer that flashes the car image through handler codes 2 and 3. The report path runs onClick,
 * checkInput and UploadImpl, then mOnUploadListener posts to mHandler, which resets the form or
 * re-enables submit. Selected photos live in the shared static list Bimp.tempSelectBitmap, which
 * GridAdapter, onActivityResult and the upload all read.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.AMapLocationService;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.adapter.BrokenHistoryAdapter;
import com.telvitor.bodyguards_xiaodao.db.dao.BrokenHistoryDao;
import com.telvitor.bodyguards_xiaodao.entity.Breakdown;
import com.telvitor.bodyguards_xiaodao.entity.BrokenHistory;
import com.telvitor.bodyguards_xiaodao.stack.StackInteger;
import com.telvitor.bodyguards_xiaodao.stack.StackReader;
import com.telvitor.bodyguards_xiaodao.utils.Bimp;
import com.telvitor.bodyguards_xiaodao.utils.CheckNumber;
import com.telvitor.bodyguards_xiaodao.utils.ImageItem;
import com.telvitor.bodyguards_xiaodao.utils.ImageUtil;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.PublicWay;
import com.telvitor.bodyguards_xiaodao.utils.ReceiveMessage;
import com.telvitor.bodyguards_xiaodao.utils.Res;
import com.telvitor.bodyguards_xiaodao.utils.UploadImpl;
import com.telvitor.bodyguards_xiaodao.view.SwipeListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 故障提醒
 *
 */
public class BrokenTipsFragment extends BaseFrament implements
        AMapLocationListener {

    private final String TAG = BrokenTipsFragment.class.getSimpleName();

    private View parentView;

    /**
     * MediaStore row created by photo() for the camera to write into. onActivityResult queries it
     * for the saved file path, so it must be set before a TAKE_PICTURE result arrives.
     */
    private Uri photoUri;

    private RadioGroup mBrokenTipsGroup;
    private RadioButton mBrokenTipsButton;
    private RelativeLayout mHistoryRelativeLayout;
    private RelativeLayout mApplyRelativeLayout;

    private RelativeLayout mBrokenTipsRelativeLayout;
    private ImageView mPaopaoImageView;

    private TextView mBrokenTipsTextView;

    /**
     * Non-null only while a flashing animation runs. The frame handler checks it so a second
     * animation is not started, and the stopper threads and onDestroy cancel it and set it back to
     * null.
     */
    private Timer timer;

    private ImageView mBrokenCarImageView;

    //图片控件
    private LinearLayout ll_popup;
    /**
     * Created in init() and used by onActivityResult, onResume, the grid listeners and mHandler,
     * so none of these may run before init().
     */
    private GridAdapter mSelectedImagesAdapter;

    /**
     * Decoded from pic_add on each onCreateView. It is static, so every instance of the fragment
     * shares the last decoded bitmap.
     */
    public static Bitmap bimap;
    /**
     * Photo source chooser built in init() and shown when the grid's add tile is tapped.
     */
    private PopupWindow pop = null;

    private EditText editApplyTel;
    private EditText editApplyAddress;
    private EditText editApplyDisc;

    // ProgressDialog
    private ProgressDialog mProgressDialog = null;

    /**
     * Disabled while an upload is in flight. Only mHandler codes -1, 0 and 1 enable it again.
     */
    private Button mBtnSubmitBroken;

    // AMapLocation
    private AMapLocation mAMapLocation = null;

    // 故障信息上传结果回调
    private final UploadImpl.OnUploadListener mOnUploadListener = new UploadImpl.OnUploadListener() {

        // Each callback only posts a code to mHandler, which does the view work: 1 for success, -1
        // for failure with the server message in obj, 0 for a network error.
        @Override
        public void onUploadSuccess() {
            Log.i(TAG, "onUploadSuccess()");
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onUploadFailed(int status, String message) {
            // status is only logged. The user sees the message text through mHandler code -1.
            Log.w(TAG, "onUploadFailed() - status = " + status);
            Message msg = new Message();
            msg.what = -1;
            msg.obj = message;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onNetError(String error) {
            // The error string is only logged. mHandler code 0 shows a fixed no-network toast
            // instead.
            Log.w(TAG, "onNetError() - " + error);
            Message msg = new Message();
            msg.what = 0;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Grid of the selected photos plus a trailing add tile, driven by GridAdapter.
     */
    private GridView noScrollgridview;

    /**
     * Request code passed to startActivityForResult in photo() and matched in onActivityResult.
     */
    private static final int TAKE_PICTURE = 1;

    /**
     * Matched in onActivityResult for a result whose data carries the picked image URI.
     */
    private static final int REQUEST_ALBUM = 2;

    private SwipeListView mHistoryListView;

    private Button mClearHistoryButton;

    private BrokenHistoryDao mBrokenHistoryDao;
    /**
     * Holds an in-memory copy of the DAO rows. It is only cleared and refilled in place, never
     * reassigned, and apart from the clear in onDestroy each change is followed by
     * notifyDataSetChanged on the adapter built over it.
     */
    private List<BrokenHistory> mBrokenHistories;

    private BrokenHistoryAdapter mBrokenHistoryAdapter;
    SwipeListView.OnRightItemClickListener rightItemClickListener = new SwipeListView.OnRightItemClickListener() {
        @Override
        public void onRightItemClick(View v, int position) {
            // The row position is mirrored onto the list index. With 4 entries, row 0 deletes
            // index 3 and row 3 deletes index 0. The same index drives the DAO delete, which goes
            // by date, and the in-memory removal, so both stay in step.
            mBrokenHistoryDao
                    .deleteData(mBrokenHistories.get(
                            mBrokenHistories.size() - position - 1).getmDate());
            mBrokenHistories.remove(mBrokenHistories.size() - position - 1);
            mBrokenHistoryAdapter.notifyDataSetChanged();
            // Closes the revealed right-hand view of the row that was at this visible position.
            mHistoryListView.hiddenRight(mHistoryListView.getChildAt(position));
        }
    };

    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                // The apply tab shows the form and the tip area, and the history tab shows only
                // the list. Each branch sets all three layouts, so switching back and forth leaves
                // no stale panel visible.
                case R.id.brokenTipsRadioButton_about:
                    mHistoryRelativeLayout.setVisibility(View.GONE);
                    mApplyRelativeLayout.setVisibility(View.VISIBLE);
                    mBrokenTipsRelativeLayout.setVisibility(View.VISIBLE);
                    break;

                case R.id.historyRadioButton_about:
                    mHistoryRelativeLayout.setVisibility(View.VISIBLE);
                    mApplyRelativeLayout.setVisibility(View.GONE);
                    mBrokenTipsRelativeLayout.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    };

    // 显示ProgressDialog
    private void showProgressDialog(int msgId) {
        // One dialog is built lazily and reused, and later calls only swap the message text. It is
        // not cancelable, so it stays until dissmissProgressDialog runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getString(msgId));
        mProgressDialog.show();
    }

    // 取消ProgressDialog
    private void dissmissProgressDialog() {
        // Does nothing when the dialog was never created.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Res.init(getActivity());
        // The add-tile bitmap is decoded again on each view creation and replaces the shared
        // static value.
        bimap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.pic_add);

        // Registers the host activity in the shared PublicWay.activityList. Every onCreateView
        // adds it again.
        PublicWay.activityList.add(getActivity());

        // 初始化视图
        parentView = inflater.inflate(R.layout.fragment_broken_tips, null);
        mBrokenTipsGroup = (RadioGroup) parentView.findViewById(R.id.brokenTipsRadioGroup_about);
        mBrokenTipsButton = (RadioButton) parentView.findViewById(R.id.brokenTipsRadioButton_about);
        mHistoryRelativeLayout = (RelativeLayout) parentView.findViewById(R.id.historyRelativeLayout_history);
        mPaopaoImageView = (ImageView) parentView.findViewById(R.id.paopao);
        mBrokenCarImageView = (ImageView) parentView.findViewById(R.id.brokenCar_broken_tips);

        mBrokenTipsRelativeLayout = (RelativeLayout) parentView.findViewById(R.id.brokenTipsRelativeLayout);
        mHistoryListView = (SwipeListView) parentView.findViewById(R.id.historyListView_history);
        mBrokenTipsTextView = (TextView) parentView.findViewById(R.id.tipsTextView_broken_tips);
        mClearHistoryButton = (Button) parentView.findViewById(R.id.clearHistory);

        // mContext comes from BaseFrament. History is loaded here and afterwards reloaded only by
        // the frame handler.
        mBrokenHistoryDao = new BrokenHistoryDao(mContext);
        mBrokenHistories = new ArrayList<BrokenHistory>();
        mBrokenHistories.addAll(mBrokenHistoryDao.queryAllData());

        // Built over the list just filled. The list view's right-view width is passed through to
        // the adapter.
        mBrokenHistoryAdapter = new BrokenHistoryAdapter(mBrokenHistories,
                mContext, mHistoryListView.getRightViewWidth());
        mBrokenHistoryAdapter.setOnRightItemClickListener(rightItemClickListener);
        mHistoryListView.setAdapter(mBrokenHistoryAdapter);
        // The button is checked before the listener is attached, so this initial check does not
        // run onCheckedChanged, and the starting visibility comes from the layout.
        mBrokenTipsButton.setChecked(true);
        mBrokenTipsGroup.setOnCheckedChangeListener(onCheckedChangeListener);

        // The fragment itself handles the clear, locate and submit buttons in onClick.
        mClearHistoryButton.setOnClickListener(this);

        //故障申请视图等相关
        mApplyRelativeLayout = (RelativeLayout) parentView.findViewById(R.id.mApplyRelativeLayout);
        // The screen size sets the description box. A 1080 x 1920 screen gives a box 1080 wide and
        // 1920 / 5 = 384 high.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        editApplyTel = (EditText) parentView.findViewById(R.id.edit_apply_tel);
        editApplyAddress = (EditText) parentView.findViewById(R.id.edit_apply_address);
        editApplyDisc = (EditText) parentView.findViewById(R.id.edit_apply_disc);
        noScrollgridview = (GridView) parentView.findViewById(R.id.noScrollgridview);

        //定位
        ImageView imgLocation = (ImageView) parentView.findViewById(R.id.img_location);
        imgLocation.setOnClickListener(this);

        // These values replace the WRAP_CONTENT sizes given to lp above, and the weight of 0 keeps
        // the parent from stretching the box.
        lp.width = width; //设置宽
        lp.height = height / 5; //设置高
        editApplyDisc.setLayoutParams(lp);

        mBtnSubmitBroken = (Button) parentView.findViewById(R.id.btn_apply_send);
        mBtnSubmitBroken.setOnClickListener(this);

        // init() uses noScrollgridview and parentView, so it must run after both are found.
        init();

        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a flashing animation that would otherwise keep posting to handler after the
        // fragment is gone. The in-memory list is cleared, but the DAO rows stay.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mBrokenHistories != null)
            mBrokenHistories.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 提交故障申请
            case R.id.btn_apply_send:
                // Raw field text. Validation happens in checkInput before anything is sent.
                String phone = editApplyTel.getText().toString();
                String address = editApplyAddress.getText().toString();
                String content = editApplyDisc.getText().toString();

                if (checkInput(phone, address, content)) {
                    // Disabled before the upload starts. Only mHandler results -1, 0 and 1 enable
                    // it again, so the button stays off until one of the listener callbacks fires.
                    v.setEnabled(false);
                    // 获取Base64格式图片
                    List<String> images = new ArrayList<String>();
                    // Each selected photo is read from its path and compressed to Base64. With no
                    // photos the list stays empty and is still attached.
                    if (Bimp.tempSelectBitmap.size() > 0) {
                        for (ImageItem image : Bimp.tempSelectBitmap) {
                            String base64 = ImageUtil.getCompressBase64(image.getImagePath());
                            images.add(base64);
                        }
                    }

                    Breakdown breakdown = new Breakdown();
                    breakdown.setMobile(phone);
                    breakdown.setLocation(address);
                    breakdown.setContent(content);
                    breakdown.setImages(images);

                    // 获取GPS信息
                    if (mAMapLocation != null) {
                        // Coordinates are attached only when a location callback has stored
                        // mAMapLocation. Otherwise lat and lon keep whatever defaults Breakdown
                        // has.
                        breakdown.setLat(mAMapLocation.getLatitude());
                        breakdown.setLon(mAMapLocation.getLongitude());
                    }

                    // 上传故障信息
                    UploadImpl uploader = new UploadImpl();
                    // The result comes back through mOnUploadListener, which posts to mHandler.
                    uploader.uploadBreakdowns(getActivity(), breakdown, mOnUploadListener);
                }
                break;
            // GPS定位
            case R.id.img_location:
                // The dialog is not cancelable and is closed only by the location callback
                // posting 2 or 3.
                showProgressDialog(R.string.apply_progress_of_location);
                // The fragment is the listener, so the result lands in
                // onLocationChanged(AMapLocation).
                AMapLocationService.requestLocation(getActivity(), this);
                break;
            // 清空故障申请历史记录
            case R.id.clearHistory:
                // Asks for confirmation first. Nothing is deleted here.
                clearHistory();
                break;
        }
    }

    // 故障申请信息检查
    private boolean checkInput(String phone, String address, String content) {
        // The checks run in the order phone present, phone format, address, description. The first
        // failure shows its toast and returns false, so at most one toast appears. For example, a
        // valid phone with an empty address shows register_address and never checks the
        // description.
        boolean result = false;
        if (phone != null && phone.length() != 0) {
            if (!CheckNumber.isMobileNO(phone)) {
                showToast(R.string.register_phone_format_error);
            } else {
                if (address != null && address.length() != 0) {
                    if (content != null && content.length() != 0) {
                        result = true;
                    } else {
                        showToast(R.string.apply_toast_content);
                    }
                } else {
                    showToast(R.string.register_address);
                }
            }
        } else {
            showToast(R.string.register_phone_hint);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) { // 返回成功

            switch (requestCode) {
                //从相机得到图片
                case TAKE_PICTURE:
                    ContentResolver cr = getActivity().getContentResolver();

                    // photoUri is the row photo() inserted before launching the camera.
                    Cursor cursor = cr.query(photoUri, null, null, null, null);
                    if (cursor != null) {
                        // Only the first row is read. An empty cursor adds no image, and the
                        // cursor is closed either way.
                        if (cursor.moveToNext()) {
                            String path = cursor.getString(1); // 图片在的路径
                            Log.i(TAG, "系统相机保存路径：" + path);
                            mSelectedImagesAdapter.addImage(path);
                        }
                        cursor.close();
                    } else {
                        Log.e(TAG, "onActivityResult() - currsor is null.");
                    }
                    break;

                //从相册得到图片
                case REQUEST_ALBUM:
                    // A URI with an authority is a content URI and is resolved to a file path
                    // through the DATA column. A URI without one, such as a file URI, is used as
                    // its path directly.
                    Uri uri = data.getData();
                    if (!TextUtils.isEmpty(uri.getAuthority())) {
                        ContentResolver albumCr = getActivity().getContentResolver();
                        Cursor albumCursor = albumCr.query(uri, new String[]{MediaStore.Images.Media.DATA},
                                null, null, null);
                        if (albumCursor != null && albumCursor.moveToFirst()) {
                            String path = albumCursor.getString(albumCursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                            albumCursor.close();
                            Log.i(TAG, "onActivityResult() - 图库选择1: " + path);
                            // addImage drops the path once five photos are already held.
                            mSelectedImagesAdapter.addImage(path);
                        }
                    } else {
                        Log.i(TAG, "onActivityResult() - 图库选择2: " + uri.getPath());
                        mSelectedImagesAdapter.addImage(uri.getPath());
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void clearHistory() {
        // Nothing is deleted until the user confirms. The cancel button has no listener and just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.tips));
        builder.setMessage(getResources().getString(R.string.is_delete_history));
        builder.setPositiveButton(getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mBrokenHistoryDao != null) {
                            // Wipes the stored rows and the in-memory list, then resets the car
                            // image and hides the tip bubble and text so no stale fault stays on
                            // screen.
                            mBrokenHistoryDao.deleteAll();
                            mBrokenHistories.clear();
                            mBrokenHistoryAdapter.notifyDataSetChanged();
                            mBrokenCarImageView.setImageResource(R.drawable.car_broken);
                            mPaopaoImageView.setVisibility(View.GONE);
                            mBrokenTipsTextView.setText("");
                            mBrokenTipsTextView.setVisibility(View.GONE);
                        }
                    }

                });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    public void recvData(byte[] message) {
        // Posts the raw frame to handler so ReceiveMessage and every view update run on the thread
        // that owns handler. That is the thread that created the fragment, since Handler() binds
        // to its looper.
        super.recvData(message);
        Message msg = handler.obtainMessage(1, message);
        msg.sendToTarget();
    }

    /**
     * Code 1 parses a frame, 2 shows car_broken, and 3 shows the drawable id in obj. These codes
     * are separate from mHandler's, where 2 and 3 mean location results.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    byte[] message = (byte[]) msg.obj;
                    // The saved value under the key "address" is handed to ReceiveMessage along
                    // with the frame.
                    String address = Parameter.getToShareStr(mContext,
                            "address");
                    ReceiveMessage receiveMessage = new ReceiveMessage(message,
                            mContext, address, activity);
                    // Only when voiceBroadcast returns true does the fragment reset the car image,
                    // reload history from the DAO and show the tip. Otherwise the frame changes
                    // nothing on this screen.
                    if (receiveMessage.voiceBroadcast(false, false)) {
                        handler.obtainMessage(2).sendToTarget();
                        mBrokenHistories.clear();
                        mBrokenHistories.addAll(mBrokenHistoryDao.queryAllData());
                        if (mBrokenHistoryAdapter != null) {
                            Log.e("aaaaa", "mBrokenHistories:" + mBrokenHistories.size());
                            mBrokenHistoryAdapter.notifyDataSetChanged();
                        }
                        mBrokenTipsTextView.setVisibility(View.VISIBLE);
                        mPaopaoImageView.setVisibility(View.VISIBLE);
                        // Each three-byte frame starting c3 01 maps by its last byte to one tip
                        // string resource. A frame with any other length or prefix falls through
                        // to the generic parser at the end.
                        if (Arrays.equals(message, new byte[]{(byte) 0xc3, 0x01,
                                0x01})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.start_app));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x02})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.start_ACS_system));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x03})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.battery_low));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x04})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.electricize));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x05})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.brake_broken));
                            // Flashing starts only if none is running. A repeat frame during the
                            // flash only updates the text.
                            if (timer == null) {
                                timer = new Timer();
                                // Every 500 ms the task shows car_broken and then, 300 ms later,
                                // car_brake, so the two images alternate.
                                timer.schedule(new ChangeImageViewTimerTask(
                                        R.drawable.car_brake), 0, 500);
                                // A plain thread ends the flashing after about 5 seconds by
                                // cancelling timer and clearing it. Clearing it lets the next
                                // matching frame start a new animation.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        SystemClock.sleep(5000);
                                        if (timer != null) {
                                            timer.cancel();
                                            timer = null;
                                        }
                                    }
                                }.start();
                            }
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x06})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.speed_broken));
                            if (timer == null) {
                                timer = new Timer();
                                timer.schedule(new ChangeImageViewTimerTask(
                                        R.drawable.car_speed), 0, 500);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        SystemClock.sleep(5000);
                                        if (timer != null) {
                                            timer.cancel();
                                            timer = null;
                                        }
                                    }
                                }.start();
                            }
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x07})) {
                            // This frame maps to the same electricize text as the frame ending in
                            // 04.
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.electricize));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x08})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.motor_broken));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x09})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.comprehensive_broken));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x0a})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.shut_down));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x0b})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.open_power));
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x0c})) {
                            // Frames ending in 0c and 0d hide the bubble and text made visible
                            // just above, so they end with no tip shown.
                            mBrokenTipsTextView.setVisibility(View.GONE);
                            mPaopaoImageView.setVisibility(View.GONE);
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x0d})) {
                            mBrokenTipsTextView.setVisibility(View.GONE);
                            mPaopaoImageView.setVisibility(View.GONE);
                        } else if (Arrays.equals(message, new byte[]{
                                (byte) 0xc3, 0x01, 0x0e})) {
                            mBrokenTipsTextView.setText(getResources()
                                    .getString(R.string.control_broken));
                            // Same flashing as the brake and speed cases but longer. The text
                            // switches to the delay string after 5 s, and the flashing stops 3 s
                            // later, about 8 s in all.
                            if (timer == null) {
                                timer = new Timer();
                                timer.schedule(new ChangeImageViewTimerTask(
                                        R.drawable.car_control), 0, 500);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        SystemClock.sleep(5000);
                                        // post() moves the text change onto the view's UI thread,
                                        // because this code runs on the helper thread.
                                        mBrokenTipsTextView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBrokenTipsTextView
                                                        .setText(R.string.delay);
                                            }
                                        });
                                        SystemClock.sleep(3000);
                                        if (timer != null) {
                                            timer.cancel();
                                            timer = null;
                                        }
                                    }
                                }.start();
                            }
                        } else {
                            // Generic frame: the first byte is the command, and offset holds the
                            // read offset across the successive ReadUint8 calls. Only command 0xc5
                            // is handled; any other command leaves the tip text unchanged.
                            StackInteger offset = new StackInteger(0);
                            int command = StackReader.ReadUint8(message,
                                    offset.getValue(), offset);
                            // After the command byte the frame carries an error-status byte and
                            // then a brake byte, read in that order.
                            if (command == 0xc5) {
                                int errorStatus = StackReader.ReadUint8(message,
                                        offset.getValue(), offset);
                                // Each mask isolates one bit of errorStatus. Bits 0x02 and 0x04
                                // are not checked.
                                int dianji = errorStatus & 0x01;
                                int qianya = errorStatus & 0x08;
                                int kongzhiqi = errorStatus & 0x10;
                                int zhuanba = errorStatus & 0x20;
                                int huoer = errorStatus & 0x40;
                                // The checks run in a fixed order and each one overwrites the
                                // text, so the highest set bit wins. For example, errorStatus 0x48
                                // matches 0x08 and then 0x40, and the text ends on huoer_broken.
                                if (dianji == 0x01) {
                                    mBrokenTipsTextView
                                            .setText(getResources().getString(
                                                    R.string.dianji));
                                }
                                if (qianya == 0x08) {
                                    mBrokenTipsTextView
                                            .setText(getResources().getString(
                                                    R.string.low_protect));
                                }
                                if (kongzhiqi == 0x10) {
                                    mBrokenTipsTextView
                                            .setText(getResources().getString(
                                                    R.string.control_broken_2));
                                }
                                if (zhuanba == 0x20) {
                                    mBrokenTipsTextView
                                            .setText(getResources().getString(
                                                    R.string.zhuanba_broken));
                                }
                                if (huoer == 0x40) {
                                    mBrokenTipsTextView
                                            .setText(getResources().getString(
                                                    R.string.huoer_broken));
                                }
                                // A brake byte of exactly 0x20 overrides any text set from
                                // errorStatus. For example, frame c5 01 20 first sets dianji and
                                // then ends on break_broken.
                                int brake = StackReader.ReadUint8(message,
                                        offset.getValue(), offset);
                                if (brake == 0x20) {
                                    mBrokenTipsTextView
                                            .setText(getResources().getString(
                                                    R.string.break_broken));
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    // Shows the base car image. The timer task sends this code first in each flash
                    // step.
                    mBrokenCarImageView.setImageResource(R.drawable.car_broken);
                    break;
                case 3:
                    // obj is the drawable id boxed by ChangeImageViewTimerTask.
                    int imageId = (Integer) msg.obj;
                    Log.e("aaaaa", "imageId:" + imageId + ":2130837541");
                    mBrokenCarImageView.setImageResource(imageId);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One flash step: it posts 2 for the base image, sleeps 300 ms on the timer thread, then posts
     * 3 with its own drawable. At the 500 ms period the fault image stays about 200 ms and the
     * base image about 300 ms per cycle.
     */
    class ChangeImageViewTimerTask extends TimerTask {

        private int mImageResId;

        public ChangeImageViewTimerTask(int imageResId) {
            super();
            this.mImageResId = imageResId;
        }

        @Override
        public void run() {
            Message message = handler.obtainMessage(2);
            message.sendToTarget();
            SystemClock.sleep(300);
            handler.obtainMessage(3, mImageResId).sendToTarget();
        }

    }

    /**
     * Builds the photo source popup and wires the photo grid. onCreateView calls it once after the
     * grid and parentView are found, and onResume depends on the adapter it creates.
     */
    public void init() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_popupwindows, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

        pop = new PopupWindow(getActivity());

        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The translucent background plus the focusable and outside-touchable settings let a touch
        // outside the content dismiss the popup.
        pop.setBackgroundDrawable(new ColorDrawable(0x60000000));
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);

        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        Button cameraButton = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button albumButton = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button cancelButton = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        // Every way out of the popup also clears the slide-in animation started on ll_popup when
        // it was shown.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photo() launches the camera, and its result returns to onActivityResult as
                // TAKE_PICTURE.
                photo();
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AlbumActivity is started without a request code. The grid is redrawn from
                // Bimp.tempSelectBitmap in onResume when the fragment comes back.
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                startActivity(intent);
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        // A transparent selector hides the default press highlight on grid cells.
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mSelectedImagesAdapter = new GridAdapter(getActivity());

        noScrollgridview.setAdapter(mSelectedImagesAdapter);
        noScrollgridview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View clickedView,
                                            int position, long id) {
                        // A position equal to the photo count is the trailing add tile, which
                        // opens the popup. Any other cell shows its path in a toast. Testing this
                        // first keeps getItem from being called for the add tile, which has no
                        // list entry.
                        if (position == Bimp.tempSelectBitmap.size()) {
                            ll_popup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.activity_translate_in));
                            pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                        } else {
                            String imagePath = mSelectedImagesAdapter.getItem(position).imagePath;
                            showToast(imagePath);
                        }
                    }
                });

        // 处理Grid组件的长按事件
        noScrollgridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // A long press on any cell, the add tile included, flips delete mode for every
                // photo cell.
                mSelectedImagesAdapter.toggleState();
                return true;
            }
        });

    }

    public String getString(String s) {
        String path = null;
        if (s == null) {
            return "";
        }

        for (int i = s.length() - 1; i > 0; i--) {
            s.charAt(i);
        }

        return path;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment always leaves delete mode. The grid is then redrawn from the
        // shared photo list, which may have changed while the fragment was paused.
        if (mSelectedImagesAdapter.isDeteling()) {
            mSelectedImagesAdapter.toggleState();
        }
        mSelectedImagesAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the shared Bimp.tempSelectBitmap list, capped at five photos. It shows a
     * trailing add tile while under the cap and, in delete mode, a remove icon on each photo.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;// 选中的位置
        /**
         * True while the delete icons are shown. A long press toggles it and onResume resets it.
         */
        private boolean deteling = false;

        public GridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        // 切换删除状态，并调用notifyDataSetChanged刷新UI
        public void toggleState() {
            deteling = !deteling;
            notifyDataSetChanged();
        }

        // 状态记录
        public boolean isDeteling() {
            return deteling;
        }

        // 添加到数据源
        public void addImage(String path) {
            // Beyond five photos the path is dropped silently. The name is the text after the last
            // slash: /sdcard/DCIM/a.jpg gives a.jpg, and a path without a slash is kept whole
            // because lastIndexOf returns -1.
            if (Bimp.tempSelectBitmap.size() < 5) {
                // This bitmap is only for the grid. The upload reads the file again from its path.
                Bitmap bm = Bimp.revitionImageSize(path);
                String imageName = path.substring(path.lastIndexOf('/') + 1);
                ImageItem image = new ImageItem(path);
                image.setBitmap(bm);
                image.setImageName(imageName);
                Bimp.tempSelectBitmap.add(image);
                Log.i(TAG, "添加图片：" + imageName + "，已添加" + Bimp.tempSelectBitmap.size() + "张图片");
            }
        }

        @Override
        public int getCount() {// 总数量
            // One extra cell is kept for the add tile until the cap. Three photos give 4 cells
            // with the add tile at position 3, while five photos give exactly 5 cells and no add
            // tile.
            return (Bimp.tempSelectBitmap.size() == 5) ? Bimp.tempSelectBitmap.size() : Bimp.tempSelectBitmap.size() + 1;
        }

        @Override
        public ImageItem getItem(int position) { // 项目内容
            // Valid only for photo cells, because the add tile position has no entry in the list.
            return Bimp.tempSelectBitmap.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row inflates the layout and caches both image views in a ViewHolder tag. A
            // recycled row reuses them.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_published_grid, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grid_image);
                holder.img_delete = (ImageView) convertView.findViewById(R.id.item_grid_img_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The add tile always gets pic_add and never shows a delete icon.
            if (position == Bimp.tempSelectBitmap.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.pic_add));
                holder.img_delete.setVisibility(View.GONE);
                if (position == 5) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                // Photo cells show the bitmap stored by addImage. The delete icon follows the
                // current delete mode.
                holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());

                // 控制删除图标的显示状态
                holder.img_delete.setVisibility(deteling ? View.VISIBLE : View.GONE);
                // The listener captures this cell's position, removes that photo from the shared
                // list and redraws, so later photos shift down by one.
                holder.img_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bimp.tempSelectBitmap.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
            public ImageView img_delete;
        }
    }

    public void photo() {
        // The camera needs external storage mounted. Otherwise a toast is shown and nothing is
        // launched.
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            ContentValues values = new ContentValues();
            ContentResolver cr = getActivity().getContentResolver();
            // Inserting an empty row into the external images table yields the URI the camera
            // writes to. It is kept in photoUri for onActivityResult.
            photoUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            Log.i(TAG, "photo() - uri: " + photoUri.toString());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Started from the fragment so that the result reaches this fragment's
            // onActivityResult.
            startActivityForResult(intent, TAKE_PICTURE);
        } else {
            Toast.makeText(getActivity(), "没有内存卡不能拍照", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Left empty, like the three methods after it. Only the AMapLocation overload below acts on a
     * location update.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Stores the latest fix for the submit path. Error code 0 posts the address to mHandler as
        // code 2, and any other code posts 3. Both codes close the progress dialog.
        mAMapLocation = amapLocation;
        int errorCode = amapLocation.getAMapException().getErrorCode();
        if (errorCode == 0) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = amapLocation.getAddress();
            mHandler.sendMessage(msg);
        } else {
            mHandler.sendEmptyMessage(3);
            Log.w(TAG, "onLocationChanged() - error code: " + errorCode);
        }
    }

    /**
     * Handles upload results (-1, 0, 1) and location results (2, 3) on the thread that owns it.
     * Every upload result re-enables the submit button.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // 提交故障信息失败
                case -1:
                    showToast((String) msg.obj);
                    mBtnSubmitBroken.setEnabled(true);
                    break;
                // 无网络
                case 0:
                    showToast(R.string.login_no_net);
                    mBtnSubmitBroken.setEnabled(true);
                    break;
                // 提交故障信息成功，刷新界面
                case 1:
                    editApplyTel.setText("");
                    editApplyAddress.setText("");
                    editApplyDisc.setText("");
                    // On success the form fields and the shared photo list are cleared, then the
                    // grid is redrawn so it shows only the add tile.
                    Bimp.tempSelectBitmap.clear();
                    mSelectedImagesAdapter.notifyDataSetChanged();
                    showToast(R.string.submit_success);
                    mBtnSubmitBroken.setEnabled(true);
                    break;
                // GPS定位成功
                case 2:
                    dissmissProgressDialog();
                    // Fills the address field with the located address, which the user can still
                    // edit before submitting.
                    editApplyAddress.setText((String) msg.obj);
                    break;
                // GPS定位失败
                case 3:
                    dissmissProgressDialog();
                    showToast(R.string.apply_location_failed);
                    break;
            }
        }
    };
}
