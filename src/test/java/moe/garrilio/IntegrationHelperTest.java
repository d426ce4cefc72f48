/*
 * Checks that IntegrationHelper's setters store into process-wide singleton holders and that a
 * null argument leaves the stored value as it was.
 */
package moe.garrilio;

import static org.junit.Assert.assertSame;

import com.moengage.core.CoreInstanceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.ConfigHolder;
import model.IntegrationMeta;
import sdk.CoreInstance;

@RunWith(RobolectricTestRunner.class)
public class IntegrationHelperTest {

    @Test
    public void metaIsStoredAndNullIgnored() {
        IntegrationMeta meta = new IntegrationMeta("flutter", "4.2.0");
        IntegrationHelper.setIntegrationMeta(meta);
        IntegrationHelper.setIntegrationMeta(null);
        // assertSame checks that the holder keeps this exact instance.
        assertSame(meta, ConfigHolder.getInstance().integrationMeta);
    }

    @Test
    public void nullCoreInstanceKeepsTheOldOne() {
        CoreInstance core = new CoreInstance();
        IntegrationHelper.setCoreInstance(core);
        IntegrationHelper.setCoreInstance(null);
        assertSame(core, CoreInstanceHolder.getInstance().coreInstance);
    }
}
