/*
 * An ImageView that sizes itself from its drawable's aspect ratio, with flags and ratios read from
 * XML attributes in the constructor and applied in onMeasure. Each side's bound is the
 * measure-spec size minus padding. An ancestor with a configured id, scaled by the width and
 * height ratios, can tighten that bound. Depending on the flags, it fits both sides to the
 * drawable's proportions or fixes one side and derives the other; otherwise ImageView measures as
 * usual.
 */
package com.altenor.zft;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean widthRatioEnabled;

  private final boolean heightRatioEnabled;

  private final double widthRatio;

  private final double heightRatio;

  /**
   * -1 when the ratioTarget attribute is absent, which switches off the ancestor search in
   * onMeasure.
   */
  private final int ratioTargetId;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
        defStyle, 0);
    // Read as bit flags: 1 enables the width side and 2 the height side, so 3 enables both and 0,
    // the default, enables neither.
    int types = a.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0);
    widthRatioEnabled = (types & 1) == 1;
    heightRatioEnabled = (types & 2) == 2;
    ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
    // With both ratios left at 1.0, the target view is never consulted, even when ratioTarget is
    // set.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // The TypedArray must be recycled only after every attribute has been read.
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // EXACTLY and AT_MOST are treated alike: the spec size minus padding becomes the bound.
    final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
    final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
    final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
    final int paddingVertical = getPaddingTop() + getPaddingBottom();
    // An UNSPECIFIED side, as in a scrolling container, has no bound but the target's.
    double maxWidth = (modeWidth == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
    double maxHeight = (modeHeight == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

    if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // Walk up the ancestors looking for the view with the target ID
      ViewParent parent = this.getParent();
      View view = (parent instanceof View) ? (View)parent : null;
      // Stops at the first ancestor with the id, or at null at the top of the views.
      while (view != null && view.getId() != ratioTargetId) {
        view = (view.getParent() instanceof View) ? (View)view.getParent() : null;
      }
      // If we found a view with that ID, limit our size by its scaled dimensions, taken from its
      // LayoutParams when set there and from its measured size otherwise
      if (view != null) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
          // A positive LayoutParams size is an exact pixel size, and MATCH_PARENT or WRAP_CONTENT
          // fall back to the measured size; e.g. width 400, widthRatio 0.5 and padding 20 give
          // 180.
          double targetWidth = ((layoutParams.width > 0) ? layoutParams.width : view.getMeasuredWidth()) * widthRatio - paddingHorizontal;
          double targetHeight = (((layoutParams.height > 0) ? layoutParams.height : view.getMeasuredHeight()) * heightRatio - paddingVertical);
          // A result of zero or less, as from a target not yet measured, is ignored, and a bound
          // is only ever lowered.
          if (targetWidth > 0 && maxWidth > targetWidth) {
            maxWidth = targetWidth;
          }
          if (targetHeight > 0 && maxHeight > targetHeight) {
            maxHeight = targetHeight;
          }
        }
      }
    }

    final Drawable d = getDrawable();
    if (d != null) {
      if (widthRatioEnabled && heightRatioEnabled) {
        // Both specified: keep aspect ratio
        final double intrinsicWidth = d.getIntrinsicWidth();
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0 && (maxWidth < Double.POSITIVE_INFINITY || maxHeight < Double.POSITIVE_INFINITY)) {
          // With at least one finite bound, the infinite side's quotient is infinite and min picks
          // the finite one; e.g. a 200x100 drawable with bounds 300 and 120 gives min(1.5, 1.2) =
          // 1.2, so 240x120 plus padding, both EXACTLY.
          double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * ratio + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * ratio + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
        }
        else {
          // A drawable without an intrinsic size, such as one reporting -1, or no bound gets
          // default measuring.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (widthRatioEnabled) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        // Only width is fitted: the width spec passes through unchanged, and the height is derived
        // from maxWidth, e.g. 300 * 100 / 200 = 150 plus vertical padding for a 200x100 drawable.
        if (intrinsicWidth > 0 && maxWidth < Double.POSITIVE_INFINITY) {
          super.onMeasure(widthMeasureSpec,
                          MeasureSpec.makeMeasureSpec((int) (maxWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingVertical,
                                                      MeasureSpec.EXACTLY));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (heightRatioEnabled) {
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0 && maxHeight < Double.POSITIVE_INFINITY) {
          // Mirrors the width case: the width is derived from maxHeight and the drawable's
          // proportions, and the height spec passes through unchanged.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingHorizontal,
                                                      MeasureSpec.EXACTLY),
                          heightMeasureSpec);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
