package org.belrito.iris.util;

import java.io.File;

public class PCMDecoder {
	public interface DecodeListener {
	}

	static {
		// Loads the native library when the class is first used. decodeToPCM cannot run without
		// it.
		System.loadLibrary("adpcm");
	}

	/**
	 * The destination is replaced only when the source file exists.
	 */
	private void replaceFile(final String destFile, final String sourceFile) {
		final File destFileProcess = new File(destFile);
		final File tempFile = new File(sourceFile);
		if (tempFile.exists()) {
			destFileProcess.delete();
			tempFile.renameTo(destFileProcess);
		}
	}

	public void decode(final String wavFilePath, final String pcmFilePath, final DecodeListener listener) throws Exception {
		// Without an output path the input is decoded in place. Output goes to a temp file in the
		// same directory, so the rename stays on one filesystem.
		if (pcmFilePath == null) {
			final File tempFile = File.createTempFile("output", null, new File(wavFilePath).getParentFile());
			final String outputPath = tempFile.getAbsolutePath();
			if (!decodeToPCM(wavFilePath, outputPath, listener)) {
				tempFile.delete();
				throw new Exception("Decoding failed: " + wavFilePath);
			}
			replaceFile(wavFilePath, outputPath);
		} else {
			decodeToPCM(wavFilePath, pcmFilePath, listener);
		}
	}

	private native boolean decodeToPCM(String wavFilePath, String pcmFilePath, DecodeListener listener) throws Exception;
}
