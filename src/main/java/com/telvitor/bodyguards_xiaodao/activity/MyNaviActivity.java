/*
 * Reads a destination typed by the user and hands it to whatever app handles a geo: view intent.
 * It shows a toast when the field is blank or when no such app exists.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.telvitor.bodyguards_xiaodao.R;

/**
 * 导航入口。地图厂商的导航引擎（地图渲染与路线服务）不在此：
 * 输入目的地后交给系统的地图应用（ACTION_VIEW，geo:0,0?q=目的地）去导航。
 */
public class MyNaviActivity extends Activity implements View.OnClickListener {
	private EditText mEndPointEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_navi);
		mEndPointEditText = (EditText) findViewById(R.id.my_navi_end_point);
		findViewById(R.id.my_navi_back).setOnClickListener(this);
		findViewById(R.id.my_navi_btn_search).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_navi_back:
			finish();
			break;
		case R.id.my_navi_btn_search:
			// Trimmed so that input made only of spaces counts as empty.
			String endPoint = mEndPointEditText.getText().toString().trim();
			if ("".equals(endPoint)) {
				Toast.makeText(this, R.string.poi_not_insert, Toast.LENGTH_SHORT).show();
				break;
			}
			// Uri.encode escapes spaces and reserved characters, so a destination such as A & B
			// stays one q value instead of splitting the query string.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(endPoint)));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// 本机没有地图应用
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
