/*
 * Exposes a native CAD engine to Java through JNI. Each native method is bound to a function in
 * the cadxwrapper library, which the static block loads when the class is first initialized. Most
 * calls return a short status whose meaning is set by the native side, and the error text is
 * fetched separately through ReturnErrorString or CadXSTDGetError. Entry points come in Init/Exit
 * pairs for three kinds of instance. Calls such as CloseDesign and the SaveAs methods take no
 * design argument, so they act on a design held on the native side rather than on Java fields.
 */
package com.dorviza.webcenter.cadxserver;

import com.dorviza.webcenter.util.NativeLibUtil;

import java.io.File;
import java.util.Hashtable;

public class CadXJNIImpl
{
    /**
     * Document-type codes are kept as longs, the same type ReturnDesignType returns; nothing in
     * this class maps between the two.
     */
    public static final long UNKNOWN_DOCTYPE = 0L;
    public static final long SINGLEDESIGN_DOCTYPE = 1L;
    public static final long THREE_D_DOCTYPE = 2L;
    public static final long MANUFACTURING_DOCTYPE = 3L;

    public native String[] GetOutputsTypeList(short paramShort);
    public native void SetInteractiveMode(short mode);
    public native short OpenDesign(String input, short unit);
    public native short SetOverlayClass(int idx, short overlayClass);
    public native void SetPrintSide(short side);
    public native short SaveAs3DVRML(String output);
    public native short SaveAsESVG(String output);
    /**
     * Width and height are shorts, so a caller holding int dimensions must narrow them: 40000 cast
     * to short becomes -25536. The dimensioned thumbnail calls further down accept ints instead.
     */
    public native short SaveAsBitmap(short format, String output, short width, short height);
    public native short SaveAsThumbnail(short format, String output, short width, short height);
    public native short CloseDesign();
    public native String ReturnTextVariable(String varname);
    public native double ReturnNumericVariable(String varname);
    public native double ReturnNumericCode4Param(String varname);
    public native String ReturnErrorString();
    public native String GetOutputDefExt(String outputtype, short unit);
    public native short OutputDesign(String input, short unit, String requiredExtension);
    public native short SaveDesign(String output, short unit);

    public native long InitCadXInstance(String path1, String path2, String path3);
    public native void ExitCadXInstance();

    public native long InitDefaultsInstance(String path1, String path2, String path3);
    public native void ExitDefaultsInstance();

    public native short GetUnit();
    public native String ReturnTextCode4Param(String paramname);
    public native String EvalTextExpression(String expr);
    public native double EvalNumericExpression(String expr);

    public native short GenerateDefaultJPEGThumbnail(String output);
    public native short A3DGenerateDefaultJPEGThumbnail(String input, String output);
    public native short A3DGenerate3DVRML(String input, String output);

    public native short SetCodeForPrintitem(long idx, boolean p2);
    public native short SetCodeForEmbDesign(long idx, boolean p2);
    public native short SetCodeForManufacturing();

    public native short GenerateDefaultDimensionedJPEGThumbnail(String output, int width, int height);
    public native short A3DGenerateDefaultDimensionedJPEGThumbnail(String input, String output, int width, int height);
    public native short GetBoardTableXml(short unit, String output);

    public native short DisableRebuild(boolean doDisable);

    public native long InitCadXStandardInstance(String path1, String path2, String path3);
    public native void ExitCadXStandardInstance();

    /**
     * The interactive flag is a short here, although the remote interface carries it as a boolean,
     * so a caller has to convert it.
     */
    public native short CadXSTDGetIQMenuXML(String output, short unit, short menuType, short menuLevel, short interactive);
    public native short CadXSTDOpenStandard(String standard, short menuType, short menuLevel, String language, String design);
    public native short CadXSTDRunStandardWithVars(Hashtable vars);
    public native short CadXSTDSave(String output);
    public native String CadXSTDGetError();

    public native long ReturnDesignType(String designType);
    public native short A3DGenerate3DCollada(String input, String output, short p2, short p3, short p4);
    public native short SaveAs3DCollada(String output, short width, short height, short p3, short p4);
    public native short RegisterBitmap(String input, String bitmapType, long width, long height, double scaleX, double scaleY, double factor);
    /**
     * Takes the same leading arguments as RegisterBitmap, followed by a second width and height
     * and two flags.
     */
    public native short RegisterBitmapSide(String input, String bitmapType, long width, long height, double scaleX, double scaleY, double factor, long width2, long height2, boolean flag, boolean flag2);

    public native String GetDocROMDXml();

    /**
     * Runs once at class initialization. If the load fails, the class still initializes and the
     * first native call throws UnsatisfiedLinkError.
     */
    static
    {
        try {
            System.out.println("Will load dll...");
            NativeLibUtil.loadFromClassPath(CadXJNIImpl.class, "esko/wcr/cadx/", "cadxwrapper.dll", new File("lib"), true);
            System.out.println("Dll loaded...");
        }
        catch (Exception e)
        {
            System.out.println("CadXJNIImpl failed to load cadxwrapper...");
            e.printStackTrace();
        }
    }
}
