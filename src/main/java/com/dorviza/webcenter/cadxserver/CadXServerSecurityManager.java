/*
 * Relaxes the RMI security manager for a server process. Property access and outgoing connections
 * are never checked, and listening goes unchecked on the one port given to the constructor.
 * Denials for linking libraries and for reading, writing or deleting files are swallowed. Incoming
 * connections still get the normal check, but a denial is overridden for loopback addresses. Each
 * relaxed check rethrows a NullPointerException from the superclass, so null arguments still fail.
 */
package com.dorviza.webcenter.cadxserver;

import java.rmi.RMISecurityManager;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CadXServerSecurityManager
  extends RMISecurityManager
{
  private final int port;
  private static final Set<String> localhosts;
  
  public static boolean isLocalHost(String hostName)
  {
    if (hostName == null) {
      return false;
    }
    return localhosts.contains(hostName.trim());
  }
  
  static
  {
    HashSet<String> helper = new HashSet<>();
    helper.add("127.0.0.1");
    helper.add("::1");
    helper.add("0:0:0:0:0:0:0:1");
    helper.add("0000:0000:0000:0000:0000:0000:0000:0001");
    
    localhosts = Collections.unmodifiableSet(helper);
  }
  
  public CadXServerSecurityManager(int port) {
    this.port = port;
  }
  
  public void checkPropertyAccess(String key) {}
  
  public void checkPropertiesAccess() {}
  
  public void checkConnect(String host, int port) {}
  
  public void checkConnect(String host, int port, Object context) {}
  
  // Only the server's own port is allowed without a check
  public void checkListen(int port)
  {
    if (this.port != port) {
      super.checkListen(port);
    }
  }
  
  /**
   * Any SecurityException is discarded, so every library link is allowed; the write, read and
   * delete checks below follow the same pattern.
   */
  public void checkLink(String lib)
    throws SecurityException
  {
    try
    {
      super.checkLink(lib);
    }
    catch (NullPointerException e) {
      throw e;
    }
    catch (SecurityException e) {}
  }
  
  public void checkAccept(String host, int port)
    throws SecurityException
  {
    try
    {
      super.checkAccept(host, port);
    }
    catch (NullPointerException e) {
      throw e;
    }
    catch (SecurityException e) {
      // beyond what the policy grants, only local hosts are accepted
      if (!isLocalHost(host)) {
        throw e;
      }
    }
  }
  
  public void checkWrite(String file)
    throws SecurityException
  {
    try
    {
      super.checkWrite(file);
    }
    catch (NullPointerException e) {
      throw e;
    }
    catch (SecurityException e) {}
  }
  
  public void checkRead(String file)
    throws SecurityException
  {
    try
    {
      super.checkRead(file);
    }
    catch (NullPointerException e) {
      throw e;
    }
    catch (SecurityException e) {}
  }
  
  public void checkDelete(String file)
    throws SecurityException
  {
    try
    {
      super.checkDelete(file);
    }
    catch (NullPointerException e) {
      throw e;
    }
    catch (SecurityException e) {}
  }
}
