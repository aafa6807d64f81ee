/*
 * Runs the table-side call-service screen. Four buttons each open a confirmation dialog; its tick
 * sends a JSON request through the MQTT messenger and then shows the lock screen. The table number
 * comes from a startup dialog, which also subscribes to that table's topic, or from default shared
 * preferences, depending on a boolean resource. While resumed, the activity binds the messenger,
 * restarts the MQTT service and registers with the idle timer. On idle timeout it dismisses the
 * tracked dialog and locks the screen, and swiping the unlock slider hides the lock and restarts
 * the timer.
 */
package com.fenletor.gocallservice.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.gocallservice.R;
import com.fenletor.gocallservice.common.ActiveActivityUserInteractionCallbackListener;
import com.fenletor.gocallservice.common.IdleTimer;
import com.fenletor.gocallservice.common.IdleTimerCallbackListener;
import com.fenletor.gocallservice.common.SwipeDismissTouchListener;
import com.fenletor.gocallservice.common.UIManager;
import com.fenletor.gocallservice.common.Utils;
import com.fenletor.gocallservice.mqtt.MQTTService;
import com.fenletor.gocallservice.mqtt.MQTTTopicFactory;
import com.fenletor.gocallservice.mqtt.MQTTUIMessenger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

/**
 * Implementing IdleTimerCallbackListener lets the idle timer call idleTimeoutOccurred when the
 * user has been inactive.
 */
public class MainActivity extends Activity implements IdleTimerCallbackListener {
	static final String TAG = MainActivity.class.getSimpleName();
	private static final int MIN_DISTANCE = 80;
	private float x11, x21, x31, x12, x22, x32;
	private static final long MULTITOUCH_DELAY = 500;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private String[] mDrawerString;
	
	/**
	 * Null until a table is known; org.json drops a key put with a null value, so a request sent
	 * while this is null has no tableno field.
	 */
	private String table = null;
	
	private AboutInfo mAboutInfo = null;
	
	private boolean isThreeTouch = false;
	private long touchStart = 0;
	
	/**
	 * Set to a dialog when it is shown and cleared by that dialog's dismiss listener, so
	 * idleTimeoutOccurred can close it before locking.
	 */
	private AlertDialog curDialog = null;
	
	/**
	 * Built once in onCreate and reused by onResume and onPause to start and stop the MQTT
	 * service.
	 */
	Intent intent;


	/**
	 * Non-null only between onResume and onPause, so user interaction is passed to the idle timer
	 * only while this activity is in front.
	 */
	private ActiveActivityUserInteractionCallbackListener activeActivityUserInteractionCallbackListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		intent = new Intent(getApplicationContext(), MQTTService.class);
		
		mDrawerString = getResources().getStringArray(R.array.drawer_array);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		
		// List positions line up with the string array order; DrawerItemClickListener acts on
		// positions 0 and 1.
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mDrawerString));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		
		// Each button passes its own action string, which becomes the "action" field of the JSON
		// request.
		findViewById(R.id.button_tea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCallServiceDialog("tea", getString(R.string.confirm_tea));
			}
		});
		
		findViewById(R.id.button_checkout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCallServiceDialog("checkout", getString(R.string.confirm_checkout));
			}
		});
		
		findViewById(R.id.button_service).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCallServiceDialog("callService", getString(R.string.confirm_service));
			}
		});
				
		findViewById(R.id.button_soup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCallServiceDialog("addSoup", getString(R.string.confirm_soup));
			}
		});
		
		//user input table no		
		if (getResources().getBoolean(R.bool.dynamic_tables)) {
			// Asked each time the activity is created; the dialog cannot be cancelled, so the user
			// must either confirm a number or go to Settings.
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_table, null);
	 		final EditText tableEditText = (EditText) dialogView.findViewById(R.id.table_num);
	 		    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setView(dialogView)
    			   .setNegativeButton("Settings", new DialogInterface.OnClickListener() {
    				   @Override
				       public void onClick(DialogInterface dialog, int which) {
		    				// User clicked Settings button
		    				Intent intent = new Intent(MainActivity.this, PasswordActivity.class);
		    			    startActivity(intent);
		    			    // Finishing means that returning from PasswordActivity's back button
		    			    // creates a fresh MainActivity and asks for the table again.
		    			    finish();
				       }
				   })
    			   .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {			   
		    			   @Override
					       public void onClick(DialogInterface dialog, int which) {
			    				// User clicked Confirm button
			    				table = tableEditText.getText().toString();
			    	    		// The entered text is used as-is, e.g. "12" gives the topic
			    	    		// "wo/gm/table/12/", and an empty entry gives "wo/gm/table//".
			    	    		String[] topic = {"wo/gm/table/" + table + "/"};
			    	    		
			    	    		// subscribe to this table's topic
			    	    		MQTTTopicFactory.getInstance(MainActivity.this).appendTopic(topic);
					       }
				   })
    			   .setCancelable(false);
    		
    		AlertDialog dialog = builder.create();
    		dialog.show();
		
		} else {
			// static tables
			SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
			// Static mode reads the table number under a key taken from a string resource, falling
			// back to another string resource.
			table = defPref.getString(getString(R.string.pref_tableNo), getString(R.string.def_tableNo));
		}
		
		// lock screen related code
		final RelativeLayout lockScreen = (RelativeLayout) findViewById(R.id.lock_screen);
		ImageView unlockSlider = (ImageView) findViewById(R.id.unlock_slider);
		
		// canDismiss always returns true, so any completed swipe of the slider unlocks the screen.
		unlockSlider.setOnTouchListener(new SwipeDismissTouchListener(unlockSlider, null, new SwipeDismissTouchListener.DismissCallbacks() {
	    	@Override
	    	public boolean canDismiss(Object token) {
	    		return true;
	    	}
	    	
	    	@Override
	    	public void onDismiss(View view, Object token) {
	    		lockScreen.setVisibility(View.GONE);
	    		// The timer was stopped in lockScreen, so it has to be restarted here for the next
	    		// idle timeout to fire.
	    		IdleTimer.getInstance().startIdleTimer();
	    	}
	    }));
		//end lock screen
						
	}
	
	// register MQTT callback handler then start listening for message
	@Override
	protected void onResume() {
		super.onResume();		
		// The system bars are hidden while the screen is in front; onPause shows them again.
		Utils.setCombinedBarVisibility(false);
		
		
		// A new AboutInfo is created on every resume and released in onPause, so one is alive only
		// while the activity is resumed.
		mAboutInfo = new AboutInfo(this);
		
		MQTTUIMessenger.getInstance(this).doBindService();
		
		// Stopping before starting restarts the MQTT service on every resume rather than leaving
		// an earlier instance running.
		stopService(intent);
		startService(intent);
		
		// Both links to the idle timer are made here and undone in onPause. The first sends
		// timeouts to this activity, and the second sends user interaction to the timer.
		IdleTimer.getInstance(this).setIdleTimerCallbackListener(this);
		activeActivityUserInteractionCallbackListener = IdleTimer.getInstance(this);


		// Check for updates:
		UIManager.checkApplicationUpdate(this);
	}
	
	// unregister MQTT callback to stop listening from message
	@Override
	protected void onPause() {
		super.onPause();
		Utils.setCombinedBarVisibility(true);
		MQTTUIMessenger.getInstance(this).doUnbindService();
			
		// The service is stopped on every pause, so it is started only while this screen is
		// resumed.
		stopService(intent);
			
		if(mAboutInfo!=null){
			mAboutInfo.unregisterReceiver();
			mAboutInfo = null;
		}
		// Clearing the callback and stopping the timer keeps a timeout from locking the screen
		// while another activity is in front.
		IdleTimer.getInstance(this).setIdleTimerCallbackListener(null);
		IdleTimer.getInstance(this).stopIdleTimer();
		activeActivityUserInteractionCallbackListener = null;
	}


	//Template of Alert Message Box
	//With a positive and a negative button

	public void openCallServiceDialog(final String action, String msg) {
		// The tick sends the request and locks the screen; the cross button has no listener and
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle(getString(R.string.dialog_title)).setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_tick), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { //if the positive button is clicked or ok button
                    		addDiceMessage(action);			                    
                            
                            lockScreen();
                        }
                    }).setNegativeButton(getString(R.string.dialog_cross), null);
		 
        curDialog = builder.create();
        curDialog.show();
        
        // Added after show() but still in time, because it only runs when the dialog is dismissed
        // later.
        curDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				curDialog = null;
			}
		});
    }
	
	//Part where the message is handed to the MQTT messenger
	
	public void addDiceMessage(String action){
		
		// The message looks like
		// {"action":"tea","id":"k123456789","tableno":"12","time":"14:05:09"}; the id and time are
		// made fresh for each request.
		String uniqueId = getUniqueId();
		String timeNow = getTime();
		
		try {
			JSONObject message = new JSONObject();
			message.put("action", action);
			message.put("id", uniqueId);
			message.put("tableno", table);
			message.put("time", timeNow);

			MQTTUIMessenger.getInstance().addDiceMessage(message);
			
			// demo alert
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage(R.string.call_service_message)
	       		   .setNeutralButton(R.string.dialog_tick, null);
	        curDialog = builder.create();
	        curDialog.show();
	        
	        curDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					curDialog = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as addDiceMessage but with the fixed action "addMessage" and an extra "msg" field
	 * carrying free text.
	 */
	public void sendDiceMessage(String msg){
		
		String uniqueId = getUniqueId();
		String timeNow = getTime();

		try {
			JSONObject message = new JSONObject();
			message.put("action", "addMessage");
			message.put("id", uniqueId);
			message.put("msg", msg);
			message.put("tableno", table);
			message.put("time", timeNow);

			MQTTUIMessenger.getInstance().addDiceMessage(message);
			// demo alert
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage(R.string.call_service_message)
	       		   .setNeutralButton(R.string.dialog_tick, null);
	        curDialog = builder.create();
	        curDialog.show();
	        
	        curDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					curDialog = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Part where the unique id is created for each message
	public String getUniqueId(){
		// The id is one random lowercase letter followed by the current millisecond count, e.g.
		// "q" + 123456789 gives "q123456789"; two ids made in the same millisecond still differ
		// unless the same letter is drawn.
		String characters = "abcdefghijklmnopqrstuvwxyz";
		int n = characters.length() ;
		Random r = new Random();
		String randChar = ""+characters.charAt(r.nextInt(n));
		String uniqueId = randChar+Calendar.getInstance().getTimeInMillis();
		return uniqueId;
	}
	
	//Part for the time when the message is sent
	public String getTime(){
		// 24-hour clock time only, with no date, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Calendar now = Calendar.getInstance();
		String timeNow = sdf.format(now.getTime());
		return timeNow;
	}
	
	public void mqttIconOn() {
		TextView mqtt_status = (TextView) findViewById(R.id.mqtt_status);
		// Yellow shows the MQTT status box as on; mqttIconOff sets it back to black.
		mqtt_status.setBackgroundColor(Color.YELLOW);
	}
	
	public void mqttIconOff() {
		TextView mqtt_status = (TextView) findViewById(R.id.mqtt_status);
		mqtt_status.setBackgroundColor(Color.BLACK);
	}
	

    // callback handling for idle timer timesup
    @Override
    public void idleTimeoutOccurred() {
    	// The open dialog is closed first so a pending confirmation cannot still be ticked over
    	// the lock screen.
    	if (curDialog != null) {
			curDialog.dismiss();
		}
        lockScreen();
    }


    // lock screen handling 
    public void lockScreen() {
    	// The timer stays stopped while locked; the unlock swipe starts it again.
    	IdleTimer.getInstance(this).stopIdleTimer();
    	findViewById(R.id.lock_screen).setVisibility(View.VISIBLE);
    }

	@Override
    public void onUserInteraction() {
		// Called for every touch, key or trackball event on this activity; the idle timer is told
		// only while the listener is set.
		super.onUserInteraction();
		
		if (activeActivityUserInteractionCallbackListener != null) {
			activeActivityUserInteractionCallbackListener.activeActivityUserInteractionOccurred();
		}
	}

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	// Position 0 opens the password-protected settings and finishes this screen. Position
        	// 1 restarts this activity by finishing it and relaunching its own intent.
        	if (position == 0) {
        		Intent intent = new Intent(MainActivity.this, PasswordActivity.class);
			    startActivity(intent);
			    finish();
			    
			} else if (position == 1) {
				finish();
				startActivity(getIntent());        			
        	}
        }
    }
}
