/*
 * Static wrapper over a native GPIO library. Loading the class loads "jni_gpio" and runs its
 * module init once. Each public call then checks its arguments for null and passes the pin enum
 * with the value or direction enum to the matching native function. Results come straight from
 * native code, except for the negative codes returned on null arguments.
 */
package com.bradario.hardware.gpio;

import android.util.Log;

public class gpio {
	private static final String TAG = "djd";

	public static final int DIR_INPUT = 0;
	public static final int DIR_OUTPUT = 1;

	public static final int LOW = 0;

	public static final int HIGH = 1;

	private gpio() {
	}

	/**
	 * Returns -2 for a null pin and -3 for a null value, so callers can tell which argument was
	 * missing; the getters and setDir use -1 instead.
	 */
	public static int setVal(GpioPin pinVal, GpioVal val) {
		if (pinVal == null)
			return -2;

		if (val == null) {
			return -3;
		}

		return _set_val(pinVal, val);
	}

	public static int getVal(GpioPin pinVal) {
		if (pinVal == null)
			return -1;

		return _get_val(pinVal);
	}

	public static int getDir(GpioPin pinVal) {
		if (pinVal == null)
			return -1;

		return _get_dir(pinVal);
	}

	public static int setDir(GpioPin pinVal, GpioDir dir) {
		if (pinVal == null || dir == null)
			return -1;

		return _set_dir(pinVal, dir);
	}

	static {
		// If the library fails to load, the error is only logged and the class still initializes,
		// leaving the native methods unbound.
		try {
			System.loadLibrary("jni_gpio");

			Log.d(TAG, "gpio init...");
			_gpio_module_init();
			Log.d(TAG, "gpio inited");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "gpio init err: " + ule.toString());
		}
	}

	private static native int _get_val(GpioPin pinVal);

	private static native int _get_dir(GpioPin pinVal);

	private static native int _set_val(GpioPin pinVal, GpioVal val);

	private static native int _set_dir(GpioPin pinVal, GpioDir dir);

	private static native int _gpio_module_init();

	public enum GpioVal {
		GPIO_VALUE_LOW,
		GPIO_VALUE_HIGH;

		private GpioVal() {
		}
	}

	public enum GpioDir {
		GPIO_DIR_OUTPUT,
		GPIO_DIR_INPUT;

		private GpioDir() {
		}
	}

	public enum GpioPin {
		MX53_PAD_EIM_D20__GPIO4_10(106), MX53_PAD_EIM_A23__GPIO6_6(166), MX53_PAD_EIM_CS1__GPIO2_24(
				56), MX53_PAD_EIM_D20__GPIO3_20(84), MX53_PAD_EIM_EB2__GPIO2_30(
				62), MX53_PAD_EIM_DA2__GPIO3_2(66), MX53_PAD_EIM_DA3__GPIO3_3(
				67), MX53_PAD_EIM_D29__GPIO3_29(93), MX53_PAD_NANDF_WE_B__GPIO6_12(
				172), MX53_PAD_PATA_DATA13__GPIO2_13(45), MX53_PAD_PATA_DMACK__GPIO6_18(
				178);

		private int pin;

		private GpioPin(int pinVal) {
			pin = pinVal;
		}

		public int getPinVal() {
			return pin;
		}
	}
}
