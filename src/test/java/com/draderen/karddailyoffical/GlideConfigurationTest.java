/*
 * Checks that Glide starts with the decode format set by the app's GlideConfiguration module
 * rather than Glide's own default.
 */
package com.draderen.karddailyoffical;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartsWithTheModulesDecodeFormat() throws Exception {
        // Glide finds GlideConfiguration through the manifest's meta-data when it starts; its own
        // default would be PREFER_RGB_565.
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads Glide's private decodeFormat field by reflection. getDeclaredField throws
        // NoSuchFieldException if that field is not there, which fails the test.
        final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
