package app.recordstore;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import ui.Animation;
import ui.Level;
import ui.ProgressScreen;

/**
 * Keeps a single record in memory, backed by a header file and a data file in
 * the application's private storage, and loads assets and images.
 */
public final class RecordStore {

	static byte[] header; // record header data

	static byte[] data; // current record data

	/**
	 * Size of the current record.
	 */
	static int recordSize;

	static long modifiedTime, createdTime;

	static boolean valid;

	static int flags;

	public static AssetManager assets;

	static boolean recordExists;

	static {
		new Hashtable<>();
	}

	public static final DataInputStream openAsset(String assetFileName)
			throws IOException {
		return new DataInputStream(assets.open(assetFileName));
	}

	/**
	 * Returns a DataOutputStream object that can be used to write information
	 * sequentially into the record data. Closing it saves the data file.
	 * 
	 * @param startOffset -
	 *            Offset, in bytes of the beginning of the write.
	 */
	public static final DataOutputStream openDataWriter(int startOffset)
			throws IOException {
		// Part 2 and the shared data array mean closing the writer copies the bytes in at
		// startOffset and rewrites the data file.
		return RecordOutputStream.open(2, data, startOffset);
	}

	/**
	 * Serializes the header fields into the header array.
	 */
	private static void writeHeader() throws IOException {
		// The header writer also rewrites the data file on close, not the header file; the header
		// file is only written by saveFiles.
		DataOutputStream dos = RecordOutputStream.open(1, header, 0);
		try {
			// version
			dos.writeInt(0);
			dos.writeLong(modifiedTime);
			dos.writeLong(createdTime);
			dos.writeBoolean(valid);
			dos.writeByte(flags);
			dos.flush();

		} finally {
			dos.close();
		}

	}//writeHeader
	public static final void init(int recordSize, String recordName,
			ProgressScreen ps) throws IOException {
		try {
			// Header size is 22 bytes: int version (4) + two longs (16) + boolean (1) + flags byte
			// (1).
			header = new byte[22];
			RecordStore.recordSize = recordSize;
			data = new byte[recordSize];
			// Leaves recordExists false when either file is missing, which selects the create
			// branch below.
			loadFiles(true);
			Log.d("Store.init .IsRecordExist", recordExists + "");

			if (recordExists == false) {
					// no saved record yet: create empty header and data files
					header = new byte[22];
					writeHeader();
					RecordStore.recordSize = recordSize;
					data = new byte[recordSize];
					saveFiles();
				} else {
					RecordStore.recordSize = recordSize;
					// Fields are read in exactly the order writeHeader writes them; changing one
					// side requires changing both.
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(header, 0, 22));
					try {

						int version = dis.readInt();
						Log.d("Store.init .store_hdr", version + "");
						modifiedTime = dis.readLong();
						Log.d("Store.init .store_hdr", modifiedTime + "");
						createdTime = dis.readLong();
						Log.d("Store.init .store_hdr", createdTime + "");
						valid = dis.readBoolean();
						Log.d("Store.init .store_hdr", valid + "");
						flags = dis.readUnsignedByte();
						Log.d("Store.init .store_hdr", flags + "");

					} finally {
						dis.close();
					}
				}
		}

		catch (Exception e) {
			
			Log.d("Store.init .Exception", e + "");
		} finally {
			Log.d("Store.init .finally", "........");
		}
	}

	private static void loadFiles(boolean create) throws FileNotFoundException {

		StoreName.fileName = Level.activity.getComponentName().getPackageName()+".jms";

		DataInputStream in = null;
		try{
		// read in hdr file
		in = new DataInputStream(Level.activity
				.openFileInput(StoreName.fileName+".hdr"));

		// A single read may return fewer bytes than requested; the rest of the array keeps its
		// earlier contents.
		in.read(header, 0, header.length);
		in.close();

		// read in data
		in = new DataInputStream(Level.activity
				.openFileInput(StoreName.fileName+".data"));
		// A data file shorter than recordSize leaves the tail zero; a longer one is cut at
		// recordSize.
		in.read(data);
		
		in.close();

		recordExists = true;

		}catch(FileNotFoundException f){
			recordExists = false;
			
			Log.d("Store.getRecordStore: ERROR in FileNotFoundException " + StoreName.fileName, f+"");
		}catch (IOException e){
			
			Log.d("Store.getRecordStore: ERROR in  IOException" + StoreName.fileName, e+"");
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
	}
	
	
	/**
	 * Returns a DataInputStream object that can be used to read sequentially
	 * from the record.
	 * 
	 * @param startOffset -
	 *            Offset, in bytes within the record.
	 */
	public static final DataInputStream openDataReader(int startOffset)
			throws IOException {
		// Reading stops at recordSize, so startOffset must lie between 0 and recordSize.
		return new DataInputStream(new ByteArrayInputStream(
					data, startOffset, recordSize - startOffset));
	}

	/**
	 * Writes the header and data arrays to their files.
	 */
	private static void saveFiles() throws FileNotFoundException {

		DataOutputStream out = null;

		StoreName.fileName = Level.activity.getComponentName().getPackageName()+".jms";

		try {
			// write out hdr file
			out = new DataOutputStream(Level.activity.openFileOutput(StoreName.fileName+".hdr",0));
			// Mode 0 is private and replaces any existing file.
			out.write(header, 0, header.length);
			out.close();

			// write out data
			out = new DataOutputStream(Level.activity.openFileOutput(StoreName.fileName+".data",0));
			out.write(data, 0, data.length);
			out.close();

		} catch (IOException e) {
			
			Log.d("Store.setRecordStore: ERROR in " + StoreName.fileName, e+"");
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Reads an entire asset file.
	 */
	public static final byte[] readAsset(String filename) throws IOException {
		InputStream in = openAsset(filename);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {

			int i;
			while ((i = in.read()) != -1) {
				out.write(i);
			}

			out.flush();
			return out.toByteArray();

		} finally {
			in.close();
			out.close();
		}

	}

	public static final Animation loadImage(String filename) throws IOException {

		// append a PNG file type when no extension is given
		return decodeImage(filename.indexOf(".") == -1 ? filename + ".png"
				: filename);
	}
	
	/**
	 * Loads a PNG file directly.  This does no memory caching, but storage of 
	 * the Image is left to the caller.
	 */
	public static final Animation decodeImage(String filename)
			throws IOException {

		// Assets lack the PNG signature and IEND chunk, so they are restored before decoding.
		byte[] data = readPngBytes(filename);
		return new Animation(BitmapFactory.decodeByteArray(data, 0,
				data.length));
	}

	/**
	 * Reads an asset stored without PNG signature and end chunk, and wraps it
	 * with both.
	 */
	public static final byte[] readPngBytes(String filename) throws IOException {
		byte[] data = readAsset(filename);
		// PNG signature
		byte[] PNG_HDR = { -119, 80, 78, 71, 13, 10, 26, 10 };
		// IEND chunk
		byte[] PNG_TRL = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x49, (byte) 0x45, (byte) 0x4e, (byte) 0x44,
				(byte) 0xae, (byte) 0x42, (byte) 0x60, (byte) 0x82 };
		// Output is 8 + asset length + 12 bytes; a 100-byte asset yields 120 bytes.
		byte[] PNG_DATA = new byte[PNG_HDR.length + data.length + PNG_TRL.length];

		int offset = 0;
		for (int i = 0; i < PNG_HDR.length; i++)
			PNG_DATA[offset + i] = PNG_HDR[i];
		offset += PNG_HDR.length;

		for (int i = 0; i < data.length; i++)
			PNG_DATA[offset + i] = data[i];
		offset += data.length;

		for (int i = 0; i < PNG_TRL.length; i++)
			PNG_DATA[offset + i] = PNG_TRL[i];

		return PNG_DATA;
	}

}
