/*
 * Holds one playlist track's address, tags and TrackType, and classes it as an asset, a
 * downloadable remote file or something else, from its type and address scheme. Equality covers
 * every field, while the hash uses the address alone. The Parcelable form writes the fields in a
 * fixed order that CREATOR reads back.
 */
package com.altenor.zft;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

  private static final AudioItem EMPTY = new AudioItem();

  String uri;
  String title;
  String description;
  String album;
  String artist;
  String year;
  TrackType type;

  AudioItem() {
  }

  AudioItem(final String uri, final String title, final String description, final TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /**
   * The one item that stands for no item: every field is null.
   */
  static AudioItem empty() {
    return EMPTY;
  }

  boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /**
   * True for an http or https address.
   */
  boolean isWebLink() {
    return isWebLink(uri);
  }

  static boolean isWebLink(final String uri) {
    return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
        || uri.regionMatches(true, 0, "https://", 0, 8));
  }

  /**
   * The path of an asset item in the assets, under the playlist's folder when it has one.
   */
  String getAssetPath(final String folder) {
    // E.g. folder music and address a.mp3 give music/a.mp3; a null or empty folder gives the
    // address as it is.
    return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
  }

  /**
   * True for an audio file on the network, which can be downloaded; a live stream cannot.
   */
  boolean isCacheable() {
    return type == TrackType.FILE && isWebLink();
  }

  static boolean isSameItem(final AudioItem a, final AudioItem b) {
    // A null a gives false, even when b is null as well.
    return a != null && a.equals(b);
  }

  /**
   * The address without surrounding blanks or a trailing slash.
   */
  static String normalizeUri(final String uri) {
    // E.g. " a/b// " becomes "a/b", and "/" becomes ""; the address must not be null.
    String result = uri.trim();
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    final AudioItem other = (AudioItem) o;
    return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
        && ObjectUtils.areEqual(description, other.description)
        && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(artist, other.artist)
        && ObjectUtils.areEqual(year, other.year) && type == other.type;
  }

  @Override
  public int hashCode() {
    // Uses only the address, which keeps equal items at equal hashes.
    return (uri != null) ? uri.hashCode() : 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(album);
    dest.writeString(artist);
    dest.writeString(year);
    // The type is written by name, null for none, and read back with valueOf.
    dest.writeString(type != null ? type.name() : null);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      // Java evaluates the arguments left to right, so the three strings come back in the order
      // they were written.
      final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      final String type = in.readString();
      item.type = (type != null) ? TrackType.valueOf(type) : null;
      return item;
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };

}
