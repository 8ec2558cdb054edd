/*
 * Copy threads poll the volatile active flag; end() clears it and interrupts them.
 */
package com.dorviza.webcenter.external.io;

public abstract class CopyThread extends Thread {
    volatile boolean active = true;

    public void end() {
        active = false;
        if (isAlive()) {
            interrupt();
        }
    }

}
