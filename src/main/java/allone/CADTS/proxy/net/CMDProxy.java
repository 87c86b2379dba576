/*
 * Identifies its NetProxy connection as the "CMD" part for a ProxyManager.
 */
package allone.CADTS.proxy.net;

public class CMDProxy
    extends NetProxy {
  public CMDProxy(ProxyManager manager) {
    super(manager);
  }

  protected String getPartName() {
    return "CMD";
  }
}
