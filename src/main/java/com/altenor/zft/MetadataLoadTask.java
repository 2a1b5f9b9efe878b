package com.altenor.zft;

import android.os.AsyncTask;

/**
 * A background fetch of a track's information for the track info dialog.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
