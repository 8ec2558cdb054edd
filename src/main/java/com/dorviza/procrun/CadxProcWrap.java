/*
 * Wraps the launched CadX process and stops it by calling killCadX through its RMI interface, not
 * by ending the OS process. getCadXInterface() is shared with KillExistingCadX.
 */
package com.dorviza.procrun;

import com.dorviza.webcenter.cadxserver.CadXInterface;
import com.dorviza.webcenter.doctypes.CadXServerConfig;
import com.dorviza.webcenter.external.ManagedProcess;
import com.dorviza.webcenter.external.ProcessWrapper;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.UnmarshalException;

public class CadxProcWrap extends ProcessWrapper implements ManagedProcess {

    public CadxProcWrap(final Process wrapped) throws IOException {
        super(wrapped);
    }

    @Override
    public boolean exit() {
        try {
            // An UnmarshalException from killCadX counts as a successful exit, the same as a
            // normal return; any other failure is printed and reported as false.
            getCadXInterface().killCadX();
            return true;
        } catch (final UnmarshalException e) {
            System.out.println("Expected UnmarshalException arrived...");
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static CadXInterface getCadXInterface() throws Exception {
        final String _host = CadXServerConfig.getInstance().getHost();
        final String _port = CadXServerConfig.getInstance().getPort();
        final String _object = CadXServerConfig.getInstance().getObjectName();
        return (CadXInterface) Naming.lookup("rmi://" + _host + ":" + _port + "/" + _object);
    }

}
