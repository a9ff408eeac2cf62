/*
 * Converts raw 12-bit AD readings from the microcontroller into speedometer needle angles, speed
 * in km/h, temperature in °C and supply voltage. speed2Angle calls getSpeed, which reads the
 * stored vehicle voltage and tire size through Parameter, and then applies a stored calibration
 * factor. The temperature and voltage conversions are pure arithmetic on fixed circuit constants
 * and need no Context.
 */
package com.telvitor.bodyguards_xiaodao.utils;

import android.content.Context;
import android.util.Log;

import com.telvitor.bodyguards_xiaodao.R;

public class SpeedAndTempertura {

	/**
	 * 将单片机传回的速度电压量，转化为速度表指针角度
	 * 
	 * @param adVoltage
	 *            速度电压的AD值，为0时角度为0
	 * @return 速度表指针角度
	 */
	public static int speed2Angle(Context context, int adVoltage) {
		int angle = 0;
		// A zero reading skips the settings lookups and returns angle 0 directly.
		if (adVoltage == 0) {
			angle = 0;
		} else {

			double speed_actual = getSpeed(context, adVoltage);
			Log.e("aaaaa", "速度是：" + speed_actual);
			// 速度校准系数，实际系数为 calibrationseekBar / 10
			int calibrationseekBar = Parameter.getToShareInt(context,
					"calibrationseekBar");
			// A stored value of -1 means no calibration has been saved, so it falls back to 10,
			// which is a factor of 1.0.
			switch (calibrationseekBar) {
			case -1:
				// 未设置时默认为10
				calibrationseekBar = 10;
				break;
			}
			// For example, a stored value of 12 multiplies the speed by 1.2.
			speed_actual *= calibrationseekBar / 10.0;

			// There are 3.5 degrees of needle per km/h, so 33.3 km/h gives (int) 116.55 = 116
			// degrees.
			angle = (int) (3.5 * speed_actual);
		}

		return angle;
	}

	/**
	 * 按车辆电压和轮径，将速度电压的AD值换算为行驶速度
	 * 
	 * @param adVoltage
	 *            速度电压的AD值
	 * @return 速度，单位公里/小时
	 */
	private static double getSpeed(Context context, int adVoltage) {
		String carvoltage = Parameter.getToShareStr(context, "carVoltage");
		if (carvoltage == null || "".equals(carvoltage)) {
			carvoltage = "60V";
		}
		// 去掉末尾的单位
		carvoltage = carvoltage.substring(0, carvoltage.length() - 1);
		String tire = Parameter.getToShareStr(context, "tire");
		if (tire == null || "".equals(tire)) {
			tire = "16" + context.getResources().getString(R.string.cun);
		}
		// Keeps the first two characters, so a stored "16" plus the inch unit becomes "16"; the
		// size is expected to be two digits.
		tire = tire.substring(0, 2);

		int volt = 60;
		int tireCun = 16;
		// If either string is not numeric, both values fall back to 60 V and 16 inch together.
		try {
			volt = Integer.parseInt(carvoltage);
			tireCun = Integer.parseInt(tire);
		} catch (Exception e) {
			e.printStackTrace();
			tireCun = 16;
			volt = 60;
		}
		// 速度表最大指向的速度.
		double maxSpeed = 60.0;
		switch (tireCun) {
		case 16:
			maxSpeed = 60;
			break;
		case 10:
			maxSpeed = 37.5;
			break;
		}
		// Maps the tire size to the full-scale speed; any size other than 16, 14, 12 or 10 keeps
		// 60.
		switch (tireCun) {
		case 16:
			maxSpeed = 60;
			break;
		case 14:
			maxSpeed = 52.5;
			break;
		case 12:
			maxSpeed = 45;
			break;
		case 10:
			maxSpeed = 37.5;
			break;
		}
		// Full scale is 4095. Example: 60 V, 16 inch and AD 4095 give 33.3 * 1 * 60 / 60 = 33.3
		// km/h.
		double speed = 33.3 * adVoltage / 4095.0 * maxSpeed / volt;
		return speed;
	}

	static double K = 273.15;
	static double T2 = K + 25;

	private static int R1 = 5600;// 分压电阻
	private static int R2 = 150000;// 分压电阻
	private static int B = 3950;
	private static double V = 3.3;

	/**
	 * AD值转温度
	 * 
	 * @param a_d
	 *            温度采样的AD值
	 * @return 摄氏度
	 */
	public static double getTemperrature(int a_d) {
		// Uses the NTC Beta equation with a 10 kΩ reference at 25 °C (T2). AD 2048 gives R =
		// 10000, so t = T2 and the result is 25 °C.
		double R = 10000.0 * a_d / (4096 - a_d);
		double t = 1.0
				/ (1.0 / T2 + (Math.log(R / 10000.0)) / B);
		return t - K;
	}

	public static double getEnergy(int energy_ad) {
		// Undoes the R1/R2 divider: AD 4096 gives 3.3 * 155600 / 5600 ≈ 91.7 V.
		return energy_ad * V * (R1 + R2) / (R1 * 4096);
	}
}
