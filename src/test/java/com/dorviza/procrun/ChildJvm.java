package com.dorviza.procrun;

import com.dorviza.webcenter.cadxserver.CadXInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a JVM on the tests' class path, and reaches the CAD server as the daemon does.
 */
final class ChildJvm {

    static ProcessBuilder java(final File dir, final String... mainAndArgs) {
        final List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainAndArgs));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "out.log"));
    }

    static CadXInterface awaitServer() throws Exception {
        final long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return CadxProcWrap.getCadXInterface();
            } catch (final Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static void write(final File file, final String text) throws IOException {
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(final File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
