/*
 * Identifies its NetProxy connection as the "DATA" part for a ProxyManager.
 */
package allone.CADTS.proxy.net;

public class DATAProxy
    extends NetProxy {
  public DATAProxy(ProxyManager manager) {
    super(manager);
  }

  protected String getPartName() {
    return "DATA";
  }
}
