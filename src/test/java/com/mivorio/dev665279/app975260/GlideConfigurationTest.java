/*
 * Checks that Glide's singleton, built on the first Glide.get from the app's configuration,
 * prefers ARGB_8888 decoding.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideStartsWithTheManifestModulesDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7 keeps the builder's decode format behind a package-private getter
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible lets reflection call the non-public getter; invoke returns the format as
        // an Object, which assertEquals compares.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
