/*
 * Backs a list of Bluetooth devices. The caller hands in device records, and the adapter keeps its
 * own copy. It binds each record into a row with the device name, the address plus a version
 * suffix, and either a progress bar while connecting or a ready icon. Rows are recycled through a
 * ViewHolder stored in each row's tag.
 */
package com.telvitor.bodyguards_xiaodao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Null until setDeviceList receives a non-null list; getCount reports zero while it is null.
	 */
	private List<BluetoothDeviceInfo> mBluetoothDevices;
	
	public BluetoothDeviceListAdapter(Context context) {
		mContext = context;
	}	
	
	/**
	 * Takes a shallow clone, so later changes to the caller's ArrayList don't reach the adapter
	 * until this is called again. A null argument is ignored and triggers no refresh.
	 */
	public void setDeviceList(ArrayList<BluetoothDeviceInfo> bluetoothDevices) {
		if (bluetoothDevices != null) {
			mBluetoothDevices = (List<BluetoothDeviceInfo>)bluetoothDevices.clone();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Empties only the adapter's private copy, and refreshes the view even when no list was ever
	 * set.
	 */
	public void clearDeviceList() {
		if (mBluetoothDevices != null) {
			mBluetoothDevices.clear();
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return (mBluetoothDevices == null) ? 0 : mBluetoothDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mBluetoothDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mBluetoothDevices == null) {
			return null;
		}
		
		ViewHolder viewHolder;
		
		if (convertView == null) {
			
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bluetooth_devices_list, null);
			viewHolder.mReadyImageView = (ImageView)convertView.findViewById(R.id.readyImageView_item_bluetooth_devices);
			viewHolder.mConnectingBar = (ProgressBar)convertView.findViewById(R.id.connectingProgressBar_item_bluetooth_devices);
			viewHolder.mDeviceName = (TextView)convertView.findViewById(R.id.deviceNameTextView_item_bluetooth_devices);
			viewHolder.mDeviceAdress = (TextView)convertView.findViewById(R.id.deviceAdressTextView_item_bluetooth_devices);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// A null or empty Bluetooth name falls back to the fixed label.
		if (mBluetoothDevices.get(position).getBluetoothDevice().getName() == null 
				|| "".equals(mBluetoothDevices.get(position).getBluetoothDevice().getName())) {
			viewHolder.mDeviceName.setText("Bao Biao");
		}
		else {
			viewHolder.mDeviceName.setText(mBluetoothDevices.get(position).getBluetoothDevice().getName());
		}
		
		int CV = 6;
		int version = mBluetoothDevices.get(position).getVersion();
		// Worked example: version 35 gives versionI 35/16 = 2 and versionf (35 - 2*6)/10 = 2.3, so
		// the line reads the address followed by _V2.3.
		int versionI = version / 16;
		double versionf = (version - (versionI * CV)) / 10d;
		viewHolder.mDeviceAdress.setText(mBluetoothDevices.get(position).getBluetoothDevice().getAddress() + "_V" + versionf);
		
		// Both branches set both views, so a recycled row never keeps the other state's
		// visibility.
		if (mBluetoothDevices.get(position).isConnecting()) {
			viewHolder.mConnectingBar.setVisibility(View.VISIBLE);
			viewHolder.mReadyImageView.setVisibility(View.GONE);
		}
		else {
			viewHolder.mConnectingBar.setVisibility(View.GONE);
			viewHolder.mReadyImageView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Caches the row's child views so a recycled row skips findViewById.
	 */
	public class ViewHolder {
		ImageView mReadyImageView;
		ProgressBar mConnectingBar;
		TextView mDeviceName;
		TextView mDeviceAdress;
	}

}
