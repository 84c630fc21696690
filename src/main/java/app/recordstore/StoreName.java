package app.recordstore;

/**
 * Holds the file name prefix shared by the record store files.
 */
public final class StoreName {

	/**
	 * Set from the package name plus ".jms" before every file open; the ".hdr" and ".data"
	 * suffixes are appended to it.
	 */
	static String fileName ;
}
