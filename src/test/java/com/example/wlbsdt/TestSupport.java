package com.example.wlbsdt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import util.CacheStore;

/** What the tests share: the app's context, a launch of MainActivity, and waiting for background work. */
public class TestSupport {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void store(String key, String value) {
        // Written to the "data" preferences that stored reads.
        CacheStore.put("data", key, value, app());
    }

    public static String stored(String key) {
        // "" when the key is missing.
        return app().getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, "");
    }

    /** Launches MainActivity, after the privacy agreement when agreed is true. */
    public static MainActivity launch(boolean agreed) throws Exception {
        // FileProvider keeps each authority's folders in a static cache, while every test gets new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        if (agreed) {
            // Consent is stored before the activity is built, so it starts as already agreed.
            store("JCollectionAuth", "true");
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten-second limit.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) {
                throw new AssertionError("timed out");
            }
            // Sleeping lets background threads progress. idle then runs what they posted to the
            // main thread.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
