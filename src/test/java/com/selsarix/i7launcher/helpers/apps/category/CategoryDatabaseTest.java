/*
 * Checks the package-to-category look-up against the database asset shipped with the app: known
 * package names give their category string, while unknown, two-part or null names give null. Each
 * test opens its own CategoryDatabase on the Robolectric application and closes it when done.
 */
package com.selsarix.i7launcher.helpers.apps.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selsarix.i7launcher.LauncherTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CategoryDatabaseTest extends LauncherTest {

    @Test
    public void looksUpTheCategoryOfAKnownPackageInTheShippedAsset() {
        Context context = RuntimeEnvironment.getApplication();
        CategoryDatabase database = new CategoryDatabase(context);
        // The expected strings come from the shipped asset, so changing that data changes these
        // assertions.
        assertEquals("Social", database.getCategory("com.whatsapp"));
        assertEquals("Games", database.getCategory("com.king.candycrushsaga"));
        assertEquals("Google", database.getCategory("com.google.android.gm"));
        database.close();
    }

    @Test
    public void answersNullForUnknownShortAndMissingPackages() {
        CategoryDatabase database = new CategoryDatabase(RuntimeEnvironment.getApplication());
        assertNull(database.getCategory("org.unknown.app"));
        assertNull(database.getCategory("a.b"));
        // A null package name must return null, not throw.
        assertNull(database.getCategory(null));
        database.close();
    }
}
