/*
 * Runs the whole app start once and reports it on standard output. It makes a new process,
 * launches and lays out the screen, then prints the toolbar title, each row's title and
 * description, the track line and the visible player buttons. It draws the window into a 720 by
 * 1280 PNG and ends with shutDown, so the services close.
 */
package com.altenor.zft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (see README): launches the screen in the Robolectric host as Android launches
 * it, prints what it shows and writes a picture of it to target/screen.png. Not a test: surefire
 * runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

  @Test
  public void start() throws IOException {
    AndroidSystem.newProcess();
    final Audio546025 activity = AndroidSystem.launch().get();
    // Laying out makes the list create its row views, which the loop below reads.
    AndroidSystem.layOut(activity);

    System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Only rows attached as children are listed, which are the rows that fit on screen.
    for (int i = 0; i < list.getChildCount(); i++) {
      final ViewGroup row = (ViewGroup) list.getChildAt(i);
      System.out.println("Row " + i + ": " + text(row, R.id.item_title) + " | " + text(row, R.id.item_description));
    }
    System.out.println("Track: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
        + " / " + text(activity, R.id.time_total));
    // Hidden buttons are skipped, so only whichever of play and pause is visible gets printed.
    for (final int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
      final ImageButton button = (ImageButton) activity.findViewById(id);
      if (button.getVisibility() == View.VISIBLE) {
        System.out.println("Button: " + button.getContentDescription());
      }
    }

    // Same size as the display in layOut, so the whole window fits; the NATIVE graphics mode makes
    // the drawing produce real pixels.
    final Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    activity.getWindow().getDecorView().draw(new Canvas(picture));
    // A relative path under target in the working folder; if that folder is missing, this throws.
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/screen.png");
    AndroidSystem.shutDown();
  }

  private static String text(final Object parent, final int id) {
    // parent must be a row view or the activity, and the found view must be a TextView; anything
    // else throws ClassCastException.
    final View view = (parent instanceof View) ? ((View) parent).findViewById(id) : ((Audio546025) parent).findViewById(id);
    return ((TextView) view).getText().toString();
  }

}
