/*
 * Shows an about screen with a version line, a link that opens a web page, two panels switched by
 * a radio group, a warranty card filled from the logged-in user, and a swipe list of received push
 * messages. The broadcast receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives as long as the fragment rather than its view. A push-received broadcast refreshes the list
 * adapter. The warranty card is refilled from LoginUtils on every resume and whenever the fragment
 * is shown again, so changes to the stored user appear without rebuilding the view. Tapping a list
 * row opens a detail screen for that push item.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.adapter.DynamicAdapter;
import com.telvitor.bodyguards_xiaodao.entity.PushInfo;
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.receiver.JPushReceiver;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.view.SwipeListView;

public class AboutFragment extends BaseFrament {

	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/** 版本号 */
	private TextView mVersionTextView;

	/** 公司官网 */
	private TextView mWebTextView;

	/** 关于我们 */
	private RadioButton mAboutUsRadioButton;

	/**简介*/
	private RelativeLayout mIntroductionLinearLayout;

	/**联系我们*/
	private RelativeLayout mContactUsLinearLayout;

	/**关于我们RadioGroup*/
	private RadioGroup mAboutGroup;

	/**
	 * Container for the warranty card fields that setupGuaranteeView fills.
	 */
	private RelativeLayout mGuaranteeRelativeLayout;

	private RelativeLayout mDynamicRelativeLayout;

	/**
	 * Built in onCreateView with the list's right-side view width. mReceiver refreshes it when a
	 * push arrives.
	 */
	private DynamicAdapter mDynamicAdapter = null;

	private GuaranteeViewHolder mGuaranteeViewHolder = null;

	private SwipeListView mDynamicListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered on the activity rather than on the view, so push broadcasts arrive even while
		// this fragment is hidden; onDestroy removes it.
		getActivity().registerReceiver(mReceiver, makeFilter());
	}

	private IntentFilter makeFilter() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(JPushReceiver.ACTION_RECEIVE_PUSH);
		myIntentFilter.addAction(JPushReceiver.ACTION_CLICK_PUSH_NOTIFICATION);

		return myIntentFilter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With a null parent, the layout params of the layout's root are not resolved against
		// container.
		View view = inflater.inflate(R.layout.fragment_about, null);

		mWebTextView = (TextView) view.findViewById(R.id.web_contact_us);

		mVersionTextView = (TextView) view.findViewById(R.id.version);

		mAboutGroup = (RadioGroup) view.findViewById(R.id.aboutRadioGroup_about);
		mAboutUsRadioButton = (RadioButton) view.findViewById(R.id.contactUsRadioButton_about);
		mIntroductionLinearLayout = (RelativeLayout) view.findViewById(R.id.instoductionsLinearLayout_contact);
		mContactUsLinearLayout = (RelativeLayout) view.findViewById(R.id.contactUsLinearLayout_contact);

		// Checked before the listener is attached on the next lines, so setting this initial state
		// does not run onCheckedChanged.
		mAboutUsRadioButton.setChecked(true);

		// The fragment handles the click itself; onClick dispatches on the view id.
		mWebTextView.setOnClickListener(this);
		mAboutGroup.setOnCheckedChangeListener(onCheckedChangeListener);

		mVersionTextView.setText(this.getResources().getString(R.string.version) + ":" + getVersionName());

		mGuaranteeRelativeLayout = (RelativeLayout) view.findViewById(R.id.guaranteeRelativeLayout);
		mDynamicRelativeLayout = (RelativeLayout) view.findViewById(R.id.dynamicRelativeLayout);
		mDynamicListView = (SwipeListView) view.findViewById(R.id.dynamic_list);

		// The adapter needs the width of the swipe-revealed right-hand view, so it is created only
		// after the list is found.
		mDynamicAdapter = new DynamicAdapter(getActivity(), mDynamicListView.getRightViewWidth());
		mDynamicAdapter.setOnRightItemClickListener(mOnRightItemClickListener);
		mDynamicListView.setAdapter(mDynamicAdapter);
		mDynamicListView.setOnItemClickListener(mOnItemClickListener);

		initGuaranteeView(view);

		return view;
	}

	private final SwipeListView.OnRightItemClickListener mOnRightItemClickListener = new SwipeListView.OnRightItemClickListener() {

		@Override
		public void onRightItemClick(View v, int position) {
			// Tapping the revealed right-hand area only slides it closed; no item action follows.
			mDynamicListView.hiddenRight(v);
		}
	};

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's item is cast to PushInfo and passed whole as an extra, so PushInfo must be
			// Serializable or Parcelable for putExtra to accept it.
			PushInfo pushInfo = (PushInfo) mDynamicAdapter.getItem(position);

			Intent intent = new Intent(getActivity(), PushDetailsActivity.class);
			intent.putExtra(PushInfo.KEY, pushInfo);
			startActivity(intent);
		}
	};

	/**
	 * Only looks the views up. setupGuaranteeView fills them later and needs this holder to exist
	 * first.
	 */
	private void initGuaranteeView(View v) {
		mGuaranteeViewHolder = new GuaranteeViewHolder();

		mGuaranteeViewHolder.phone = (TextView) v.findViewById(R.id.tv_guarantee_phone);
		mGuaranteeViewHolder.framenum = (TextView) v.findViewById(R.id.tv_guarantee_carno);
		mGuaranteeViewHolder.factoryName = (TextView) v.findViewById(R.id.tv_guarantee_factory_name);
		mGuaranteeViewHolder.buyDate = (TextView) v.findViewById(R.id.tv_guarantee_buycar_date);
		mGuaranteeViewHolder.buyAddress = (TextView) v.findViewById(R.id.tv_guarantee_buycar_address);
		mGuaranteeViewHolder.dealerPhone = (TextView) v.findViewById(R.id.tv_guarantee_dealer_phone);
	}

	private void setupGuaranteeView() {
		Log.d(TAG, "setupGuaranteeView() - 刷新保修单数据");

		// The stored user is read on every call, so a changed login shows on the next resume or
		// reveal.
		User user = LoginUtils.getUser(getActivity());
		mGuaranteeViewHolder.phone.setText(user.getMobile());
		mGuaranteeViewHolder.framenum.setText(user.getFramenum());
		mGuaranteeViewHolder.factoryName.setText(user.getDealer());
		mGuaranteeViewHolder.buyDate.setText(user.getBuy_date());
		// Area and address are joined with no separator; for example, area "A" and address "B"
		// show as "AB".
		mGuaranteeViewHolder.buyAddress.setText(user.getBuy_area() + user.getBuy_address());
		mGuaranteeViewHolder.dealerPhone.setText(user.getTel_no());
	}

	@Override
	public void onResume() {
		super.onResume();

		setupGuaranteeView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Fragments switched by show and hide get no onResume, so the card is also refreshed here
		// when the fragment becomes visible.
		if (!hidden) {
			setupGuaranteeView();
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; it must be the same receiver object.
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_contact_us:
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void recvData(byte[] message) {
		Log.e(getVersionName(), "收到数据了About");

		super.recvData(message);
	}

	private String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = getActivity().getPackageManager();
		// 0代表是获取版本信息
		PackageInfo packInfo;
		// Starts empty, so every failure path returns "" rather than null.
		String version = "";
		try {
			// This looks up the package "com.telvitor.bodyguards" by name, not necessarily this
			// app's own. A missing package or a null versionName gives an empty string.
			packInfo = packageManager.getPackageInfo("com.telvitor.bodyguards", 0);
			version = packInfo.versionName;
			if (version != null) {
				// Keeps the text from the last "v" onward, e.g. "release v1.3" becomes "v1.3"; a name
				// with no "v" is kept whole.
				version = version.substring(Math.max(version.lastIndexOf("v"), 0), version.length());
			} else {
				version = "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "";
		}

		return version;
	}

	/**
	 * Hides both switchable panels; the caller then shows the one that is checked.
	 */
	private void viewInvisiable() {
		mIntroductionLinearLayout.setVisibility(View.GONE);
		mContactUsLinearLayout.setVisibility(View.GONE);
	}

	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The contact and introduction panels are hidden first, then the checked one shown;
			// the warranty panel and the push list stay.
			viewInvisiable();
			switch (checkedId) {
			case R.id.contactUsRadioButton_about:
				mContactUsLinearLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.introductionsRadioButton_about:
				mIntroductionLinearLayout.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Keeps the six warranty text views, so each refresh skips the findViewById lookups.
	 */
	private class GuaranteeViewHolder {
		TextView phone;
		TextView framenum;
		TextView factoryName;
		TextView buyAddress;
		TextView dealerPhone;
		TextView buyDate;
	}

	/**
	 * A receiver registered without a handler runs on the main thread, so it may refresh the
	 * adapter directly. The notification-click action is matched but does nothing.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (JPushReceiver.ACTION_RECEIVE_PUSH.equals(intent.getAction())) {
				mDynamicAdapter.refresh();
			} else if (JPushReceiver.ACTION_CLICK_PUSH_NOTIFICATION.equals(intent.getAction())) {
				// 点击通知
			}
		}
	};
}
