/*
 * Keeps a paged list of downloaded map packs for ATiltNetworkMapsAdapter and fetches each page
 * over the network. getNextBatch starts a request only when none is pending, and
 * handleDownloadResponse clears that request when its answer arrives. On success the response is
 * turned into row maps, with packs already listed skipped, and the rows are handed to a runnable
 * posted on the activity's UI handler. That runnable is the only code on the response path that
 * changes the list and notifies the adapter. A single loading entry is kept at the end of the list
 * while more pages may follow. setAdapter must be called before any response or retry, since every
 * handler uses m_adapter.
 */
package com.dalrador.android.atilt;

import java.util.ArrayList;
import java.util.HashMap;

public class ATiltNetworkDataSource extends ArrayList<HashMap<String, Object>> implements DownloadRequester {

	private static final long serialVersionUID = 255807444404853726L;

	/**
	 * Every row map holds its ATiltNetworkPackNode under this one key.
	 */
	public static final String PACK_NODE_KEY = "PackNode";
	
	public int m_requestType;
	public String m_phoneId;
	public ATiltDownloadRequest m_downloadRequest;
	/**
	 * Offset sent with the next request; it advances only on a successful response that has at
	 * least one pack.
	 */
	public int m_nextOffset;
	/**
	 * The one placeholder row, built around a placeholder node; it is added and removed by
	 * identity, so at most one copy sits at the end of the list.
	 */
	public HashMap<String, Object> m_loadingEntry;
	/**
	 * Ids of packs already turned into rows, so overlapping pages add no duplicate rows; it is
	 * never cleared.
	 */
	public HashMap<Long, Boolean> m_packIds;
	public ATiltNetworkMapsAdapter m_adapter;
	
	public ATiltNetworkDataSource(int requestType, int initialOffset) {
		super();
		m_requestType = requestType;
		m_nextOffset = initialOffset;
		m_loadingEntry = new HashMap<String, Object>();
		m_loadingEntry.put(PACK_NODE_KEY, new ATiltNetworkPackNode(this));
		m_packIds = new HashMap<Long,Boolean>();
	}
	
	/**
	 * Needed for the phone-id request type, since the other constructor leaves m_phoneId null.
	 */
	public ATiltNetworkDataSource(int requestType, int initialOffset, String phoneId) {
		this(requestType, initialOffset);
		m_phoneId = phoneId;
	}
	
	/**
	 * The list is changed inside the runnable, so all of the response path's edits happen on the
	 * UI handler's thread. The loading row is removed, new rows are appended, and then the loading
	 * row is re-added, which keeps it last: [A, L] with nodes [B, C] and showLoading true gives
	 * [A, B, C, L].
	 */
	private void postNotifyDataChanged(final ATiltNetworkMapsAdapter adapter, final boolean showLoading,
	                final ArrayList<HashMap<String, Object>> nodesToAdd) {
					
		Runnable notifyDataChangedRunnable = new Runnable() {
			public void run() {

				if (ATiltNetworkDataSource.this.contains(m_loadingEntry)) {
					ATiltNetworkDataSource.this.remove(m_loadingEntry);
				}
				if (nodesToAdd != null) {
					ATiltNetworkDataSource.this.addAll(nodesToAdd);
				}
				if (showLoading) {
					ATiltNetworkDataSource.this.add(m_loadingEntry);
				}
				adapter.notifyDataSetChanged();
			}					
		};
		
		adapter.m_activity.m_uiHandler.post(notifyDataChangedRunnable);
		
	}
	
	private void postNetworkError(final ATiltNetworkMapsAdapter adapter, final int errorCode) {
		
		Runnable networkErrorRunnable = new Runnable() {
			public void run() {
				adapter.m_activity.showAbortOrRetry(errorCode);
			}
		};
		
		adapter.m_activity.m_uiHandler.post(networkErrorRunnable);
		
	}
	
	private void postEmptyPacksMessage(final ATiltNetworkMapsAdapter adapter) {
		Runnable emptyPacksRunnable = new Runnable() {
			public void run() {
				adapter.m_activity.showEmptyPacksMessage();
			}
		};
		
		adapter.m_activity.m_uiHandler.post(emptyPacksRunnable);
	}

	private void postNoPhoneIdMessage(final ATiltNetworkMapsAdapter adapter) {
		Runnable noPhoneIdRunnable = new Runnable() {
			public void run() {
				adapter.m_activity.showNoPhoneIdMessage();
			}
		};
		
		adapter.m_activity.m_uiHandler.post(noPhoneIdRunnable);
	}

	public void setAdapter(ATiltNetworkMapsAdapter adapter) {
		m_adapter = adapter;
	}
	
	/**
	 * Does nothing while a request is pending, and it creates nothing for any request type other
	 * than the two below.
	 */
	public void getNextBatch() {
		if (null == m_downloadRequest) {
			// 1: featured packs, 3: packs for this phone id
			if (ATiltDownloadRequest.REQUEST_TYPE_FEATURED_PACKS == m_requestType) {
				m_downloadRequest = ATiltDownloadRequest.listFeaturedPacks(this, m_nextOffset);
			} else if (ATiltDownloadRequest.REQUEST_TYPE_LIST_PACKS_BY_PHONE_ID == m_requestType) {
				m_downloadRequest = ATiltDownloadRequest.listPacksByPhoneId(this, m_phoneId, m_nextOffset);
			}
		}
		return;
	}
	
	public void cancelRequest() {
		if (null != m_downloadRequest) {
			m_downloadRequest.cancelRequest();
			// A cancelled request never answers, so it is dropped to let getNextBatch ask again.
			m_downloadRequest = null;
		}
	}
	
	/**
	 * Only puts the loading row back and refreshes, without calling getNextBatch; unlike the
	 * response path, it changes the list directly on the caller's thread.
	 */
	public void retryNetworkRequest() {
		if (!this.contains(m_loadingEntry)) {
			this.add(m_loadingEntry);
		}
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Removing the loading row first leaves the list without a loading row after the abort.
	 */
	public void abortNetworkRequest() {
		if (this.contains(m_loadingEntry)) {
			this.remove(m_loadingEntry);
		}

		m_adapter.notifyDataSetChanged();
		cancelRequest();
	}
	
	public void handleDownloadResponse(ATiltDownloadRequest sender, int requestType, int status,
			int nextOffset, ArrayList<NetMapPack> packList, NetMapPack mapPack, NetMap map) {
		
		// Clearing the pending request first lets the next getNextBatch call start a new request,
		// whatever the status.
		m_downloadRequest = null;
		
		// 13: no phone id provided, 15: zero map packs returned
		if (ATiltDownloadRequest.ERROR_PHONE_ID_NOT_FOUND == status) {
			postNotifyDataChanged(m_adapter, false, null);
			postNoPhoneIdMessage(m_adapter);
		} else if (ATiltDownloadRequest.ERROR_EMPTY_MAP_PACKS_LIST == status) {
			postNotifyDataChanged(m_adapter, false, null);
			// This runs before the posted removal, so the loading row may still be present; a list
			// holding only that row counts as empty. For example, size 1 with get(0) being the
			// loading row shows the message, while a list that already shows packs does not.
			if ((0 == this.size()) || ((1 == this.size()) && (m_loadingEntry == this.get(0)))) {
				postEmptyPacksMessage(m_adapter);
			}
		} else if (0 != status) {
			postNotifyDataChanged(m_adapter, false, null);
			postNetworkError(m_adapter, status);
		} else {

			if (0 != packList.size()) {
				ArrayList<HashMap<String, Object>> newNodes = new ArrayList<HashMap<String, Object>>();
				for (int i = 0, limit = packList.size() ; i < limit ; ++i) {
					NetMapPack netPack = packList.get(i);
					// For example, if a page returns ids 5 and 6 and 5 is already listed, only 6
					// becomes a row.
					if (!m_packIds.containsKey(netPack.m_packId)) {
						HashMap<String, Object> hashPack = new HashMap<String, Object>();
						hashPack.put(PACK_NODE_KEY, new ATiltNetworkPackNode(this,
								netPack.m_packId,
								netPack.m_packName,
								netPack.m_creatorName,
								netPack.m_mapIds));
						newNodes.add(hashPack);
						m_packIds.put(netPack.m_packId, true);
					}
				}
				// The offset advances even when every pack was a duplicate, and the loading row is
				// re-added so that a further page can be asked for.
				m_nextOffset = nextOffset;
				postNotifyDataChanged(m_adapter, true, newNodes);
			} else {
				// A successful but empty page leaves no loading row, which ends paging.
				postNotifyDataChanged(m_adapter, false, null);
			}
			
		}
		
	}
	
}
