/*
 * Plain data bean for a breakdown report. cause and mac have getters but no setters, so they keep
 * 0 and an empty string for the life of the object.
 */
package com.telvitor.bodyguards_xiaodao.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 故障申请信息
 */
public class Breakdown {
	private String mobile;
	private String location;
	private String content;
	// 图片，Base64格式
	private List<String> images = new ArrayList<String>();
	private double lat;
	private double lon;
	// 故障原因，0为用户提交的申请（附带图片）
	private int cause;
	// 电动车的MAC地址，用户申请时为空
	private String mac = "";

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public int getCause() {
		return cause;
	}

	public String getMac() {
		return mac;
	}
}
