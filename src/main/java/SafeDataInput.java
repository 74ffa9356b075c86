/*
 * Wraps a DataInputStream so that reads never throw. A failed read sets an error flag and returns
 * a fixed value: -1 from readByte, 0 from numeric reads and an empty string from readUTF. Nothing
 * ever clears the flag, so a caller can read a whole structure and then check hasError once.
 */
import java.io.DataInputStream;

public final class SafeDataInput {
	private final DataInputStream in;
	private boolean error;

	public SafeDataInput(DataInputStream in) {
		this.in = in;
	}

	public final boolean hasError() {
		return error;
	}

	public final byte readByte() {
		try {
			return in.readByte();
		} catch (Exception e) {
			error = true;
			return -1;
		}
	}

	public final int readUnsignedByte() {
		try {
			return in.readUnsignedByte();
		} catch (Exception e) {
			error = true;
			return 0;
		}
	}

	public final short readShort() {
		try {
			return in.readShort();
		} catch (Exception e) {
			error = true;
			return 0;
		}
	}

	public final int readInt() {
		try {
			return in.readInt();
		} catch (Exception e) {
			error = true;
			return 0;
		}
	}

	public final long readLong() {
		try {
			return in.readLong();
		} catch (Exception e) {
			error = true;
			return 0L;
		}
	}

	public final String readUTF() {
		try {
			return in.readUTF();
		} catch (Exception e) {
			error = true;
			return "";
		}
	}

	public final void readFully(byte[] b) {
		readFully(b, 0, b.length);
	}

	/**
	 * On failure the array may be partly filled, and only the flag reports it.
	 */
	public final void readFully(byte[] b, int off, int len) {
		try {
			in.readFully(b, off, len);
		} catch (Exception e) {
			error = true;
		}
	}

	/**
	 * A zero or negative count does nothing.
	 */
	public final void skip(int bytes) {
		try {
			while (bytes > 0) {
				// skip may return zero before the end; reading a single byte then either moves on
				// or throws at end of stream, which sets the flag, so the loop always ends.
				int skipped = (int) in.skip(bytes);
				if (skipped <= 0) {
					in.readByte();
					skipped = 1;
				}
				bytes -= skipped;
			}
		} catch (Exception e) {
			error = true;
		}
	}

	/**
	 * Errors while closing are ignored and do not set the flag.
	 */
	public final void close() {
		try {
			in.close();
		} catch (Exception e) {
		}
	}
}
