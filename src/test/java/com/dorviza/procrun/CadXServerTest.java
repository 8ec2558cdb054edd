/*
 * Integration tests that start CadXServer in a child JVM through ChildJvm and wait for its remote
 * interface. They drive each remote method against a small text design in a temporary folder and
 * check the text the engine writes to the output files. The server process, its client stub and
 * the design file are static state created once for the class. Each test writes its own output
 * file names. Cleanup shuts the server down with killCadX and waits for the process to end.
 */
package com.dorviza.procrun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNotNull;

import com.dorviza.webcenter.cadxserver.CadXInterface;
import com.dorviza.webcenter.cadxserver.CadXRunStandardException;
import com.dorviza.webcenter.cadxserver.CadXServer;
import com.dorviza.webcenter.cadxserver.CadXServerSecurityManager;
import com.dorviza.webcenter.cadxserver.CadXUFRepresentation;
import com.dorviza.webcenter.doctypes.CadXServerConfig;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CAD server in a child JVM, with the stand-in engine, reached over RMI as the daemon does.
 */
public class CadXServerTest {

    /**
     * As a class rule, the folder exists before startServer and is deleted after killServer.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static Process server;
    private static CadXInterface cadx;
    private static File design;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChildJvm.java(tmp.getRoot(), CadXServer.class.getName()).start();
        cadx = ChildJvm.awaitServer();
        design = new File(tmp.getRoot(), "box.ard");
        // The printitem.1, embdesign.2 and mfg keys feed the item and manufacturing lookups
        // checked in designValues.
        ChildJvm.write(design, "name=Box\nwidth=120.5\nprintitem.1.ink=cyan\nprintitem.1.coverage=42\n"
            + "embdesign.2.ink=black\nembdesign.2.coverage=7\nmfg.ink=magenta\nmfg.coverage=3\n");
    }

    @AfterClass
    public static void killServer() throws Exception {
        try {
            // The call never returns normally because the server exits inside it, so the client
            // sees UnmarshalException. A normal return fails the test.
            cadx.killCadX();
            fail("the server answered killCadX");
        } catch (final UnmarshalException e) {
            // the server ended inside the call
        }
        // waitFor with a timeout returns false if the child still runs after 20 seconds.
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
    }

    private static String output(final String name) throws Exception {
        return ChildJvm.read(new File(tmp.getRoot(), name));
    }

    private static String out(final String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static void assertRemoteError(final String text, final RemoteException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(text));
    }

    @Test
    public void outputTypesAndExtensions() throws Exception {
        assertTrue(Arrays.asList(cadx.getPerspectiveList((short) 0)).contains("DXF"));
        assertEquals("dxf", cadx.GetOutputDefExt("DXF", (short) 0));
        cadx.generateOutput(design.getPath(), "DXF", out("box.dxf"));
        // Outputs start with the design path followed by a description of the write.
        assertTrue(output("box.dxf").startsWith(design.getPath() + ": output .dxf"));
        try {
            // An unknown type comes back as a RemoteException carrying the engine's text.
            cadx.GetOutputDefExt("NONE", (short) 0);
            fail();
        } catch (final RemoteException e) {
            assertRemoteError("unknown output type NONE", e);
        }
    }

    @Test
    public void views2d() throws Exception {
        final Hashtable<Integer, Short> overlays = new Hashtable<>();
        // Overlay index 3 maps to class 2. The Integer key and Short value satisfy the Number
        // casts in setOverlays.
        overlays.put(3, (short) 2);
        cadx.generate2dView(design.getPath(), overlays, (short) 0, out("box.jpg"));
        assertTrue(output("box.jpg").contains("bitmap, format 0"));
        assertTrue(output("box.jpg").contains("overlay 3: class 2"));
        // 640 and 480 fit in a short, so they reach the engine unchanged.
        cadx.generate2dViewAsTiff(design.getPath(), overlays, out("box.tif"), 640, 480);
        assertTrue(output("box.tif").contains("bitmap, format 1, size 640x480"));
        // An empty overlay table sets no overlays.
        cadx.generateESVGView(design.getPath(), new Hashtable(), out("box.svg"));
        assertTrue(output("box.svg").startsWith(design.getPath() + ": ESVG view"));
    }

    @Test
    public void thumbnails() throws Exception {
        cadx.generateThumbnail(design.getPath(), out("t.jpg"));
        assertTrue(output("t.jpg").startsWith(design.getPath() + ": JPEG thumbnail, default size"));
        cadx.generateDimensionedThumbnail(design.getPath(), out("t1.jpg"), 64, 32);
        assertTrue(output("t1.jpg").contains("JPEG thumbnail, size 64x32"));
        // This overload passes format 2 and print side 1 through generateDimensionedThumbnail.
        cadx.generateMFGThumbnail(design.getPath(), out("t2.png"), 64, 32, 2, 1);
        assertTrue(output("t2.png").contains("thumbnail, format 2, size 64x32\nprint side 1"));
        cadx.generateDimensionedA3dThumbnail(design.getPath(), out("t3.jpg"), 16, 8);
        assertTrue(output("t3.jpg").startsWith(design.getPath() + ": JPEG thumbnail, size 16x8"));
    }

    @Test
    public void views3d() throws Exception {
        cadx.generateArd3dView(design.getPath(), out("box.wrl"));
        assertTrue(output("box.wrl").startsWith(design.getPath() + ": 3D view, VRML"));
        final File bitmap = new File(tmp.getRoot(), "art.png");
        ChildJvm.write(bitmap, "art");
        // Scale x is 0.5, scale y is 2, side is 1.
        cadx.generateArd3dViewColladaGraphicsOverlay(design.getPath(), out("box.dae"), 0.5, 2, 1, bitmap.getPath());
        // The type "png" is derived from the text after the last dot of the bitmap path.
        assertTrue(output("box.dae").contains("bitmap " + bitmap.getPath() + " (png) scaled 0.5x2"));
        cadx.generateA3dView(design.getPath(), out("a3d.wrl"));
        assertTrue(output("a3d.wrl").startsWith(design.getPath() + ": 3D view, VRML"));
    }

    @Test
    public void designValues() throws Exception {
        final Hashtable<String, String> names = new Hashtable<>();
        // The server reads only the key; the value is unused.
        names.put("width", "");
        final Hashtable<Long, Boolean> items = new Hashtable<>();
        // Item index maps to flag. Long keys and Boolean values match the casts in itemValues.
        items.put(1L, true);
        final Hashtable<Long, Boolean> embedded = new Hashtable<>();
        embedded.put(2L, false);
        final Vector<String> code4 = new Vector<>(Arrays.asList("ink", "coverage"));
        // names serves as text variables, numeric variables and numeric expressions; the other
        // three tables are empty.
        final Vector<Hashtable> ard = cadx.getArdROMDValues(design.getPath(), names, names, new Hashtable(),
            new Hashtable(), new Hashtable(), names, items, embedded, code4);
        // Six design tables plus print items plus embedded designs make 8.
        assertEquals(8, ard.size());
        assertEquals("120.5", value(ard.get(0), "width").getVal(CadXUFRepresentation.UFSTRINGREP));
        // The numeric variable width, 120.5, reads as "120" in its long representation.
        assertEquals("120", value(ard.get(1), "width").getVal(CadXUFRepresentation.UFLONGREP));
        assertEquals("120.5", value(ard.get(5), "width").getVal(CadXUFRepresentation.UFDOUBLEREP));
        // Index 6 is the print-item table, keyed by the same 1L sent.
        final Hashtable item = (Hashtable) ard.get(6).get(1L);
        assertEquals("cyan", value(item, "ink").getVal(CadXUFRepresentation.UFSTRINGREP));
        assertEquals("42", value(item, "coverage").getVal(CadXUFRepresentation.UFLONGREP));
        // Index 7 holds the embedded designs.
        assertEquals("black", value((Hashtable) ard.get(7).get(2L), "ink").getVal(CadXUFRepresentation.UFSTRINGREP));

        final Hashtable<String, String> ink = new Hashtable<>();
        ink.put("ink", "");
        // ink is asked as a text code-4 parameter. Because manufacturing data is selected first,
        // it answers magenta from mfg.ink rather than cyan.
        final Vector<Hashtable> mfg = cadx.getMfgROMDValues(design.getPath(), new Hashtable(), new Hashtable(),
            ink, new Hashtable(), new Hashtable(), new Hashtable(), items, code4);
        // Index 2 is the text code-4 parameter table.
        assertEquals("magenta", value(mfg.get(2), "ink").getVal(CadXUFRepresentation.UFSTRINGREP));
        // Print items are still read per item, at index 6 of the seven tables.
        assertEquals("cyan", value((Hashtable) mfg.get(6).get(1L), "ink").getVal(CadXUFRepresentation.UFSTRINGREP));

        assertTrue(cadx.GetDocROMDXml(design.getPath()).contains("<value name=\"width\">120.5</value>"));
    }

    private static CadXUFRepresentation value(final Hashtable table, final String name) {
        return (CadXUFRepresentation) table.get(name);
    }

    @Test
    public void boardTable() throws Exception {
        final File defaults = new File(tmp.getRoot(), "boards.txt");
        // Each line maps a board name to a value.
        ChildJvm.write(defaults, "E-flute=1.5\nB-flute=3\n");
        cadx.getBoardTable(defaults.getPath(), out("boards.xml"));
        assertTrue(output("boards.xml").contains("<board name=\"B-flute\">3</board>"));
    }

    @Test
    public void standards() throws Exception {
        final File standard = new File(tmp.getRoot(), "tray.std");
        ChildJvm.write(standard, "length=100\ndepth=50\n");
        // Unit 0, language "en", interactive, menu type 1, level 2.
        cadx.getStandardMenus(standard.getPath(), 0, "en", true, (short) 1, (short) 2, out("menu.xml"));
        assertTrue(output("menu.xml").contains("language=\"en\""));
        assertTrue(output("menu.xml").contains("<parameter name=\"depth\">50</parameter>"));

        final Hashtable<String, Object> vars = new Hashtable<>();
        vars.put("length", 250);
        // disableRebuild is true. length is overridden to 250, while depth keeps the standard's
        // 50.
        cadx.runStandard(standard.getPath(), 0, "en", false, vars, design.getPath(), out("tray.ard"),
            (short) 1, (short) 2, true);
        assertTrue(output("tray.ard").contains("design=" + design.getPath() + "\n"));
        assertTrue(output("tray.ard").contains("length=250\ndepth=50\n"));

        // The standard defines no height, so the next run fails. It uses the nine-argument
        // overload.
        vars.put("height", 1);
        try {
            cadx.runStandard(standard.getPath(), 0, "en", false, vars, design.getPath(), out("tray2.ard"),
                (short) 1, (short) 2);
            fail();
        } catch (final RemoteException e) {
            assertRemoteError("has no parameter height", e);
            // the server's RemoteException arrives inside a ServerException
            assertTrue(e.getCause().getCause() instanceof CadXRunStandardException);
        }
    }

    @Test
    public void designTypeAndInject() throws Exception {
        // Type 1 is the .ard design and 2 an .A3D name, which need not exist; 0 is anything else.
        assertEquals(1L, cadx.returnDesignType(design.getPath()));
        assertEquals(2L, cadx.returnDesignType("cup.A3D"));
        assertEquals(0L, cadx.returnDesignType("notes.txt"));
        try {
            // inject opens no design, so with none open the engine reports an error.
            cadx.inject("width");
            fail();
        } catch (final RemoteException e) {
            assertRemoteError("no design open", e);
        }
    }

    @Test
    public void missingDesign() throws Exception {
        final String missing = new File(tmp.getRoot(), "missing.ard").getPath();
        try {
            // OpenDesign fails on the missing file, so check throws before any write.
            cadx.generateThumbnail(missing, out("missing.jpg"));
            fail();
        } catch (final RemoteException e) {
            assertRemoteError("cannot read design " + missing, e);
        }
        // Since the write never ran, no output file is left behind.
        assertFalse(new File(out("missing.jpg")).exists());
    }

    @Test
    public void localHostRule() throws Exception {
        // Surrounding spaces are ignored and the IPv6 loopback counts as local, while a host name
        // and null do not.
        assertTrue(CadXServerSecurityManager.isLocalHost(" 127.0.0.1 "));
        assertTrue(CadXServerSecurityManager.isLocalHost("::1"));
        assertFalse(CadXServerSecurityManager.isLocalHost("localhost"));
        assertFalse(CadXServerSecurityManager.isLocalHost(null));
        // the server refuses a connection that comes from this machine's network address
        final InetAddress own = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
            .flatMap(i -> Collections.list(i.getInetAddresses()).stream())
            .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        // The test is skipped on a machine that has no non-loopback IPv4 address.
        assumeNotNull(own);
        try {
            // list() reaches the server's registry through the non-loopback address; any
            // RemoteException counts as the refusal.
            LocateRegistry.getRegistry(own.getHostAddress(), Integer.parseInt(CadXServerConfig.getInstance().getPort())).list();
            fail("a host that is not local was accepted");
        } catch (final RemoteException e) {
            // refused
        }
    }
}
