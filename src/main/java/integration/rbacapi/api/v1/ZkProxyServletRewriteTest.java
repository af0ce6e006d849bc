/*
 * Runs the shared ProxyServletRewrite checks against the "zk" target, overriding each only to
 * attach TestNG annotations.
 */
package integration.rbacapi.api.v1;

import java.io.UnsupportedEncodingException;

import org.testng.annotations.Test;

public class ZkProxyServletRewriteTest extends ProxyServletRewrite {
  public ZkProxyServletRewriteTest() {
    super("zk");
  }

  @Override
  @Test
  public void verifyProxyRewriteWithQueryParam() {
    super.verifyProxyRewriteWithQueryParam();
  }

  /**
   * Each row from the named data provider supplies rawData and node to the parent check.
   */
  @Override
  @Test(dataProvider = "allowedUnicodeCharactersData")
  public void verifyProxyRewriteClusterRegistryCRUD(String rawData, String node)
      throws UnsupportedEncodingException {
    super.verifyProxyRewriteClusterRegistryCRUD(rawData, node);
  }

  @Override
  @Test(dataProvider = "nodesData")
  public void verifyProxyRewriteRBACCRUD(String node) {
    super.verifyProxyRewriteRBACCRUD(node);
  }
}
