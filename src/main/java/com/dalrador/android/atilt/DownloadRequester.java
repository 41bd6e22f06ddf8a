/*
 * Callback that receives a download request's type, response code, next offset and any returned
 * packs or map.
 */
package com.dalrador.android.atilt;

import java.util.ArrayList;

public interface DownloadRequester {

	public void handleDownloadResponse(ATiltDownloadRequest request,
			int requestType, int responseCode, int nextOffset,
			ArrayList<NetMapPack> packList, NetMapPack mapPack,
			NetMap map);

}
