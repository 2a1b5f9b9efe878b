/*
 * Checks the screen's first state after a normal launch: its toolbar title, the idle track line
 * and time labels, play shown with pause hidden, and an adapter set on the list. Each test gets a
 * new fake process and shuts it down afterwards, so no services or static state carry over from
 * one test to the next.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Before
  public void setUp() {
    AndroidSystem.newProcess();
  }

  @After
  public void tearDown() {
    AndroidSystem.shutDown();
  }

  @Test
  public void theScreenOpensWithItsTitleAndIdleControls() {
    final Audio546025 activity = AndroidSystem.launch().get();

    assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    // Both times read "0:00" because no track has loaded.
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    assertNotNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
  }

}
