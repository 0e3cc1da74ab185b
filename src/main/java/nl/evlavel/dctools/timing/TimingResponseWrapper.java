package nl.evlavel.dctools.timing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper which buffers all that is written, so TimingFilter can stop the clock before
 * the data is sent to the client
 * 
 * @see TimingFilter
 */
public class TimingResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * The buffer for the written bytes
	 */
	private TimingOutputStream iStream = new TimingOutputStream();

	/**
	 * The writer on the buffer, once asked for
	 */
	private PrintWriter iWriter;

	/**
	 * Constructor
	 * @param pResponse the real response
	 */
	public TimingResponseWrapper(HttpServletResponse pResponse) {
		super(pResponse);
	}

	/**
	 * @return the buffer, with all that the writer holds flushed into it
	 */
	@Override
	public TimingOutputStream getOutputStream() {
		if (iWriter != null) {
			iWriter.flush();
		}
		return iStream;
	}

	/**
	 * @return a writer into the same buffer, in the response's character encoding
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		if (iWriter == null) {
			iWriter = new PrintWriter(new OutputStreamWriter(iStream, getCharacterEncoding()));
		}
		return iWriter;
	}

	/**
	 * @return the bytes written so far
	 */
	public byte[] getData() {
		return getOutputStream().iBuffer.toByteArray();
	}

	/**
	 * Stream which keeps the written bytes in memory
	 */
	public static class TimingOutputStream extends ServletOutputStream {

		/**
		 * The written bytes
		 */
		private ByteArrayOutputStream iBuffer = new ByteArrayOutputStream();

		@Override
		public void write(int pByte) {
			iBuffer.write(pByte);
		}

		@Override
		public void write(byte[] pBytes, int pOffset, int pLength) {
			iBuffer.write(pBytes, pOffset, pLength);
		}

		/**
		 * @return the number of bytes written so far
		 */
		public long getCount() {
			return iBuffer.size();
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setWriteListener(WriteListener pListener) {
			throw new UnsupportedOperationException("Blocking only");
		}
	}
}
