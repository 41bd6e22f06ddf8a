/*
 * Lists the maps returned by the query manager, shows a preview image and best time for the
 * selected map, and starts the game for it. Tapping a row calls loadMapPreview, which reads the
 * map from the shared cursor and queues it on an ATiltMapPreviewThread. That thread later calls
 * postBitmap, which swaps the image in on the UI thread through m_uiHandler. m_selectedMapIndex
 * links the list, the play and scores buttons and the best-time panel, and it is saved across
 * recreation. The preview thread is created in onCreate, onStart and onResume and terminated in
 * onPause and onStop.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.openfeint.api.ui.Dashboard;

import java.util.ArrayList;

public class ATiltMapLauncherActivity extends Activity implements
    MapPreviewRequester
{

  /**
   * SimpleCursorAdapter maps this column to the row layout, but the view binder fills the row
   * itself from cursor columns 6 and 0.
   */
  private static final String[] DATABASE_LIST_COLUMNS = new String[] {"mapName"};
  private static final int[] LIST_VIEW_FIELDS = new int[] {R.id.mapLauncherListRowLayout};

  /**
   * Item ids for the long-press menu on a list row.
   */
  private static final int CONTEXT_MENU_CANCEL = 1;
  private static final int CONTEXT_MENU_ERASE_TIMES = 2;
  private static final int CONTEXT_MENU_VIEW_SCORES = 3;


  private ListView m_mapListView;
  private LinearLayout m_infoPanelLayout;
  private ATiltMapPreviewThread m_previewThread;
  private ImageView m_mapPreviewImageView;
  private Bitmap m_currentPreviewBitmap;
  private ProgressBar m_loadingProgressBar;
  private TextView m_infoPanelMapName;
  private TextView m_infoPanelBestTime;
  private Handler m_uiHandler;
  private boolean m_screenIsLandscape;
  private int m_bestTimeColor;
  private int m_noBestTimeColor;
  private int m_noBestTimeBackgroundColor;
  private AdapterView.OnItemClickListener m_itemClickListener;
  /**
   * One cursor is shared by the list adapter and every handler here. Any code that reads a column
   * moves it to the row it needs first, because other handlers may have left it elsewhere.
   */
  private Cursor m_currentCursor;
  private ImageButton m_scoresButton;
  
  public ArrayList<AlertDialog> m_alertDialogs;
  /**
   * List position of the selected map; -1 means no selection, and the play button then does
   * nothing.
   */
  public int m_selectedMapIndex;
  /**
   * When true, the game is started for a result, and onActivityResult passes that result on to
   * this activity's caller.
   */
  public boolean m_allowMapRefresh;

  private static final int MENU_SETTINGS = Menu.FIRST;
  private static final int MENU_OPENFEINT = Menu.FIRST + 1;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ATiltUncaughtExceptionHandler.registerHandler(this);

    setContentView(R.layout.map_launcher_layout);
    // These defaults are overridden first by intent extras and then by saved state, so a restored
    // value wins over the intent.
    m_selectedMapIndex = -1;
    m_allowMapRefresh = false;
    m_currentPreviewBitmap = null;

    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      if (extras.containsKey("AllowMapRefresh"))
        m_allowMapRefresh = extras.getBoolean("AllowMapRefresh");
    }

    if (savedInstanceState != null) 
    {
      if (savedInstanceState.containsKey("SelectedIndex"))
        m_selectedMapIndex = savedInstanceState.getInt("SelectedIndex");
      
      if (savedInstanceState.containsKey("AllowMapRefresh"))
        m_allowMapRefresh = savedInstanceState.getBoolean("AllowMapRefresh");
    }

    m_uiHandler = new Handler();
    m_alertDialogs = new ArrayList<AlertDialog>();

    m_mapListView = (ListView) findViewById(R.id.mapLauncherMapListView);
    registerForContextMenu(m_mapListView);

    m_mapPreviewImageView = (ImageView) findViewById(R.id.mapLauncherPreviewImageView);
    m_infoPanelLayout = (LinearLayout) findViewById(R.id.mapLauncherPreviewInfoPanel);
    m_loadingProgressBar = (ProgressBar) findViewById(R.id.mapLauncherProgressBar);
    m_loadingProgressBar.setVisibility(View.INVISIBLE);
    m_infoPanelMapName = (TextView) findViewById(R.id.mapLauncherInfoPanelMapName);
    m_infoPanelBestTime = (TextView) findViewById(R.id.mapLauncherInfoPanelBestTime);

    // Orientation is read once per creation and decides whether the preview thread renders the
    // horizontal or the vertical preview.
    m_screenIsLandscape = Configuration.ORIENTATION_LANDSCAPE == ATiltUtility.getScreenOrientation(this);

    Resources res = getResources();
    m_bestTimeColor = res.getColor(R.color.map_launcher_best_time_color);
    m_noBestTimeColor = res.getColor(R.color.map_launcher_not_complete_color);
    m_noBestTimeBackgroundColor = res.getColor(R.color.map_launcher_not_complete_background_color);


    m_itemClickListener = new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView parent, View view, int position, long id)
      {

        // Tapping the row that is already selected does not rebuild its preview.
        if (position != m_selectedMapIndex)
          loadMapPreview(position);
      }
    };

    m_mapListView.setOnItemClickListener(m_itemClickListener);

    Button playButton = (Button) findViewById(R.id.mapLauncherPlayButton);
    playButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (-1 != m_selectedMapIndex)
        {
          Intent gameIntent = new Intent(ATiltMapLauncherActivity.this, ATiltGameActivity.class);
          // The extra carries the list position, not the row's column 0 value.
          gameIntent.putExtra("MapId", m_selectedMapIndex);
          if (m_allowMapRefresh)
          {
            gameIntent.putExtra("AllowMapRefresh", true);
            startActivityForResult(gameIntent, 0);
          }
          else
          {
            startActivity(gameIntent);
          }
        }
      }
    });

    m_scoresButton = (ImageButton) findViewById(R.id.mapLauncherScoresButton);
    m_scoresButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The range check also covers an empty cursor: with a count of 0 the allowed range is 0 to
        // -1, so nothing passes.
        if (m_currentCursor != null && m_selectedMapIndex >= 0 &&
            m_selectedMapIndex <= m_currentCursor.getCount() - 1)
        {
          if (m_currentCursor.getPosition() != m_selectedMapIndex)
            m_currentCursor.moveToPosition(m_selectedMapIndex);
    
          long mapId = m_currentCursor.getLong(0);
          long leaderboardId =
              m_currentCursor.getLong(3);
          viewScoresForMap(mapId, leaderboardId);
        }
      }
    });
    
    bindPreviewThread();
    // Only the first 50 rows are queried; updateMapList also clamps the restored selection to that
    // result.
    updateMapList(0, 50);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Passes the game's result code and data through unchanged. A game that reports nothing
    // leaves an earlier game's refresh result in place.
    if (resultCode != RESULT_CANCELED)
      setResult(resultCode, data);
  }
  

  /**
   * Puts the panel into a placeholder state and clears the selection; loadMapPreview calls it for
   * any position outside the cursor, such as -1 or 0 on an empty list.
   */
  public void showNoMapsFound()
  {
    m_infoPanelMapName.setText(R.string.map_launcher_no_maps_found);
    m_infoPanelLayout.setVisibility(View.VISIBLE);
    m_scoresButton.setVisibility(View.GONE);
    m_loadingProgressBar.setVisibility(View.INVISIBLE);
    m_infoPanelBestTime.setTextColor(m_noBestTimeColor);
    m_infoPanelBestTime.setBackgroundColor(m_noBestTimeBackgroundColor);
    m_infoPanelBestTime.setText("--");
    m_selectedMapIndex = -1;
  }
  
  /**
   * With 10 rows, position 10 goes to showNoMapsFound. Otherwise the spinner replaces the info
   * panel until postBitmap restores it. If the thread refuses the job because another is still
   * queued, the selection and name are left unchanged.
   */
  public void loadMapPreview(int position)
  {
    if (m_currentCursor != null && position >= 0 &&
        position <= m_currentCursor.getCount() - 1)
    {
      m_infoPanelLayout.setVisibility(View.INVISIBLE);
      m_loadingProgressBar.setVisibility(View.VISIBLE);
    
      m_currentCursor.moveToPosition(position);
      // Column 8 holds the map as gzipped text, which is decompressed here before it is handed to
      // the preview thread.
      String mapData = ATiltUtility.gzippedBytesToString(m_currentCursor.getBlob(8));
      if (m_previewThread.loadMap(mapData, m_screenIsLandscape))
      {
        m_selectedMapIndex = position;
        m_infoPanelMapName.setText(m_currentCursor.getString(6));
        updateBestTime();
        
        if (ATiltSocialSupport.isFeintEnabled())
        {
          long mapId = m_currentCursor.getLong(0);
          long leaderboardId =
              m_currentCursor.getLong(3);
          // A stored leaderboard id of 0 falls back to a lookup by map id; if that also gives 0,
          // the scores button is hidden.
          if (0 == leaderboardId)
            leaderboardId = ATiltSocialSupport.getLeaderboardId(mapId);
          if (0 != leaderboardId)
            m_scoresButton.setVisibility(View.VISIBLE);
          else
            m_scoresButton.setVisibility(View.GONE);
        }
        else
        {
          m_scoresButton.setVisibility(View.GONE);
        }
      }
    }
    else
    {
      showNoMapsFound();
    }
  }
  
  /**
   * A best time of -1 from the query manager means the map has no recorded time and is shown as
   * not complete. Any other value is a count of milliseconds and is formatted for display.
   */
  public void updateBestTime()
  {
    if (m_currentCursor != null && m_selectedMapIndex >= 0 &&
        m_selectedMapIndex <= m_currentCursor.getCount() - 1)
    {
      if (m_currentCursor.getPosition() != m_selectedMapIndex)
        m_currentCursor.moveToPosition(m_selectedMapIndex);
        
      long mapId = m_currentCursor.getLong(0);
      long bestTime = getQueryManager().getMapBestTime(mapId);
      if (-1 == bestTime)
      {
        m_infoPanelBestTime.setTextColor(m_noBestTimeColor);
        m_infoPanelBestTime.setBackgroundColor(m_noBestTimeBackgroundColor);
        m_infoPanelBestTime.setText(R.string.launcher_not_complete);
      }
      else
      {
        m_infoPanelBestTime.setTextColor(m_bestTimeColor);
        m_infoPanelBestTime.setBackgroundColor(Color.TRANSPARENT);
        m_infoPanelBestTime.setText(ATiltUtility.millisecondsToString(this,
            bestTime));
      }
    }
  }


  /**
   * The OpenFeint item is added only if OpenFeint is enabled when the menu is first built;
   * onPrepareOptionsMenu corrects it later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
    
    if (ATiltSocialSupport.isFeintEnabled())
    {
      menu.add(Menu.NONE, MENU_OPENFEINT, Menu.NONE,
          R.string.openfeint_button_label);
    }

    return true;
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // OpenFeint status can change after the menu was built, for example through the check in
    // onResume, so each time the menu opens the item is added or removed to match.
    MenuItem openFeintMenuItem = menu.findItem(MENU_OPENFEINT);
    if (openFeintMenuItem == null)
    {
      if (ATiltSocialSupport.isFeintEnabled())
      {
        menu.add(Menu.NONE, MENU_OPENFEINT, Menu.NONE,
            R.string.openfeint_button_label);
      }
    }
    else
    {
      if (!ATiltSocialSupport.isFeintEnabled())
        menu.removeItem(MENU_OPENFEINT);
    }

    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case MENU_SETTINGS:
        Intent settingsIntent = new Intent(this, ATiltSettingsActivity.class);
        startActivity(settingsIntent);
        handled = true;
        break;
      case MENU_OPENFEINT:
        Dashboard.open();
        handled = true;
        break;
    }

    return handled;
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) menuInfo;

    // The cursor is moved to the long-pressed row to read its title and ids, then put back where
    // it was at the end.
    int oldCursorPosition = m_currentCursor.getPosition();
    m_currentCursor.moveToPosition(info.position);
    menu.setHeaderTitle(m_currentCursor
        .getString(6));

    if (ATiltSocialSupport.isFeintEnabled())
    {
      long mapId = m_currentCursor.getLong(0);
      long leaderboardId =
          m_currentCursor.getLong(3);
      if (0 == leaderboardId)
        leaderboardId = ATiltSocialSupport.getLeaderboardId(mapId);
      // The scores entry appears only when a leaderboard id is found, by the same fallback rule
      // that loadMapPreview uses.
      if (0 != leaderboardId)
      {
        menu.add(Menu.NONE, CONTEXT_MENU_VIEW_SCORES, Menu.NONE,
            R.string.openfeint_score_button_view_scores);
      }
    }

    menu.add(Menu.NONE, CONTEXT_MENU_ERASE_TIMES, Menu.NONE,
        R.string.map_launcher_mark_as_not_complete);
    menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, R.string.general_cancel);
    m_currentCursor.moveToPosition(oldCursorPosition);
  }


  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId())
    {
      case CONTEXT_MENU_ERASE_TIMES:
        // info.id is the adapter's row id, which CursorAdapter takes from the cursor's _id column;
        // it is used here as the map id.
        confirmEraseCompletion(info.id, info.position);
        handled = true;
        break;
      case CONTEXT_MENU_VIEW_SCORES:
        int oldCursorPosition = m_currentCursor.getPosition();
        m_currentCursor.moveToPosition(info.position);
        long mapId = m_currentCursor.getLong(0);
        long leaderboardId =
            m_currentCursor.getLong(3);
        m_currentCursor.moveToPosition(oldCursorPosition);
        viewScoresForMap(mapId, leaderboardId);
        handled = true;
        break;
      // CONTEXT_MENU_CANCEL lands here and is handed to the superclass.
      default:
        handled = super.onContextItemSelected(item);
        break;
    }

    return handled;
  }


  /**
   * A leaderboardId of 0 triggers a lookup by map id; if that also gives 0, nothing opens. The
   * dashboard takes the id as a decimal string, so 123 becomes "123".
   */
  public void viewScoresForMap(long mapId, long leaderboardId)
  {
    if (0 == leaderboardId)
      leaderboardId = ATiltSocialSupport.getLeaderboardId(mapId);
    if (0 != leaderboardId)
    {
      String leaderboardString = leaderboardId + "";
      Dashboard.openLeaderboard(leaderboardString);
    }
  }

  
  /**
   * Each dialog is kept in m_alertDialogs so onStop can dismiss it, and each button removes it
   * from the list. A dialog closed some other way stays in the list until onStop.
   */
  private void confirmEraseCompletion(final long mapId, final int position)
  {
    DialogInterface.OnClickListener eraseListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        m_alertDialogs.remove(dialog);
        eraseCompletion(mapId, position);
      }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        m_alertDialogs.remove(dialog);
        // handled automatically
      }
    };
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.general_warning);
    builder.setIcon(R.drawable.atilt_a_logo);
    builder.setMessage(R.string.map_launcher_mark_map_as_not_complete_warning);
    builder.setPositiveButton(R.string.map_launcher_mark_as_not_complete_erase, eraseListener);
    builder.setNegativeButton(R.string.general_cancel, cancelListener);
    m_alertDialogs.add(builder.show());
  }
  
  /**
   * Clears both the best time and the completion flag. notifyDataSetChanged rebinds the visible
   * rows, so the view binder queries completion again and clears the marker; updateBestTime then
   * refreshes the panel.
   */
  private void eraseCompletion(long mapId, int position)
  {
    getQueryManager().eraseMapBestTime(mapId);
    getQueryManager().eraseMapCompletion(mapId);

    Toast toast =
        Toast.makeText(ATiltMapLauncherActivity.this,
            R.string.map_launcher_completion_has_been_erased,
            Toast.LENGTH_SHORT);
    toast.show();

    SimpleCursorAdapter cursorAdapter =
        (SimpleCursorAdapter) m_mapListView.getAdapter();
    cursorAdapter.notifyDataSetChanged();
    updateBestTime();
  }

  /**
   * Does nothing while a thread exists, so the repeated calls from onCreate, onStart and onResume
   * create at most one thread.
   */
  private void bindPreviewThread()
  {
    if (m_previewThread == null)
    {
      m_previewThread = new ATiltMapPreviewThread(this);
      m_previewThread.start();
    }
  }

  /**
   * terminate only clears a flag, so the old thread finishes its current job or sleep before it
   * exits. Clearing the field lets bindPreviewThread start a fresh thread, because a Java Thread
   * cannot be started twice.
   */
  private void unbindPreviewThread()
  {
    if (m_previewThread != null)
    {
      m_previewThread.terminate();
      m_previewThread = null;
    }
  }


  @Override
  protected void onStart()
  {
    super.onStart();
    ((ATiltApplication) getApplicationContext())
        .checkForConflictingProcesses(this);

    bindPreviewThread();
    // onStop recycled the preview bitmap and showed the placeholder, so the preview is rebuilt
    // each time the activity starts.
    loadMapPreview(m_selectedMapIndex);
  }


  @Override
  protected void onResume()
  {
    super.onResume();
    ATiltSocialSupport.checkFeintStatus(this);

    // A preview still loading when onPause terminated the thread is asked for again, since the
    // terminated thread drops a job it has not started.
    boolean rebinding = (m_previewThread == null);
    bindPreviewThread();
    if (rebinding && m_loadingProgressBar.getVisibility() == View.VISIBLE)
      loadMapPreview(m_selectedMapIndex);
    // Refreshes the panel when returning from the game, which may have recorded a new best time.
    updateBestTime();
  }


  @Override
  protected void onPause()
  {
    super.onPause();

    unbindPreviewThread();
  }


  @Override
  protected void onStop()
  {
    super.onStop();

    // Repeats the onPause call, which is a no-op if the thread is already gone.
    unbindPreviewThread();

    // The image view is switched to the placeholder, so it never draws the bitmap that was just
    // recycled.
    if (m_currentPreviewBitmap != null)
      m_currentPreviewBitmap.recycle();
    m_currentPreviewBitmap = null;
    m_mapPreviewImageView.setImageResource(R.drawable.map_preview_placeholder);

    // Clean up any previous dialogs.
    int limit = m_alertDialogs.size();
    for (int i = 0; i < limit; i++)
      m_alertDialogs.get(i).dismiss();
    m_alertDialogs.clear();
  }


  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Read back in onCreate; AllowMapRefresh is stored only when it is true.
    outState.putInt("SelectedIndex", m_selectedMapIndex);
    if (m_allowMapRefresh)
      outState.putBoolean("AllowMapRefresh", true);
  }


  // Called from ATiltMapPreviewThread
  public void postBitmap(final Bitmap bitmap)
  {
    // Called on the preview thread. Posting to m_uiHandler, which was created in onCreate, runs
    // the view changes on the UI thread.
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        m_mapPreviewImageView.setImageBitmap(bitmap);
        m_loadingProgressBar.setVisibility(View.INVISIBLE);
        m_infoPanelLayout.setVisibility(View.VISIBLE);

        // The previous bitmap is recycled only after the new one is in the view, so the view never
        // holds a recycled bitmap.
        if (m_currentPreviewBitmap != null)
          m_currentPreviewBitmap.recycle();
        m_currentPreviewBitmap = bitmap;
      }
    };
    m_uiHandler.post(runnable);
  }


  private ATiltQueryManager getQueryManager()
  {
    return ((ATiltApplication) getApplicationContext()).getQueryManager();
  }

  /**
   * Builds the adapter over a fresh query and clamps the selection: with 10 rows, a restored index
   * of 12 or -1 becomes 0. startManagingCursor ties the cursor to the activity lifecycle.
   */
  private void updateMapList(int startingAt, int requestCount)
  {
    m_currentCursor = getQueryManager().getQueryResults(startingAt, requestCount);
    startManagingCursor(m_currentCursor);
    SimpleCursorAdapter cursorAdapter =
        new SimpleCursorAdapter(this, R.layout.map_launcher_list_row_layout,
            m_currentCursor, DATABASE_LIST_COLUMNS, LIST_VIEW_FIELDS);
    cursorAdapter.setViewBinder(new ATiltMapLauncherViewBinder(this,
        getQueryManager()));

    m_mapListView.setAdapter(cursorAdapter);

    // Prevent any index out-of-bounds unrest.
    if (m_selectedMapIndex<0 || m_selectedMapIndex>m_currentCursor.getCount()-1)
      m_selectedMapIndex = 0;
  }

}
