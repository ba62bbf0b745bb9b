/*
 * Byte constants for a device command protocol: frame markers, selector codes, channel bit flags,
 * setting codes, and paired request and response command codes, with no state or methods.
 */
package com.dalnevel.uxprotocol;

public class UxProtocol {
	public static final byte STX1 = 0x33;
	public static final byte STX2 = 0x55;
	public static final byte STX3 = 0x77;
	
	/**
	 * 0x0D is the ASCII carriage return value.
	 */
	public static final byte EOC = 0xD;
	
	public static final int BASIC_PKT_SIZE = 2;
	
	public static final byte SHC_U7B = 0x01;
	public static final byte SHC_U7D = 0x02;
	public static final byte SHC_U8 = 0x03;
	public static final byte SHC_U9 = 0x04;
	public static final byte SHC_U9A = 0x07;
	public static final byte SHC_U8A = 0x06;
	public static final byte SHC_PET_BAND = 0x08;
	public static final byte SHC_P1 = 0x05;
	
	
	public static final byte STEP_MODE_RT = 0x01;
	public static final byte STEP_MODE_ML = 0x02;
    /**
     * Both this and STEP_MODE_RT are 0x01, so the field position, not the value, tells the two
     * apart.
     */
    public static final byte STEP_MODE_ML_START = 0x01;
	public static final byte STEP_MODE_ML_FINISH = (byte)0xFF;

	
	/**
	 * A bit mask: ECG (0x80) ORed with ACC (0x40) gives 0xC0. The single-channel flags below each
	 * use one bit, so they can be combined the same way.
	 */
	public static final byte DAQ_ECG_ACC_SET = (byte) 0xC0;
	public static final byte DAQ_ECG_SET = (byte) 0x80;
	/**
	 * 0xA0 has the same bits as DAQ_ECG_SET | DAQ_GYRO_SET (0x80 | 0x20).
	 */
	public static final byte DAQ_PET_BAND = (byte) 0xA0;
	public static final byte DAQ_GYRO_SET = 0x20;
	public static final byte DAQ_EMG_SET = 0x10;	
	public static final byte DAQ_ACC_SET = 0x40;
	public static final byte DAQ_PPG_SET = 0x08;
	
	public static final byte RUNTIME_CONTINUES = 0x00;
	public static final byte RUNTIME_15 = 0x01;
	public static final byte RUNTIME_30 = 0x02;
	public static final byte RUNTIME_60 = 0x03;
	public static final byte RUNTIME_180 = 0x04;
	public static final byte RUNTIME_360 = 0x05;

	/**
	 * These are codes, not rates, and not in rate order: 250 maps to 0x00 and 125 to 0x01.
	 */
	public static final byte SAMPLINGRATE_250 = 0x00;
	public static final byte SAMPLINGRATE_125 = 0x01;
	public static final byte SAMPLINGRATE_200 = 0x02;
	public static final byte SAMPLINGRATE_500 = 0x03;
	public static final byte SAMPLINGRATE_1000 = 0x04;

	public final static byte SCALE_1X = 0x01;
	public final static byte SCALE_2X = 0x02;
	/**
	 * These codes count up by one, so the 4x scale is 0x03, not 0x04.
	 */
	public final static byte SCALE_4X = 0x03;

	/**
	 * Unlike the scale codes, each range code equals its g value, for example 16g is 0x10.
	 */
	public final static byte G_SENSOR_RANE_2G		= 0x02;
	public final static byte G_SENSOR_RANE_4G		= 0x04;
	public final static byte G_SENSOR_RANE_8G		= 0x08;
	public final static byte G_SENSOR_RANE_16G		= 0x10;
	
	public static final byte REQ_DEV_INFO = 0x00;
	public static final byte REQ_FIRM_INFO = 0x01;
	public static final byte REQ_SENSOR_INFO = 0x02;
	public static final byte REQ_ACC_INFO = 0x03;
	public static final byte REQ_GYRO_INFO = 0x04;
	public static final byte REQ_BATT_INFO = 0x05;

	public static final byte REQ_DEV_SET = 0x10;	
	public static final byte REQ_SENSOR_SET = 0x11;	
	public static final byte REQ_ACC_SET = 0x12;	
	public static final byte REQ_GYRO_SET = 0x13;	
	public static final byte REQ_SCALE_SET = 0x14;	
	public static final byte REQ_SYNC_INFO = 0x0E;
	public static final byte REQ_TIME_SET = 0x1F;
	public static final byte REQ_DATE_SET = 0x1E;

	public static final byte REQ_DAQ_STEP = 0x21;
	public static final byte REQ_DAQ = 0x20; 
	public static final byte REQ_DAQ_STOP = 0x7F; 
	
	
	/**
	 * Every response code is its request code with the high bit set, for example REQ_TIME_SET 0x1F
	 * | 0x80 = 0x9F. Values above 0x7F need a (byte) cast, so 0x9F is stored as -97; an int read
	 * from a stream must be masked with 0xFF before it is compared with them.
	 */
	public static final byte RES_TIME_SET = (byte)0x9F;
	public static final byte RES_DATE_SET = (byte)0x9E;
	public static final byte RES_SYNC_INFO = (byte)0x8E;
	
	public static final byte RES_DEV_INFO = (byte) 0x80;
	public static final byte RES_FIRM_INFO = (byte) 0x81;
	public static final byte RES_SENSOR_INFO = (byte) 0x82; 
	public static final byte RES_ACC_INFO = (byte) 0x83;	
	public static final byte RES_GYRO_INFO = (byte) 0x84;
	public static final byte RES_BATT_INFO = (byte) 0x85;
	
	public static final byte RES_DEV_SET = (byte) 0x90;
 	public static final byte RES_SENSOR_SET = (byte) 0x91;
 	public static final byte RES_ACC_SET = (byte) 0x92;
 	public static final byte RES_GYRO_SET = (byte) 0x93;
	public static final byte RES_SCALE_SET = (byte) 0x94;
	public static final byte RES_DAQ_STEP = (byte) 0xA1;
	public static final byte RES_DAQ = (byte) 0xA0; 
	public static final byte RES_DAQ_STOP = (byte) 0xFF;
	

	
	
}
