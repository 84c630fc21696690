package app.recordstore;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ui.Level;

/**
 * Buffers written bytes and, on close, copies them into a destination array
 * and saves that array to the data file.
 */

final class RecordOutputStream extends DataOutputStream {

	private RecordOutputStream(ByteArrayOutputStream baos, int part,
			byte[] entireData, int offset) {
		super(baos);
		this.baos = baos;
		this.data = entireData;
		this.offset = offset;
	}

	protected static final DataOutputStream open(int part, byte[] entireData,
			int offset) {
		return new RecordOutputStream(new ByteArrayOutputStream(), part,
				entireData, offset);
	}

	/**
	 * Copies the written bytes into the destination array and writes that
	 * array to the data file.
	 */
	@Override
	public final void close() throws IOException {
		// Any failure in copying, naming or writing is rethrown as a bare IOException, losing the
		// cause; file write errors are logged first.
		try {
			baos.flush();
			byte[] data = baos.toByteArray();

			// Throws if offset plus bytes written exceeds the destination length, which surfaces
			// as the IOException below.
			System.arraycopy(data, 0, this.data, offset, data.length);
			
			StoreName.fileName = Level.activity.getComponentName().getPackageName()+".jms";

			DataOutputStream out = null;
			
			try {
				// write out data
				
				out = new DataOutputStream(Level.activity.openFileOutput(StoreName.fileName+".data",0));
				// The whole destination array is saved every time, not just the written range.
				out.write(this.data, 0, this.data.length);

			} catch (IOException e) {
				
				Log.d("Store.close()"+": ERROR in " + StoreName.fileName, e+"");
				throw e;
			} finally {
				if (out != null) out.close();
			}
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * the ByteArrayOutputStream that actually does all of the work.
	 */
	ByteArrayOutputStream baos;

	/**
	 * the destination byte array.
	 */
	byte[] data;

	/** the offset at which to start copying the data */
	int offset;

}
