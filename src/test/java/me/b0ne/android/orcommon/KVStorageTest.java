/*
 * Checks that KVStorage keeps typed values and bitmaps under a storage name. A fresh KVStorage
 * with the same name must read what another instance wrote, while a different name sees none of
 * it.
 */
package me.b0ne.android.orcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KVStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesRoundTripWithinOneNameOnly() {
        KVStorage prefs = new KVStorage(context, "beeter_preference_data");
        // Missing keys give null for strings, zero for numbers and false for booleans.
        assertNull(prefs.getString("key"));
        assertEquals(0, prefs.getInt("key"));
        assertEquals(0L, prefs.getLong("key"));
        assertFalse(prefs.getBoolean("key"));

        prefs.saveString("s", "value");
        prefs.saveInt("i", 7);
        // 1L << 40 is 1099511627776, beyond int range, so this shows that a long is not truncated.
        prefs.saveLong("l", 1L << 40);
        prefs.saveBoolean("b", true);

        KVStorage again = new KVStorage(context, "beeter_preference_data");
        assertEquals("value", again.getString("s"));
        assertEquals(7, again.getInt("i"));
        assertEquals(1L << 40, again.getLong("l"));
        assertTrue(again.getBoolean("b"));
        assertNull(new KVStorage(context, "beeter_temp_data").getString("s"));

        // Removing through one instance is seen through the other, because both use the same name.
        again.remove("s");
        assertNull(prefs.getString("s"));
    }

    @Test
    public void bitmapRoundTripsAndIsRemovedByKey() {
        KVStorage temp = new KVStorage(context, "beeter_temp_data");
        assertNull(temp.getBitmap("img_1"));
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // One red pixel at (1, 1) lets the test see that pixel data survives, not only the size.
        bitmap.setPixel(1, 1, Color.RED);

        temp.saveBitmap("img_1", bitmap);
        Bitmap loaded = new KVStorage(context, "beeter_temp_data").getBitmap("img_1");
        assertEquals(3, loaded.getWidth());
        assertEquals(2, loaded.getHeight());
        assertEquals(Color.RED, loaded.getPixel(1, 1));

        temp.remove("img_1");
        assertNull(temp.getBitmap("img_1"));
    }
}
