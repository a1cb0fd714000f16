/*
 * Checks what the validator does to the shared properties and to the provider held by
 * TargetMetaDataStore. For a handler whose type is jdbc (even padded with spaces) it copies the
 * driver, URL and password into gg.mdp. properties and installs a DsMDP. It skips both if the
 * store already holds a DefaultMetaDataProvider built with false. A handler of another type is
 * left alone. Each test builds its configuration through validate and then reads back the
 * properties and the store.
 */
package oracle.goldengate.handler.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import oracle.goldengate.datasource.metadata.provider.DefaultMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;

import org.junit.After;
import org.junit.Test;

public class JDBCConfigurationValidatorTest {
  private final Properties properties = new Properties();

  @After
  public void unsetProvider() {
    // Each test reads the provider through TargetMetaDataStore.getInstance(), so whatever one test
    // installs is cleared here before the next; otherHandlerTypesAreLeftAlone relies on this when
    // it expects null.
    TargetMetaDataStore.unsetMetaDataProvider();
  }

  /**
   * The properties field lives for one test, since JUnit 4 makes a new instance per test method,
   * so a second validate in the same test sees what the first one wrote. No user name is ever set,
   * which is why the first test expects no gg.mdp.userName.
   */
  private void validate(String type) {
    properties.setProperty("gg.handler.out.type", type);
    properties.setProperty("gg.handler.out.DriverClass", "org.h2.Driver");
    properties.setProperty("gg.handler.out.connectionURL", "jdbc:h2:mem:target");
    // The trailing space lets the first test show that the password is copied unchanged rather
    // than trimmed.
    properties.setProperty("gg.handler.out.password", "secret ");
    new JDBCConfigurationValidator().validateHandlerConfiguration("out", properties);
  }

  @Test
  public void jdbcHandlerStartsJdbcMetaDataProviderWithItsConnectionSettings() {
    // Padded with spaces, the type still counts as jdbc, so it is trimmed before it is compared.
    validate(" jdbc ");
    assertEquals("jdbc", properties.getProperty("gg.mdp.type"));
    assertEquals("org.h2.Driver", properties.getProperty("gg.mdp.driverClassName"));
    assertEquals("jdbc:h2:mem:target", properties.getProperty("gg.mdp.connectionUrl"));
    assertEquals("secret ", properties.getProperty("gg.mdp.password"));
    assertFalse(properties.containsKey("gg.mdp.userName"));
    assertTrue(TargetMetaDataStore.getInstance().getMetaDataProvider() instanceof DsMDP);
  }

  @Test
  public void defaultProviderIsReplacedOnlyWhenItAllowsAutoConfiguration() {
    // With the provider built with false, the store keeps the very same object and nothing under
    // gg.mdp. is written; once the provider is built with true, the second validate swaps in a
    // DsMDP.
    DefaultMetaDataProvider forbidding = new DefaultMetaDataProvider(false);
    TargetMetaDataStore.getInstance().setMetaDataProvider(forbidding);
    validate("jdbc");
    assertSame(forbidding, TargetMetaDataStore.getInstance().getMetaDataProvider());
    assertFalse(properties.containsKey("gg.mdp.type"));
    TargetMetaDataStore.getInstance().setMetaDataProvider(new DefaultMetaDataProvider(true));
    validate("jdbc");
    assertTrue(TargetMetaDataStore.getInstance().getMetaDataProvider() instanceof DsMDP);
  }

  @Test
  public void otherHandlerTypesAreLeftAlone() {
    // A non-jdbc type writes no gg.mdp. keys, and the store stays empty after the @After reset.
    validate("kafka");
    assertFalse(properties.containsKey("gg.mdp.type"));
    assertNull(TargetMetaDataStore.getInstance().getMetaDataProvider());
  }
}
