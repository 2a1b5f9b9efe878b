/*
 * Measures AspectRatioImageView in each ratio mode and compares "width x height" strings. The view
 * sits in a 300 by 200 frame inside a parent with id music_controls, whose layout params say 400
 * by 200. The view names that parent as its ratio target, and widthRatio scales the target's
 * width. With the 2:1 test image, the results show the image's shape kept within the view's bounds
 * and capped by the target.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /** A 100 by 50 image. */
  private static Drawable image() {
    // The intrinsic size is forced to 100 by 50, because a bitmap drawable's own size depends on
    // screen density.
    return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)) {
      @Override
      public int getIntrinsicWidth() {
        return 100;
      }

      @Override
      public int getIntrinsicHeight() {
        return 50;
      }
    };
  }

  /**
   * The view with these attributes and padding, showing the drawable in a 300 by 200 frame whose
   * 400 by 200 ancestor is its ratio target, measured at exactly that frame's size.
   */
  private static String measure(final String enabled, final String widthRatio, final int padding, final Drawable drawable) {
    // The default height spec is exactly 200, matching the frame.
    return measure(enabled, widthRatio, padding, drawable, View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
  }

  private static AspectRatioImageView view(final String enabled, final String target, final String widthRatio) {
    return new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioEnabled, enabled)
            .addAttribute(R.attr.ratioTarget, target).addAttribute(R.attr.widthRatio, widthRatio).build());
  }

  private static String measure(final String enabled, final String widthRatio, final int padding, final Drawable drawable,
      final int heightSpec) {
    // The target id is on the frame's parent, two levels above the view.
    final AspectRatioImageView view = view(enabled, "@id/music_controls", widthRatio);
    view.setPadding(padding, padding, padding, padding);
    view.setImageDrawable(drawable);
    final FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
    frame.addView(view, new FrameLayout.LayoutParams(300, 200));
    final FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
    target.setId(R.id.music_controls);
    // The target is never measured or laid out; its only size is the 400 by 200 in these layout
    // params.
    target.addView(frame, new FrameLayout.LayoutParams(300, 200));
    target.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
    // Only the view is measured; its width spec is always exactly 300, and its height follows
    // heightSpec.
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), heightSpec);
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void eachRatioModeFollowsTheImageWithinItsBoundsAndItsTarget() {
    // With both bounds, 300 wide gives 150 high for a 2:1 image, within the 200 height and the
    // target's 400 by 200.
    assertEquals("300x150", measure("width|height", "1.0", 0, image()));
    // Ratio 0.5 caps the width at 400 * 0.5 = 200, so the height is 100.
    assertEquals("200x100", measure("width|height", "0.5", 0, image()));
    // In width mode the width of 300 sets the height to 150.
    assertEquals("300x150", measure("width", "1.0", 0, image()));
    // In height mode the height of 200 sets the width to 400, past the 300 spec and equal to the
    // target's width.
    assertEquals("400x200", measure("height", "1.0", 0, image()));
  }

  @Test
  public void theTargetCapsAfterPaddingAndTheWidthModeKeepsItsWidth() {
    // 400 * 0.5 - 20 = 180 wide for the image, 90 high, plus the padding.
    assertEquals("200x110", measure("width|height", "0.5", 10, image()));
    // Width mode keeps the full 300 wide even though the target limits the image to 200 wide,
    // giving 100 high.
    assertEquals("300x100", measure("width", "0.5", 0, image()));
  }

  @Test
  public void withoutAnImageSizeOrAnImageItMeasuresAsAnImageView() {
    for (final String enabled : new String[] {"width|height", "width", "height"}) {
      // A colour drawable has no intrinsic size (-1), so no ratio applies and the view fills its
      // 300 by 200 spec.
      assertEquals("300x200", measure(enabled, "0.5", 0, new ColorDrawable(0xFF336699)));
      // No drawable at all measures the same way.
      assertEquals("300x200", measure(enabled, "0.5", 0, null));
    }
  }

  @Test
  public void aHeightWithoutABoundAsInAVerticalScrollIsNoBound() {
    // An UNSPECIFIED height, as a vertical scroll view gives its children.
    final int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    // The width of 300 alone decides the height: 150.
    assertEquals("300x150", measure("width|height", "1.0", 0, image(), unbounded));
    // Height mode with no height bound uses the image's own height of 50, and the width stays at
    // the exact 300.
    assertEquals("300x50", measure("height", "1.0", 0, image(), unbounded));
  }

  @Test
  public void inAWindowWhereNoAncestorIsTheTargetTheBoundsStay() {
    // No ancestor of the view carries the recycler id.
    final AspectRatioImageView view = view("width|height", "@id/recycler", "0.5");
    view.setImageDrawable(image());
    // setContentView puts the view into a real window hierarchy; a plain Activity has no view with
    // the recycler id.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
    // With no target found, only the 300 by 200 spec bounds the image: 300 wide, so 150 high.
    assertEquals(150, view.getMeasuredHeight());
  }

}
