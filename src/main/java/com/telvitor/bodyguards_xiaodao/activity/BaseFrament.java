/*
 * Interprets byte messages from the connected device and answers through the host activity's
 * OnFragmentListener, with shared toast helpers for subclasses. recvData works in one of two
 * modes, picked by Parameter.isOperation: in operation mode it parses the detail data and asks for
 * the alarm to stop, and otherwise it runs the handshake. In the handshake it answers a verify or
 * learn reply, reports "operation" once the data is handled, and on a no-verify reply clears the
 * saved address and disconnects. mListener is set in onAttach, and mContext, activity and mToast
 * in onCreateView, so sends and toasts are skipped before those calls.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.interfaces.OnFragmentListener;
import com.telvitor.bodyguards_xiaodao.interfaces.OnMainListener;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.ReceiveMessage;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;

public class BaseFrament extends Fragment implements OnMainListener ,View.OnClickListener{
    protected Context mContext;
    protected MainActivity activity;
    protected OnFragmentListener mListener;
    protected Toast mToast;
    /**
     * Per-fragment handshake flag, set once a verify or learn reply has been answered; it gates
     * the processing below and is cleared on a no-verify reply.
     */
    private boolean isConnected;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One toast is created with empty text and reused, so showToast replaces the text instead
        // of queuing new toasts.
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        mContext = getActivity();
        // The cast throws ClassCastException if the host is not MainActivity.
        activity = (MainActivity) getActivity();
        // The base Fragment returns null here, so subclasses are expected to supply their own
        // view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void recvData(byte[] message) {
        if(Parameter.isOperation){
            // The device address saved under "address" is handed to ReceiveMessage for parsing.
            String address=Parameter.getToShareStr(mContext,"address");
            ReceiveMessage receiveMessage=new ReceiveMessage(message,mContext,address,activity);
            receiveMessage.setDetailData();
            // 报警状态下通知停止报警
            if(receiveMessage.getmState() == 16 || receiveMessage.getmState() == 17||receiveMessage.getmState()== 18){
                if( mListener != null){
                    mListener.sendMessage("stopAlarm".getBytes());
                }
            }
        }else{
            // In handshake mode, messages of two bytes or fewer are dropped without any reply.
            if(message.length > 2){
                if(Parameter.isConnected&&!Parameter.isStopSend){
                    // isStopSend is raised before sleeping START_SLEEP and lowered again after
                    // STOP_SLEEP at the end of the connected branch.
                    Parameter.isStopSend = true;
                    try {
                        Thread.sleep(Parameter.START_SLEEP);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String address=Parameter.getToShareStr(mContext,"address");
                ReceiveMessage receiveMessage=new ReceiveMessage(message,mContext,address,activity);
                // A verify reply is checked before a learn reply, so a message that matches both
                // gets only the verify answer.
                if(receiveMessage.isTireSize() && mListener != null){
                    mListener.sendMessage(SendMessage.verifyMacAddress());
                    isConnected=true;
                }else if(receiveMessage.isLearn() && mListener != null){
                    mListener.sendMessage(SendMessage.learnMacAddress());
                    isConnected=true;
                }

                if(isConnected && mListener != null){
                    // Because of short-circuit evaluation, voiceBroadcast runs only when
                    // setDetailData returns false.
                    if(receiveMessage.setDetailData()||receiveMessage.voiceBroadcast(true,false)){
                        mListener.sendMessage("operation".getBytes());
                        Log.e("aaaaa","正常操作了");
                        isConnected=true;
                    }
                    // A no-verify reply resets every connection flag and clears the stored
                    // address, so no automatic reconnect is attempted to that device.
                    if(receiveMessage.isNoVerify()){
                        showToast(R.string.no_verify);
                        isConnected=false;
                        Parameter.isConnected=false;
                        Parameter.isAutoConnected=false;
                        Parameter.isInitiativeNotConnected=true;
                        Parameter.savaToSharedStr(mContext,"address","");
                        disConnected();
                        // Clears the saved address again, this time from the handler's thread.
                        handler.obtainMessage(1).sendToTarget();
                    }
                    try {
                        Thread.sleep(Parameter.STOP_SLEEP);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Parameter.isStopSend=false;
                }
            }
        }
    }
    public void disConnected(){
        if( mListener != null){
            mListener.sendMessage("disconnected".getBytes());
        }
    }

    /**
     * Only message code 1 is handled; any other code is ignored.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Parameter.savaToSharedStr(mContext,"address","");
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is assigned only for a live, non-finishing activity; otherwise mListener
        // stays null and every send is skipped by the null checks.
        if (activity != null && !activity.isFinishing()) {
            try {
                mListener = (OnFragmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentListener");
            }
        }
    }

    /**
     * Applies to the shared toast, so the new gravity and offsets take effect on its next show.
     */
    public void setToast(int xOffset, int yOffset) {
        if (mToast != null) {
            mToast.setGravity(Gravity.START, xOffset, yOffset);
        }
    }

    public void showToast(int stringId) {
        if (mToast != null) {
            mToast.setText(stringId);
            mToast.show();
        }
    }

    public void showToast(String text) {
        if (mToast != null) {
            mToast.setText(text);
            mToast.show();
        }
    }

    /**
     * Like the other toast helpers, this does nothing before onCreateView has created mToast.
     */
    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
