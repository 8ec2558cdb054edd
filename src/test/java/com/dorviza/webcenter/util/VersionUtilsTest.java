/*
 * Checks VersionUtils against webcenterbuild.properties on the class path. The version is read
 * from that file, the major version and change list are fixed values, and the extended string
 * joins the values in a set order.
 */
package com.dorviza.webcenter.util;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void valuesComeFromTheShippedPropertiesFile() throws Exception {
        Properties props = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("webcenterbuild.properties")) {
            // If the resource is missing, getResourceAsStream gives null and load throws
            // NullPointerException.
            props.load(in);
        }
        String version = props.getProperty("webcenter.verion");
        assertEquals(version, VersionUtils.webcenterVersion);
        assertEquals("1.0", VersionUtils.webcenterVersionMajor);
        assertEquals("0", VersionUtils.getP4ChangeList());
        // Version, Buildnumber, Buildstring, BuildID and Jobname come from the file, joined by " -
        // ", and the string ends with P4 ChangeList 0.
        assertEquals("Version " + version + " - Buildnumber " + props.getProperty("build.number")
                + " - Buildstring " + props.getProperty("build.string")
                + " - BuildID " + props.getProperty("build.id")
                + " - Jobname " + props.getProperty("job.name") + " - P4 ChangeList 0",
                VersionUtils.webcenterExtendedVersionString);
    }
}
