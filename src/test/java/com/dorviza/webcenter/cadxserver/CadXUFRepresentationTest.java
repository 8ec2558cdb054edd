/*
 * Sets a string and then a double on one CadXUFRepresentation and reads each form back.
 */
package com.dorviza.webcenter.cadxserver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CadXUFRepresentationTest {

  @Test
  public void eachRepresentation() {
    CadXUFRepresentation rep = new CadXUFRepresentation();
    rep.setVal("abc");
    rep.setVal(-12.75);
    // The string is still there after the double was set, so the two values are kept apart.
    assertEquals("abc", rep.getVal(CadXUFRepresentation.UFSTRINGREP));
    // -12.75 gives -12, so the long form cuts toward zero rather than rounding down to -13.
    assertEquals("-12", rep.getVal(CadXUFRepresentation.UFLONGREP));
    assertEquals("-12.75", rep.getVal(CadXUFRepresentation.UFDOUBLEREP));
  }
}
