/*
 * One-method callback through which a caller is handed a map bitmap.
 */
package com.dalrador.android.atilt;

import android.graphics.Bitmap;

public interface MapPreviewRequester {

	public void postBitmap(Bitmap mapBitmap);
}
