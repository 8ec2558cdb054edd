/*
 * Runs another class's main method while sitting between it and the process's standard input.
 * System.in is replaced with a pipe, and a daemon CommandProcessor reads the original input line
 * by line. "exit [code]" ends the VM, "data <hex>" writes the decoded bytes into the pipe for the
 * wrapped program to read, and end of input closes the pipe. The processor is created before the
 * wrapped class is loaded, so the wrapped program sees the pipe as System.in.
 */
package com.dorviza.webcenter.external.wrap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class IOStreamTerminateableMCWrap {
	/**
	 * Reads commands from the original standard input: "exit [code]" terminates the VM,
	 * "data &lt;hex&gt;" forwards the decoded bytes to the replaced System.in.
	 */
	private static class CommandProcessor extends Thread
	{
		
		private final HexBinaryAdapter hexBin = new HexBinaryAdapter();
		private final PipedInputStream inReplace;
		private OutputStream forward;
		public CommandProcessor() throws IOException {
			super(CommandProcessor.class.getName());
			setDaemon(true);

			// The pipe holds up to PIPESIZE (128 KiB) bytes; forwarding writes block while it is
			// full until the wrapped program reads.
			inReplace = new PipedInputStream(PIPESIZE);
			PipedOutputStream forwardPipe = new PipedOutputStream(inReplace);
			System.setIn(inReplace);

			// Writes are buffered here, so every forwarded chunk must be flushed to reach the
			// pipe.
			forward = new BufferedOutputStream(forwardPipe);
			
		}
		
		@Override
		public void run() 
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(systemIn));
			String in = "";

			while (true) 
			{
				try 
				{
					do
					{
						in = reader.readLine();
						
						// End of the original input ends the replaced System.in too.
						if (in == null) {
							forward.close();
							return;
						}
						
						// A line starting with exit, for example "exit 3", stops the VM with that
						// code. A missing or unparsable code falls through to exit status 0.
						if (in.startsWith("exit")) {
							String[] helper = in.split(" ");
							if (helper.length > 1)
							{
								try
								{
									int exitCode = Integer.parseInt(helper[1]);
									
									System.exit(exitCode);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							
							System.exit(0);
						}
						
						if (in.startsWith("data")) {

							String[] helper = in.split(" ");
							if (helper.length > 1) {
								try
								{
									// Only the first space-separated token after data is decoded;
									// for example, "data 0a0b" forwards two bytes. Bad hex is
									// printed and ignored.
									byte[] data = hexBin.unmarshal(helper[1]);
									this.forward.write(data);
									this.forward.flush();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						
					}
					while(true);
				} 
				catch(Exception e) 
				{
					// After a read or forwarding failure, the reader is closed. After a 200 ms
					// pause, a new reader is built over the original input and the loop resumes.
					try {
						reader.close();
					}
					catch(Exception ioe)
					{
						e.printStackTrace();
					}
					try
					{
						Thread.sleep(200);
						reader = new BufferedReader(new InputStreamReader(systemIn));
					} catch (InterruptedException e1) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	public static final int PIPESIZE = 1024*128;
	
	/**
	 * These are captured at class initialization, before CommandProcessor replaces System.in, so
	 * they keep the process's original streams.
	 */
	public static final InputStream systemIn = System.in;
	public static final PrintStream systemOut = System.out;
	public static final PrintStream systemErr = System.err;
	
	public static void main(String[] args) throws Throwable {
		CommandProcessor cp = new CommandProcessor();
		cp.start();
		
		if (args.length == 0)
		{
			systemErr.println("insufficent arguments, at least wrapped class needed!");
			System.exit(1);
		}
		String wrappedClassName = args[0];
		String[] progArgs = Arrays.copyOfRange(args, 1, args.length);
		
		// The class is resolved through this class's loader, and its public static main(String[])
		// gets the remaining arguments. For example, args {"a.B","x"} runs a.B.main({"x"}).
		Class<?> wrappedClass = IOStreamTerminateableMCWrap.class.getClassLoader().loadClass(wrappedClassName);
		Method mainMethod = wrappedClass.getMethod("main", String[].class);
		
		mainMethod.invoke(null, new Object[] { progArgs });
	}
}
