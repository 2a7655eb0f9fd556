/*
 * Gives a per-install identifier: a random UUID written once to a file in the app's files
 * directory, then read back and cached in memory for the process.
 */
package com.garvevio.opensdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
	private static final String installationFileName = "GARVEVIO_SDK_INSTALLATION";
	private static String cachedId;

	/**
	 * Synchronized so only one thread creates and reads the file. Any failure caches "[null]",
	 * which is returned from then on without a retry.
	 */
	public synchronized static String getInstallationId() {
		if (cachedId == null) {
			Context context = SdkState.getContext();
			File installation = new File(context.getFilesDir(), installationFileName);

			try {
				if (!installation.exists()) writeInstallationId(installation);
				cachedId = readFile(installation);
			} catch (Exception e) {
				cachedId = "[null]";
			}
		}
		return cachedId;
	}

	private static String readFile(File file) throws IOException {
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		// Reads the whole file as one string, normally a 36-character UUID, decoded with the
		// platform default charset.
		byte[] bytes = new byte[(int)randomAccessFile.length()];
		randomAccessFile.readFully(bytes);
		randomAccessFile.close();
		return new String(bytes);
	}

	private static void writeInstallationId(File installation) throws IOException {
		// Write errors are caught here, so a failed write leaves the file missing or partial and
		// readFile decides what happens next.
		try {
			FileOutputStream stream = new FileOutputStream(installation);
			stream.write(UUID.randomUUID().toString().getBytes());
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
