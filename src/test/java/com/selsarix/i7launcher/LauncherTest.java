package com.selsarix.i7launcher;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's tests. Each test starts MyApplication anew in the same JVM, and the app sets
 * Picasso's process-wide instance once per process, so it is cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTest {

    @After
    public void clearPicassoInstance() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
