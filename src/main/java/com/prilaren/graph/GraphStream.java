/*
 * Pairs an input and an output stream with a target and a format Node, and offers them as one
 * DataInput/DataOutput by forwarding each typed read or write to DataInputStream and
 * DataOutputStream wrappers that the main constructor makes once. The other constructors only
 * build a stream pair, from a file, a ByteBuffer or a String's bytes, and pass it to that
 * constructor. For a buffer, a reader and a writer share the same ByteBuffer, each with its own
 * index starting at 0, so written bytes overwrite what the reader will see. readString and
 * toJSONString read raw bytes as text, while writeString writes a string's bytes with no length or
 * terminator.
 */
package com.prilaren.graph;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.json.simple.JSONValue;

public class GraphStream implements DataOutput, DataInput, Cloneable, Closeable {
	/**
	 * Keys under which GraphStreamContainer files this stream; equals compares them as well.
	 */
	private Node mTarget;
	private Node mFormat;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	/**
	 * Typed reads and writes go through these wrappers, while readString, writeString and the
	 * getters use the raw streams, so both routes move the same stream positions.
	 */
	private DataInputStream mDataInputStream;
	private DataOutputStream mDataOutputStream;
	
	public GraphStream(Node target, Node format, InputStream input, OutputStream output) {
		mTarget = target;
		mFormat = format;
		mOutputStream = output;
		mInputStream = input;
		
		mDataInputStream = new DataInputStream(mInputStream);
		mDataOutputStream = new DataOutputStream(mOutputStream);
	}

	public GraphStream(Node target, Node format, File file, boolean append) throws IOException {
		// The input is opened before the output; with append false, opening the output truncates
		// the file, so the reader then sees only bytes written afterwards.
		this(target, format, new FileInputStream(file) {
			// reading starts again at the beginning of the file, as on a buffer
			@Override
			public void reset() throws IOException {
				getChannel().position(0);
			}
		}, new FileOutputStream(file, append));
	}
	
	/**
	 * Opens a inputstream and outputstream used for read/write operations on the file.
	 * Writes are appended, so the file keeps its content.
	 */
	public GraphStream(Node target, Node format, File file) throws IOException {
		this(target, format, file, true);
	}
	
	public GraphStream(Node target, Node format, ByteBuffer buffer) throws IOException {
		// Both streams share the one buffer but keep their own indexes, so the reader's view runs
		// to capacity however much has been written, and writes past capacity fail in the buffer's
		// put.
		this(target, format, new ByteBufferInputStream(buffer), new ByteBufferOutputStream(buffer));
	}
	
	public GraphStream(Node target, Node format, String text) throws IOException {
		// getBytes uses the platform default charset; the wrapped buffer's capacity equals that
		// byte count and can't grow, so writes overwrite the text from its first byte.
		this(target, format, ByteBuffer.wrap(text.getBytes()));
	}
	
	public GraphStream(GraphStream gs) {
		// Reuses the very same stream objects rather than opening new ones, so reading through
		// either object advances both and closing one closes the other's streams; only the Data
		// wrappers are new.
		this(gs.mTarget, gs.mFormat, gs.mInputStream, gs.mOutputStream);
	}
	
	public Node getTarget() {
		return mTarget;
	}
	
	public Node getFormat() {
		return mFormat;
	}
	
	public InputStream getInputStream() throws IOException {
		return mInputStream;
	}
	
	public OutputStream getOutputStream() throws IOException {
		return mOutputStream;
	}
	
	public String toJSONString() throws IOException {
		StringBuilder sb = new StringBuilder();
		
		sb.append('"');
		// reset rewinds to the start (index 0 for a buffer, channel position 0 for a file), so the
		// whole content is returned whatever was read before, and the input is left at its end; a
		// stream given to the main constructor without reset support throws IOException here.
		// Content a"b gives "a\"b", the outer quotes added here.
		mInputStream.reset();
		sb.append(JSONValue.escape(readString("UTF-8")));
		sb.append('"');
		
		return sb.toString();
	}
	
	public String readString(String charset) throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		// Reads as many bytes as available() reports now, in a single read call; for a buffer that
		// is everything from the read index to capacity. Nothing available gives an empty string.
		if(mInputStream.available() == 0) {
			return new String();
		}
		byte[] buf = new byte[mInputStream.available()];
		mInputStream.read(buf, 0, buf.length);
		
		// A null charset decodes with the platform default.
		if(charset == null) {
			return new String(buf);
		}else{
			return new String(buf, charset);
		}
	}
	
	public String readString() throws IOException {
		return readString(null);
	}
	
	public void writeString(String s, String charset) throws IOException {
		byte[] buf = null;
		
		if(charset == null) {
			buf = s.getBytes();
		}else{
			buf = s.getBytes(charset);
		}
		// Goes to the raw stream with no length prefix, so a later readString can't tell where
		// this string ends.
		mOutputStream.write(buf, 0, buf.length);
	}
	
	public void writeString(String s) throws IOException {
		writeString(s, null);
	}
	
	
	/**
	 * Each read first checks for its wrapper, throwing an IOException without message if absent,
	 * then forwards to DataInputStream, which reads multi-byte values high byte first and throws
	 * EOFException when the input ends midway.
	 */
	@Override
	public void readFully(byte[] b) throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		mDataInputStream.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		mDataInputStream.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.skipBytes(n);
	}

	@Override
	public boolean readBoolean() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readUnsignedShort();
	}

	@Override
	public char readChar() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readChar();
	}

	@Override
	public int readInt() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readInt();
	}

	@Override
	public long readLong() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readLong();
	}

	@Override
	public float readFloat() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readFloat();
	}

	@Override
	public double readDouble() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		return mDataInputStream.readDouble();
	}

	@Override
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		// Reads up to a line terminator, turning each byte into one char with no charset; returns
		// null at end of input.
		return mDataInputStream.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		if(mDataInputStream == null) {
			throw new IOException();
		}
		// Expects a two-byte length followed by modified UTF-8, the form writeUTF produces.
		return mDataInputStream.readUTF();
	}
	
	/**
	 * Writes forward the same way; write(int) keeps only the low 8 bits, so 0x1FF is written as
	 * 0xFF.
	 */
	@Override
	public void write(int b) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeByte(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		// Two bytes per char, high byte first, whereas writeBytes above keeps only each char's low
		// byte.
		mDataOutputStream.writeChars(s);		
	}

	@Override
	public void writeUTF(String s) throws IOException {
		if(mDataOutputStream == null) {
			throw new IOException();
		}
		mDataOutputStream.writeUTF(s);
	}
	
	@Override
	protected Object clone() {
		try {
			// Object.clone copies the fields, so the clone shares the target, format, both streams
			// and both wrappers with this object; implementing Cloneable keeps the exception from
			// being thrown.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	@Override
	public void close() throws IOException {
		// Closes the raw streams, which may be shared with copies made by the copy constructor or
		// clone.
		mInputStream.close();
		mOutputStream.close();
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// The null checks skip streams passed as null to the main constructor.
		if(mInputStream != null) {
			mInputStream.close();
		}
		if(mOutputStream != null) {
			mOutputStream.close();
		}
		super.finalize();
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof GraphStream)) {
			return false;
		}
		GraphStream gs = (GraphStream)o;
		// Streams are compared with their own equals, which for the stream classes built here is
		// identity, so only objects holding the same stream instances, such as copies and clones,
		// compare equal.
		if(!(mTarget.equals(gs.mTarget) && mFormat.equals(gs.mFormat) && 
				mInputStream.equals(gs.mInputStream) && mOutputStream.equals(gs.mOutputStream))) {
			return false;
		}
		return true;
	}
	
	//Bytebuffer InputStream
	private static class ByteBufferInputStream extends InputStream {
		private ByteBuffer mBuffer;
		/**
		 * Read index into the buffer, apart from the buffer's own position; it runs from 0 up to
		 * capacity.
		 */
		private long mPosition;
		
		public ByteBufferInputStream(ByteBuffer buffer) {
			mBuffer = buffer;
			mPosition = 0;
		}
		
		@Override
		public synchronized int read() throws IOException {
			if(mPosition >= mBuffer.capacity()) {
				return -1;
			}
			// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255, leaving -1 to
			// mean end of stream.
			return mBuffer.get((int)mPosition ++) & 0xFF;
		}
		
		@Override
		public synchronized int read(byte[] buf, int offset, int lenght) throws IOException {
			if(buf == null) {
				throw new NullPointerException();
			}
			// Rejects a negative offset or length and a range past the array end, as
			// InputStream.read requires.
			if(!(offset >= 0 && lenght >= 0 && lenght <= buf.length - offset)) {
				throw new IndexOutOfBoundsException();
			}
			if(mPosition >= mBuffer.capacity()) {
				return -1;
			}
			if(lenght == 0) {
				return 0;
			}
			// Clamps to what remains: capacity 10, index 7 and length 5 copy 3 bytes and return 3.
			lenght = Math.min(lenght, available());
			//TODO adjust position/limit?
			int prepos = mBuffer.position();
			// The bulk get reads from the buffer's position, so that position is moved to the read
			// index and restored afterwards, leaving it as the caller had it.
			mBuffer.position((int)mPosition);
			mBuffer.get(buf, offset, lenght);
			mBuffer.position(prepos);
			mPosition += lenght;
			return lenght;
		}
		
		@Override
		public long skip(long amount) throws IOException {
			// Clamps to the bytes left before capacity, so skipping at the end returns 0.
			long s = Math.min(amount, mBuffer.capacity() - mPosition);
			mPosition += s;
			return s;
		}
		
		@Override
		public int available() throws IOException {
			if(mPosition >= mBuffer.capacity()) {
				return 0;
			}
			return mBuffer.capacity() - (int)mPosition;
		}
		
		@Override
		public synchronized void reset() throws IOException {
			// Rewinds to 0 whether or not mark was called.
			mPosition = 0;
		}
		
		@Override
		protected Object clone() {
			// The copy shares the buffer but reads from its own copy of the index.
			ByteBufferInputStream clone = new ByteBufferInputStream(mBuffer);
			clone.mPosition = mPosition;
			
			return clone;
		}
	}
	
	//ByteBufferOutputStream
	private static class ByteBufferOutputStream extends OutputStream {
		private ByteBuffer mBuffer;
		/**
		 * Absolute write index into the shared buffer, starting at 0 like the reader's.
		 */
		private int mPosition;
		
		public ByteBufferOutputStream(ByteBuffer buffer) {
			mBuffer = buffer;
			mPosition = 0;
		}
		
		@Override
		public synchronized void write(int byt) throws IOException {
			// The absolute put leaves the buffer's position alone and throws
			// IndexOutOfBoundsException once the index reaches the limit.
			mBuffer.put(mPosition ++, (byte)byt);
		}
		
		@Override
		public void write(byte[] buf, int offset, int lenght) throws IOException {
			// write at mPosition, as write(int) does
			mBuffer.position(mPosition);
			// This relative put leaves the buffer's position just after the written bytes and
			// throws BufferOverflowException if they don't fit before the limit.
			mBuffer.put(buf, offset, lenght);
			mPosition += lenght;
		}
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			ByteBufferOutputStream clone = new ByteBufferOutputStream(mBuffer);
			clone.mPosition = mPosition;
			
			return clone;
		}
	}
}
