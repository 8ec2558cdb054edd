/*
 * Pre-start action that asks any CadX server already reachable at the configured RMI address to
 * kill itself before a new one is launched. It never throws: every outcome is logged at INFO
 * level, so startup continues whether or not an old server answered.
 */
package com.dorviza.procrun;

import com.dorviza.webcenter.external.PreStartAction;

import java.rmi.ConnectException;
import java.rmi.UnmarshalException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Take care that any existing processes are dead.
 *
 */
public class KillExistingCadX implements PreStartAction {

    @Override
    public void execute(final Logger logger) {

        logger.info("Will try to kill existing CAD-X");
        try {
            CadxProcWrap.getCadXInterface().killCadX();
        } catch (final UnmarshalException e) {
            logger.info("Expected UnmarshalException arrived");
        } catch (final ConnectException e) {
            //expect connect exception, if the server is not running
            logger.info("Expected ConnectException arrived");
        } catch (final Exception e) {
            logger.log(Level.INFO, "unexpected execption", e);
        }
    }

}
