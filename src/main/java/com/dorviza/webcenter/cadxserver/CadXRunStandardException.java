/*
 * A checked exception with no state of its own; its four constructors forward the message and
 * cause to Exception unchanged.
 */
package com.dorviza.webcenter.cadxserver;

public class CadXRunStandardException
  extends Exception
{
  public CadXRunStandardException() {}
  
  public CadXRunStandardException(String msg)
  {
    super(msg);
  }
  
  public CadXRunStandardException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
  
  public CadXRunStandardException(Throwable cause)
  {
    super(cause);
  }
}
