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
  
  public String getVal(short repVal)
  {
    switch (repVal)
    {
    case 0: 
      return _sVal;
    case 2: 
      return new Long((long)_dVal).toString();
    }
    return new Double(_dVal).toString();
  }
}
