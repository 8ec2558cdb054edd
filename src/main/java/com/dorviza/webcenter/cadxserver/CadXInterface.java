/*
 * Declares the remote contract of a CAD rendering and data service reached over Java RMI. Every
 * method throws RemoteException, and arguments and results cross the wire by serialization, so
 * anything placed in the Hashtable and Vector parameters must itself be serializable. Inputs and
 * outputs are passed as plain strings, and most operations return nothing, so a caller learns of a
 * failure only through an exception. Overloads add optional settings such as a format, a side or
 * disabling a rebuild.
 */
package com.dorviza.webcenter.cadxserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

public interface CadXInterface
  extends Remote
{
  /**
   * The unit here is a short, while getStandardMenus and runStandard take it as an int.
   */
  public String[] getPerspectiveList(short unit)
    throws RemoteException;
  
  public String GetOutputDefExt(String outputType, short unit)
    throws RemoteException;
  
  public void generate2dView(String input, Hashtable overlays, short format, String output)
    throws RemoteException;
  
  /**
   * Unlike the thumbnail methods, width and height are longs here.
   */
  public void generate2dViewAsTiff(String input, Hashtable overlays, String output, long width, long height)
    throws RemoteException;
  
  public void generateThumbnail(String input, String output)
    throws RemoteException;
  
  public void generateDimensionedThumbnail(String input, String output, int width, int height)
    throws RemoteException;
  
  /**
   * Same as the four-argument form, plus format and side codes that only the implementation
   * interprets.
   */
  public void generateDimensionedThumbnail(String input, String output, int width, int height, int format, int side)
    throws RemoteException;
  
  public void generateOutput(String input, String outputType, String output)
    throws RemoteException;
  
  /**
   * Takes the same tables as getMfgROMDValues plus embeddedDesigns; the raw Vector result has no
   * declared element type.
   */
  public Vector getArdROMDValues(String input, Hashtable textVariables, Hashtable numericVariables, Hashtable textCode4Params, Hashtable numericCode4Params, Hashtable textExpressions, Hashtable numericExpressions, Hashtable printItems, Hashtable embeddedDesigns, Vector code4Names)
    throws RemoteException;
  
  public void generateArd3dView(String input, String output)
    throws RemoteException;
  
  public void generateArd3dViewCollada(String input, String output)
    throws RemoteException;
  
  /**
   * Extends the Collada export with scale factors, a side and a bitmap string for the graphics
   * overlay.
   */
  public void generateArd3dViewColladaGraphicsOverlay(String input, String output, double scaleX, double scaleY, int side, String bitmap)
    throws RemoteException;
  
  public Vector getMfgROMDValues(String input, Hashtable textVariables, Hashtable numericVariables, Hashtable textCode4Params, Hashtable numericCode4Params, Hashtable textExpressions, Hashtable numericExpressions, Hashtable printItems, Vector code4Names)
    throws RemoteException;
  
  public void generateMFGThumbnail(String input, String output, int width, int height)
    throws RemoteException;
  
  public void generateMFGThumbnail(String input, String output, int width, int height, int format, int side)
    throws RemoteException;
  
  public void generateA3dView(String input, String output)
    throws RemoteException;
  
  public void generateA3dViewCollada(String input, String output)
    throws RemoteException;
  
  public void generateA3dThumbnail(String input, String output)
    throws RemoteException;
  
  public void generateDimensionedA3dThumbnail(String input, String output, int width, int height)
    throws RemoteException;
  
  public void generateESVGView(String input, Hashtable overlays, String output)
    throws RemoteException;
  
  public void getBoardTable(String defaults, String output)
    throws RemoteException;
  
  public void getStandardMenus(String standard, int unit, String language, boolean interactive, short menuType, short menuLevel, String output)
    throws RemoteException;
  
  public void runStandard(String standard, int unit, String language, boolean interactive, Hashtable variables, String design, String output, short menuType, short menuLevel)
      throws RemoteException;

    /**
     * Adds disableRebuild to the nine-argument form; the other parameters keep the same order.
     */
    public void runStandard(String standard, int unit, String language, boolean interactive, Hashtable variables, String design, String output, short menuType, short menuLevel, boolean disableRebuild)
      throws RemoteException;
  
  public long returnDesignType(String input)
    throws RemoteException;
  
  public void killCadX()
    throws RemoteException;
  
  public String GetDocROMDXml(String input)
    throws RemoteException;
  
  public void inject(String expression)
    throws RemoteException;
}
