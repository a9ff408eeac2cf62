/*
 * Mutable bean holding four int readings; each starts at 0 and changes only through its setter,
 * which applies no range check.
 */
package com.telvitor.bodyguards_xiaodao.entity;

/**
 * 一条详细数据帧的内容：车的状态和速度、温度、电量的AD值
 */
public class Data {
	private int mState;
	private int mSpeed;
	private int mTemperature;
	private int mEnergy;

	public int getmState() {
		return mState;
	}

	public void setmState(int mState) {
		this.mState = mState;
	}

	public int getmSpeed() {
		return mSpeed;
	}

	public void setmSpeed(int mSpeed) {
		this.mSpeed = mSpeed;
	}

	public int getmTemperature() {
		return mTemperature;
	}

	public void setmTemperature(int mTemperature) {
		this.mTemperature = mTemperature;
	}

	public int getmEnergy() {
		return mEnergy;
	}

	public void setmEnergy(int mEnergy) {
		this.mEnergy = mEnergy;
	}
}
