/*
 * Copies a classpath resource into a file under a target directory and can then load that file as
 * a native library.
 */
package com.dorviza.webcenter.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NativeLibUtil {

	public static final int BUF_SIZE = 1024 * 1024;

	public static void loadFromClassPath(
			Class<?> caller,
			String classpathLookDir,
			String name,
			File targetDir,
			boolean load) throws IOException {
		
		// The resource path is classpathLookDir joined directly to name, so the directory needs a
		// trailing separator: "lib/" + "x.dll", not "libx.dll".
		final InputStream in = new BufferedInputStream(
				caller.getClassLoader().getResourceAsStream(classpathLookDir + name),
				BUF_SIZE);
		
		File dll = null;
		try {
			File targetDirFile = targetDir.getAbsoluteFile();
			// Missing directories are created, and an existing file with the same name is
			// overwritten.
			targetDirFile.mkdirs();
			dll = new File(targetDirFile, name);
			final OutputStream out = new BufferedOutputStream(
					new FileOutputStream(dll),
					BUF_SIZE);
			
			try {
				byte[] buffer = new byte[BUF_SIZE];
				boolean reading = true;
				
				while (reading) {
					final int read = in.read(buffer);
					if (read > 0) {
						out.write(buffer, 0, read);
					}
					
					// Copying ends at end of input (-1). Both streams are closed in finally blocks
					// even when copying fails.
					reading = read >= 0;
				}
				
				out.flush();
				
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		
		// The library is loaded by the copied file's absolute path, only after both streams are
		// closed.
		if (load) {
			System.load(dll.getAbsolutePath());
		}
	}

	private NativeLibUtil() {
		// zur Sicherheit
	}
}
