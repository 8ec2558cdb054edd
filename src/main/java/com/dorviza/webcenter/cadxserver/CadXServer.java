/*
 * Serves a single native CAD engine instance over RMI. Every remote method is synchronized on this
 * object, so one call at a time owns the engine's design, defaults or standard state. Design calls
 * go through onDesign: it opens the input in the engine's current unit, runs a lambda and closes
 * the design even when the lambda throws. writeDesign adds a check of the short status the lambda
 * returns. main sets the RMI host name and a security manager, creates a registry on the
 * configured port and binds one instance under the configured name.
 */
package com.dorviza.webcenter.cadxserver;

import com.dorviza.webcenter.doctypes.CadXServerConfig;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * The CAD server: answers the remote calls of CadXInterface through the CAD engine behind
 * CadXJNIImpl. The engine holds one design at a time, so the calls are served one after another.
 * An error code other than OK from the engine becomes a RemoteException with the engine's text.
 */
public class CadXServer extends UnicastRemoteObject implements CadXInterface {

    private static final Logger log = Logger.getLogger(CadXServer.class.getName());

    private static final short OK = 0;
    private static final short BITMAP_TIFF = 1;
    /** width, height or a further option of 0 leaves the choice to the engine */
    private static final short ENGINE_DEFAULT = 0;

    private final CadXJNIImpl jni = new CadXJNIImpl();
    /**
     * The three directories are passed by position to the engine's init calls: the current
     * directory, then lib, then the temp directory. The defaults instance receives only the last
     * two.
     */
    private final String[] enginePaths = {
        new File(".").getAbsolutePath(), new File("lib").getAbsolutePath(), System.getProperty("java.io.tmpdir")};

    public CadXServer(final int port) throws RemoteException {
        super(port);
        // The engine is initialized once per server. A failing init makes the constructor throw
        // with the engine's error text.
        check(jni.InitCadXInstance(enginePaths[0], enginePaths[1], enginePaths[2]));
    }

    public static void main(final String[] args) throws Exception {
        final CadXServerConfig config = CadXServerConfig.getInstance();
        final int port = Integer.parseInt(config.getPort());
        // remote references name the configured host
        System.setProperty("java.rmi.server.hostname", config.getHost());
        // The host name property is set before the CadXServer is constructed below, because
        // UnicastRemoteObject exports the object in its constructor.
        System.setSecurityManager(new CadXServerSecurityManager(port));
        // The registry and the server object are both created on the configured port in this JVM.
        final Registry registry = LocateRegistry.createRegistry(port);
        // rebind replaces any earlier binding under the same name.
        registry.rebind(config.getObjectName(), new CadXServer(port));
        log.info("CadX server ready as " + config.getObjectName() + " on port " + port);
    }

    private void check(final long code) throws RemoteException {
        // Any code other than 0 fails, whether positive or negative.
        if (code != OK) {
            // The error text is read right after the failing call, before another engine call can
            // replace it.
            throw new RemoteException(jni.ReturnErrorString());
        }
    }

    /** The engine answers null on an error. */
    private String answered(final String answer) throws RemoteException {
        if (answer == null) {
            throw new RemoteException(jni.ReturnErrorString());
        }
        return answer;
    }

    private interface DesignWork<T> {
        T run() throws RemoteException;
    }

    /** Opens the design, does the work on it and closes it again. */
    private <T> T onDesign(final String input, final DesignWork<T> work) throws RemoteException {
        // OpenDesign runs before the try, so when it fails, check throws and CloseDesign is never
        // called for a design that did not open.
        check(jni.OpenDesign(input, jni.GetUnit()));
        try {
            return work.run();
        } finally {
            // Closing in the finally means the next call always finds no design open, even after
            // an exception or a failed check inside work.
            jni.CloseDesign();
        }
    }

    /** Opens the design, has the engine write from it and closes it again. */
    private void writeDesign(final String input, final DesignWork<Short> work) throws RemoteException {
        onDesign(input, () -> {
            // The status is checked inside the open design, so a failed write still closes it. The
            // null return exists only to fit DesignWork.
            check(work.run());
            return null;
        });
    }

    /** The overlay classes to show, by overlay index. */
    private void setOverlays(final Hashtable overlays) throws RemoteException {
        // The table is raw. Keys must be Numbers (overlay index) and values Numbers (class,
        // truncated to short), or a ClassCastException is thrown. The first failing overlay stops
        // the loop, leaving earlier ones set.
        for (final Object entry : overlays.entrySet()) {
            final Map.Entry<?, ?> overlay = (Map.Entry<?, ?>) entry;
            check(jni.SetOverlayClass(((Number) overlay.getKey()).intValue(),
                ((Number) overlay.getValue()).shortValue()));
        }
    }

    @Override
    public synchronized String[] getPerspectiveList(final short unit) {
        // Unlike most calls here, the result goes back unchecked.
        return jni.GetOutputsTypeList(unit);
    }

    @Override
    public synchronized String GetOutputDefExt(final String outputType, final short unit) throws RemoteException {
        return answered(jni.GetOutputDefExt(outputType, unit));
    }

    @Override
    public synchronized void generate2dView(final String input, final Hashtable overlays, final short format,
            final String output) throws RemoteException {
        // Width and height of 0 leave the bitmap size to the engine.
        saveAsBitmap(input, overlays, format, output, ENGINE_DEFAULT, ENGINE_DEFAULT);
    }

    @Override
    public synchronized void generate2dViewAsTiff(final String input, final Hashtable overlays, final String output,
            final long width, final long height) throws RemoteException {
        // The casts keep the low 16 bits: 640 and 480 pass through unchanged, while 40000 would
        // become -25536.
        saveAsBitmap(input, overlays, BITMAP_TIFF, output, (short) width, (short) height);
    }

    private void saveAsBitmap(final String input, final Hashtable overlays, final short format, final String output,
            final short width, final short height) throws RemoteException {
        writeDesign(input, () -> {
            // Overlays are applied while the design is open, so they affect only this save.
            setOverlays(overlays);
            return jni.SaveAsBitmap(format, output, width, height);
        });
    }

    @Override
    public synchronized void generateESVGView(final String input, final Hashtable overlays, final String output)
            throws RemoteException {
        writeDesign(input, () -> {
            setOverlays(overlays);
            return jni.SaveAsESVG(output);
        });
    }

    @Override
    public synchronized void generateThumbnail(final String input, final String output) throws RemoteException {
        // The default thumbnail leaves the size to the engine.
        writeDesign(input, () -> jni.GenerateDefaultJPEGThumbnail(output));
    }

    @Override
    public synchronized void generateDimensionedThumbnail(final String input, final String output, final int width,
            final int height) throws RemoteException {
        writeDesign(input, () -> jni.GenerateDefaultDimensionedJPEGThumbnail(output, width, height));
    }

    /** A thumbnail in the given format of the given side of the design. */
    @Override
    public synchronized void generateDimensionedThumbnail(final String input, final String output, final int width,
            final int height, final int format, final int side) throws RemoteException {
        writeDesign(input, () -> {
            // The print side is chosen before saving so the thumbnail shows that side; its return
            // code is not checked.
            jni.SetPrintSide((short) side);
            return jni.SaveAsThumbnail((short) format, output, (short) width, (short) height);
        });
    }

    @Override
    public synchronized void generateMFGThumbnail(final String input, final String output, final int width,
            final int height) throws RemoteException {
        // The nested synchronized call re-enters the lock this thread already holds, since Java
        // monitors are reentrant.
        generateDimensionedThumbnail(input, output, width, height);
    }

    @Override
    public synchronized void generateMFGThumbnail(final String input, final String output, final int width,
            final int height, final int format, final int side) throws RemoteException {
        generateDimensionedThumbnail(input, output, width, height, format, side);
    }

    @Override
    public synchronized void generateA3dThumbnail(final String input, final String output) throws RemoteException {
        // A3D calls pass the file path straight to the engine and do not use the open and close of
        // onDesign.
        check(jni.A3DGenerateDefaultJPEGThumbnail(input, output));
    }

    @Override
    public synchronized void generateDimensionedA3dThumbnail(final String input, final String output,
            final int width, final int height) throws RemoteException {
        check(jni.A3DGenerateDefaultDimensionedJPEGThumbnail(input, output, width, height));
    }

    /** Writes the design as the given output type, under that type's extension. */
    @Override
    public synchronized void generateOutput(final String input, final String outputType, final String output)
            throws RemoteException {
        writeDesign(input, () -> {
            // The unit is read from the engine after the design has been opened.
            final short unit = jni.GetUnit();
            // GetOutputDefExt is the public method, so an unknown output type throws
            // RemoteException inside the lambda and onDesign still closes the design.
            return jni.OutputDesign(output, unit, GetOutputDefExt(outputType, unit));
        });
    }

    @Override
    public synchronized void generateArd3dView(final String input, final String output) throws RemoteException {
        writeDesign(input, () -> jni.SaveAs3DVRML(output));
    }

    @Override
    public synchronized void generateArd3dViewCollada(final String input, final String output)
            throws RemoteException {
        writeDesign(input,
            () -> jni.SaveAs3DCollada(output, ENGINE_DEFAULT, ENGINE_DEFAULT, ENGINE_DEFAULT, ENGINE_DEFAULT));
    }

    /** The 3D view with a bitmap laid over the given side, at the given scale. */
    @Override
    public synchronized void generateArd3dViewColladaGraphicsOverlay(final String input, final String output,
            final double scaleX, final double scaleY, final int side, final String bitmap) throws RemoteException {
        writeDesign(input, () -> {
            jni.SetPrintSide((short) side);
            // The text after the last dot is the bitmap type: "art.png" gives "png". With no dot,
            // lastIndexOf is -1 and the whole name is used.
            final String bitmapType = bitmap.substring(bitmap.lastIndexOf('.') + 1);
            check(jni.RegisterBitmap(bitmap, bitmapType, ENGINE_DEFAULT, ENGINE_DEFAULT, scaleX, scaleY, 1.0));
            return jni.SaveAs3DCollada(output, ENGINE_DEFAULT, ENGINE_DEFAULT, ENGINE_DEFAULT, ENGINE_DEFAULT);
        });
    }

    @Override
    public synchronized void generateA3dView(final String input, final String output) throws RemoteException {
        check(jni.A3DGenerate3DVRML(input, output));
    }

    @Override
    public synchronized void generateA3dViewCollada(final String input, final String output)
            throws RemoteException {
        check(jni.A3DGenerate3DCollada(input, output, ENGINE_DEFAULT, ENGINE_DEFAULT, ENGINE_DEFAULT));
    }

    /**
     * Answers the names asked in the six tables (text variables, numeric variables, text and numeric
     * code-4 parameters, text and numeric expressions) of the design; then, for each print item and
     * each embedded design (index to flag), the code-4 parameters named in code4Names. The answer
     * holds one table per table asked, in the same order.
     */
    @Override
    public synchronized Vector getArdROMDValues(final String input, final Hashtable textVariables,
            final Hashtable numericVariables, final Hashtable textCode4Params, final Hashtable numericCode4Params,
            final Hashtable textExpressions, final Hashtable numericExpressions, final Hashtable printItems,
            final Hashtable embeddedDesigns, final Vector code4Names) throws RemoteException {
        return onDesign(input, () -> {
            // The result holds the six design tables at indexes 0 to 5, the print-item table at 6
            // and the embedded-design table at 7, eight in all.
            final Vector<Hashtable> out = designValues(textVariables, numericVariables, textCode4Params,
                numericCode4Params, textExpressions, numericExpressions);
            out.add(itemValues(printItems, code4Names, jni::SetCodeForPrintitem));
            // Embedded designs are read after the print items, each selected by its own index and
            // flag.
            out.add(itemValues(embeddedDesigns, code4Names, jni::SetCodeForEmbDesign));
            return out;
        });
    }

    /** The same, for the manufacturing data of the document and its print items. */
    @Override
    public synchronized Vector getMfgROMDValues(final String input, final Hashtable textVariables,
            final Hashtable numericVariables, final Hashtable textCode4Params, final Hashtable numericCode4Params,
            final Hashtable textExpressions, final Hashtable numericExpressions, final Hashtable printItems,
            final Vector code4Names) throws RemoteException {
        return onDesign(input, () -> {
            // Manufacturing data is selected before the tables are read, so they answer from it.
            // The result has seven tables, with print items at index 6.
            check(jni.SetCodeForManufacturing());
            final Vector<Hashtable> out = designValues(textVariables, numericVariables, textCode4Params,
                numericCode4Params, textExpressions, numericExpressions);
            out.add(itemValues(printItems, code4Names, jni::SetCodeForPrintitem));
            return out;
        });
    }

    private Vector<Hashtable> designValues(final Hashtable textVariables, final Hashtable numericVariables,
            final Hashtable textCode4Params, final Hashtable numericCode4Params, final Hashtable textExpressions,
            final Hashtable numericExpressions) {
        final Vector<Hashtable> out = new Vector<>();
        // Only the keys of each table are read; the caller's values are ignored. Each name gets a
        // fresh value object in the returned table.
        out.add(values(textVariables.keySet(), (value, name) -> value.setVal(jni.ReturnTextVariable(name))));
        out.add(values(numericVariables.keySet(), (value, name) -> value.setVal(jni.ReturnNumericVariable(name))));
        out.add(values(textCode4Params.keySet(), (value, name) -> value.setVal(jni.ReturnTextCode4Param(name))));
        out.add(values(numericCode4Params.keySet(),
            (value, name) -> value.setVal(jni.ReturnNumericCode4Param(name))));
        out.add(values(textExpressions.keySet(), (value, name) -> value.setVal(jni.EvalTextExpression(name))));
        out.add(values(numericExpressions.keySet(),
            (value, name) -> value.setVal(jni.EvalNumericExpression(name))));
        return out;
    }

    private interface CodeSelector {
        /**
         * Fits SetCodeForPrintitem and SetCodeForEmbDesign as method references, so itemValues
         * serves both kinds of item.
         */
        short select(long index, boolean flag);
    }

    /** For each item (index to flag), the text and numeric value of each code-4 parameter named. */
    private Hashtable<Object, Hashtable> itemValues(final Hashtable items, final Vector code4Names,
            final CodeSelector selector) throws RemoteException {
        final Hashtable<Object, Hashtable> out = new Hashtable<>();
        for (final Object entry : items.entrySet()) {
            final Map.Entry<?, ?> item = (Map.Entry<?, ?>) entry;
            // Each item is selected by index and flag before its parameters are read. Keys must be
            // Numbers and values Booleans. A failed selection aborts the whole call.
            check(selector.select(((Number) item.getKey()).longValue(), (Boolean) item.getValue()));
            // The result is keyed by the caller's own key object, so a Long key 1L comes back as
            // 1L.
            out.put(item.getKey(), values(code4Names, (value, name) -> {
                // Each value receives the text reading and then the numeric reading of the same
                // parameter.
                value.setVal(jni.ReturnTextCode4Param(name));
                value.setVal(jni.ReturnNumericCode4Param(name));
            }));
        }
        return out;
    }

    private static Hashtable<Object, CadXUFRepresentation> values(final Collection<?> names,
            final BiConsumer<CadXUFRepresentation, String> engine) {
        final Hashtable<Object, CadXUFRepresentation> out = new Hashtable<>();
        // Names are cast to String. A duplicate name in a Vector leaves one entry, holding the
        // later value object.
        for (final Object name : names) {
            final CadXUFRepresentation value = new CadXUFRepresentation();
            engine.accept(value, (String) name);
            out.put(name, value);
        }
        return out;
    }

    @Override
    public synchronized String GetDocROMDXml(final String input) throws RemoteException {
        // answered runs inside the lambda, so a null answer fails while the design is still closed
        // by onDesign.
        return onDesign(input, () -> answered(jni.GetDocROMDXml()));
    }

    /** Writes the board table of the given defaults. */
    @Override
    public synchronized void getBoardTable(final String defaults, final String output) throws RemoteException {
        // The defaults instance uses only the lib and temp directories. It is exited in the
        // finally only after its init has succeeded.
        check(jni.InitDefaultsInstance(defaults, enginePaths[1], enginePaths[2]));
        try {
            check(jni.GetBoardTableXml(jni.GetUnit(), output));
        } finally {
            jni.ExitDefaultsInstance();
        }
    }

    /** Writes the menu of the standard, for the given unit and menu type and level, in the language. */
    @Override
    public synchronized void getStandardMenus(final String standard, final int unit, final String language,
            final boolean interactive, final short menuType, final short menuLevel, final String output)
            throws RemoteException {
        // With no design, only the standard and its menu are opened.
        openStandard(standard, language, interactive, menuType, menuLevel, null);
        try {
            // The interactive flag is passed as 1 or 0, matching what openStandard gave
            // SetInteractiveMode.
            checkStandard(jni.CadXSTDGetIQMenuXML(output, (short) unit, menuType, menuLevel,
                (short) (interactive ? 1 : 0)));
        } finally {
            // openStandard exits the standard itself when opening fails, and this finally covers
            // every later path. Each successful open is exited exactly once.
            jni.ExitCadXStandardInstance();
        }
    }

    @Override
    public synchronized void runStandard(final String standard, final int unit, final String language,
            final boolean interactive, final Hashtable variables, final String design, final String output,
            final short menuType, final short menuLevel) throws RemoteException {
        // Keeps the older signature, with rebuilding left enabled.
        runStandard(standard, unit, language, interactive, variables, design, output, menuType, menuLevel, false);
    }

    /** Runs the standard on the design with the variables given, and saves the result to output. */
    @Override
    public synchronized void runStandard(final String standard, final int unit, final String language,
            final boolean interactive, final Hashtable variables, final String design, final String output,
            final short menuType, final short menuLevel, final boolean disableRebuild) throws RemoteException {
        openStandard(standard, language, interactive, menuType, menuLevel, design);
        try {
            // DisableRebuild reports through the engine's general error text, while the standard
            // calls below use the standard's own error.
            check(jni.DisableRebuild(disableRebuild));
            checkStandard(jni.CadXSTDRunStandardWithVars(variables));
            // The save runs only after the run succeeded, so a failed run writes no output.
            checkStandard(jni.CadXSTDSave(output));
        } finally {
            jni.ExitCadXStandardInstance();
        }
    }

    private void openStandard(final String standard, final String language, final boolean interactive,
            final short menuType, final short menuLevel, final String design) throws RemoteException {
        // When init fails there is nothing to exit yet, so the exception passes straight out.
        check(jni.InitCadXStandardInstance(enginePaths[0], enginePaths[1], enginePaths[2]));
        jni.SetInteractiveMode((short) (interactive ? 1 : 0));
        try {
            checkStandard(jni.CadXSTDOpenStandard(standard, menuType, menuLevel, language, design));
        } catch (final RemoteException e) {
            jni.ExitCadXStandardInstance();
            throw e;
        }
    }

    private void checkStandard(final short code) throws RemoteException {
        if (code != OK) {
            final String error = jni.CadXSTDGetError();
            // The same text is also carried by a CadXRunStandardException cause, so clients can
            // tell a standard's error from an engine error.
            throw new RemoteException(error, new CadXRunStandardException(error));
        }
    }

    @Override
    public synchronized long returnDesignType(final String input) {
        // The type comes back without an error check: 1 for the .ard design and 2 for an .A3D
        // name, 0 otherwise, as the test expects.
        return jni.ReturnDesignType(input);
    }

    /** Evaluates the expression in the engine, for its effect on the engine's state. */
    @Override
    public synchronized void inject(final String expression) throws RemoteException {
        // Only the null check matters, since the text result is discarded. With no design open,
        // the engine reports an error.
        answered(jni.EvalTextExpression(expression));
    }

    /** Ends the engine and this server; obeyed only for a caller on this host. */
    @Override
    public synchronized void killCadX() throws RemoteException {
        final String client;
        try {
            // getClientHost works only on a thread serving an RMI call. A direct local call gets
            // ServerNotActiveException, reported as RemoteException.
            client = RemoteServer.getClientHost();
        } catch (final ServerNotActiveException e) {
            throw new RemoteException("killCadX is a remote call", e);
        }
        if (!CadXServerSecurityManager.isLocalHost(client)) {
            log.warning("killCadX refused for " + client);
            throw new RemoteException("killCadX refused for " + client);
        }
        log.info("killCadX from " + client);
        jni.ExitCadXInstance();
        // The JVM ends inside the call, so the client never receives a reply.
        System.exit(0);
    }
}
