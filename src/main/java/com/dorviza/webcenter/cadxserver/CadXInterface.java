package com.dorviza.webcenter.cadxserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

public abstract interface CadXInterface
  extends Remote
{
  public abstract String[] getPerspectiveList(short paramShort)
    throws RemoteException;
  
  public abstract String GetOutputDefExt(String paramString, short paramShort)
    throws RemoteException;
  
  public abstract void generate2dView(String paramString1, Hashtable paramHashtable, short paramShort, String paramString2)
    throws RemoteException;
  
  public abstract void generate2dViewAsTiff(String paramString1, Hashtable paramHashtable, String paramString2, long paramLong1, long paramLong2)
    throws RemoteException;
  
  public abstract void generateThumbnail(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void generateDimensionedThumbnail(String paramString1, String paramString2, int paramInt1, int paramInt2)
    throws RemoteException;
  
  public abstract void generateDimensionedThumbnail(String paramString1, String paramString2, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    throws RemoteException;
  
  public abstract void generateOutput(String paramString1, String paramString2, String paramString3)
    throws RemoteException;
  
  public abstract Vector getArdROMDValues(String paramString, Hashtable paramHashtable1, Hashtable paramHashtable2, Hashtable paramHashtable3, Hashtable paramHashtable4, Hashtable paramHashtable5, Hashtable paramHashtable6, Hashtable paramHashtable7, Hashtable paramHashtable8, Vector paramVector)
    throws RemoteException;
  
  public abstract void generateArd3dView(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void generateArd3dViewCollada(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void generateArd3dViewColladaGraphicsOverlay(String paramString1, String paramString2, double paramDouble1, double paramDouble2, int paramInt, String paramString3)
    throws RemoteException;
  
  public abstract Vector getMfgROMDValues(String paramString, Hashtable paramHashtable1, Hashtable paramHashtable2, Hashtable paramHashtable3, Hashtable paramHashtable4, Hashtable paramHashtable5, Hashtable paramHashtable6, Hashtable paramHashtable7, Vector paramVector)
    throws RemoteException;
  
  public abstract void generateMFGThumbnail(String paramString1, String paramString2, int paramInt1, int paramInt2)
    throws RemoteException;
  
  public abstract void generateMFGThumbnail(String paramString1, String paramString2, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    throws RemoteException;
  
  public abstract void generateA3dView(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void generateA3dViewCollada(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void generateA3dThumbnail(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void generateDimensionedA3dThumbnail(String paramString1, String paramString2, int paramInt1, int paramInt2)
    throws RemoteException;
  
  public abstract void generateESVGView(String paramString1, Hashtable paramHashtable, String paramString2)
    throws RemoteException;
  
  public abstract void getBoardTable(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void getStandardMenus(String paramString1, int paramInt1, String paramString2, boolean paramBoolean, short paramShort1, short paramShort2, String paramString3)
    throws RemoteException;
  
  public abstract void runStandard(String paramString1, int paramInt1, String paramString2, boolean paramBoolean, Hashtable paramHashtable, String paramString3, String paramString4, short paramShort1, short paramShort2)
      throws RemoteException;

    public abstract void runStandard(String paramString1, int paramInt1, String paramString2, boolean paramBoolean1, Hashtable paramHashtable, String paramString3, String paramString4, short paramShort1, short paramShort2, boolean paramBoolean2)
      throws RemoteException;
  
  public abstract long returnDesignType(String paramString)
    throws RemoteException;
  
  public abstract void killCadX()
    throws RemoteException;
  
  public abstract String GetDocROMDXml(String paramString)
    throws RemoteException;
  
  public abstract void inject(String paramString)
    throws RemoteException;
}
