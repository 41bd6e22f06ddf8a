/*
 * Shows a two-tab settings screen for gameplay and performance options. It loads the options from
 * the private "Settings" shared preferences into checkboxes and seek bars, and writes them back
 * when the screen pauses. While the screen is resumed, the accelerometer feeds a live preview.
 * Each reading is stored as the current raw value, offset by the stored calibration, then inverted
 * or swapped as the axis checkboxes say, and passed to the calibration view. The calibrate button
 * makes the latest raw reading the new zero point. A second button recopies the built-in maps into
 * an existing database and confirms with a toast.
 */
package com.dalrador.android.atilt;

import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ATiltSettingsActivity extends TabActivity
{
    private CheckBox m_vibrationCheckBox;
    private CheckBox m_soundCheckBox;
    private CheckBox m_show3DBoardMovementCheckBox;
    private CheckBox m_swipeToChangeCheckBox;
    private CheckBox m_use2DMode;
    private CheckBox m_disableVBOsCheckBox;
    private CheckBox m_invertXAxisCheckBox;
    private CheckBox m_invertYAxisCheckBox;
    private CheckBox m_swapXYAxesCheckBox;
    
    private SeekBar m_sensitivitySeekBar;
    private TextView m_sensitivityTextView;
    /**
     * Mirrors the sensitivity bar's progress, set by its listener and by readValues, and is what
     * saveValues persists.
     */
    private int m_sensitivity;
    
    private SeekBar m_vibrationSeekBar;
    private TextView m_vibrationTextView;
    private int m_vibrationLevel;
    
    private ATiltCalibrationView m_calibrationView;
    /**
     * Latest raw accelerometer x and y from the most recent event, kept so the calibrate button
     * can capture them.
     */
    private float m_xActual;
    private float m_yActual;
    /**
     * Offsets subtracted from raw readings; they default to 0, so before any calibration the
     * preview shows raw values.
     */
    private float m_xCalibration;
    private float m_yCalibration;
    
    private SensorManager m_sensorManager;
    private Sensor m_accelSensor;
    private SensorEventListener m_accelEventListener;
    
    private Button m_reinstallMapsButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        ATiltUncaughtExceptionHandler.registerHandler(this);
        
        setContentView(R.layout.settings_layout);
        
        m_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The first accelerometer in the list is used; with none, the field is left null and the
        // listener is never registered, so the preview receives no updates.
        List<Sensor> accelSensorList = m_sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if(accelSensorList.size() >= 1)
        {
        	m_accelSensor = accelSensorList.get(0);
        }
        else
        {
        	m_accelSensor = null;
        }
        
        m_vibrationCheckBox = (CheckBox)findViewById(R.id.enableVibrationCheckbox);
        m_soundCheckBox = (CheckBox)findViewById(R.id.enableSoundCheckbox);
        m_show3DBoardMovementCheckBox = (CheckBox)findViewById(R.id.enablePerspectiveShiftingCheckbox);
        m_swipeToChangeCheckBox = (CheckBox)findViewById(R.id.enableSwipeToChangeLevelsCheckBox);
        m_use2DMode = (CheckBox)findViewById(R.id.use2DModeCheckBox);
        m_disableVBOsCheckBox = (CheckBox)findViewById(R.id.disableVBOsCheckbox);
        m_invertXAxisCheckBox = (CheckBox)findViewById(R.id.invertXAxisCheckbox);
        m_invertYAxisCheckBox = (CheckBox)findViewById(R.id.invertYAxisCheckbox);
        m_swapXYAxesCheckBox = (CheckBox)findViewById(R.id.swapXYAxesCheckbox);
        
        m_sensitivitySeekBar = (SeekBar)findViewById(R.id.sensitivitySeekBar);
        m_sensitivityTextView = (TextView)findViewById(R.id.sensitivityTextView);
        
        m_vibrationSeekBar = (SeekBar)findViewById(R.id.vibrationSeekBar);
        m_vibrationTextView = (TextView)findViewById(R.id.vibrationTextView);
        
        m_calibrationView = (ATiltCalibrationView)findViewById(R.id.calibrationView);
        
        SeekBar.OnSeekBarChangeListener sensitivityBarListener;
        sensitivityBarListener = new SeekBar.OnSeekBarChangeListener()
        {
        	// Fetched once when the listener is built; the label becomes this text, a space, then
        	// the progress, for example progress 7 gives the text followed by " 7".
        	final String sensitivityString = getResources().getString(R.string.settings_tilt_sensitivity);

        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar)
        	{
        	}
        	
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar)
        	{
        	}
        	
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        	{
        		m_sensitivityTextView.setText(sensitivityString + " " + progress);
        		// Stored in the field so saveValues can persist it without reading the bar back.
        		m_sensitivity = progress;
        	}
        };
        m_sensitivitySeekBar.setOnSeekBarChangeListener(sensitivityBarListener);
        
        SeekBar.OnSeekBarChangeListener vibrationBarListener;
        vibrationBarListener = new SeekBar.OnSeekBarChangeListener()
        {
        	final String vibrationLevelString = getResources().getString(R.string.settings_vibration_level);
        	
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar)
        	{
        	}
        	
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar)
        	{
        	}
        	
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        	{
        		m_vibrationTextView.setText(vibrationLevelString + " " + progress);
        		m_vibrationLevel = progress;
        	}
        };
        m_vibrationSeekBar.setOnSeekBarChangeListener(vibrationBarListener);
        
        m_accelEventListener = new SensorEventListener()
        {
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				float xCalibrated;
				float yCalibrated;
				
				// Worked example: raw x 2.5 with calibration 1.0 gives 1.5; with invert X checked
				// it becomes -1.5; with swap checked that value is passed as the view's second
				// argument.
				m_xActual = event.values[0];
				m_yActual = event.values[1];
				
				xCalibrated = m_xActual - m_xCalibration;
				yCalibrated = m_yActual - m_yCalibration;
				
				// The checkboxes are read on every event, so toggling them changes the preview at
				// once, before anything is saved.
				if(m_invertXAxisCheckBox.isChecked())
				{
					xCalibrated = -xCalibrated;
				}
				
				if(m_invertYAxisCheckBox.isChecked())
				{
					yCalibrated = -yCalibrated;
				}
				
				// Swapping happens after inversion, so each invert box applies to the sensor's own
				// axis, not to the axis it is shown on.
				if(m_swapXYAxesCheckBox.isChecked() == false)
				{
					m_calibrationView.updateAccelValues(xCalibrated, yCalibrated);
				}
				else
				{
					m_calibrationView.updateAccelValues(yCalibrated, xCalibrated);
				}
			}

			@Override
			public void onAccuracyChanged(Sensor s, int accuracy)
			{
			}
        };
        
        Button calibrateButton = (Button)findViewById(R.id.calibrationButton);
        calibrateButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Captures whatever reading came last; if no event has arrived yet, both raw
				// values are still 0 and calibration is reset to zero.
				m_xCalibration = m_xActual;
				m_yCalibration = m_yActual;
			}
        });
        
        m_reinstallMapsButton = (Button)findViewById(R.id.reinstallMapsButton);
        m_reinstallMapsButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// The toast is shown after the call returns, even when no database existed and
				// nothing was recopied.
				recreateBuiltInMaps();
				showReinstallComplete();
			}
        });
  
	    Resources res = getResources();
	    String gameplayString = res.getString(R.string.settings_gameplay);
	    String performanceString = res.getString(R.string.settings_performance);
	        
	    TabHost tabHost = getTabHost();
	    tabHost.addTab(tabHost.newTabSpec("gameplay")
	    		.setIndicator(gameplayString, res.getDrawable(R.drawable.icon_tab_gameplay))
	    		.setContent(R.id.gameplaySettingsView));
	    tabHost.addTab(tabHost.newTabSpec("performance")
	    		.setIndicator(performanceString, res.getDrawable(R.drawable.icon_tab_performance))
	    		.setContent(R.id.performanceSettingsView));
	        
	    // Tab 0 is the gameplay tab, since it was added first.
	    tabHost.setCurrentTab(0);
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	ATiltSocialSupport.checkFeintStatus(this);
    	// Preferences, including the calibration offsets, are loaded before the listener is
    	// registered, so the first preview already uses the stored offsets.
    	readValues();
    	if(m_accelSensor != null)
    	{
    		// The game delay rate is requested so the preview tracks tilt closely; the listener is
    		// removed again in onPause.
    		m_sensorManager.registerListener(m_accelEventListener, m_accelSensor, SensorManager.SENSOR_DELAY_GAME);
    	}
    }
    
    @Override
    protected void onStart()
    {
		super.onStart();
		// onResume reads the values again; because onPause saves before the screen leaves, both
		// reads restore the same state.
		readValues();
    }
    
    @Override
    protected void onPause()
    {
		super.onPause();
		if(m_accelSensor != null)
		{
			// Unregistering here stops sensor callbacks while the screen is not in the foreground.
			m_sensorManager.unregisterListener(m_accelEventListener, m_accelSensor);
		}
		// Saving on every pause makes changes persist whenever the user leaves the screen, with no
		// explicit save button.
		saveValues();
    }
    
    public static boolean getDefaultInvertXAxis()
    {
    	// The Motorola Xoom reports its x axis in reverse orientation by default.
    	return Build.MODEL.equals("Xoom");
    }
    
    public static boolean getDefaultInvertYAxis()
    {
    	// Used by readValues as the default when no invertYAxis value has been stored.
    	return false;
    }
    
    /**
     * Together with getDefaultInvertXAxis, this gives the default axis handling that readValues
     * applies when the matching keys are absent.
     */
    public static boolean getDefaultSwapXYAxes()
    {
    	// The Motorola Xoom needs its x and y axes swapped by default.
    	return Build.MODEL.equals("Xoom");
    }
    
    public void readValues()
    {
		// Restore preferences
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		// Each key must match the one written in saveValues; the second argument is used only when
		// the key has never been stored.
		m_vibrationCheckBox.setChecked(settings.getBoolean("vibrationEnabled", true));
		m_soundCheckBox.setChecked(settings.getBoolean("soundEnabled", true));
		m_show3DBoardMovementCheckBox.setChecked(settings.getBoolean("shiftingPerspectiveEnabled", true));
		m_swipeToChangeCheckBox.setChecked(settings.getBoolean("swipeToChangeLevelsEnabled", true));
		m_use2DMode.setChecked(settings.getBoolean("use2DModeEnabled", false));
		m_disableVBOsCheckBox.setChecked(settings.getBoolean("disableVBOsEnabled", false));
		m_invertXAxisCheckBox.setChecked(settings.getBoolean("invertXAxis", getDefaultInvertXAxis()));
		m_invertYAxisCheckBox.setChecked(settings.getBoolean("invertYAxis", getDefaultInvertYAxis()));
		m_swapXYAxesCheckBox.setChecked(settings.getBoolean("swapXYAxes", getDefaultSwapXYAxes()));
		// Both seek bars default to 5 when nothing is stored; the labels are set here directly as
		// well, so they show the value even if setting the progress triggers no change callback.
		m_sensitivity = settings.getInt("tiltSensitivity", 5);
		m_sensitivitySeekBar.setProgress(m_sensitivity);
		m_sensitivityTextView.setText(getResources().getString(R.string.settings_tilt_sensitivity) + " " + m_sensitivity);
		m_vibrationLevel = settings.getInt("vibrationLevel", 5);
		m_vibrationSeekBar.setProgress(m_vibrationLevel);
		m_vibrationTextView.setText(getResources().getString(R.string.settings_vibration_level) + " " + m_vibrationLevel);
		// The calibration defaults to zero, so a fresh install shows uncalibrated readings.
		m_xCalibration = settings.getFloat("xCalibration", 0.0f);
		m_yCalibration = settings.getFloat("yCalibration", 0.0f);
    }
    
	public void saveValues()
    {
		// Uses the same preferences name and private mode as readValues, so both methods work on
		// one store.
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("vibrationEnabled", m_vibrationCheckBox.isChecked());
		editor.putBoolean("soundEnabled", m_soundCheckBox.isChecked());
		editor.putBoolean("shiftingPerspectiveEnabled", m_show3DBoardMovementCheckBox.isChecked());
		editor.putBoolean("swipeToChangeLevelsEnabled", m_swipeToChangeCheckBox.isChecked());
		editor.putBoolean("use2DModeEnabled", m_use2DMode.isChecked());
		editor.putBoolean("disableVBOsEnabled", m_disableVBOsCheckBox.isChecked());
		editor.putBoolean("invertXAxis", m_invertXAxisCheckBox.isChecked());
		editor.putBoolean("invertYAxis", m_invertYAxisCheckBox.isChecked());
		editor.putBoolean("swapXYAxes", m_swapXYAxesCheckBox.isChecked());
		editor.putInt("tiltSensitivity", m_sensitivity);
		editor.putInt("vibrationLevel", m_vibrationLevel);
		editor.putFloat("xCalibration", m_xCalibration);
		editor.putFloat("yCalibration", m_yCalibration);
		// commit writes the values to storage before returning, so they are in place before the
		// activity can be stopped.
		editor.commit();
    }
	
	public void recreateBuiltInMaps()
	{
		// If our database exists, recreate it with built-in maps.
		if(ATiltDatabaseConnection.databaseExists(this, "atilt"))
		{
			// Re-copy all of the built-in maps.
			ATiltDatabaseConnection dbConnection = new ATiltDatabaseConnection(this, "atilt");
			// Runs only when the database named "atilt" already exists; otherwise the method does
			// nothing.
			dbConnection.recopyBuiltInMaps();
		}
	}
	
	public void showReinstallComplete()
	{
		// A short toast confirms the reinstall without blocking the settings screen.
		Toast t = Toast.makeText(this, R.string.settings_reinstall_maps_done, Toast.LENGTH_SHORT);
		t.show();
	}
}
