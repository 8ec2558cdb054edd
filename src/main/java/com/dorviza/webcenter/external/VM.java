/*
 * Picks the java executable for a child JVM and runs it with the given arguments through
 * Runtime.exec. X64 uses java.exe in the bin of the current java.home. X86 first searches
 * java.home and its ancestors for a directory named x86 and uses its bin, or the java.home bin if
 * none is found. Both fall back to the bare command "java" when no executable java.exe exists
 * there, which leaves the lookup to the system path.
 */
package com.dorviza.webcenter.external;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public enum VM {
	X86 {
		// Five directories are checked: java.home and up to four parents; the loop stops when
		// tries reaches 5.
		private static final int MAX_TRIES = 5;
		private static final String dir = "x86";
		
		@Override
		String exe() {
			String javaHome = System.getProperty("java.home");
			if (javaHome != null) {
				File seekFile = new File(javaHome);
				int tries = 0;
				File found = null;
				// walk up from java.home looking for a sibling "x86" directory
				do {
					tries++;
					// listFiles gives null when seekFile is not a readable directory; that counts
					// as no match and the search moves up.
					File[] sought = seekFile.listFiles(new FileFilter() {
	
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().equals(dir);
						}
					});
					if (sought != null && sought.length != 0) {
						found = sought[0];
					} else {
						seekFile = seekFile.getParentFile();
					}
				} while (tries < MAX_TRIES && found == null && seekFile != null);
				if (found == null) {
					System.err.println("No x86 JDK found");
				}
				// Without an x86 directory it falls back to the current java.home bin.
				File javaBin = found == null ? new File(javaHome, "bin") : new File(found, "bin");
				if (javaBin.exists() && javaBin.isDirectory()) {
					File javaExe = new File(javaBin, "java.exe");
					if (javaExe.exists() && javaExe.canExecute()) {
						return javaExe.getAbsolutePath();
					}
				}
				return "java";
			} else {
				return "java";
			}
		}
	},
	X64 {
		@Override
		String exe() {
			String javaHome = System.getProperty("java.home");
			if (javaHome != null) {
				File javaBin = new File(javaHome, "bin");
				if (javaBin.exists() && javaBin.isDirectory()) {
					File javaExe = new File(javaBin, "java.exe");
					if (javaExe.exists() && javaExe.canExecute()) {
						return javaExe.getAbsolutePath();
					}
				}
			}
			return "java";
		}
	};
	abstract String exe();

	public Process exec(String[] args) throws IOException {
		return Runtime.getRuntime().exec(argsToCMDArray(args));
	}

	public Process exec(String[] args, String[] envp) throws IOException {
		return Runtime.getRuntime().exec(argsToCMDArray(args), envp);
	}

	public Process exec(String[] args, String[] envp, File dir) throws IOException {
		return Runtime.getRuntime().exec(argsToCMDArray(args), envp, dir);
	}

	/**
	 * The executable goes first. For args {"-version"} this gives {exe, "-version"}; null or empty
	 * args give just {exe}. exe() is called on each exec, so X86 searches the disk every time.
	 */
	private String[] argsToCMDArray(String[] args) {
		if (args == null || args.length == 0) {
			return new String[] { this.exe() };
		} else {
			String[] cmdArray = new String[args.length + 1];
			cmdArray[0] = this.exe();
			System.arraycopy(args, 0, cmdArray, 1, args.length);
			return cmdArray;
		}
	}

}
