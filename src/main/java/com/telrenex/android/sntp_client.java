package com.telrenex.android;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import android.util.Log;

/**
 * Simple NTP client (SNTP, RFC 4330): one request to a time server over UDP port 123.
 * After requestTime() answered true, getNtpTime() gives the server's time (ms since 1970)
 * at the moment the answer came, corrected by half the round trip.
 */
public class sntp_client {
	private static final String TAG = "djd";

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int NTP_VERSION = 3;

	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	// seconds from 1900-01-01 (NTP era 0) to 1970-01-01
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long mNtpTime;

	/**
	 * Asks the host for the time, waiting up to timeout ms for the answer.
	 * @return true if the server answered with a usable time
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

			// LI = 0, VN = 3, Mode = 3 (client)
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();

			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xff;
			if ((mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) || stratum == 0) {
				Log.d(TAG, "sntp_client: bad answer from " + host + ", mode=" + mode + ", stratum=" + stratum);
				return false;
			}
			// the server copies our transmit time into the originate field
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			if (Math.abs(originateTime - requestTime) > 1) {
				Log.d(TAG, "sntp_client: answer from " + host + " is not for our request");
				return false;
			}
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			// offset = ((T2 - T1) + (T3 - T4)) / 2
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			mNtpTime = responseTime + clockOffset;
			Log.d(TAG, "sntp_client: " + host + " round trip " + ((responseTime - requestTime) - (transmitTime - receiveTime)) + " ms, clock offset " + clockOffset + " ms");
		} catch (Exception e) {
			Log.d(TAG, "sntp_client: request to " + host + " failed: " + e);
			return false;
		} finally {
			if (socket != null) socket.close();
		}
		return true;
	}

	/**
	 * @return the time got by the last successful requestTime(), ms since 1970
	 */
	public long getNtpTime() {
		return mNtpTime;
	}

	private long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16) | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	// NTP time stamp (seconds since 1900 + 32 bit fraction) to ms since 1970
	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// RFC 4330 section 3: with the top bit clear the time is in the era starting 2036
		if ((seconds & 0x80000000L) == 0) seconds += 0x100000000L;
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >> 32);
	}

	// ms since 1970 to NTP time stamp
	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);
		long fraction = (milliseconds << 32) / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		buffer[offset] = (byte) (fraction);
	}
}
