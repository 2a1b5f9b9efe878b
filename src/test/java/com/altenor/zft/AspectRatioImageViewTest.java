package com.altenor.zft;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /** A 100 by 50 image in a view with these attributes, measured at a width of 300 and a height of at most 200. */
  private static String measure(final String enabled, final String widthRatio) {
    final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioEnabled, enabled)
            .addAttribute(R.attr.ratioTarget, "@id/music_controls").addAttribute(R.attr.widthRatio, widthRatio).build());
    view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
        Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)) {
      @Override
      public int getIntrinsicWidth() {
        return 100;
      }

      @Override
      public int getIntrinsicHeight() {
        return 50;
      }
    });
    final FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
    target.setId(R.id.music_controls);
    target.addView(view, new FrameLayout.LayoutParams(300, 200));
    target.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void itKeepsTheImagesAspectRatioWithinItsBoundsAndItsTarget() {
    assertEquals("300x150", measure("width|height", "1.0"));
    assertEquals("200x100", measure("width|height", "0.5"));
    assertEquals("300x150", measure("width", "1.0"));
  }

}
