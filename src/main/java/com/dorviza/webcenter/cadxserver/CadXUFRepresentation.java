/*
 * A serializable holder of one string and one double, each set independently, that returns its
 * value as text in a chosen representation.
 */
package com.dorviza.webcenter.cadxserver;

import java.io.Serializable;

public class CadXUFRepresentation
  implements Serializable
{
  public static final short UFSTRINGREP = 0;
  public static final short UFDOUBLEREP = 1;
  public static final short UFLONGREP = 2;
  private double _dVal = 0.0D;
  private String _sVal = null;
  
  public void setVal(String sVal)
  {
    _sVal = sVal;
  }
  
  public void setVal(double dVal)
  {
    _dVal = dVal;
  }
  
  /**
   * Code 0 gives the string, which is null if never set. Code 2 truncates the double, so 3.9 gives
   * "3". Any other code, including 1, gives Double.toString, so 3.0 gives "3.0".
   */
  public String getVal(short repVal)
  {
    switch (repVal)
    {
    case UFSTRINGREP: 
      return _sVal;
    case UFLONGREP: 
      return Long.toString((long)_dVal);
    }
    return Double.toString(_dVal);
  }
}
