/*
 * Mutable bean for a logged-in user and the warranty details. Every field is a string except the
 * int user id. Nothing is validated or given a default, so an unset string is null.
 */
package com.telvitor.bodyguards_xiaodao.entity;

/**
 * 登录用户信息（含保修单字段）
 */
public class User {
	private int user_id;
	private String mobile;
	private String password;
	private String sign_key;
	private String ble_mac;
	/** 震动报警开关，"true" 为开 */
	private String isShake;
	/** 电池开关，"true" 为开 */
	private String isBat;
	/** 车架号 */
	private String framenum;
	/** 经销商 */
	private String dealer;
	private String buy_date;
	private String buy_area;
	private String buy_address;
	/** 经销商电话 */
	private String tel_no;

	/**
	 * Returns 0 until it has been set.
	 */
	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSign_key() {
		return sign_key;
	}

	public void setSign_key(String sign_key) {
		this.sign_key = sign_key;
	}

	public String getBle_mac() {
		return ble_mac;
	}

	public void setBle_mac(String ble_mac) {
		this.ble_mac = ble_mac;
	}

	/**
	 * Returns the stored text unchanged; anything other than exactly "true", null included, is not
	 * the on value.
	 */
	public String getIsShake() {
		return isShake;
	}

	public void setIsShake(String isShake) {
		this.isShake = isShake;
	}

	/**
	 * Same text convention as getIsShake: only "true" means on.
	 */
	public String getIsBat() {
		return isBat;
	}

	public void setIsBat(String isBat) {
		this.isBat = isBat;
	}

	public String getFramenum() {
		return framenum;
	}

	public void setFramenum(String framenum) {
		this.framenum = framenum;
	}

	public String getDealer() {
		return dealer;
	}

	public void setDealer(String dealer) {
		this.dealer = dealer;
	}

	public String getBuy_date() {
		return buy_date;
	}

	public void setBuy_date(String buy_date) {
		this.buy_date = buy_date;
	}

	public String getBuy_area() {
		return buy_area;
	}

	public void setBuy_area(String buy_area) {
		this.buy_area = buy_area;
	}

	public String getBuy_address() {
		return buy_address;
	}

	public void setBuy_address(String buy_address) {
		this.buy_address = buy_address;
	}

	public String getTel_no() {
		return tel_no;
	}

	public void setTel_no(String tel_no) {
		this.tel_no = tel_no;
	}
}
