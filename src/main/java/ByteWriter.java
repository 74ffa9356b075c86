/**
 * Reads and writes big-endian bytes and ints at a cursor inside a caller-supplied array. Reads and
 * writes share that one position, so a read continues from where the last write stopped.
 */
public final class ByteWriter {
	private byte[] buffer;
	private int pos;

	public final void setBuffer(byte[] data, int offset, int length) {
		buffer = data;
		pos = offset;
	}

	public final int position() {
		return pos;
	}

	public final void write(byte[] b, int off, int len) {
		System.arraycopy(b, off, buffer, pos, len);
		pos += len;
	}

	public final void writeByte(int v) {
		buffer[pos++] = (byte) v;
	}

	public final void writeInt(int v) {
		writeByte(v >> 24);
		writeByte(v >> 16);
		writeByte(v >> 8);
		writeByte(v);
	}

	public final void readBytes(byte[] b, int off, int len) {
		System.arraycopy(buffer, pos, b, off, len);
		pos += len;
	}

	public final byte readByte() {
		return buffer[pos++];
	}

	public final int readInt() {
		// Each byte is masked with 255 so sign extension cannot spill into higher bits, and
		// operands are read left to right; for example, bytes 0x80 0 0 1 give 0x80000001.
		return (readByte() & 255) << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
	}
}
