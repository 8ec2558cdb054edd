/*
 * Launches a Java child process running CadXServer and ties it to this JVM's standard streams and
 * lifetime. start() begins copying System.in into a swappable stream before anything else. It then
 * builds a WrappingJavaProcBuilder from the JVM options below, a KillExistingCadX pre-start action
 * and the CadxProcWrap wrapper class, and hands it to a ProcessManager. The ProcessIOHandler sends
 * the process's output and error to System.out and System.err and redirects the already-running
 * input copy into the process. A shutdown hook calls pm.shutdown(), and pm.run() then runs the
 * process.
 */
package com.dorviza.procrun;

import com.dorviza.webcenter.cadxserver.CadXServer;
import com.dorviza.webcenter.external.PreStartAction;
import com.dorviza.webcenter.external.ProcessManager;
import com.dorviza.webcenter.external.ProcessWrapper;
import com.dorviza.webcenter.external.VM;
import com.dorviza.webcenter.external.WrappingJavaProcBuilder;
import com.dorviza.webcenter.external.io.ByteCopyThread;
import com.dorviza.webcenter.external.io.CopyThread;
import com.dorviza.webcenter.external.io.NullOutputStream;
import com.dorviza.webcenter.external.io.SwappableOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CadxProcRunDeamon {

    /**
     * JVM options for the child process, not for this launcher; they set code cache, heap and
     * stack sizes, the garbage collector, RMI garbage-collection intervals in milliseconds and an
     * English/US locale.
     */
    private static final List<String> vmOpts = Arrays.asList(
            "-Dprogname=cadx",

            // JVM basic configuration
            "-server",
            "-XX:ReservedCodeCacheSize=64m",
            "-XX:+DoEscapeAnalysis",
            "-XX:CompileThreshold=1000",
            "-XX:NewSize=30m",
            "-XX:MaxNewSize=30m",
            "-Xms45m",
            "-Xmx90m",
            "-Xss2048k",
            "-Dcom.sun.management.jmxremote",
            "-Xrs",
            "-Dsun.rmi.dgc.client.gcInterval=300000",
            "-Dsun.rmi.dgc.server.gcInterval=300000",
            "-Djava.rmi.dgc.leaseValue=300000",

            // garbage collector settings
            "-XX:+UseParNewGC",
            "-XX:+UseConcMarkSweepGC",
            "-XX:+ExplicitGCInvokesConcurrent",
            "-XX:+CMSClassUnloadingEnabled",
            "-XX:MinHeapFreeRatio=35",
            "-XX:CMSInitiatingOccupancyFraction=75",
            "-XX:+UseCMSInitiatingOccupancyOnly",

            // Locale settings
            "-Duser.language=en",
            "-Duser.region=US");

	public static void main(final String[] args) {
        start();
    }

	public static void start() {
        // output stream for passing data from standard in to the process
        final SwappableOutputStream toProcessHelper = new SwappableOutputStream(new NullOutputStream());
        // The copy thread starts before any process exists, so until inHandler swaps the target,
        // input read from System.in goes to the NullOutputStream.
        final ByteCopyThread outCP = new ByteCopyThread(System.in, toProcessHelper);
        outCP.start();

        // construct the process builder
        final List<PreStartAction> preStartActions = new ArrayList<PreStartAction>();
        preStartActions.add(new KillExistingCadX());

        final List<Class<? extends ProcessWrapper>> wrappers = new ArrayList<Class<? extends ProcessWrapper>>();
        wrappers.add(CadxProcWrap.class);

        final WrappingJavaProcBuilder wjpb = new WrappingJavaProcBuilder(
            preStartActions,
            wrappers,
            VM.X86,
            vmOpts,
            CadXServer.class.getCanonicalName());

        // create iohandler that connects standard in, out, error with the process
        final ProcessManager pm = new ProcessManager(wjpb, new ProcessManager.ProcessIOHandler() {

            CopyThread outHandler(final ProcessWrapper pw) {
                return new ByteCopyThread(
                    pw.getInputStream(),
                    System.out);
            }

            CopyThread errHandler(final ProcessWrapper pw) {
                return new ByteCopyThread(
                    pw.getErrorStream(),
                    System.err);
            }

            CopyThread inHandler(final ProcessWrapper pw) {
                try {
                    // Points the helper at the process's input stream, so outCP's copying feeds
                    // the child from now on, and closes the stream that swap returns. Errors are
                    // only printed, and null is returned because input needs no extra copy thread.
                    toProcessHelper.swap(pw.getOutputStream()).close();
                } catch (final IOException t) {
                    t.printStackTrace();
                }
                return null;
            }

            @Override
            public CopyThread[] handle(final ProcessWrapper pw) {
                // Only the output and error copy threads are returned; inHandler is called just
                // for its side effect of redirecting standard input.
                final CopyThread[] out = {
                    outHandler(pw),
                    errHandler(pw)
                };
                inHandler(pw);
                return out;
            }

        });

        // make sure we take down the CadX server when we exit
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                pm.shutdown();
            }
        }));

        // Start the cadx proc
        pm.run();
    }
}
