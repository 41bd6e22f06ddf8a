package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class ATiltNetworkActivityBase extends Activity implements DownloadRequester
{
   // Context menu ids
   private static final int CONTEXT_MENU_CANCEL = 1;
   private static final int CONTEXT_MENU_ERASE_TIMES = 2;
   
   // View UI thread handler
   public Handler m_uiHandler;
   
   public boolean m_screenIsLandscape;
   public boolean m_showingIntroGraphic;
   public int m_selectedMapPackIndex;
   public NetMapPack m_currentMapPack;
   public Bitmap m_currentPreviewBitmap;
   public ArrayList<AlertDialog> m_alertDialogs;
   
   // Color to be applied to old map markers
   public int m_savedMarkerColor;
   
   // Views
   public LinearLayout m_progressPanel;
   public TextView m_progressPanelStatusText;
   public ProgressBar m_progressPanelProgressBar;
   public LinearLayout m_previewPanel;
   public ImageView m_previewPanelImage;
   public TextView m_previewPanelPackName;
   public TextView m_previewPanelCreatorName;
   
   // List view
   public ListView m_listView;
   public ATiltNetworkDataSource m_dataSource;
   
   // Data binding for the SimpleAdapter
   public static final String[] DATA_SOURCE_KEYS = new String[]{ "PackNode" };
   public static final int[] DATA_BIND_VIEWS = new int[]{ R.id.networkBaseListRowFrame };

   // Download requests
   public ATiltDownloadRequest m_downloadRequest;
   
   // Query manager
   public ATiltQueryManager m_queryManager;
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Register our uncaught exception handler
        ATiltUncaughtExceptionHandler.registerHandler(this);
        
        setContentView( getContentViewId() );
        
        // Configure the view UI handler
        m_uiHandler = new Handler();
        
        // Get the query manager
        m_queryManager = (( ATiltApplication ) getApplicationContext() ).getQueryManager();

		// Check orientation
		m_screenIsLandscape = ( Configuration.ORIENTATION_LANDSCAPE ==
			ATiltUtility.getScreenOrientation( this ));
        
        // Initialize the selected MapPack index
        m_showingIntroGraphic = true;
        // -1 marks "no row selected". dataSetChanged relies on it to auto-load the first pack
        // exactly once.
        m_selectedMapPackIndex = -1;
        m_currentPreviewBitmap = null;
        m_currentMapPack = null;
        
        // Create the list of open alert dialogs
    	m_alertDialogs = new ArrayList<AlertDialog>();
        
        // Get the view for the progress panel
        m_savedMarkerColor = Color.parseColor( "#88005EC2" );
        m_progressPanel = ( LinearLayout ) findViewById( R.id.mapPackProgressPanel );
        m_progressPanelStatusText = ( TextView )
            findViewById( R.id.mapPackPreviewStatusText );
        m_progressPanelProgressBar = ( ProgressBar )
            findViewById( R.id.mapPackPreviewProgressBar );
        
        // Get the views for the preview panel
        m_previewPanel = ( LinearLayout ) findViewById( R.id.mapPackPreviewPanel );
        m_previewPanelImage = ( ImageView ) findViewById( R.id.mapPackPreviewImageView );
        m_previewPanelPackName = ( TextView ) findViewById( R.id.mapPackInfoPanelMapName);
        m_previewPanelCreatorName = ( TextView ) findViewById( R.id.mapPackInfoPanelCreatorName);
        
        if ( usesListView() )
        {
        	bindListView();
        }
        
        // Configure the preview button
        Button previewButton = ( Button ) findViewById( R.id.mapPackPreviewPreviewButton );
        previewButton.setOnClickListener( new View.OnClickListener()
        {
        	public void onClick( View v )
        	{
        		// Start the map launcher
        		Intent i = new Intent( ATiltNetworkActivityBase.this,
        				ATiltMapLauncherActivity.class );
        		
        		// Only the YourMaps activity launches for a result. onActivityResult then handles
        		// result code 1 carrying "UpdatedPackId".
        		if ( ATiltNetworkActivityBase.this instanceof ATiltYourMapsActivity )
        		{
        			i.putExtra( "AllowMapRefresh", true );
        			startActivityForResult( i, 0 );
        		}
        		else
        		{
        			startActivity( i );
        		}
        	}
        });
        
        // Initialize the save button
        Button saveButton = ( Button ) findViewById( R.id.mapPackPreviewSaveButton );
        saveButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                requestToSaveMapPack();
            }
        });
        
        extraOnCreateSetup();
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	super.onActivityResult( requestCode, resultCode, data );
    	
    	// Pick up results from the map launcher that report an updated pack id
    	if ( ATiltGameActivity.RESULT_REFRESHED_MAPS == resultCode )
    	{
    		if ( data.hasExtra( "UpdatedPackId" ))
    		{
    	    	// If the extra were absent this would read as -1, but hasExtra has already been
    	    	// checked.
    	    	long packId = data.getLongExtra( "UpdatedPackId", -1 );
    	    	
        		int itemLimit = m_dataSource.size();
        		for ( int i = 0; i < itemLimit; ++i )
        		{
        			HashMap<String, Object> item = m_dataSource.get( i );
        			ATiltNetworkPackNode packNode =
        				( ATiltNetworkPackNode ) item.get( "PackNode" );
        			
        			// Placeholder rows carry no pack id to compare, so they are skipped.
        			if ( !packNode.m_isPlaceholder )
        			{
        				if ( packId == packNode.m_packId )
        				{
        					// Force an update on the data
        					if ( null != packNode.m_mapPack )
        					{
        			   	    	// The cursor is closed straight after the update. Only the first
        			   	    	// node with a matching pack id is refreshed.
        			   	    	Cursor c = getQueryManager().getQueryResults( 0, 50 );
        						packNode.m_mapPack.updateWithCursor( c );
    			   	    	    c.close();
        					}
        					
        					// We can break on the first item that matches
        					break;
        				}
        			}
        		}
    		}
    	}
    }
    
    @Override
  	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
  		super.onCreateContextMenu(menu, v, menuInfo);
  		AdapterView.AdapterContextMenuInfo info =
  			(AdapterView.AdapterContextMenuInfo) menuInfo;
  		
  		HashMap<String, Object> item = m_dataSource.get( info.position );
  	    ATiltNetworkPackNode packNode = (ATiltNetworkPackNode) item.get( "PackNode" );
  		
  	    // Placeholder rows get a menu with no header and no items.
  	    if ( !packNode.m_isPlaceholder )
  	    {
  	    	menu.setHeaderTitle( packNode.m_packName );
  	    	menu.add(0, CONTEXT_MENU_ERASE_TIMES, 0,
  	    		R.string.map_launcher_mark_as_not_complete );
  	    	menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.general_cancel );
  	    }
 	}
    
    @Override
  	public boolean onContextItemSelected(MenuItem item)
    {
  		// Get the selected item's information
  		AdapterView.AdapterContextMenuInfo info =
  			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
  		
  		boolean ret = true;
  		switch( item.getItemId() )
  		{
  		// Erasing goes through a confirmation dialog first. CONTEXT_MENU_CANCEL falls to the
  		// default branch and is handed to super.
  		case CONTEXT_MENU_ERASE_TIMES:
  			HashMap<String, Object> listItem = m_dataSource.get( info.position );
  			ATiltNetworkPackNode packNode =
  				(ATiltNetworkPackNode) listItem.get( "PackNode" );
  			confirmEraseCompletions( packNode );
  			break;
  		default:
  			ret = super.onContextItemSelected( item );
  		}
  		
  		return ret;
    }
    
    // Subclass overridable methods
    public boolean usesListView()
    {
    	return true;
    }
    
    public int getContentViewId()
    {
    	return R.layout.network_base_activity_layout;
    }
    
    public int getListRowLayoutId()
    {
    	return R.layout.network_base_list_row_layout;
    }
    
    /**
     * Returning 3 from an override makes bindListView fetch the phone id.
     */
    public int getListViewDownloadRequestType()
    {
    	return ATiltDownloadRequest.REQUEST_TYPE_FEATURED_PACKS;
    }
    
    public void extraOnCreateSetup()
    {
    }
    
    /**
     * Returning true tells SimpleAdapter that the row is fully bound, so it does no default
     * binding.
     */
    public boolean bindViewData( View view, ATiltNetworkPackNode packNode )
    {
    	return true;
    }
    
    public void beginDownloadRequest( String downloadKey )
    {
    }
    
    public void beginDownloadRequest( long packId, NetMapPack existingData )
    {
    }
    
    public void showEmptyPacksMessage()
    {
    }
    
    public void showNoPhoneIdMessage()
    {
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Check the Feint status
    	ATiltSocialSupport.checkFeintStatus( this );
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	// Reapply the map pack preview and current preview image
    	if ( null != m_currentMapPack )
    	{
    		// m_currentMapPack is set only by a successful response, and its first map is the one
    		// previewed there too.
    		Bitmap previewBitmap = loadPreviewBitmap(
    			m_currentMapPack.m_mapList.get( 0 ).m_mapData, m_screenIsLandscape );
    		showMapPackPreview( m_currentMapPack, previewBitmap );
    	}
    	
    	if ( null != m_dataSource )
    	{
    		// Re-try the network request if the data hasn't been populated already
    		m_dataSource.retryNetworkRequest();
    	}
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	// Clean up the current preview bitmap
    	if ( null != m_currentPreviewBitmap )
    	{
    		// The recycled preview is rebuilt in onStart from m_currentMapPack. That is why the
    		// pack, not the bitmap, is what survives a stop.
    		m_currentPreviewBitmap.recycle();
    	}
    	
    	m_currentPreviewBitmap = null;
    	
    	// Request that the data source abort its network request
    	if ( null != m_dataSource )
    	{
    		m_dataSource.abortNetworkRequest();
    	}
    	
    	// Terminate any open dialogs
    	int limit = m_alertDialogs.size();
    	for ( int i = 0; i < limit; ++i )
    	{
    		m_alertDialogs.get(i).dismiss();
    	}
    	
    	m_alertDialogs.clear();
    }
    
    // Bring up a warning asking the user whether they would like to reset the
    // times associated with the selected map pack.  The pack to be reset is
    // sent to this method.
    private void confirmEraseCompletions( final ATiltNetworkPackNode packNode )
    {
    	DialogInterface.OnClickListener eraseListener = new DialogInterface.OnClickListener()
    	{
        	public void onClick( DialogInterface dialog, int which )
        	{
        		// The dialog is dropped from the list first, so onStop will not dismiss it again.
        		m_alertDialogs.remove( dialog );
        		eraseCompletions( packNode );
        	}
    	};
    	
    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    	{
        	public void onClick( DialogInterface dialog, int which )
        	{
        		m_alertDialogs.remove( dialog );
        	}
    	};
    	
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.general_warning );
		builder.setIcon( R.drawable.atilt_a_logo );
		builder.setMessage( R.string.map_launcher_mark_map_pack_as_not_complete_warning);
		builder.setPositiveButton(
			R.string.map_launcher_mark_as_not_complete_erase, eraseListener );
		builder.setNegativeButton( R.string.general_cancel, cancelListener );
		m_alertDialogs.add( builder.show() );
    }
    
    // Reset the completion times and set the is completed state for the listed
    // maps in the packNode parameter of this method.
    private void eraseCompletions( ATiltNetworkPackNode packNode )
    {
    	ATiltQueryManager queryManager = getQueryManager();
		// Both the best time and the completion are erased for every map id in the pack. A pack
		// with no map ids still shows the toast.
		int mapIdLimit = packNode.m_mapIds.size();
		for ( int i = 0; i < mapIdLimit; ++i )
		{
			long mapId = packNode.m_mapIds.get( i );
			
			// Set the completion times
			queryManager.eraseMapBestTime( mapId );
			queryManager.eraseMapCompletion( mapId );
		}
		
		// Show the user a non-modal message box indicating the action has been taken
		Toast t = Toast.makeText( this, R.string.map_launcher_completions_have_been_erased,
			Toast.LENGTH_SHORT);
		t.show();
    }
    
    // Create the list view
  	private void bindListView()
  	{
  		m_listView = ( ListView )	findViewById( R.id.networkBaseListView );
  		registerForContextMenu( m_listView );
  		
  		// Create the list view click listener
  		AdapterView.OnItemClickListener listViewClickListener =
  			new AdapterView.OnItemClickListener()
  		{
        	public void onItemClick( AdapterView parent, View view, int position, long id )
        	{
        		// Only one download runs at a time. Taps are ignored while a request is pending,
        		// and a second tap on the row already selected is ignored too.
        		if ( null == m_downloadRequest )
        		{
        			if ( position != m_selectedMapPackIndex )
        			{
        				// Request contents for map pack if we haven't done so already and the
        				// data has been populated to the selected position
            			if ( position < m_dataSource.size() )
            			{
            				HashMap<String, Object> item = m_dataSource.get( position );
            	    		ATiltNetworkPackNode packNode =
            	    			( ATiltNetworkPackNode ) item.get( "PackNode" );
            	    		
            	    		if ( !packNode.m_isPlaceholder )
            	    		{
            	    			m_selectedMapPackIndex = position;
            	    			beginDownloadRequest( packNode.m_packId, packNode.m_mapPack );
            	    		}
            			}
        			}
        		}
        	}
    	};
    	
    	m_listView.setOnItemClickListener( listViewClickListener );
    	
    	// Create the data source for the list view.
    	// Request type 3 is tied to this phone's id.
    	int netDataSourceRequestType = getListViewDownloadRequestType();
    	// Request type 3 is the only type that passes the phone id to the data source. Other types
    	// use the two-argument constructor.
    	if ( ATiltDownloadRequest.REQUEST_TYPE_LIST_PACKS_BY_PHONE_ID == netDataSourceRequestType )
    	{
        	String phoneId = ATiltApplication.getPhoneId( this, false );
        	m_dataSource = new ATiltNetworkDataSource(
    			netDataSourceRequestType, 0,
    			phoneId );
    	}
    	else
    	{
	    	m_dataSource = new ATiltNetworkDataSource(
	    		getListViewDownloadRequestType(), 0 );
    	}
    	
    	// Create the adapter
    	ATiltNetworkMapsAdapter adapter =
    		new ATiltNetworkMapsAdapter( this, m_dataSource, getListRowLayoutId(),
    			DATA_SOURCE_KEYS, DATA_BIND_VIEWS );

    	// Attach the adapter to the data source
    	m_dataSource.setAdapter( adapter );

    	// Configure the view binder
    	adapter.setViewBinder( new ATiltNetworkBaseViewBinder( this ));

    	// Set the adapter to the list
    	m_listView.setAdapter( adapter );

    	// Tell the adapter the data set has changed so that the first
    	// row is represented as a placeholder
    	adapter.notifyDataSetChanged();
  	}
  	
    // Cancels any pending download request.
    public void cancelDownloadRequest()
    {
    	if ( null != m_downloadRequest )
    	{
    		m_downloadRequest.cancelRequest();
    		
	    	// This shares its lock with the post check in handleDownloadResponse. A response
	    	// racing with the cancel is either posted before m_downloadRequest is cleared or
	    	// dropped after.
	    	synchronized ( ATiltNetworkActivityBase.this )
	    	{
	    	    showProgressPanelWithStatus( R.string.map_pack_preview_search_cancelled, false );
	    		downloadRequestFinished();
	    	}
    	}
    }
  	
  	// Resets the download request to null
    public void downloadRequestFinished()
    {
    	// Reset the current request
    	m_downloadRequest = null;
    }
    
    // Displays status message in the progress panel.
    public void showProgressPanelWithStatus( int statusMessageId, boolean showProgressBar )
    {
		String message = getResources().getString( statusMessageId );
        showProgressPanelWithStatus( message, showProgressBar );
    }
    
    public void showProgressPanelWithStatus( String message, boolean showProgressBar )
    {
    	// Hide the preview panel
        m_previewPanel.setVisibility( View.INVISIBLE );
    	
    	// Set the progress panel custom message and show it
    	m_progressPanelStatusText.setText( message );
    	// The intro graphic is hidden the first time the progress panel appears. After that the
    	// flag skips the lookup.
    	if ( m_showingIntroGraphic )
    	{
    		ImageView placeholder = ( ImageView ) findViewById( R.id.downloadKeyPlacerholderImage );
    		placeholder.setVisibility( View.INVISIBLE );
    		m_showingIntroGraphic = false;
    	}
    	
    	if ( showProgressBar )
    	{
    		m_progressPanelProgressBar.setVisibility( View.VISIBLE );
    	}
    	else
    	{
    		m_progressPanelProgressBar.setVisibility( View.INVISIBLE );
    	}
    	
		m_progressPanel.setVisibility( View.VISIBLE );
    }

    // Builds the preview image for a map in the requested orientation
    public Bitmap loadPreviewBitmap( String xmlMap, boolean isHorizontal )
    {
		// Load the map from the xml
    	Document mapDoc = ATiltUtility.documentFromString( xmlMap );
		
        // Create the temporary game world to load and store the image data
    	ATiltGameWorld previewWorld = ATiltGameWorld.createForPreview( this, mapDoc );
		
		// Load the image data
    	previewWorld.loadImageData( GameWorldImageData.PREVIEW_MODE, this );
		GameWorldImageData imageData = previewWorld.m_imageData;
		
		// Get the appropriate image out of the world and free the image data contents
		// for the one that will remain unused.
		Bitmap ret;
		// In the horizontal case the unused vertical preview is freed right away.
		if ( isHorizontal )
		{
			ret = imageData.getHorizontalPreview();
			imageData.deleteVerticalPreview();
		}
		else
		{
			ret = imageData.getVerticalPreview();
		}
		
		return ret;
    }
    
    public void showMapPackPreview( NetMapPack mapPack, Bitmap previewBitmap )
    {
    	m_progressPanel.setVisibility( View.INVISIBLE );
    	
    	// Put the map name and creator name in the map info panel
        m_previewPanelPackName.setText( mapPack.m_packName );
        m_previewPanelCreatorName.setText( mapPack.m_creatorName );
        
        // Set the map preview image
        m_previewPanelImage.setImageBitmap( previewBitmap );
        
        // Clean up any existing preview image contents and set the bitmap data
        // to the current one
        if ( null != m_currentPreviewBitmap )
        {
        	m_currentPreviewBitmap.recycle();
        }
        // Make a copy of the reference to the bitmap
        m_currentPreviewBitmap = previewBitmap;
        
    	// Show the preview panel
    	m_previewPanel.setVisibility( View.VISIBLE );
    }
    
    // Called on the UI thread if the request wasn't cancelled
    public void showDownloadError( int downloadError )
    {
        showProgressPanelWithStatus(
        	ATiltDownloadRequest.getResourceIdForError( downloadError ), false );
    }
    
    // This should only be called by the view UI thread.
    public void dataSetChanged()
    {
    	// Load the first item as an indicator of the opening activity contents
    	if ( ( -1 == m_selectedMapPackIndex ) && ( 0 < m_dataSource.size() ) )
    	{
    		HashMap<String, Object> item = m_dataSource.get( 0 );
    		ATiltNetworkPackNode packNode =
    			( ATiltNetworkPackNode ) item.get( "PackNode" );
    		
    		if ( !packNode.m_isPlaceholder )
    		{
    			m_selectedMapPackIndex = 0;
    			beginDownloadRequest( packNode.m_packId, packNode.m_mapPack );
    		}
    	}
    }
    
    // Search request finished handler
    public void handleDownloadResponse( ATiltDownloadRequest sender, int requestType,
    	final int status, int dataOffset, final ArrayList<NetMapPack> packList,
    	final NetMapPack mapPack, NetMap map )
    {
    	Runnable r;
    	// A status of 0 is success. Any other value goes to showDownloadError, which maps it
    	// through getResourceIdForError.
    	if ( status == 0 )
    	{
    		// In the YourMaps activity, unlock the achievement.
    		if ( this instanceof ATiltYourMapsActivity )
    		{
    			if ( ATiltSocialSupport.isFeintEnabled() )
    			{
    				ATiltSocialSupport.unlockCreativeSparkAchievement();
    			}
    		}
    		
    		// Load the preview bitmap from the first map in the set.  The image
    		// returned from this function is assumed to not be null.
    		NetMap firstMap = mapPack.m_mapList.get( 0 );
    		
    		// Load the world on the calling thread before posting to the UI thread
        	final Bitmap previewBitmap = loadPreviewBitmap( firstMap.m_mapData,
        		m_screenIsLandscape );
        	
        	// This is now an operation to place on the UI thread
			r = new Runnable()
			{
				public void run()
				{
					// The pack is taken up here, so a response that was cancelled or replaced
					// before it was posted changes nothing.
					// Set the current map pack
					m_currentMapPack = mapPack;
					
					if ( usesListView() )
					{
						// Make sure the MapPack reference is set (it may not be if the user
						// requests a map before the lazy load initializes a pack in the list)
						HashMap<String, Object> item = m_dataSource.get( m_selectedMapPackIndex );
						ATiltNetworkPackNode packNode =
							( ATiltNetworkPackNode ) item.get( "PackNode" );
						
						if ( null == packNode.m_mapPack )
						{
							packNode.m_mapPack = mapPack;
						}
					}
					
					// Store the map pack in the query manager
					ATiltQueryManager queryManager = getQueryManager();
					queryManager.setQueryResults( mapPack );
					
					showMapPackPreview( mapPack, previewBitmap );
			        
					// Allow another request to be made.
					downloadRequestFinished();
				}
			};
    	}
    	else
    	{
			r = new Runnable()
			{
				public void run()
				{
					showDownloadError( status );
					
					// Allow another request to be made.
					downloadRequestFinished();
				}
			};
    	}
    	
		// Only post the result if this is still the active request.
		synchronized ( ATiltNetworkActivityBase.this )
		{
			// Cancelling clears m_downloadRequest under this same lock, so a response from a
			// cancelled or replaced request never reaches the UI thread. Once
			// cancelDownloadRequest returns, no late result for the old request can be posted.
			if ( sender == m_downloadRequest )
			{
				m_uiHandler.post( r );
			}
		}
    }
    
    // On the UI thread, checks if the current map pack exists in the saved maps list.
    // If it doesn't, just saves the map pack.
    public void requestToSaveMapPack()
    {
    	if ( null != m_currentMapPack )
    	{
    		// The overwrite prompt appears only when the pack id is already saved. Otherwise the
    		// pack is saved at once.
    		if ( !getQueryManager().savedMapPackExists( m_currentMapPack.m_packId ))
    		{
    			saveMapPack( m_currentMapPack, false );
    		}
    		else
    		{
    			// Bring up a warning asking the user whether they would like to
    			// overwrite the existing map pack.
    	    	DialogInterface.OnClickListener overwriteListener =
    	    		new DialogInterface.OnClickListener()
    	    	{
	            	public void onClick( DialogInterface dialog, int which )
	            	{
	            		saveMapPack( m_currentMapPack, true );
	            		m_alertDialogs.remove( dialog );
	            	}
    	    	};
    	    	
    	    	DialogInterface.OnClickListener cancelListener =
    	    		new DialogInterface.OnClickListener()
    	    	{
	            	public void onClick( DialogInterface dialog, int which )
	            	{
	            		m_alertDialogs.remove( dialog );
	            	}
    	    	};
    	    	
        		AlertDialog.Builder builder = new AlertDialog.Builder( this );
        		builder.setTitle( R.string.save_map_pack_overwrite_title );
        		builder.setIcon( R.drawable.atilt_a_logo );
        		builder.setMessage( R.string.save_map_pack_overwrite_body );
        		builder.setPositiveButton(
    				R.string.save_map_pack_overwrite_button, overwriteListener );
        		builder.setNegativeButton( R.string.general_cancel, cancelListener );
        		m_alertDialogs.add( builder.show() );
    		}
    	}
    }
    
    // Save the current map pack to the database.  Any existing entry is removed
    // before the insertion.
    public void saveMapPack( NetMapPack mapPack, boolean isPackOverwrite )
    {
   	    ATiltQueryManager queryManager = getQueryManager();
   		// The old entry is removed before the insert, so saving a pack that is already saved
   		// replaces it instead of adding a second row.
   		queryManager.removeFromSavedMaps( m_currentMapPack.m_packId );
   	    
   	    queryManager.addToSavedMaps( m_currentMapPack );
   	    Toast t = Toast.makeText( this, R.string.save_map_pack_complete, Toast.LENGTH_SHORT );
   	    t.show();
   	    
   	    // Currently only from the featured maps activity
   	    if ( this instanceof ATiltFeaturedMapsActivity )
   	    {
   	    	if ( ATiltSocialSupport.isFeintEnabled() )
   	    	{
   	    		ATiltSocialSupport.unlockCommunitySpiritAchievement();
   	    	}
   	    }
   	    
   	    // Refresh the list rows
   	    if ( null != m_dataSource )
   	    {
   	    	// The rows are rebound so that they reflect the new saved state. This is skipped when
   	    	// there is no list view.
   	    	m_dataSource.m_adapter.notifyDataSetChanged();
   	    }
    }
    
    // Our data is likely incomplete at this point because of an unacceptable
    // connection status
    public void showAbortOrRetry( final int statusCode )
    {
    	DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
    	{
        	public void onClick( DialogInterface dialog, int which )
        	{
        		// The retry reuses the existing data source and does not create a new request.
        		m_dataSource.retryNetworkRequest();
        		m_alertDialogs.remove( dialog );
        	}
    	};
    	
    	DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener()
    	{
        	public void onClick( DialogInterface dialog, int which )
        	{
        		m_alertDialogs.remove( dialog );
        	}
    	};
    	
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setIcon( R.drawable.atilt_a_logo );
		builder.setMessage( ATiltDownloadRequest.getResourceIdForError( statusCode ));
		builder.setPositiveButton( R.string.general_retry, retryListener );
		builder.setNegativeButton( R.string.general_abort, abortListener );
		m_alertDialogs.add( builder.show() );
    }
    
    // Provides quick access to the application's query manager
    private ATiltQueryManager getQueryManager()
    {
    	return ( (ATiltApplication) getApplicationContext() ).getQueryManager();
    }
}
