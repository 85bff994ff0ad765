package com.selsarix.i7launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;

import org.junit.Test;

public class StartTest extends LauncherTest {

    @Test
    public void firstStartSortsTheAppsAndOpensTheHomeScreen() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        RecyclerView dock = (RecyclerView) main.findViewById(R.id.bottomRecyclerView);
        assertEquals(4, dock.getAdapter().getItemCount());
        assertTrue(main.indicatorButtons.size() >= 2);
    }
}
