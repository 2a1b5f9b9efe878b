package com.altenor.zft;

/**
 * The attribute sets that the app's own views read.
 */
final class ViewAttrs {

  static final class Styleable {

    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

  }

}
