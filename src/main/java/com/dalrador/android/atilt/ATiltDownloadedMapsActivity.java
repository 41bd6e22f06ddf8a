/*
 * Lists the saved map packs from the query manager's cursor and previews the selected one.
 * Selecting a row calls loadMapPackPreview, which reads the pack and hands its first map to a
 * background ATiltMapPreviewThread. When postBitmap delivers the image through the UI handler, the
 * progress panel is swapped for the preview panel. The selected row index is the shared state: it
 * survives restarts through the saved-instance bundle, is clamped when the list is built, and
 * drives the preview, info and launch buttons. Context-menu actions go through confirmation
 * dialogs, which are tracked so onStop can dismiss any still open.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.openfeint.api.ui.Dashboard;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////
//
//	ATiltDownloadedMapsActivity
//
// This activity shows a list of currently-downloaded map packs.
//
public class ATiltDownloadedMapsActivity extends Activity implements MapPreviewRequester
{
	/**
	 * Created in onCreate on the UI thread, so runnables that postBitmap posts from the preview
	 * thread run on the UI thread.
	 */
	private Handler m_uiHandler;

	private LinearLayout m_progressPanel;
	private ImageView m_previewPanelImage;
	private TextView m_previewPanelPackName;
	private TextView m_previewPanelCreatorName;
	private ProgressBar m_progressPanelProgressBar;
	private TextView m_progressPanelStatusText;
	private ListView m_mapPacksListView;
	private AdapterView.OnItemClickListener m_itemClickListener;
	private LinearLayout m_previewPanel;

	/**
	 * Cursor row of the previewed pack, with -1 meaning none. loadMapPackPreview records a row
	 * here only after the preview thread accepts its map, and updateMapList and deleteMapPack also
	 * adjust it.
	 */
	public int m_selectedMapPackIndex;

	/**
	 * Managed by the activity through startManagingCursor. Column 0 is read as the pack id and
	 * column 1 as the pack name.
	 */
	private Cursor m_currentCursor;

	private Bitmap m_currentPreviewBitmap;

	/**
	 * The adapter maps packName onto the row frame, but ATiltDownloadedMapsViewBinder fills the
	 * title and author views itself from cursor columns 1 and 3.
	 */
	private static final String[] DATABASE_LIST_COLUMNS = new String[] { "packName" };

	private static final int[] LIST_VIEW_FIELDS = new int[] {R.id.networkBaseListRowFrame};

	private ATiltMapPreviewThread m_previewThread;

	/**
	 * Dialogs shown and not yet answered. Each button listener removes its own dialog, and onStop
	 * dismisses whatever remains.
	 */
	public ArrayList<AlertDialog> m_alertDialogs;

	private boolean m_screenIsLandscape;

	/**
	 * Options-menu and context-menu ids live in separate menus, so they may share values.
	 */
	private static final int MENU_SETTINGS = Menu.FIRST;
	private static final int MENU_OPENFEINT = Menu.FIRST + 1;

	/**
	 * This id has no case in onContextItemSelected, so choosing it falls through to the
	 * superclass.
	 */
	private static final int CONTEXT_MENU_CANCEL = Menu.FIRST;
	private static final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;
	private static final int CONTEXT_MENU_ERASE_TIMES = Menu.FIRST + 2;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Enable the global Uncaught Exception handler...
		ATiltUncaughtExceptionHandler.registerHandler(this);

		setContentView(R.layout.downloaded_maps_activity_layout);

		// Stays -1 unless restored from the bundle; updateMapList later resets any out-of-range
		// value to 0.
		m_selectedMapPackIndex = -1;

		m_currentPreviewBitmap = null;

		// Restore our position in the list...
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("SelectedIndex"))
			{
				m_selectedMapPackIndex = savedInstanceState.getInt("SelectedIndex");
			}
		}

		m_uiHandler = new Handler();

		m_alertDialogs = new ArrayList<AlertDialog>();

		// Find the Maps List...
		m_mapPacksListView = (ListView)findViewById(R.id.downloadedMapPacksListView);
		registerForContextMenu(m_mapPacksListView);

		// Set up the map preview panels...
		m_progressPanel = (LinearLayout)findViewById(R.id.mapPackProgressPanel);
		m_progressPanelStatusText = (TextView)findViewById(R.id.mapPackPreviewStatusText);
		m_progressPanelProgressBar = (ProgressBar)findViewById(R.id.mapPackPreviewProgressBar);
		
		m_previewPanel = (LinearLayout)findViewById(R.id.mapPackPreviewPanel);
		m_previewPanelImage = (ImageView)findViewById(R.id.mapPackPreviewImageView);
		m_previewPanelPackName = (TextView)findViewById(R.id.mapPackInfoPanelMapName);
		m_previewPanelCreatorName = (TextView)findViewById(R.id.mapPackInfoPanelCreatorName);
		m_progressPanelProgressBar.setVisibility(View.INVISIBLE);

		// Read once here and passed to the preview thread with every map load.
		m_screenIsLandscape = (Configuration.ORIENTATION_LANDSCAPE == ATiltUtility.getScreenOrientation(this));

		// Set up the list click handler...
		m_itemClickListener = new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				// Clicking the row already shown does not reload its preview.
				if (position != m_selectedMapPackIndex)
				{
					loadMapPackPreview(position);
				}
			}
		};
		m_mapPacksListView.setOnItemClickListener(m_itemClickListener);

		// Set up our button click handlers...
		Button button = (Button)findViewById(R.id.mapPackPreviewPreviewButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (-1 != m_selectedMapPackIndex)
				{
					// Launch the map launcher...
					Intent i = new Intent(ATiltDownloadedMapsActivity.this, ATiltMapLauncherActivity.class);
					startActivity(i);
				}
			}
		});

		button = (Button)findViewById(R.id.mapPackPreviewSaveButton);
		button.setText(R.string.downloaded_maps_info_button);

		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// ...show an info panel with key code and other good stuff
				if (null != m_currentCursor && m_selectedMapPackIndex >= 0 && m_selectedMapPackIndex <= m_currentCursor.getCount() - 1)
				{
					// The bounds check above guards this move; the row gives the pack id in column
					// 0 and its name in column 1.
					m_currentCursor.moveToPosition(m_selectedMapPackIndex);

					long packId = m_currentCursor.getLong(0);
					String packName = m_currentCursor.getString(1);
					// The key shown to the user is derived from the pack id by
					// ATiltUtility.packIdToDownloadKey.
					String keyString = getResources().getString(R.string.downloaded_maps_info_download_key) + " " + ATiltUtility.packIdToDownloadKey(packId);
					showInfoDialog(packName, keyString);
				}
			}
		});

		// The thread already exists by the time onStart runs, so its bindPreviewThread call does
		// nothing on first launch.
		bindPreviewThread();

		//
		// Initialize the list...
		//
		
		// No paging here, for now...
		updateMapList(0, 50);
	}

	// Called if the list comes up empty...
	public void showNoMapsFound()
	{
		Resources r = getResources();

		String titleString = r.getString(R.string.downloaded_maps_no_map_packs_title);
		String bodyString = r.getString(R.string.downloaded_maps_no_map_packs_body);

		// Shown in the progress panel with the bar hidden, title and body separated by a blank
		// line.
		showProgressPanelWithStatus(titleString + "\n\n" + bodyString, false);
	}

	public void loadMapPackPreview(int position)
	{
		// Any out-of-range position, including -1 or row 0 of an empty list, shows the empty
		// message instead of loading.
		if (null != m_currentCursor && position >= 0 && position <= m_currentCursor.getCount() - 1)
		{
			// The progress panel stays up until postBitmap swaps panels. If loadMap returns false,
			// the selection, texts and query results keep their old values.
			showProgressPanelWithStatus(R.string.map_pack_preview_loading, true);

			m_currentCursor.moveToPosition(position);
			long packId = m_currentCursor.getLong(0);

			NetMapPack packToLoad = getQueryManager().loadSavedMapPack(packId);

			String mapData = null;
			// A pack with no maps leaves mapData null, and that null is still passed to loadMap.
			if (0 != packToLoad.m_mapList.size())
			{
				mapData = packToLoad.m_mapList.get(0).m_mapData;
			}

			if (m_previewThread.loadMap(mapData, m_screenIsLandscape))
			{
				m_selectedMapPackIndex = position;

				// Update the preview panel's text...
				m_previewPanelPackName.setText(packToLoad.m_packName);
				m_previewPanelCreatorName.setText(packToLoad.m_creatorName);

				// Only a pack whose preview the thread accepted becomes the query manager's
				// current results.
				getQueryManager().setQueryResults(packToLoad);
			}
		}
		else
		{
			showNoMapsFound();
		}
	}

	private void showProgressPanelWithStatus(int stringId, boolean showProgress)
	{
		String message = getResources().getString(stringId);

		showProgressPanelWithStatus(message, showProgress);
	}

	private void showProgressPanelWithStatus(String message, boolean showProgress)
	{
		// Hides the preview panel so only one of the two panels shows; postBitmap reverses this.
		m_previewPanel.setVisibility(View.INVISIBLE);

		m_progressPanelStatusText.setText(message);
		
		if (showProgress)
		{
			m_progressPanelProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			m_progressPanelProgressBar.setVisibility(View.INVISIBLE);
		}

		m_progressPanel.setVisibility(View.VISIBLE);
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);

		if (ATiltSocialSupport.isFeintEnabled())
		{
			menu.add(0, MENU_OPENFEINT, 0, R.string.openfeint_button_label);
		}

		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, adding or removing the OpenFeint item to match the
		// current isFeintEnabled result, because the items added in onCreateOptionsMenu are kept
		// between openings.
		MenuItem feintItem = menu.findItem(MENU_OPENFEINT);

		if (null == feintItem)
		{
			if (ATiltSocialSupport.isFeintEnabled())
			{
				menu.add(0, MENU_OPENFEINT, 0, R.string.openfeint_button_label);
			}
		}
		else
		{
			if (!ATiltSocialSupport.isFeintEnabled())
			{
				menu.removeItem(MENU_OPENFEINT);
			}
		}
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = false;

		// Unknown items return false so the platform can handle them.
		switch (item.getItemId())
		{
			case MENU_SETTINGS:
				retValue = true;
				Intent i = new Intent(this, ATiltSettingsActivity.class);
				startActivity(i);
				break;
			case MENU_OPENFEINT:
				retValue = true;

				Dashboard.open();

				break;
		}

		return retValue;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// Temporarily move the cursor to the selected position...
		int oldCursorPosition = m_currentCursor.getPosition();
		m_currentCursor.moveToPosition(info.position);

		menu.setHeaderTitle(m_currentCursor.getString(1));

		menu.add(0, CONTEXT_MENU_ERASE_TIMES, 0, R.string.map_launcher_mark_as_not_complete);
		menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.downloaded_maps_context_menu_delete);
		menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.general_cancel);

		m_currentCursor.moveToPosition(oldCursorPosition);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.id is the adapter's row id for the pressed row and is passed on as the pack id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		boolean retValue = false;
		switch (item.getItemId())
		{
			case CONTEXT_MENU_DELETE:
				retValue = true;
				confirmDeleteMapPack(info.id);
				break;
			case CONTEXT_MENU_ERASE_TIMES:
				retValue = true;
				confirmEraseCompletions(info.id);
				break;
			default:
				retValue = super.onContextItemSelected(item);
				break;
		}

		return retValue;
	}
	
	private void bindPreviewThread()
	{
		// Guarded so the calls from onCreate and onStart start only one thread.
		if (null == m_previewThread)
		{
			m_previewThread = new ATiltMapPreviewThread(this);
			m_previewThread.start();
		}
	}
	
	private void unbindPreviewThread()
	{
		if (null != m_previewThread)
		{
			// The terminated thread is dropped, so the next onStart creates and starts a fresh
			// one.
			m_previewThread.terminate();
			m_previewThread = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ATiltSocialSupport.checkFeintStatus(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		bindPreviewThread();
		// Reloads the preview after every start, since onStop discarded both the bitmap and the
		// thread; the index was already clamped by updateMapList in onCreate.
		loadMapPackPreview(m_selectedMapPackIndex);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		unbindPreviewThread();

		if (null != m_currentPreviewBitmap)
		{
			m_currentPreviewBitmap.recycle();
		}
		
		m_currentPreviewBitmap = null;
		
		// While stopped, the preview view shows the placeholder instead of a map image.
		m_previewPanelImage.setImageResource(R.drawable.map_preview_placeholder);

		// Dismiss any outstanding alert dialogs...
		for (int i = 0, limit = m_alertDialogs.size(); i < limit; i++)
		{
			// Dismissing here does not run the button listeners that would remove each dialog, so
			// the list is cleared afterwards.
			m_alertDialogs.get(i).dismiss();
		}
		m_alertDialogs.clear();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("SelectedIndex", m_selectedMapPackIndex);
	}

	/**
	 * Receives a finished preview from the background thread; the work is posted so views are
	 * touched only on the UI thread.
	 */
	public void postBitmap(final Bitmap bitmap)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				// The view gets the new bitmap before the old one is recycled, so it never draws a
				// recycled bitmap.
				m_previewPanelImage.setImageBitmap(bitmap);

				m_progressPanel.setVisibility(View.INVISIBLE);
				m_previewPanel.setVisibility(View.VISIBLE);
				
				if (null != m_currentPreviewBitmap)
				{
					m_currentPreviewBitmap.recycle();
				}

				m_currentPreviewBitmap = bitmap;
			}
		};

		m_uiHandler.post(r);
	}

	private ATiltQueryManager getQueryManager()
	{
		// The query manager is shared across the app through ATiltApplication.
		return ((ATiltApplication)getApplicationContext()).getQueryManager();
	}

	private void showInfoDialog(String packName, String keyString)
	{
		DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				m_alertDialogs.remove(dialog);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(packName);
		builder.setIcon(R.drawable.atilt_a_logo);
		builder.setMessage(keyString);
		builder.setPositiveButton(R.string.general_ok, okayListener);

		// builder.show() returns the dialog, which is tracked until its button removes it or
		// onStop dismisses it.
		m_alertDialogs.add(builder.show());
	}

	private void confirmEraseCompletions(final long packId)
	{
		DialogInterface.OnClickListener eraseListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				m_alertDialogs.remove(dialog);
				eraseCompletions(packId);
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				m_alertDialogs.remove(dialog);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.general_warning);
		builder.setIcon(R.drawable.atilt_a_logo);
		builder.setMessage(R.string.map_launcher_mark_map_pack_as_not_complete_warning);
		builder.setPositiveButton(R.string.map_launcher_mark_as_not_complete_erase, eraseListener);
		builder.setNegativeButton(R.string.general_cancel, cancelListener);

		m_alertDialogs.add(builder.show());
	}

	private void eraseCompletions(long packId)
	{
		// Clears both best times and completion records for the pack; the list and preview are not
		// refreshed afterwards.
		getQueryManager().eraseMapPackBestTimes(packId);
		getQueryManager().eraseMapPackCompletions(packId);

		// Show the user that the operation was successful...
		Toast t = Toast.makeText(this, R.string.map_launcher_completions_have_been_erased, Toast.LENGTH_SHORT);
		t.show();
	}

	private void confirmDeleteMapPack(final long packId)
	{
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				m_alertDialogs.remove(dialog);
				deleteMapPack(packId);
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				m_alertDialogs.remove(dialog);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_map_pack_confirm_title);
		builder.setIcon(R.drawable.atilt_a_logo);
		builder.setMessage(R.string.delete_map_pack_confirm_body);
		builder.setPositiveButton(R.string.delete_map_pack_delete_button, deleteListener);
		builder.setNegativeButton(R.string.general_cancel, cancelListener);

		m_alertDialogs.add(builder.show());
	}

	private void deleteMapPack(long packId)
	{
		getQueryManager().removeFromSavedMaps(packId);

		// Notify the user that the operation was successful...
		Toast t = Toast.makeText(this, R.string.delete_map_pack_complete, Toast.LENGTH_SHORT);
		t.show();

		// Requery refreshes the managed cursor in place, so the adapter shows the shorter list.
		m_currentCursor.requery();

		// We may have just removed the last item in the list - adjust for that...
		if (m_selectedMapPackIndex == m_currentCursor.getCount())
		{
			// Example: with three packs and row 2 selected, deleting leaves count 2, so the index
			// becomes 1. Deleting the only pack gives count 0 and index -1, and the reload shows
			// the empty message. Deleting a different row keeps the index, which may now point at
			// another pack.
			m_selectedMapPackIndex--;
		}

		loadMapPackPreview(m_selectedMapPackIndex);
	}

	private void updateMapList(int offset, int limit)
	{
		// Fetches every saved pack. startManagingCursor lets the activity deactivate and requery
		// the cursor along with its own lifecycle.
		m_currentCursor = getQueryManager().getAllSavedMapPacks();

		// We need to handle our cursor's lifecycle...
		startManagingCursor(m_currentCursor);

		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.name_and_author_list_row_layout, m_currentCursor, DATABASE_LIST_COLUMNS, LIST_VIEW_FIELDS);
		// The binder fills both text fields of each row and reports the row as handled.
		cursorAdapter.setViewBinder(new ATiltDownloadedMapsViewBinder(this, getQueryManager()));

		m_mapPacksListView.setAdapter(cursorAdapter);

		if (m_selectedMapPackIndex < 0 || m_selectedMapPackIndex > m_currentCursor.getCount() - 1)
		{
			// A restored index that no longer fits becomes 0. On an empty list 0 is still out of
			// range, so loadMapPackPreview shows the empty message.
			m_selectedMapPackIndex = 0;
		}
	}
}
