package com.telrenex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Records audio with android.media.AudioRecord and tracks the input level.
 * The level is drawn into an optional ImageView, shown on an optional
 * ProgressBar and broadcast as "PassioMicRecAmp".
 * Obtain an instance with the static getInstanse() method.
 */
public class ExtAudioRecorder {
	/**
	 * INITIALIZING : recorder is initializing;
	 * READY : recorder has been initialized, recorder not yet started
	 * RECORDING : recording
	 * ERROR : an error occurred
	 * STOPPED: recording stopped
	 */
	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	};

	String TAG = "djd";
	int ww, hh;
	double[][] signals;
	int numFrames = 1;
	double maxAverageAmp = 100;
	public ImageView pole;
	public Canvas poleC;
	public Paint poleP, poleP1, polePL1, polePL2;
	public Bitmap poleBM, poleBM1;
	double averAmp, lastAverageAmp = 0;
	Context context;

	private AudioRecord audioRecorder = null;
	// recorder sampling frequency in Hz
	static final int sampleRate = 8000;
	// setup how often fft is calculated
	public static double period = 0.125D;
	// the size of data to be processed for fft
	private int fftSampleSize = 16 * 1024;

	private byte[] buffer;

	public ProgressBar micNoiseLevelMeter = null;

	// minimal AudioRecord buffer size in bytes; the recorder gets ten times this
	private int bufferSize;

	private State state;

	Rect srcRect = null, destRect = null;
	/**
	 * The left 120 px hold the text labels, and the scrolling plot starts right of them.
	 */
	int rightHintWidth = 0x78;
	/**
	 * Returns the state of the recorder in an ExtAudioRecorder.State typed object.
	 * Useful, as no exceptions are thrown.
	 *
	 * @return recorder state
	 */
	public State getState() {
		return state;
	}

	/**
	 * Method used for creating object of audiorecorder with default parameters
	 *
	 * @return recorder object
	 */
	public static ExtAudioRecorder getInstanse() {
		// Mono 16-bit microphone input at 8000 Hz.
		ExtAudioRecorder result = new ExtAudioRecorder(true,
				MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		return result;
	}

	public volatile boolean ignoreRecord = false;

	public void clearIgnoring() {
		clearIgnoring(1000);
	}

	/**
	 * Clears ignoreRecord after the delay, on its own thread. While it is set, the plot keeps
	 * scrolling but no level is computed or broadcast.
	 */
	public void clearIgnoring(final int delay) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				ignoreRecord = false;
			}
		}).start();
	}

	/**
	 *
	 *
	 * @param audioSource
	 *            source of the audio, one of the next (from MediaRecorder.AudioSource)
	 *            DEFAULT, MIC, CAMCORDER, VOICE_RECOGNITION or VOICE_COMMUNICATION
	 * @param sampleRate
	 *            recording sample rate, might be 44100, 22050, 11025, 8000
	 * @param channelConfig
	 *            mono or stereo, MONO, STEREO
	 * @param audioFormat
	 *            format of the audio, ENCODING_PCM_8BIT or ENCODING_PCM_16BIT
	 */
	public ExtAudioRecorder(boolean uncompressed, int audioSource,
			int sampleRate, int channelConfig, int audioFormat) {

		try {
			// size of fftSampleSize is buffer.length/2
			buffer = new byte[(int) Math
					.round((double) (16 * 1024) * period)];

			fftSampleSize = buffer.length / 2;

			// notification period in frames
			framePeriod = (int) Math.round((double) (8 * 1024) * period);

			bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channelConfig, audioFormat);

			// Error codes put the recorder in ERROR. The minimum is raised to 4096, and the
			// recorder gets ten times that, at least 40960 bytes.
			if (bufferSize == AudioRecord.ERROR
					|| bufferSize == AudioRecord.ERROR_BAD_VALUE
					|| bufferSize == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new Exception(
						"AudioRecord initialization failed! bad buffer size "
								+ bufferSize);
			} else if (bufferSize < 4096) {
				bufferSize = 4096;
			}

			audioRecorder = new AudioRecord(audioSource, sampleRate,
					channelConfig, audioFormat, bufferSize * 10);

			// No exception leaves the constructor, so callers must check getState() before
			// start().
			if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
				throw new Exception(
						"AudioRecord initialization failed! state="
								+ audioRecorder.getState());

			audioRecorder.setRecordPositionUpdateListener(updateListener);
			audioRecorder.setPositionNotificationPeriod(framePeriod);
			state = State.INITIALIZING;
			state = State.READY;
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(ExtAudioRecorder.class.getName(), e.getMessage());
			} else {
				Log.e(ExtAudioRecorder.class.getName(),
						"Unknown error occured while initializing recording");
			}
			state = State.ERROR;
		}
	}

	/**
	 * 
	 * Starts the recording, and sets the state to RECORDING.
	 * 
	 */
	public void start(final Context context) {
		// The context must be stored before initPole, which reads display density from it; stop()
		// also uses it for error broadcasts.
		this.context = context;
		if (state == State.READY || state == State.INITIALIZING) {
			initPole(0, 0);
			// Resetting this delays the first level broadcast by at least one second after start.
			createdSince = System.currentTimeMillis();
			audioRecorder.startRecording();
			audioRecorder.read(buffer, 0, buffer.length);
			state = State.RECORDING;
		} else {
			Log.e(ExtAudioRecorder.class.getName(),
					"start() called on illegal state");
			state = State.ERROR;
			context.sendBroadcast(new Intent("PassioMicRecAmp").putExtra(
					"error", true));
		}
	}

	long createdSince = 0;

	/**
	 * 
	 * Stops the recording, and sets the state to STOPPED.
	 * 
	 */
	public void stop() {
		if (state == State.RECORDING) {
			audioRecorder.stop();
			audioRecorder.release();
			state = State.STOPPED;
		} else {
			Log.e(TAG, "stop() called on illegal state");
			state = State.ERROR;
			context.sendBroadcast(new Intent("PassioMicRecAmp").putExtra(
					"error", true));
		}
	}

	public void initPole(int width, int height2) {
		if (pole != null) {
			this.ww = width > 0 ? width : pole.getWidth();
			if (this.ww == 0) this.ww = 200;
			this.hh = height2 > 0 ? height2 : pole.getHeight();
			if (this.hh == 0) this.hh = 256;
			maxAverageAmp = 10;
			float scale = context.getResources().getDisplayMetrics().density;
			Log.d(TAG, "ExtAudioRecorder start: ww=" + ww + ", hh=" + hh);
			poleBM = Bitmap.createBitmap(ww, hh, Bitmap.Config.RGB_565);
			poleBM1 = Bitmap.createBitmap(ww, hh, Bitmap.Config.RGB_565);
			poleC = new Canvas(poleBM);
			poleP = new Paint();
			poleP.setColor(0xff000000);
			poleP1 = new Paint();
			poleP1.setColor(0xff00ff00); // green
			poleP1.setTextSize(16 * scale);
			poleP1.setTextAlign(Paint.Align.LEFT);
			polePL1 = new Paint();
			polePL1.setColor(Color.parseColor("#770000"));
			polePL1.setTextSize(10 * scale);
			polePL2 = new Paint();
			polePL2.setColor(0xff00ff00); // green
			polePL2.setTextSize(20 * scale);
			pole.setImageBitmap(poleBM);
		}

	}

	private int framePeriod;

	// Needed for setRecordPositionUpdateListener!
	private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {

		// periodic listener - we don't process mark here
		@Override
		public void onMarkerReached(AudioRecord recorder) {
		}

		// here, we just process out buffered part of signal
		@Override
		public void onPeriodicNotification(AudioRecord recorder) {
			// shift signal to right
			if (pole != null) {
				// Scrolls the plot right by numFrames pixels from a snapshot, blanks the exposed
				// column(s), then clears the label area.
				poleBM1 = poleBM.copy(Bitmap.Config.RGB_565, false);
				if (srcRect == null) {
					srcRect = new Rect(rightHintWidth, 0, ww, hh);
					destRect = new Rect(srcRect);
					destRect.offset(numFrames, 0);
				}
				poleC.drawBitmap(poleBM1, srcRect, destRect, null);
				for (int i = 0; i < numFrames; i++) {
					poleC.drawLine(rightHintWidth + i, 0, rightHintWidth + i,
							hh, poleP);
				}
				poleC.drawRect(new Rect(0, 0, rightHintWidth - 1, hh), poleP);
			}

			// get the data to draw the waveform
			audioRecorder.read(buffer, 0, buffer.length);
			int numSamples = buffer.length;
			// 2048 / (1024 * 2) gives one frame per notification.
			numFrames = numSamples / (fftSampleSize * 2); // 2 bytes
			// in 16bit format
			if (numFrames > 0 && !ignoreRecord) {

				signals = new double[numFrames][];

				for (int f = 0; f < numFrames; f++) {

					// averAmp holds the previous frame's dB here, because it is overwritten with
					// averAmpLog at the end of each frame.
					double oldAverageAmp = lastAverageAmp, oldAverAmp = averAmp;
					averAmp = 0;
					signals[f] = new double[fftSampleSize];
					int startSample = (fftSampleSize * f * 2);
					for (int n = 0; n < fftSampleSize; n++) { // 16bit
						signals[f][n] = getShort(buffer[n * 2 + startSample],
								buffer[n * 2 + startSample + 1]);
						averAmp += Math.abs(signals[f][n]);
					}
					// A silent frame (sum 0) is skipped so log10(0) is never taken.
					if (averAmp > 0) {
						// 20*log10 of the mean absolute sample: a mean of 1000 gives 60 dB. The
						// smoothing then moves lastAverageAmp 1/50 of the way toward each new
						// value.
						double averAmpLog = (20 * Math.log10(averAmp / (double) fftSampleSize));
						lastAverageAmp = ((49 * lastAverageAmp) + averAmpLog) / 50d;

						if (pole != null) {
							float x1,y1,x2,y2;

					        	 x1=rightHintWidth+numFrames-f-1;
					        	 // Maps 20..70 dB onto the plot height: 20 dB at the bottom (y =
					        	 // hh), 70 dB at the top.
					        	 y1=(float) (hh-hh*(averAmpLog-20)/50);
					        	 x2=rightHintWidth+numFrames-f;
					        	 y2=(float) (hh-hh*(oldAverAmp-20)/50);
					        	 
							poleC.drawLine(x1,y1,x2,y2,polePL1);
							poleC.drawText("CUR " + Math.round(averAmpLog) + " dB", 3, 20, polePL1);

					        y1=(float) (hh-hh*(lastAverageAmp-20)/50);
					        y2=(float) (hh-hh*(oldAverageAmp-20)/50);

							poleC.drawLine(x1, y1,x2, y2, polePL2);
							poleC.drawText(Math.round(lastAverageAmp) + " dB ", 3, hh/2, polePL2);

							// The raw sum is scaled so that 1,000,000 reaches the top.
							y1=(float) (hh-hh*averAmp/1000000);
							poleC.drawLine(x1, hh,x2, y1, polePL2);
							poleC.drawText(""+Math.round(averAmp), 0, 40, polePL1);
							poleC.drawText(""+Math.round(fftSampleSize), 0, 60*1, polePL1);
						}
						if (micNoiseLevelMeter != null)
							micNoiseLevelMeter.setProgress((int) averAmpLog);
						// The smoothed level is broadcast at most once per second.
						if ((System.currentTimeMillis() - createdSince) > 1000) {
							createdSince = System.currentTimeMillis();
							context.sendBroadcast(new Intent("PassioMicRecAmp")
									.putExtra("db", lastAverageAmp));
						}
						averAmp = averAmpLog;
					}
				}
			}
			if (pole != null) pole.invalidate();
		}
	};

	  // little-endian 16-bit sample from two bytes
	  private short getShort(byte argB1, byte argB2) {
		  // Little-endian: bytes 0x34, 0x12 give 0x1234. The low byte is masked so its sign does
		  // not spread; the high byte's sign becomes the sample's sign.
		  return (short)((argB2 << 8) | (argB1 & 0xff));
		  }

}
