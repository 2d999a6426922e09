/*
 * Stand-in for android_serialport_api.SerialPort, the serial port class (with its JNI library
 * libserial_port) that is not in this repository. It opens the device path it is given:
 * - a terminal device (a real serial port, or a pty slave such as /dev/pts/N) is opened for read and
 *   write and set to raw mode with the given baud rate, character size, parity and stop bits (stty);
 *   a pty has no character size or parity (Linux keeps it at 8 bits, no parity), so it passes bytes whole;
 * - a FIFO or other non-regular file is opened for read and write as it is;
 * - a plain file takes what is written (appended), and reads wait, as on a line with nothing answering.
 * It throws SecurityException when the device cannot be read and written, and IOException when it cannot
 * be opened or set up, as a port would.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPort {

	private static final int S_IFMT = 0170000;
	private static final int S_IFCHR = 0020000;

	private final FileChannel mChannel;
	private final InputStream mFileInputStream;
	private final OutputStream mFileOutputStream;
	private volatile boolean mClosed = false;

	/**
	 * @param device the device path
	 * @param flags extra open flags; only 0 (none) is used
	 * @param baudrate line speed in bit/s
	 * @param size character size in bits, 5 to 8
	 * @param parity 0 none, 1 odd, 2 even
	 * @param stop stop bits, 1 or 2
	 */
	public SerialPort(File device, int flags, int baudrate, int size, int parity, int stop) throws SecurityException, IOException {
		if (!device.exists())
			throw new IOException("no such device: " + device);
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("no read/write access to " + device);

		if (device.isFile()) {
			mChannel = FileChannel.open(device.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
			mFileInputStream = new SilentLineInputStream();
		} else {
			int mode = (Integer) Files.getAttribute(device.toPath(), "unix:mode");
			if ((mode & S_IFMT) == S_IFCHR)
				setLine(device, baudrate, size, parity, stop);
			mChannel = FileChannel.open(device.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
			mFileInputStream = Channels.newInputStream(mChannel);
		}
		mFileOutputStream = Channels.newOutputStream(mChannel);
	}

	private static void setLine(File device, int baudrate, int size, int parity, int stop) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList("stty", "-F", device.getPath(), "raw", "-echo",
				String.valueOf(baudrate), stop == 2 ? "cstopb" : "-cstopb"));
		if (!device.getCanonicalPath().startsWith("/dev/pts/"))
			cmd.addAll(Arrays.asList("cs" + size, parity == 0 ? "-parenb" : "parenb", parity == 1 ? "parodd" : "-parodd"));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		try {
			if (p.waitFor() != 0)
				throw new IOException("cannot set up " + device + ": " + out);
		} catch (InterruptedException e) {
			throw new InterruptedIOException("setting up " + device);
		}
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		mClosed = true;
		try {
			mChannel.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			notifyAll();
		}
	}

	/** Input of a plain file: nothing ever arrives; a read waits until the port is closed or the thread is interrupted. */
	private class SilentLineInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			synchronized (SerialPort.this) {
				while (!mClosed) {
					try {
						SerialPort.this.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
			}
			throw new IOException("port closed");
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return len == 0 ? 0 : read();
		}
	}
}
