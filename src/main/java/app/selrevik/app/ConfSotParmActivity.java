/*
 * Drives one reusable screen whose mode comes from the global Parm.activity: conf_sot, set_time,
 * sync or lcp. A Handler reposts mRunnable every 200 ms. Each tick moves v_task_state one step,
 * sets the shared Modbus states and copies register values between the Modbus map and
 * Parm.mbValue. UpdateScreen turns mbValue entries into parallel lists and row views, and the row
 * editors write into listEditTextInt, which the write state copies back by index. Buttons and
 * confirm dialogs either set v_task_state directly or raise Parm.user_request_cmd for the Waiting
 * state to pick up. onCreateSub builds the layout and starts the loop, and onDestroy restores the
 * previous mode.
 */
package app.selrevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.selrevik.R;
import app.selrevik.library.DeviceList;
import app.selrevik.library.Filesync;
import app.selrevik.library.Modbus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

//CLASS SOT PARM ACTIVITY
public class ConfSotParmActivity extends Activity {

	// CONSTANTS
	private static final String TAG = "TASK SOTPARM";
	/**
	 * Codes for v_task_state, grouped in hundreds by job: read 1xx, write 2xx, clock 3xx, sync
	 * 4xx, buttons 6xx, live 7xx and update 8xx. Dormant and Waiting sit outside these groups. The
	 * switch in mRunnable only needs the codes to be distinct.
	 */
	private static final int c_Task_State_Dormant 			= 0 ;

	private static final int c_Task_State_Read 				= 101;
	private static final int c_Task_State_Read0 				= 102;
	private static final int c_Task_State_Read_end 				= 105;

	private static final int c_Task_State_Write 				= 201;
	private static final int c_Task_State_Write_end 			= 202;
	
	public static final int c_Task_State_Read_Clock				= 301;
	public static final int c_Task_State_Read_Clock_end			= 302;
	
	public static final int c_Task_State_Syncronize				= 401;
	public static final int c_Task_State_Syncronize1				= 402;
	public static final int c_Task_State_Syncronize2				= 403;
	public static final int c_Task_State_Syncronize_end			= 404;
	
	private static final int c_Task_State_btn1    				= 601;
	private static final int c_Task_State_btn2    				= 602;
	private static final int c_Task_State_btn3    				= 603;
	private static final int c_Task_State_btn4    				= 604;
	private static final int c_Task_State_btn5    				= 605;
	private static final int c_Task_State_btn6    				= 606;
	private static final int c_Task_State_btn7    				= 607;
	private static final int c_Task_State_btn8    				= 608;
	private static final int c_Task_State_btn9    				= 609;
	private static final int c_Task_State_btn10    				= 610;
	private static final int c_Task_State_btn11    				= 611;
	private static final int c_Task_State_btn12    				= 612;
	private static final int c_Task_State_btn_end 				= 613;
	
	private static final int c_Task_State_Update_end 			= 801;
	
	private static final int c_Task_State_Live 				= 701;
	private static final int c_Task_State_Live_end 				= 705;
	
	/**
	 * Waiting is the hub state. User requests are taken from here, and in lcp and sync modes each
	 * idle pass goes on to Live, so the live refresh runs as a Waiting, Live, Waiting cycle.
	 */
	private static final int c_Task_State_Waiting 				= 4 ;

	
	// TASK STATE MACHINE VARIABLES
	private int v_task_state 			= c_Task_State_Dormant; 
	/**
	 * Shared by ReadingScreen, WritingScreen and SendingScreen. Each show replaces this reference,
	 * so only the most recently shown dialog can be dismissed through it.
	 */
	ProgressDialog progressDialog;

	// HANDLER AND RUNNABLE VARIABLES
	Handler mHandler;
	
	Menu menu;
	
	/**
	 * Backs the ListView adapter built in create_listview. The loaded-files button clears and
	 * refills it, and the end of a sync appends to it.
	 */
	public final ArrayList<String> list_data1 = new ArrayList<String>();
	
	//create a runnable
	private boolean v_kill_process = false;
	/**
	 * Counts loop ticks while the connection is up. It is incremented once per connected tick.
	 */
	private int v_counter = 0;
	/**
	 * Tick counter for Read0. Read resets it to 0, so the progress dialog is checked only on the
	 * sixth tick, about 1.2 s later at 200 ms per tick.
	 */
	private int v_procesdialog_counter = 0;
	/**
	 * One tick of the loop. It runs on the thread whose Handler posts it (the UI thread here), so
	 * it can touch views directly. It reposts itself every 200 ms until v_kill_process is set.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			// While Bluetooth is not ready, the state machine does not advance and only the status
			// line is updated. Any state in progress resumes when the link is back.
			if(Modbus.v_bluetooth_ready == 1){
									switch (v_task_state){
					// lcp and sync leave Dormant for Waiting on the first tick. conf_sot and
					// set_time stay Dormant until a button sets a state directly.
					case c_Task_State_Dormant:
						if(Parm.activity == Parm.c_activity_lcp){
							v_task_state = c_Task_State_Waiting;
						}
						if(Parm.activity == Parm.c_activity_sync){
							v_task_state = c_Task_State_Waiting;
						}

						break;
						
					//WAITING FOR USER INPUTS HANDLED HERE.
					case c_Task_State_Waiting:
						Log.e(TAG, "LIVE .. Wait .. User Req = " + Parm.user_request_cmd);
						// A request of 0 means nothing is pending. In lcp and sync modes the loop
						// then goes to Live. In the other modes it stays in Waiting.
						if(Parm.user_request_cmd == 0 ){
							if(Parm.activity == Parm.c_activity_lcp){
								v_task_state = c_Task_State_Live; 
							}
							if(Parm.activity == Parm.c_activity_sync){
								v_task_state = c_Task_State_Live; 
							}
						
						} else if(Parm.user_request_cmd == 1){
							android.util.Log.e(TAG, "btn1 Handled.." );
							Filesync.v_debug_status = "btn1 Handled.." ;
							v_task_state = c_Task_State_btn1; 
							// Resetting the request here consumes it, so one press leads to
							// exactly one pass into a button state.
							Parm.user_request_cmd = 0;
						} else if(Parm.user_request_cmd == 2){
							Filesync.v_debug_status = "btn2 Handled.." ;
							v_task_state = c_Task_State_btn2; 
							Parm.user_request_cmd = 0; 
						} else if(Parm.user_request_cmd == 3){
							Filesync.v_debug_status = "btn3 Handled.." ;
							v_task_state = c_Task_State_btn3; 
							Parm.user_request_cmd = 0;
						} else if(Parm.user_request_cmd == 4){
							Filesync.v_debug_status = "btn4 Handled.." ;
							v_task_state = c_Task_State_btn4; 
							Parm.user_request_cmd = 0;
						} else if(Parm.user_request_cmd == 5){
							Filesync.v_debug_status = "btn5 Handled.." ;
							v_task_state = c_Task_State_btn5;
							Parm.user_request_cmd = 0; 
						}else if(Parm.user_request_cmd == 6){
							Filesync.v_debug_status = "btn6 Handled.." ;
							v_task_state = c_Task_State_btn6; 
							Parm.user_request_cmd = 0; 
						}else if(Parm.user_request_cmd == 7){
							Filesync.v_debug_status = "btn7 Handled.." ;
							v_task_state = c_Task_State_btn7; 
							Parm.user_request_cmd = 0; 
						}
						// Runs on every Waiting tick and dismisses any progress dialog still
						// showing, such as one left from a read or the clock load.
						ReadingScreen(0);
						break;					
						
					// Starts a read by setting the shared Modbus states: the main state to Main1's
					// waiting value and the sdcard state to the job for this mode. Read_end later
					// waits for the main state to be back at waiting.
					case c_Task_State_Read:
						v_procesdialog_counter = 0;
						if (Parm.activity == Parm.c_activity_conf_sot) {

							Filesync.v_debug_status = "SOT Config - Send Read SOT TEST Parameters";
							Log.e(TAG, Filesync.v_debug_status);
							// SOT - 1 Start Read
							Modbus.v_modbus_task_state = Main1.c_Task_State_Waiting;
							Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_SOT_Test;
							ReadingScreen(1);
							v_task_state = c_Task_State_Read0;	
						} else if (Parm.activity == Parm.c_activity_set_time) {
							Modbus.v_modbus_task_state = Main1.c_Task_State_Waiting;
							Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_Device_time;
							// The year key is reset to 0 here. Read_end overwrites it from the
							// Modbus map and stays in Read_end until that read year is above 0.
							Parm.mbValue.put(40907, 0);//Write the year to a map
							ReadingScreen(1);
							v_task_state = c_Task_State_Read0;	
						} else {
							v_task_state = c_Task_State_Read0;	

						}
						break;
					// Gives the read a head start of six ticks before Read_end begins polling. If
					// the dialog is no longer showing, for example because it was cancelled, the
					// state stays Read0 and the count starts again.
					case c_Task_State_Read0:
						if (v_procesdialog_counter > 4){
							if (progressDialog != null && progressDialog.isShowing()) {
								if(Parm.activity == Parm.c_activity_conf_sot){
									//SOT - 6 Start Read0
									android.util.Log.e(TAG, "SOT - 6 Start Read0" );
									v_task_state = c_Task_State_Read_end;
								}else if(Parm.activity == Parm.c_activity_set_time){
									v_task_state = c_Task_State_Read_end;
								}else{
									v_task_state = c_Task_State_Read_end;
								}
							}
							// The count restarts whether or not the state moved on. A later stay
							// in Read0 therefore waits another six ticks.
							v_procesdialog_counter = 0;
						}else{
							v_procesdialog_counter = v_procesdialog_counter + 1;
						}
						break;
					// Only acts once the shared Modbus state is back at Main1's waiting value. It
					// then copies the freshly read registers from the Modbus map into mbValue
					// before the rows are rebuilt from mbValue.
					case c_Task_State_Read_end:
						if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
							
							if (Parm.activity == Parm.c_activity_conf_sot) {
								
								//REFRESHING DATA TO THE MAP
								Parm.mbValue.put(43611, Modbus.Driver_Modbus_Map_Read_uint16(43611));
								Parm.mbValue.put(43612, Modbus.Driver_Modbus_Map_Read_uint16(43612));
								Parm.mbValue.put(43614, Modbus.Driver_Modbus_Map_Read_uint16(43614));
								Parm.mbValue.put(43615, Modbus.Driver_Modbus_Map_Read_uint16(43615));
								Parm.mbValue.put(43616, Modbus.Driver_Modbus_Map_Read_uint16(43616));
								Filesync.v_debug_status = "SOT Config - Data Read finished";
								Log.e(TAG, Filesync.v_debug_status);
								// onCreateSub disables btn2 in this mode. It becomes usable only
								// here, after a read has filled the rows that the write state
								// copies from.
								Button btn2 = (Button) findViewById(R.id.btn2);
								btn2.setVisibility(View.VISIBLE);
								btn2.setEnabled(true);
								Filesync.v_debug_status = "Updating screen in activity 1";
								ReadingScreen(0);
								UpdateScreen();
								//SOT - 8 Start ReadEnd
								android.util.Log.e(TAG, "SOT - 8 Start ReadEnd" );
							
								v_task_state = c_Task_State_Update_end;
								
							}else if (Parm.activity == Parm.c_activity_set_time) {
								//REFRESHING DATA TO THE MAP
								Parm.mbValue.put(40901, Modbus.Driver_Modbus_Map_Read_uint16(40901));
								Parm.mbValue.put(40902, Modbus.Driver_Modbus_Map_Read_uint16(40902));
								Parm.mbValue.put(40903, Modbus.Driver_Modbus_Map_Read_uint16(40903));
								Parm.mbValue.put(40905, Modbus.Driver_Modbus_Map_Read_uint16(40905));
								Parm.mbValue.put(40906, Modbus.Driver_Modbus_Map_Read_uint16(40906));
								Parm.mbValue.put(40907, Modbus.Driver_Modbus_Map_Read_uint16(40907));
								android.util.Log.e(TAG, "Queue : Time Data to Hash map .. Year = " + Modbus.Driver_Modbus_Map_Read_uint16(40907));
								
								// A year of 0 means no valid clock data yet. The state then stays
								// in Read_end and repeats the copy on every tick, with the reading
								// dialog still up.
								if(Parm.mbValue.get(40907) > 0)
								{
									
									ReadingScreen(0);
									UpdateScreen();
									Button btn2 = (Button) findViewById(R.id.btn2);
									btn2.setEnabled(true);
									Button btn3 = (Button) findViewById(R.id.btn3);
									btn3.setEnabled(true);
									v_task_state = c_Task_State_Waiting;									
								}
								
							}
						}
						break;
					// Copies the edited row values into mbValue by list index. The index order
					// must match the SetTextViewLine calls in UpdateScreen: for conf_sot, index 0
					// is 43611 through index 4 is 43616.
					case c_Task_State_Write:
						WritingScreen(1);
						if(Parm.activity == Parm.c_activity_conf_sot){
							Parm.mbValue.put(43611, listEditTextInt.get(0));
							Parm.mbValue.put(43612, listEditTextInt.get(1));
							Parm.mbValue.put(43614, listEditTextInt.get(2));
							Parm.mbValue.put(43615, listEditTextInt.get(3));
							Parm.mbValue.put(43616, listEditTextInt.get(4));

							Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Write_SOT_Test;
						}else if(Parm.activity == Parm.c_activity_set_time){
							// Index 0 to 5 follow UpdateScreen's set_time order: year, month, day,
							// hour, minute, second.
							Parm.mbValue.put(40907, listEditTextInt.get(0)); //Year
							Parm.mbValue.put(40906, listEditTextInt.get(1));
							Parm.mbValue.put(40905, listEditTextInt.get(2));        
							Parm.mbValue.put(40903, listEditTextInt.get(3)); 
							Parm.mbValue.put(40902, listEditTextInt.get(4));
							Parm.mbValue.put(40901, listEditTextInt.get(5));
							Modbus.Driver_Modbus_Map_Write(40901, Parm.mbValue.get(40901));
							Modbus.Driver_Modbus_Map_Write(40902, Parm.mbValue.get(40902));
							Modbus.Driver_Modbus_Map_Write(40903, Parm.mbValue.get(40903));
							Modbus.Driver_Modbus_Map_Write(40905, Parm.mbValue.get(40905));
							Modbus.Driver_Modbus_Map_Write(40906, Parm.mbValue.get(40906));
							Modbus.Driver_Modbus_Map_Write(40907, Parm.mbValue.get(40907));
							// A block of 7 starting at 40901 spans 40901 to 40907. It therefore
							// also includes 40904, which is not set here, with whatever the Modbus
							// map holds for it.
							Modbus.Driver_Modbus_Write_Block1(1,40901,7);
							
						}
						v_task_state = c_Task_State_Write_end;
						break;
					// Waits for the shared Modbus state to return to waiting. In lcp mode it moves
					// 50006 from 1 to 2. Other modes drop the dialog and redraw the rows from
					// mbValue, which now holds the values just written.
					case c_Task_State_Write_end:
						if(Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting){
							android.util.Log.e(TAG, "UpdateScreenEnd" );
							if(Parm.activity == Parm.c_activity_lcp){
								if(Parm.mbValue.get(50006)==1){
									Parm.mbValue.put(50006, 2);
								}
							}else{
								WritingScreen(0);
								UpdateScreen();
							}
							v_task_state = c_Task_State_Waiting;
						}
						break;
					// Fills the time keys from the phone clock rather than the device. They are
					// sent only when btn2 later enters the Write state.
					case c_Task_State_Read_Clock:
						ReadingScreen(1);
						int v_i = 0;
						// All six fields are formatted from this single Calendar, so they describe
						// one instant and a minute cannot roll over between them. For a time of
						// 9:05:07, HH, mm and ss give "09", "05" and "07", stored as 9, 5 and 7.
						Calendar cal = Calendar.getInstance();

            			SimpleDateFormat  year_date = new SimpleDateFormat("yyyy");
            			v_i = Integer.parseInt(year_date.format(cal.getTime()));
            			Parm.mbValue.put(40907, v_i);//Write the year to a map

						// Month
            			SimpleDateFormat month_date = new SimpleDateFormat("M");
            			v_i = Integer.parseInt(month_date.format(cal.getTime()));
            			Parm.mbValue.put(40906, v_i);//Write the month to a map

            			SimpleDateFormat day_date = new SimpleDateFormat("dd");
            			v_i = Integer.parseInt(day_date.format(cal.getTime()));
            			Parm.mbValue.put(40905, v_i);//Write the day to a map

            			SimpleDateFormat hour_date = new SimpleDateFormat("HH");
            			v_i = Integer.parseInt(hour_date.format(cal.getTime()));
            			Parm.mbValue.put(40903, v_i);//Write the hour to a map

            			SimpleDateFormat minute_date = new SimpleDateFormat("mm");
            			v_i = Integer.parseInt(minute_date.format(cal.getTime()));
            			Parm.mbValue.put(40902, v_i);//Write the minute to a map

            			SimpleDateFormat second_date = new SimpleDateFormat("ss");
            			v_i = Integer.parseInt(second_date.format(cal.getTime()));
            			Parm.mbValue.put(40901, v_i);//Write the second to a map

						v_task_state = c_Task_State_Read_Clock_end;
						break;
					// Redraws the rows with the phone time and enables btn3 again, once the shared
					// Modbus state is at waiting.
					case c_Task_State_Read_Clock_end:
						if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
							ReadingScreen(0);
							UpdateScreen();
							Button btn3 = (Button) findViewById(R.id.btn3);
							btn3.setEnabled(true);
							v_task_state = c_Task_State_Waiting;		
						}
						break;
					// Puts both shared Modbus states at Main1's init value and seeds 50001 to
					// 50004 with 5, 0, 0, 0. Syncronize1 then waits for the main state to come
					// back to waiting.
					case c_Task_State_Syncronize:
						Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Init;
						Modbus.v_modbus_task_state = Main1.c_Task_State_Init;

						Parm.mbValue.put(50001, 5);
						Parm.mbValue.put(50002, 0);
						Parm.mbValue.put(50003, 0);
						Parm.mbValue.put(50004, 0);
						v_task_state = c_Task_State_Syncronize1;		
						break;
					// Until the Modbus state is back at waiting, the Parm counters are copied into
					// mbValue each tick, so the rows rebuilt by the live refresh show the
					// progress.
					case c_Task_State_Syncronize1:
						if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
							v_task_state = c_Task_State_Syncronize2;		
							android.util.Log.e(TAG, "Syncronize end1.. " );
						}else{
							Parm.mbValue.put(50001, 5);
							Parm.mbValue.put(50002, Parm.v_50002_files_syncronized);
							Parm.mbValue.put(50003, Parm.v_50003_files_with_errors);
							Parm.mbValue.put(50004, Parm.v_50004_new_files);
							android.util.Log.e(TAG, "Syncronize1 .. " + Parm.v_50002_files_syncronized);
						}
						
						break;
					// Waits for Main1.is_read_data_finished to be 1. Meanwhile 50001 shows 4 and
					// 50002 shows the synced-file count.
					case c_Task_State_Syncronize2:
						if (Main1.is_read_data_finished == 1) {
							android.util.Log.e(TAG, "Syncronize end2.. " );
							// Appends to list_data1 without clearing it. Entries from earlier
							// syncs stay in the list until the loaded-files button refills it.
							for(int i =0; i<Main1.list.size();i++){
								list_data1.add(Main1.list.get(i));
							}
							v_task_state = c_Task_State_Waiting;		
						}else{
							Parm.mbValue.put(50001, 4);
							Parm.mbValue.put(50002, Parm.v_50002_files_syncronized);
						android.util.Log.e(TAG, "Syncronize2 .. " + Parm.v_50002_files_syncronized);
						}
						
						break;
					// In conf_sot mode this leads into Read. In lcp mode it marks 50006 as 2 after
					// the confirm dialog has set it to 1, then waits in btn_end.
					case c_Task_State_btn1:
								if(Parm.activity == Parm.c_activity_conf_sot)
								{
									
									Filesync.v_debug_status = "SOT Config - READ Pressed";
									Log.e(TAG, Filesync.v_debug_status);
									v_task_state = c_Task_State_Read;
								}else if(Parm.activity == Parm.c_activity_lcp){
									Filesync.v_debug_status = "PST Write Send";
									Parm.mbValue.put(50006, 2);
									v_task_state = c_Task_State_btn_end;
								}
						
						Log.i(TAG, "Button: btn1 Pressed");
						break;
						
					// In the shown code, user_request_cmd 2 is set only by the lcp confirm dialog.
					// In conf_sot mode the btn2 click sets Write directly instead.
					case c_Task_State_btn2:
						
						if(Parm.activity == Parm.c_activity_conf_sot)
						{
								
								Filesync.v_debug_status = "SOT Config - WRITE Pressed";
								Log.e(TAG, Filesync.v_debug_status);
								v_task_state = c_Task_State_Write;


						}
						if(Parm.activity == Parm.c_activity_lcp)
						{
								
								Filesync.v_debug_status = "FST Write Send";
								Parm.mbValue.put(50006, 2);
								v_task_state = c_Task_State_btn_end;
						}
						break;
					// btn3, btn4, btn6 and btn7 share one pattern. In lcp mode they mark 50006 as
					// 2, then every mode moves to btn_end.
					case c_Task_State_btn3:
						if(Parm.activity == Parm.c_activity_lcp){
							Filesync.v_debug_status = "SOT Write Send";
							Parm.mbValue.put(50006, 2);
						}
						v_task_state = c_Task_State_btn_end;
						break;
					case c_Task_State_btn4:
						if(Parm.activity == Parm.c_activity_lcp){
							Filesync.v_debug_status = "ABORT Write Send";
							Parm.mbValue.put(50006, 2);
						}
						v_task_state = c_Task_State_btn_end;
						break;
					case c_Task_State_btn6:
						if(Parm.activity == Parm.c_activity_lcp){
							Filesync.v_debug_status = "OPEN Write Send";
							Parm.mbValue.put(50006, 2);
						}
						v_task_state = c_Task_State_btn_end;
						break;
					case c_Task_State_btn7:
						if(Parm.activity == Parm.c_activity_lcp){
							Filesync.v_debug_status = "CLOSE Write Send";
							Parm.mbValue.put(50006, 2);
						}
						v_task_state = c_Task_State_btn_end;
						break;
					// Returns to Waiting only once the shared Modbus state is at waiting, so a new
					// request is not taken while the last write is running.
					case c_Task_State_btn_end:
						if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
							v_task_state = c_Task_State_Waiting;		
						}
						break;
					// Acts only while the shared Modbus state is at waiting. Otherwise the state
					// stays Live and tries again on the next tick.
					case c_Task_State_Live:
						Log.e(TAG, "LIVE .. Live state 1");
						if(Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting){
							if(Parm.activity == Parm.c_activity_lcp){
								Parm.mbValue.put(43102, Modbus.Driver_Modbus_Map_Read_uint16(43102));
								Parm.mbValue.put(43103, Modbus.Driver_Modbus_Map_Read_uint16(43103));
								Parm.mbValue.put(43104, Modbus.Driver_Modbus_Map_Read_uint16(43104));
								Parm.mbValue.put(40300, Modbus.Driver_Modbus_Map_Read_uint16(40300));

								// These reads are requested after the copy above, so mbValue holds
								// the results of the previous cycle. A count of 3 from 43102
								// covers 43102, 43103 and 43104.
								Modbus.Driver_Modbus_Read1(1,43102,3);
								Modbus.Driver_Modbus_Read1(1,40300,1);
								
								
								v_task_state = c_Task_State_Waiting;		
								android.util.Log.e(TAG, "LIVE .. Read PST FST SOT" );
							}else if(Parm.activity == Parm.c_activity_sync){
								// Publishes the sync counters kept in Parm into the mbValue keys
								// that UpdateScreen shows for sync mode.
								Parm.mbValue.put(50001, Parm.v_50001_sync_status);
								Parm.mbValue.get(50001);
								android.util.Log.e(TAG, "50001 = " + Parm.v_50001_sync_status);
								
								Parm.mbValue.put(50002, Parm.v_50002_files_syncronized);
								Parm.mbValue.get(50002);
								
								Parm.mbValue.put(50003, Parm.v_50003_files_with_errors);
								Parm.mbValue.get(50003);
								
								Parm.mbValue.put(50004, Parm.v_50004_new_files);
								Parm.mbValue.get(50004);
								
								v_task_state = c_Task_State_Live_end;		
							}else{
								v_task_state = c_Task_State_Waiting;		
							}

						}
					    break;
					// Reached from Live in sync mode. It goes back to Waiting once the shared
					// Modbus state is at waiting.
					case c_Task_State_Live_end:
						Log.e(TAG, "LIVE .. Live state end");
						if(Parm.activity == Parm.c_activity_lcp){
							android.util.Log.e(TAG, "Queue .. Refreshing LIVE PST Data");
							Parm.mbValue.put(43102, Modbus.Driver_Modbus_Map_Read_uint16(43102));
							Parm.mbValue.put(43103, Modbus.Driver_Modbus_Map_Read_uint16(43103));
							Parm.mbValue.put(43104, Modbus.Driver_Modbus_Map_Read_uint16(43104));
							Parm.mbValue.put(40300, Modbus.Driver_Modbus_Map_Read_uint16(40300));

						}
						if(Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting){
							v_task_state = c_Task_State_Waiting;		
						}
					    break;
					// UpdateScreen sets the flag to 0 at its start and 1 at its end. Because it
					// ran to completion earlier in this same thread, this check passes on the
					// first tick.
					case c_Task_State_Update_end:
						Log.e(TAG, Filesync.v_debug_status);
						if(v_update_screen_status == 1){
							v_task_state = c_Task_State_Waiting;
						}
					    break;
					default:
						break;
					}
					
				//DEBUG AT APP
				if (Parm.show_log == 1){
					TextView LogBox = (TextView) findViewById(R.id.textStatusLog);
					LogBox.setBackgroundColor(Color.WHITE);
					if(Parm.activity == Parm.c_activity_sync)
					{
						LogBox.setText("" + Filesync.v_filesync_status + "\n" + Filesync.v_debug_status);
						LogBox.setBackgroundColor(Color.WHITE);
					}else{
						LogBox.setText("Log: Activity = " + Parm.activity + "\n" + "Debug : " 
								+ Filesync.v_debug_status);
						LogBox.setBackgroundColor(Color.WHITE);
					}
				}
				
				
				v_counter = v_counter + 1;
				
				
				// The asterisk follows the parity of Modbus.v_data_package_rxtx: a count of 6
				// shows "LIVE DATA ", 7 shows "LIVE DATA * ". The buttons reset the count to 0.
				TextView LiveBoxHeading = (TextView) findViewById(R.id.textLiveHeading);
				
				if(Parm.activity_live == 1){
					if(Parm.activity == Parm.c_activity_lcp ){
						
						if((Modbus.v_data_package_rxtx %2) == 0 ){
							LiveBoxHeading.setText("LIVE DATA ");
						}else{
							LiveBoxHeading.setText("LIVE DATA * ");
						}
						LiveBoxHeading.setTextColor(Color.WHITE);
						LiveBoxHeading.setBackgroundColor(Color.GRAY);
						LiveBoxHeading.setVisibility(View.VISIBLE);
						LiveBoxHeading.setTextSize(Parm.activity_textsize);
					}
					
					// While activity_live is 1, the rows in lcp and sync modes are rebuilt from
					// mbValue on every tick. Those screens therefore show map values, and any row
					// views they hold are replaced every 200 ms.
					if(Parm.activity == Parm.c_activity_lcp){
						UpdateScreen();
					}
					if(Parm.activity == Parm.c_activity_sync){
						UpdateScreen();
					}
					
					if(Parm.activity == Parm.c_activity_sync ){
						
						if((Modbus.v_data_package_rxtx %2) == 0 ){
							LiveBoxHeading.setText("LIVE DATA  ");
						}else{
							LiveBoxHeading.setText("LIVE DATA *");
						}
						LiveBoxHeading.setTextColor(Color.WHITE);
						LiveBoxHeading.setBackgroundColor(Color.GRAY);
						LiveBoxHeading.setVisibility(View.VISIBLE);
						LiveBoxHeading.setTextSize(Parm.activity_textsize);
					}

				}
				
				// Identification fields from Filesync are shown on each connected tick.
				TextView textStatusBox = (TextView) findViewById(R.id.textStatus1);
				textStatusBox.setText("Status: Connected to " + Filesync.v_idendification_longtag + 
						"\n" + "Model: " +  Filesync.v_idendification_model   + " Sw: " +  Filesync.v_idendification_sw    );
				textStatusBox.setBackgroundColor(Color.WHITE);
				
			}else{
				// Shown on every tick while Bluetooth is not ready. No state work is done in this
				// case.
				TextView textStatusBox = (TextView) findViewById(R.id.textStatus1);
				textStatusBox.setText("Status: Not connected");
				textStatusBox.setBackgroundColor(Color.WHITE);
			}
			
			// v_kill_process is set only in onDestroy when the activity is finishing. In that case
			// the loop dismisses the dialog and does not repost.
			if(v_kill_process == false){
				mHandler.postDelayed(mRunnable,200); //Millisecond delay
			}else{
				ReadingScreen(0);
				mHandler.removeCallbacks(mRunnable);
			}
			
		}
	};
	
	
	/**
	 * Ten parallel lists. Index i in each one describes the same row, in the order UpdateScreen
	 * calls SetTextViewLine. listEditTextInt holds the row's current raw integer, which editors
	 * update and the Write state reads.
	 */
	ArrayList<String> listTextViewStr = new ArrayList<String>();
	ArrayList<String> listEditTextStr = new ArrayList<String>();
	ArrayList<Integer> listEditTextInt = new ArrayList<Integer>();
	ArrayList<Integer> listEditTextMinInt = new ArrayList<Integer>();
	ArrayList<Integer> listEditTextMaxInt = new ArrayList<Integer>();
	ArrayList<String> listEditTextType = new ArrayList<String>();
	ArrayList<String> listEditTextRange = new ArrayList<String>();
	ArrayList<String> listEditTextUnit = new ArrayList<String>();
	ArrayList<String> listEditTextRW = new ArrayList<String>();
	ArrayList<Integer> listEditTextDivider = new ArrayList<Integer>();
	
	/**
	 * 0 while UpdateScreen runs and 1 after it finishes. Update_end polls it.
	 */
	private int v_update_screen_status = 0;


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored menu reference. The item visibility set below depends on the mode at the time the
		// menu is created.
		this.menu=menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_connection, menu);
		// The connect item is hidden on this screen. The time item shows only in lcp mode, where
		// it switches this same instance to set_time.
		menu.findItem(R.id.menu_device_connect).setVisible(false);
		if(Parm.activity == Parm.c_activity_lcp){
			menu.findItem(R.id.menu_conf_time).setVisible(true);
		}else{
			menu.findItem(R.id.menu_conf_time).setVisible(false);
		}
		menu.findItem(R.id.menu_app_permissions).setVisible(true);
		return true;
	}
	
	// FUNCTION TOAST
		public void toast(int millisec, String msg) {       
        // One-element arrays let the anonymous Runnable read values assigned later in the loop,
        // since captured locals must be effectively final.
        final Handler[] handler = {null};
        final Toast[] toasts = new Toast[1];
    	   // For millisec 10000 the loop runs for i = 0, 2000, 4000, 6000 and 8000. It creates and
    	   // shows five toasts in one pass. The single Handler made on the first pass cancels
    	   // toasts[0] after millisec, and by then toasts[0] holds the last toast.
    	   for(int i=0; i<millisec; i+=2000) {
    	        toasts[0] = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    	        toasts[0].show();
    	        if(handler[0] == null){
    	            handler[0] = new Handler();
    	            handler[0].postDelayed(new Runnable() {
    	                @Override
    	                public void run() {
    	                    toasts[0].cancel();
    	                }
    	            }, millisec);
    	        }
    	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Opens DeviceList for a result under Main1.REQUEST_CONNECT_DEVICE.
		if (id == R.id.menu_device_connect){
			Intent intent = new Intent(getApplicationContext(), DeviceList.class);
			startActivityForResult(intent, Main1.REQUEST_CONNECT_DEVICE);
		}
		if (id == R.id.menu_device_about) {
			// Full device details are shown only when connected and a model string is known.
			// Otherwise a short app-only toast is shown.
			if(Modbus.v_bluetooth_ready == 1 && !Filesync.v_idendification_model.equals("")){
					toast(10000, "App Info\nSoftware version: " + 
							Parm.v_version_name +
							"\nAndroid version " + Parm.v_android_version + "\n\nDevice Info\n"+ 
							"Model : " +  
							Filesync.v_idendification_model + "\n"+
							"Software Id : "  +  Parm.device_software_id  + "\n"+ 
							"Sw: " +  Filesync.v_idendification_sw + "\n" +
							"Tag: " +  Filesync.v_idendification_longtag ) ;
			} else {
				Context context = getApplicationContext();
				CharSequence text = "App Info\nSoftware Version: " + 
						Parm.v_version_name +
						"\nAndroid version " + Parm.v_android_version + "\n\nNot connected with device";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		}
		
		
		
		// Switches this instance to set_time in place. The current mode goes into activity_old,
		// which onDestroy restores through set_activity when the screen finishes.
		if(id == R.id.menu_conf_time){
			switch(Parm.activity){
			case Parm.c_activity_conf_sot: 
			case Parm.c_activity_set_time: 
			case Parm.c_activity_lcp:
				// onCreateSub calls setContentView again, so every view and listener is recreated.
				// useHandler drops the pending tick before posting a new one.
				Parm.activity_old = Parm.activity;
				android.util.Log.e(TAG, "Activity changed at btn 10 = " + Parm.activity);
				Parm.set_activity(Parm.c_activity_set_time);
				onCreateSub();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void create_listview(){
		// A new adapter is built on list_data1 at each call. Later changes to the list appear only
		// after another call or a notify.
		final ListView listView = (ListView) findViewById(R.id.listview1);

		// Defining the Array Adapter for the ListView
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1, list_data1);

		// Clicking an item shows a toast with the item's position and text.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// ListView Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// ListView Clicked item index
				int itemPosition     = position;

				// ListView Clicked item value
				String  itemValue    = (String) listView.getItemAtPosition(position);
				// Show Alert 
				Toast.makeText(getApplicationContext(),
					      "Position :"+itemPosition+"  ListItem : " +itemValue , Toast.LENGTH_LONG)
				      .show();


			}

		});


	}
	
	private void useHandler(){
		// A new Handler is created on each call and posts the shared runnable once, after 1000 ms.
		// A copy still pending from an earlier call is removed, so only one loop runs.
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 1000);
	}
	
	  private void WritingScreen(int v_status){

		    // 1 shows a cancelable "Writing" dialog and stores it in progressDialog. Any other
		    // value dismisses progressDialog if it is showing.
		    if( v_status == 1 ) {
		        progressDialog = ProgressDialog.show(this, "", "Writing Data....", true);
		        progressDialog.setCancelable(true);
		    }else{
		        if (progressDialog != null && progressDialog.isShowing()) {
		            progressDialog.dismiss();
		        }
		    }


		  }
	  private void ReadingScreen(int v_status){
		  Log.e(TAG, "Activity... Reading" + v_status);
		    // Same contract as WritingScreen with a "Reading" message. It is called with 0 on
		    // every Waiting tick.
		    if( v_status == 1 ) {
		        progressDialog = ProgressDialog.show(this, "", "Reading Data....", true);
		        progressDialog.setCancelable(true);
		        progressDialog.setIndeterminate(false); 
		    }else{
		        if (progressDialog != null && progressDialog.isShowing()) {
		            progressDialog.dismiss();
		        }
		    }


		  }
	  
	  private void SendingScreen(int v_status){

		    // Same contract as WritingScreen with a "Sending" message.
		    if( v_status == 1 ) {
		        progressDialog = ProgressDialog.show(this, "", "Sending Data....", true);
		        progressDialog.setCancelable(true);
		    }else{
		        if (progressDialog != null && progressDialog.isShowing()) {
		            progressDialog.dismiss();
		        }
		    }


		  }

	  
	  // Returns the labels of a "value:label;" range string
	  private static ArrayList<String> f_str_from_range(String str){
		  
		  
		  // Works on "value:label;" pairs. For "0:Off;1:On;" the count of ':' is 2; the first pass
		  // takes "Off" and leaves "1:On;", and the second takes "On". An empty string gives an
		  // empty list. Each ':' needs a later ';', or substring throws
		  // StringIndexOutOfBoundsException.
		  ArrayList<String> v_str_array = new ArrayList<String>();
		  
		  int v_i1 = 0;
		  int v_i2 = 0;
		  String str2f = "";
		  
		  int lastIndex = 0;
		  int count = 0;
		  String find = ":";
		  
		  // Counts every ':' by stepping past each match, so the count sets how many pairs are
		  // parsed below.
		  while(lastIndex != -1){

		      lastIndex = str.indexOf(find,lastIndex);

		      if(lastIndex != -1){
		          count ++;
		          lastIndex += find.length();
		      }
		  }
		  
		  if (count > 0)
		  { 
			  
			  // Each pass drops everything up to and including the next ';'. Spaces are kept in
			  // the labels, unlike in f_int_from_range.
			  for (v_i2 = 0; v_i2< count;v_i2 ++)
			  {
				  v_i1 = str.indexOf(":");
				  str2f = str.substring(v_i1+1,str.length());
				  v_i1 = str2f.indexOf(";");
				  String v_label = str2f.substring(0,v_i1);
				  str = str2f.substring(v_i1+1,str2f.length());
				  v_str_array.add(v_label);
			  }
			  
		  }
		  
		  
		  return v_str_array;
	  }
	  
	  // Returns the values of a "value:label;" range string
	  private static ArrayList<Integer> f_int_from_range(String str){
		  
		  
		  // Mirrors f_str_from_range but returns the numbers before each ':'. "0:Off; 1:On;" gives
		  // [0, 1], in the same order as the labels, so a list index links value and label.
		  ArrayList<Integer> v_str_array = new ArrayList<Integer>();
		  
		  int v_i1 = 0;
		  int v_i2 = 0;
		  String str1f = "";
		  String str2f = "";
		  
		  int lastIndex = 0;
		  int count = 0;
		  String find = ":";
		  
		  // Removes every space first, so " 1" parses as 1. Labels also lose their spaces here,
		  // but only the values are returned.
		  str1f = str.replace(" ", "");
		  
		  while(lastIndex != -1){

		      lastIndex = str1f.indexOf(find,lastIndex);

		      if(lastIndex != -1){
		          count ++;
		          lastIndex += find.length();
		      }
		  }
		  if (count > 0)
		  { 
			  
			  for (v_i2 = 0; v_i2< count;v_i2 ++)
			  {
				  v_i1 = str1f.indexOf(":");
				  
				  str2f = str1f.substring(0,v_i1);
				  
				  // A value part that is not an integer throws NumberFormatException, and nothing
				  // in this method catches it.
				  int v_value = Integer.parseInt(str2f);
				  
				  str2f = str1f.substring(v_i1+1,str1f.length());
				  
				  v_i1 = str2f.indexOf(";");
				  String v_label = str2f.substring(0,v_i1);
				  
				  str1f = str2f.substring(v_i1+1,str2f.length());
				  
				  v_str_array.add(v_value);
			  }
			  
		  }
		  
		  
		  return v_str_array;
	  }
	  
	  /**
	   * Scales a display value to the stored integer: 12.34 with divider 100 gives 1234.0, which
	   * is rounded to 1234. Float arithmetic holds integers exactly only up to 16,777,216, so
	   * larger products can be off by a few units.
	   */
	  private int math_float_to_int(float v_value, int v_divider){
		  int v_return = 0;
		  float v_float = 0;
		  float v_div = v_divider;
		  v_float = v_value * v_div;
		  v_float = Math.round(v_float);
		  v_return = (int) v_float;
		  return v_return;
	  }
	  
	  /**
	   * Inverse of math_float_to_int: 1234 with divider 100 gives 12.34. It uses float division,
	   * so a divider of 0 yields infinity or NaN instead of an exception.
	   */
	  private static float math_int_to_float(int v_value, int v_divider){
		  float v_return = 0;
		  float v_float = 0;
		  float v_div = v_divider;
		  v_float = v_value;
		  v_return = v_float / v_div;
		  return v_return;
	  }
	
	  private void SetTextViewLine(int row, int cmd){
		  
		  // Appends one row's metadata, looked up by register key, to every parallel list. The
		  // position follows the order of calls; the row argument does not affect it.
		  listTextViewStr.add(Parm.mbName.get(cmd));
		  listEditTextStr.add(Parm.mbUnit.get(cmd));
		  listEditTextInt.add(Parm.mbValue.get(cmd));
		  // The min and max lists receive the current value, not limits. A key missing from
		  // mbValue puts null in the value, min and max lists alike.
		  listEditTextMinInt.add(Parm.mbValue.get(cmd));
		  listEditTextMaxInt.add(Parm.mbValue.get(cmd));
		  listEditTextType.add(Parm.mbFormat.get(cmd));
		  listEditTextRange.add(Parm.mbRange.get(cmd));
		  listEditTextUnit.add(Parm.mbUnit.get(cmd));
		  listEditTextRW.add(Parm.mbRW.get(cmd));
		  listEditTextDivider.add(Parm.mbDivider.get(cmd));
	  }
	  
	  /**
	   * Clears all ten lists together so their indexes stay aligned for the next fill.
	   */
	  private void ClearList(){
		    listTextViewStr.clear();
			listEditTextStr.clear();
			listEditTextUnit.clear();
			listEditTextInt.clear();
			listEditTextMinInt.clear();
			listEditTextMaxInt.clear();
			listEditTextType.clear();
			listEditTextRange.clear();
			listEditTextRW.clear();
			listEditTextDivider.clear();
	  }

	// FUNCTION UpdateScreen
	private void UpdateScreen() {
		// Rebuilds the whole row area from mbValue. It fills the parallel lists by mode, removes
		// the old views, then adds a label and one editor per row. Any edits not yet written are
		// replaced by map values.
		v_update_screen_status = 0;
		
		ClearList();
		
		//FILL DATA LIST
		if (Parm.activity == Parm.c_activity_conf_sot){
			// This order defines the list indexes that the Write state reads back for conf_sot.
			SetTextViewLine(0,43611);
			SetTextViewLine(1,43612);
			SetTextViewLine(2,43614);
			SetTextViewLine(3,43615);
			SetTextViewLine(4,43616);

		} 
		
		if (Parm.activity == Parm.c_activity_set_time){
			// Year comes first, so index 0 is the year; the Write state relies on this order.
			SetTextViewLine(0,40907);  //year
			SetTextViewLine(1,40906);  //month
			SetTextViewLine(2,40905);   //day
			SetTextViewLine(3,40903);   //hour
			SetTextViewLine(4,40902);   //minute
			SetTextViewLine(5,40901);   //second	
		} 
		
		if (Parm.activity == Parm.c_activity_sync){
			// All four rows pass 0 as row; they still land at indexes 0 to 3 because the lists are
			// appended in call order.
			SetTextViewLine(0,50001);   //Sync status
			SetTextViewLine(0,50002);   //Files synced
			SetTextViewLine(0,50003);   //Files with errors
			SetTextViewLine(0,50004);   //New files
		} 
		
		if (Parm.activity == Parm.c_activity_lcp){
			// lcp rows. They are refreshed every tick by the live loop.
			SetTextViewLine(1,50006);
			SetTextViewLine(2,43102);
			SetTextViewLine(3,43103);
			SetTextViewLine(4,43104);
			SetTextViewLine(5,40300);
		} 
		
		android.util.Log.e(TAG, "Activity Live 1 or 0 = " + Parm.activity_live);

		// The layout is cleared and refilled on each call. Views from an earlier call are
		// discarded along with their listeners.
		final LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout1);
		
	
		int v_rows = ll.getChildCount();
		
		android.util.Log.e(TAG, "Rows " + v_rows);
		if(v_rows > 0 ){
			ll.removeAllViews();
		}
	    
	    // Each listener below captures v_i, so it writes to its own row's slot in listEditTextInt.
	    for (int i = 0; i < listEditTextInt.size(); i++) {
	    	android.util.Log.e(TAG, "Rows Line " + i);
	    	final int v_i = i;
			TextView rowTextView = new TextView(this);
			
			String s_TextUnit = "";
			rowTextView.setText(listTextViewStr.get(v_i));
			// A non-empty unit is appended after a space. Only the numeric editor uses it, and its
			// text parser cuts at that space.
			if (listEditTextUnit.get(v_i) != null && listEditTextUnit.get(v_i).equals("") != true)
			{
				s_TextUnit = " " + listEditTextUnit.get(v_i);
			}
			rowTextView.setTextColor(Color.WHITE);
			rowTextView.setTextSize(Parm.activity_textsize);
			rowTextView.setBackgroundColor(Color.GRAY);
			
			// add the textview c row to linearLayout1
			ll.addView(rowTextView); 
			
			// An EditText is made for every row, but only the default branch adds it to the
			// layout. The visibility check only sets the debug text.
			EditText rowEditText = new EditText(this);
			if(rowEditText.getVisibility() == View.VISIBLE)
			{

				Filesync.v_debug_status = "Updating add views = " + v_i + " " + rowEditText;
			} else {
				Filesync.v_debug_status = "Invisible = " + v_i + " " + rowEditText;
			}
			
			// The format string chooses the editor: "DROPDOWN", "CHECK", or a numeric text field
			// for anything else. A null format throws NullPointerException in a string switch.
			switch (listEditTextType.get(v_i)) {
			
			case "DROPDOWN":
				
				Log.e(TAG, "Dropdown");
				
				String[] strings = new String[f_str_from_range(listEditTextRange.get(v_i)).size()]; 
			    strings = f_str_from_range(listEditTextRange.get(v_i)).toArray(strings); 
			    
			    int v_value;
			    // Finds which range entry holds the current value. With range "0:Off;1:On;" and
			    // value 1, v_pos becomes 1 and "On" is preselected. With no match, v_pos stays 0
			    // and the first entry is shown.
			    int v_pos = 0;
			    int v_i5 = 0;
	    		v_value = listEditTextInt.get(v_i);
	    		Log.e(TAG, "Int = " + v_value);
			    for(Integer v_i1 : f_int_from_range(listEditTextRange.get(v_i))){
			    	if(v_i1 == v_value){ v_pos = v_i5; }
			    	v_i5++;
			    }
			    
				Spinner row_spinner = new Spinner(this);
	
				row_spinner.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_dropdown_item, strings));

				// Maps the chosen position back to its range value, so picking "On" in
				// "0:Off;1:On;" stores 1. Android also calls this for the initial selection, which
				// stores the value already there.
				row_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					   @Override
					   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						   Integer[] v_integer = new Integer[f_int_from_range(listEditTextRange.get(v_i)).size()];
						   v_integer = f_int_from_range(listEditTextRange.get(v_i)).toArray(v_integer); 
						   listEditTextInt.set(v_i, v_integer[position]);
					   }

					   @Override
					   public void onNothingSelected(AdapterView<?> parentView) {
					   }

				});
				

				// Read-only dropdowns get a grey text label instead of a spinner, so no listener
				// can change their value.
				if(listEditTextRW.get(v_i).equals("RO")){
					TextView rowTextView1 = new TextView(this);
					rowTextView1.setTextColor(Color.GRAY);
					rowTextView1.setTextSize(Parm.activity_textsize);
					rowTextView1.setText(strings[listEditTextInt.get(v_i)]);
					ll.addView(rowTextView1);
				} else {
					row_spinner.setSelection(v_pos);
					ll.addView(row_spinner);	
				}
				break;
			// A stored 0 shows unchecked and any other value shows checked. Toggling stores 1 or
			// 0, so a stored 5 becomes 1 after it is unchecked and checked again.
			case "CHECK":
				Log.e(TAG, "Checkbox");
				CheckBox row_cb = new CheckBox(this);

				row_cb.setTextColor(Color.WHITE);
				row_cb.setTextSize(Parm.activity_textsize);
				row_cb.setBackgroundColor(Color.GRAY);

				// equals(0) on the boxed value throws if the value is null, so this mode relies on
				// the key existing in mbValue.
				if (listEditTextInt.get(v_i).equals(0)) {
					row_cb.setChecked(false);
				} else {
					row_cb.setChecked(true);
				}

				row_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							listEditTextInt.set(v_i, 1);
						} else {
							listEditTextInt.set(v_i, 0);
						}
					}
				});
				ll.addView(row_cb);
				break;
			default:

				// A missing divider is treated as 1. Divider 1 gets an integer keyboard, and other
				// dividers allow a decimal point.
				if (listEditTextDivider.get(v_i) == null) {
					listEditTextDivider.set(v_i, 1);
					rowEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				} else if (listEditTextDivider.get(v_i).equals(1)) {
					rowEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				} else {
					rowEditText.setInputType(InputType.TYPE_CLASS_NUMBER
							+ InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}

				// The max slot is null only when the key was missing from mbValue. The row's value
				// is then set to 0 so the text and write steps have a number.
				if (listEditTextMaxInt.get(v_i) == null) {
					listEditTextInt.set(v_i, 0);
				}

				// used for checking if the user changes the values. in this
				// case he overwrite the others values
				rowEditText.addTextChangedListener(new TextWatcher() {
					// The listener is attached before setText, so it also fires on the initial
					// text. It parses back the value just shown and stores it again.
					public void afterTextChanged(Editable s) {
							try {
								float v_f;
								// The unit suffix appended by setText is cut off at the first
								// space. With divider 1, a decimal such as "12.5" is rounded. Text
								// that is still no number keeps the previous listEditTextInt value.
								String v_text = s.toString().trim().split(" ")[0];
								// With a divider other than 1, "12.34" and divider 100 are stored
								// as 1234 through math_float_to_int.
								v_f = Float.valueOf(v_text);
								if(listEditTextDivider.get(v_i).equals(1)){
									listEditTextInt.set(v_i, (int) Math.round(Double.valueOf(v_text)));
								}else{
									listEditTextInt.set(v_i, math_float_to_int(v_f,listEditTextDivider.get(v_i)));
								}
							} catch (NumberFormatException e) {
							}
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});

				
				// Divider 1 shows the plain integer plus the unit, for example 42 and "V" give "42
				// V".
				if(listEditTextDivider.get(v_i)== 1){
					listEditTextDivider.set(v_i, 1);
					rowEditText.setText("" + listEditTextInt.get(v_i) + s_TextUnit);
				}else{
					// The number of decimals is the integer part of log10(divider). A divider of
					// 100 gives "%.2f", so 1234 shows as "12.34"; a divider of 10 gives one
					// decimal.
					rowEditText.setText("" + String.format("%." + (int)(Math.log10(listEditTextDivider.get(v_i))) + "f", math_int_to_float(listEditTextInt.get(v_i),listEditTextDivider.get(v_i))) + s_TextUnit);
				}
			
				Editable str = Editable.Factory.getInstance().newEditable("Esto es un simulacro.");
				str.setSpan(new StyleSpan(Typeface.BOLD), 11, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				rowEditText.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
				
				rowEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// A null or "RO" access shows grey text with input type TYPE_NULL, so no keyboard
				// opens. "RW" and any other value show black text.
				if(listEditTextRW.get(v_i) == null){
					rowEditText.setTextColor(Color.GRAY);
					rowEditText.setInputType(InputType.TYPE_NULL);
				}else if(listEditTextRW.get(v_i).equals("RO")){
					rowEditText.setTextColor(Color.GRAY);
					rowEditText.setInputType(InputType.TYPE_NULL);
				}else if(listEditTextRW.get(v_i).equals("RW")){
					rowEditText.setTextColor(Color.BLACK);
				}else{
					rowEditText.setTextColor(Color.BLACK);
				}
				
				rowEditText.setTextSize(Parm.activity_textsize);
				rowEditText.setBackgroundColor(Color.WHITE);
				ll.addView(rowEditText);

			
				break;
			}
			
		}
	    
		View linearLayout1 = findViewById(R.id.linearLayout1);
		linearLayout1.requestLayout();// this updates the screen
		
		
	    // Set last, so Update_end in the loop leaves only after every row view has been added.
	    v_update_screen_status = 1;
		
	}

	/**
	 * Asks for confirmation and acts only in lcp mode. Yes writes 1 to 43101, sets 50006 to 1 and
	 * raises request 1, which the Waiting state turns into btn1, where 50006 becomes 2.
	 */
	private void btn1YesNo(String v_title) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this,
	            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    
	    // The title is inserted into HTML as given and drawn in black on the light dialog theme.
	    builder.setTitle(Html.fromHtml("<font color='#000000'>" + v_title + "</font>"));
	    
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	//process ok click
	        	if(Parm.activity == Parm.c_activity_lcp){
					Modbus.Driver_Modbus_Write1(1, 43101, 1);
					Parm.mbValue.put(50006, 1);
					Parm.user_request_cmd = 1;
				}
	        	
	        	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Same flow as btn1YesNo, writing 2 to 43101 and raising request 2.
	 */
	private void btn2YesNo(String v_title) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this,
	            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    
	    builder.setTitle(Html.fromHtml("<font color='#000000'>" + v_title + "</font>"));
	    
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	//process ok click
	        	if(Parm.activity == Parm.c_activity_lcp){
					Modbus.Driver_Modbus_Write1(1, 43101, 2);
					Parm.mbValue.put(50006, 1);
					Parm.user_request_cmd = 2;
				}
	        	
	        	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Same flow as btn1YesNo, writing 3 to 43101 and raising request 3.
	 */
	private void btn3YesNo(String v_title) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this,
	            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    
	    builder.setTitle(Html.fromHtml("<font color='#000000'>" + v_title + "</font>"));
	    
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	//process ok click
	        	if(Parm.activity == Parm.c_activity_lcp){
					Modbus.Driver_Modbus_Write1(1, 43101, 3);
					Parm.mbValue.put(50006, 1);
					Parm.user_request_cmd = 3;
				}
	        	
	        	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Same flow as btn1YesNo, writing 99 to 43101 and raising request 4.
	 */
	private void btn4YesNo(String v_title) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this,
	            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    
	    builder.setTitle(Html.fromHtml("<font color='#000000'>" + v_title + "</font>"));
	    
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	//process ok click
	        	if(Parm.activity == Parm.c_activity_lcp){
					Modbus.Driver_Modbus_Write1(1, 43101, 99);
					Parm.mbValue.put(50006, 1);
					Parm.user_request_cmd = 4;
				}
	        	
	        	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Same flow as btn1YesNo, writing 21 to 43101 and raising request 6.
	 */
	private void btn6YesNo(String v_title) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this,
	            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    
	    builder.setTitle(Html.fromHtml("<font color='#000000'>" + v_title + "</font>"));
	    
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	//process ok click
	        	if(Parm.activity == Parm.c_activity_lcp){
					Modbus.Driver_Modbus_Write1(1, 43101, 21);
					Parm.mbValue.put(50006, 1);
					Parm.user_request_cmd = 6;
				}
	        	
	        	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Same flow as btn1YesNo, writing 22 to 43101 and raising request 7.
	 */
	private void btn7YesNo(String v_title) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this,
	            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    
	    builder.setTitle(Html.fromHtml("<font color='#000000'>" + v_title + "</font>"));
	    
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	//process ok click
	        	if(Parm.activity == Parm.c_activity_lcp){
					Modbus.Driver_Modbus_Write1(1, 43101, 22);
					Parm.mbValue.put(50006, 1);
					Parm.user_request_cmd = 7;
				}
	        	
	        	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	public void onCreateSub(){
		Log.e(TAG, "Init 05 onCreateSub");
		// Drops any pending request so one raised on an earlier screen is not taken by this loop.
		Parm.user_request_cmd = 0;
		Filesync.v_debug_status = "";
		
		// Replacing the content view discards all earlier views. Every button listener below is
		// therefore wired again on each call, including the in-place switch from the menu.
		setContentView(R.layout.activity_confsotparm);
		
		Log.e(TAG, "Activity at onCreate = " + Parm.activity);

		// The title and the reset of the live packet counter depend on the mode. conf_sot and
		// set_time keep the counter.
		if (Parm.activity == Parm.c_activity_conf_sot){
			setTitle("VCDC MOBILE - " + Parm.mbGrpLevel0.get(43611 ));
			Log.e(TAG, "SOT - 1 On Create");
		} else if(Parm.activity == Parm.c_activity_set_time ){
    		setTitle("VCDC MOBILE - " + Parm.mbGrpLevel0.get(40901));
    	}else if(Parm.activity == Parm.c_activity_sync ){
    		Modbus.v_data_package_rxtx = 0;
    		setTitle("VCDC MOBILE - SYNC");
    	}else if(Parm.activity == Parm.c_activity_lcp ){
    		setTitle("VCDC MOBILE - LCP");
    		Modbus.v_data_package_rxtx = 0;
    	} else {
			setTitle("TITLE NOT SET !! " + Parm.activity);
			Modbus.v_data_package_rxtx = 0;
		}
		

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// finish() does not stop this method, so the rest of the setup still runs and the loop
		// starts. onDestroy then sets the kill flag.
		if (Modbus.v_bluetooth_ready == 0) {
			finish();
			Log.e(TAG, "Kill - Activity - Bluetooth not ready");
		}
		
		final LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout1);
		ll.removeAllViews();
		
		final Button btn1 = (Button) findViewById(R.id.btn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// In conf_sot mode, btn1 puts the shared Modbus state at init and raises request
				// 1. The loop then goes Waiting, btn1, Read.
				if(Parm.activity == Parm.c_activity_conf_sot)
				{
					
					Filesync.v_debug_status = "btn1 Pressed.. ";
					Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
					v_task_state = c_Task_State_Waiting;
					Parm.user_request_cmd = 1;
					android.util.Log.e(TAG, "SOT - 2 BTN 1 Pressed" );
					
				}else if(Parm.activity == Parm.c_activity_set_time){
					// A count of 8 from 40901 covers 40901 to 40908. After these two read requests
					// the state jumps straight to Read, skipping the request path.
					Modbus.Driver_Modbus_Read1(1, 40901, 8);
					Modbus.Driver_Modbus_Read1(1, 49200, 1);
					v_task_state = c_Task_State_Read;
				} else if (Parm.activity == Parm.c_activity_lcp) {
					Modbus.v_data_package_rxtx = 0;
			    	btn1YesNo("Start Partial Stroke Test ?");
					android.util.Log.e(TAG,  "BT Write in Button Pressed");
				}

			}
		});

		final Button btn2 = (Button) findViewById(R.id.btn2);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In conf_sot and set_time modes, btn2 starts the Write state directly. It is
				// enabled only after a read or clock load has filled the rows.
				if(Parm.activity == Parm.c_activity_conf_sot)
				{
					v_task_state = c_Task_State_Write;
				}else if(Parm.activity == Parm.c_activity_set_time){
					v_task_state = c_Task_State_Write;
				}else if(Parm.activity == Parm.c_activity_lcp){
					Modbus.v_data_package_rxtx = 0;
					btn2YesNo("Start Full Stroke Test ?");
				}
			}
		});

		final Button btn3 = (Button) findViewById(R.id.btn3);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In set_time mode, btn3 loads the phone clock into the rows. btn2 is then needed
				// to send it.
				if(Parm.activity == Parm.c_activity_set_time){
					v_task_state = c_Task_State_Read_Clock;
				}else if(Parm.activity == Parm.c_activity_lcp){
					Modbus.v_data_package_rxtx = 0;
					btn3YesNo("Start Solenoid Test ?");
				}
			}
		});

		final Button btn4 = (Button) findViewById(R.id.btn4);
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Parm.activity == Parm.c_activity_lcp){
					Modbus.v_data_package_rxtx = 0;
					btn4YesNo("Abort ?");
				}
			}
		});

		final Button btn5 = (Button) findViewById(R.id.btn5);
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});


		final Button btn6 = (Button) findViewById(R.id.btn6);
		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In lcp mode, btn6 asks before acting. In sync mode it starts the sync states.
				if(Parm.activity == Parm.c_activity_lcp){
					btn6YesNo("Open Valve ?");
					Modbus.v_data_package_rxtx = 0;
				}
				if(Parm.activity == Parm.c_activity_sync)
				{
					v_task_state = c_Task_State_Syncronize;
					Modbus.v_data_package_rxtx = 0;
					Filesync.v_debug_status = "btn1 Pressed.. Syncronizing";
				}
			}
		});

		final Button btn7 = (Button) findViewById(R.id.btn7);
		btn7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Parm.activity == Parm.c_activity_lcp){
					btn7YesNo("Close Valve ?");
					Modbus.v_data_package_rxtx = 0;
				}
				if(Parm.activity == Parm.c_activity_sync)
				{
					Log.e(TAG, "Loaded files pressed");
					// Reloads the file list through Main1, replaces list_data1 with Main1.list,
					// and rebuilds the ListView adapter.
					Main1.f_read_loaded_files();
					list_data1.clear();
					for(int i =0; i<Main1.list.size();i++){
						list_data1.add(Main1.list.get(i));
					}
					create_listview();
				}

			}
		});

		final Button btn8 = (Button) findViewById(R.id.btn8);
		btn8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		final Button btn9 = (Button) findViewById(R.id.btn9);
		btn9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.util.Log.e(TAG, "btn9 Pressed .. Activity = " + Parm.activity);
				// Parm.activity is global, so the new mode is set before startActivity and read by
				// the new instance's onCreate. This lcp screen pauses underneath, and its onResume
				// restarts its loop when the new screen closes.
				if(Parm.activity == Parm.c_activity_lcp){
				Parm.activity_old = Parm.activity;
				Parm.set_activity(Parm.c_activity_conf_sot);
					android.util.Log.e(TAG, "Activity changed at btn 9 = " + Parm.activity);
					// onDestroy of the new screen restores activity_old, which is lcp here, so
					// this screen's loop resumes in lcp mode.
					Intent intent = new Intent(getApplicationContext(), ConfSotParmActivity.class);
					startActivity(intent);
				}
			}
		});

		final Button btn10 = (Button) findViewById(R.id.btn10);
		btn10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.util.Log.e(TAG, "btn10 Pressed .. Activity = " + Parm.activity);
				if(Parm.activity == Parm.c_activity_lcp){
					Parm.activity_old = Parm.activity;
					android.util.Log.e(TAG, "Activity changed at btn 10 = " + Parm.activity);
					Parm.set_activity(Parm.c_activity_set_time);
					Intent intent = new Intent(getApplicationContext(), ConfSotParmActivity.class);
					startActivity(intent);
				}
			}
		});

		final Button btn11 = (Button) findViewById(R.id.btn11);
		btn11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		final Button btn12 = (Button) findViewById(R.id.btn12);
		btn12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The first tick comes 1000 ms later on this same thread, so the state chosen just below
		// is already set when the loop first runs.
		useHandler();
		// conf_sot and set_time start Dormant with btn2 disabled, and set_time also disables btn3,
		// until a read completes. sync zeroes its counters and lcp resets 50006; both start in
		// Live.
		if(Parm.activity == Parm.c_activity_conf_sot){
			btn2.setEnabled(false);
			v_task_state = c_Task_State_Dormant;
		}else if(Parm.activity == Parm.c_activity_set_time){
			btn2.setEnabled(false);
			btn3.setEnabled(false);
			v_task_state = c_Task_State_Dormant;
		}else if(Parm.activity == Parm.c_activity_sync){
			Parm.v_50001_sync_status = 0;
			Parm.v_50002_files_syncronized = 0;
			Parm.v_50003_files_with_errors = 0;
			Parm.v_50004_new_files = 0;
			v_task_state = c_Task_State_Live;
		}else if(Parm.activity == Parm.c_activity_lcp){
			Parm.mbValue.put(50006, 0); //Reset message code
			v_task_state = c_Task_State_Live;
		}

		// Labels and visibility come from per-mode values in Parm. A visibility of 1 shows a
		// button; any other value makes it GONE, so it takes no space.
		btn1.setText(Parm.activity_btn1_text);
		btn2.setText(Parm.activity_btn2_text);
		btn3.setText(Parm.activity_btn3_text);
		btn4.setText(Parm.activity_btn4_text);
		btn5.setText(Parm.activity_btn5_text);
		btn6.setText(Parm.activity_btn6_text);
		btn7.setText(Parm.activity_btn7_text);
		btn8.setText(Parm.activity_btn8_text);
		btn9.setText(Parm.activity_btn9_text);
		btn10.setText(Parm.activity_btn10_text);
		btn11.setText(Parm.activity_btn11_text);
		btn12.setText(Parm.activity_btn12_text);
		
		if (Parm.activity_btn1_visibility == 1){
			btn1.setVisibility(Button.VISIBLE);
		} else {
			btn1.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn2_visibility == 1){
			btn2.setVisibility(Button.VISIBLE);
		} else {
			btn2.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn3_visibility == 1){
			btn3.setVisibility(Button.VISIBLE);
		} else {
			btn3.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn4_visibility == 1){
			btn4.setVisibility(Button.VISIBLE);
		} else {
			btn4.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn5_visibility == 1){
			btn5.setVisibility(Button.VISIBLE);
		} else {
			btn5.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn6_visibility == 1){
			btn6.setVisibility(Button.VISIBLE);
		} else {
			btn6.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn7_visibility == 1){
			btn7.setVisibility(Button.VISIBLE);
		} else {
			btn7.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn8_visibility == 1){
			btn8.setVisibility(Button.VISIBLE);
		} else {
			btn8.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn9_visibility == 1){
			btn9.setVisibility(Button.VISIBLE);
		} else {
			btn9.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn10_visibility == 1){
			btn10.setVisibility(Button.VISIBLE);
		} else {
			btn10.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn11_visibility == 1){
			btn11.setVisibility(Button.VISIBLE);
		} else {
			btn11.setVisibility(Button.GONE);
		}
		
		if (Parm.activity_btn12_visibility == 1){
			btn12.setVisibility(Button.VISIBLE);
		} else {
			btn12.setVisibility(Button.GONE);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e(TAG, "Init 04 onCreate");

		// Only logged. Setup still continues in the main mode.
		if(Parm.activity ==Parm.c_activity_main){
			Log.e(TAG, "ERROR .. Parm.activity == 0");
		}
		
		if (savedInstanceState != null) {
			Log.e(TAG, "onCreate .. with old values");
		} else {
			Log.e(TAG, "onCreate .. with new values");
		}

		// savedInstanceState is only logged above. The screen is rebuilt from the global Parm
		// state.
		onCreateSub();

	}
	
	// The polling loop stops while another screen is on top, so that only the screen in front
	// drives the shared bus states, and goes on when this screen is back in front.
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, where useHandler has already posted a tick.
		// Removing first keeps a single pending copy, so only one loop runs.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 1000);
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes the activity, so onDestroy later sees isFinishing
		// true and restores the mode.
		super.onBackPressed();
		Log.e(TAG, "Kill - Activity - Back Pressed - FInish");
	    finish();
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
		
		
		// Shared state is reset only when the screen is really finishing. A destroy without
		// finishing leaves the mode and Modbus state as they are.
		if(this.isFinishing()){
			Log.e(TAG, "Kill - Activity - Other things changed");
			// Stops a tick that runs after this point from reposting itself; removeCallbacks below
			// drops one that is already queued.
			v_kill_process = true;
			Log.e(TAG, "Kill - Activity - Parm = " + Parm.activity);
			if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
			// lcp and sync return to the main mode. Screens opened from lcp restore activity_old
			// through set_activity, so lcp becomes active again when its instance resumes.
			if (Parm.activity == Parm.c_activity_lcp){
				Parm.activity = Parm.c_activity_main;
			}else if (Parm.activity == Parm.c_activity_sync){
				Parm.activity = Parm.c_activity_main;
			}else{
				Parm.set_activity(Parm.activity_old);
			}
			// Clears the Modbus message data held for this screen before the next screen uses the
			// link.
			Modbus.modbus_message_rxtx_clear();
			android.util.Log.e(TAG, "onDestroy Activity changed = " + Parm.activity);
			
			final LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout1);
	
			int v_rows = ll.getChildCount();
			
			android.util.Log.e(TAG, "Rows " + v_rows);
			if(v_rows > 0){
				ll.removeAllViews();
			}
			// Puts the shared Modbus state back at init so the next screen's loop does not see a
			// finished job.
			Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
			mHandler.removeCallbacks(mRunnable);
		}else
		{
			Log.e(TAG, "Kill - Activity - Orientation Change");
		}
	}
	
}
