/*
 * Stays alive until its standard input ends, so a caller decides when it exits by ending that
 * input; main then returns normally. Without -Dx, the first line begins with null.
 */
package com.dorviza.webcenter.external.wrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A main for the wrapper tests: prints the property x and its arguments, then echoes its standard
 * input line by line.
 */
public class EchoMain {
	public static void main(String[] args) throws IOException {
		System.out.println(System.getProperty("x") + " " + String.join(" ", args));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			System.out.println("echo " + line);
		}
	}
}
