/*
 * Reads build metadata from the webcenterbuild.properties classpath resource once, during class
 * initialization. The values are exposed through public static fields and two preformatted
 * strings. If the resource cannot be loaded, the fields become "failed" and the major version
 * becomes "0"; keys missing from a loaded file become "not_available".
 */
package com.dorviza.webcenter.util;

import java.io.InputStream;
import java.util.Properties;

public class VersionUtils {
    /**
     * These fields are public and non-final, so assigning them later leaves the two final strings
     * below unchanged.
     */
    public static String buildNumber;

    public static String buildString;

    public static String buildId;

    public static String jobName;

    public static String p4ChangeList;

    public static String webcenterVersion ;

    public static String webcenterVersionMajor ;

    public static final String webcenterVersionString;

    public static final String webcenterExtendedVersionString;

    static {
        Properties buildProps = null;

        // Any error here, including a missing resource, is printed and leaves buildProps null,
        // which selects the fallback values.
        try (InputStream in = VersionUtils.class.getClassLoader().getResourceAsStream("webcenterbuild.properties")) {
            buildProps = new Properties();
            buildProps.load(in);
        } catch (final Throwable e) {
        	e.printStackTrace();
            buildProps = null;
        }

        if (buildProps == null) {
            buildNumber = "failed";
            buildString = "failed";
            buildId = "failed";
            jobName = "failed";
            p4ChangeList = "failed";
            webcenterVersion = "failed";
            webcenterVersionMajor = "0";
        } else {
            buildNumber = buildProps.getProperty("build.number", "not_available");
            buildString = buildProps.getProperty("build.string", "not_available");
            buildId = buildProps.getProperty("build.id", "not_available");
            jobName = buildProps.getProperty("job.name", "not_available");
            webcenterVersion = buildProps.getProperty("webcenter.verion", "not_available");

            String versionMajor = webcenterVersion;
            // The major version is the text before the second dot; for example, "4.2.1" gives
            // "4.2". With fewer than two dots, or with "4." where the only dot is last, the whole
            // version is kept.
            int ind = webcenterVersion.indexOf('.');
            if (ind >= 0 && ind < webcenterVersion.length() - 1) {
                ind = webcenterVersion.indexOf('.', ind + 1);
                if (ind >= 0) {
                    versionMajor = webcenterVersion.substring(0, ind);
                }
            }
            webcenterVersionMajor = versionMajor;

            final String perforceChangeList = buildProps.getProperty("p4.changelist", "not_available");
            // A value still equal to the literal placeholder, that is, one left unsubstituted at
            // build time, is stored as "0".
            if (perforceChangeList.equals("${p4.changelist}")) {
                p4ChangeList = "0";
            } else {
                p4ChangeList = perforceChangeList;
            }
        }

        // Both strings are built after the branch, so after a failed load they read, for example,
        // "Version failed - Build failed".
        webcenterVersionString = "Version " + webcenterVersion + " - Build " + buildString;
        webcenterExtendedVersionString =
                "Version " + webcenterVersion + " - Buildnumber " + buildNumber + " - Buildstring " + buildString
                        + " - BuildID " + buildId + " - Jobname " + jobName + " - P4 ChangeList " + p4ChangeList;

    }

    public static final String getP4ChangeList() {
        return p4ChangeList;
}
}
