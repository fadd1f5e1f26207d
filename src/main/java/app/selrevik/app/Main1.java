/*
 * Runs the app's main screen, which talks to a device over a Bluetooth serial link using Modbus
 * telegrams and copies files from the device's storage into the phone's external storage. A
 * Handler runs one Runnable every 60 ms. Each connected tick first steps a job state machine kept
 * in Modbus.v_modbus_task_state_sdcard: read device info, list VALCON folders through remote CD
 * and directory-block requests, read each new file block by block, check its CRC and write it
 * locally, or read and write SOT registers. The same tick then steps the driver state in
 * Modbus.v_modbus_task_state, which sends the head telegram of the Tx queue and waits for its
 * reply. Most job states act only when the driver is Waiting, so every job step queues its
 * requests and the next step starts once they have all been answered. Static fields such as
 * array_dirname, Modbus.array_files and the per-depth counters carry the scan results from one
 * tick to the next.
 */
package app.selrevik.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.selrevik.R;
import app.selrevik.library.BluetoothSPP;
import app.selrevik.library.BluetoothState;
import app.selrevik.library.DeviceList;
import app.selrevik.library.Filesync;
import app.selrevik.library.Modbus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Most fields are static, so scan results and counters outlive a single activity instance and can
 * be read by other classes. The two state variables the task loop switches on belong to Modbus,
 * not to this class.
 */
public class Main1 extends Activity {

	public String v_test_main1 = "test main1";
	private final static String TAG = "TASK Main1";
	/**
	 * These values are shared by both switches in the task loop. The job switch and the driver
	 * switch each compare against them, and the driver switch also uses the literal 5 for "waiting
	 * for a reply".
	 */
	public static final int c_Task_State_Dormant = 0;
	public static final int c_Task_State_Init = 1;
	public static final int c_Task_State_Running = 2;
	public static final int c_Task_State_Waiting = 4;
	public static final int c_Task_State_Error = 999;

	// ********* JOB STATES *************** i.e. get dir , get files and read
	// files.

	static final int c_Task_State_Init1 = 6;
	/**
	 * Init1 (6) and Init2 (7) are driver states that the driver switch handles alike: send the
	 * next queued telegram, or return to Waiting when none is left. Init1 is also the job state
	 * that follows job Init.
	 */
	static final int c_Task_State_Init2 = 7;
	/**
	 * In the driver switch, Delay counts Modbus.busy_wait_timeout down to zero before resending.
	 * In the job switch, Delay has a case that does nothing.
	 */
	private static final int c_Task_State_Delay = 8;

	/**
	 * The Int chain lists the seven fixed subfolders of the device's tag folder one after another,
	 * driven by v_dir_int_loop, and stores every entry it finds as a file.
	 */
	public static final int c_Task_State_Read_DIR_Int = 201; // Init Read Dirs
																// and Files
	public static final int c_Task_State_Read_DIR_Int_2 = 202;
	public static final int c_Task_State_Read_DIR_Int_3 = 203;
	public static final int c_Task_State_Read_DIR_Int_4 = 204;
	public static final int c_Task_State_Read_DIR_Int_5 = 205;
	public static final int c_Task_State_Read_DIR_Int_6 = 206;

	/**
	 * The Root chain lists the entries of the card root one block per round trip and keeps only
	 * the [VALCON]; entry. Root0 (14) lies outside the 1xx range but belongs to the same chain.
	 */
	static final int c_Task_State_Read_DIR_Root = 105;
	static final int c_Task_State_Read_DIR_Root_1 = 106;
	static final int c_Task_State_Read_DIR_Root_init = 104;
	static final int c_Task_State_Read_DIR_Root0 = 14;

	/**
	 * Finished logs every stored dir and file and then hands over to the file-reading states.
	 */
	static final int c_Task_State_Read_DIR_Finished = 108;
	static final int c_Task_State_Read_DIR_Sub1 = 111;
	/**
	 * For depth N the chain has N+1 _init states: CD to root, CD VALCON, then one CD per path
	 * part. The plain state requests block v_dirblock and the _1 state handles the answer.
	 */
	static final int c_Task_State_Read_DIR_Sub1_init = 109;
	static final int c_Task_State_Read_DIR_Sub1_init1 = 110;
	static final int c_Task_State_Read_DIR_Sub1_1 = 112;
	static final int c_Task_State_Read_DIR_Sub2 = 116;
	static final int c_Task_State_Read_DIR_Sub2_init = 113;
	static final int c_Task_State_Read_DIR_Sub2_init1 = 114;
	static final int c_Task_State_Read_DIR_Sub2_init2 = 115;
	static final int c_Task_State_Read_DIR_Sub2_1 = 117;
	static final int c_Task_State_Read_DIR_Sub3 = 122;
	static final int c_Task_State_Read_DIR_Sub3_init = 118;
	static final int c_Task_State_Read_DIR_Sub3_init1 = 119;
	static final int c_Task_State_Read_DIR_Sub3_init2 = 120;
	static final int c_Task_State_Read_DIR_Sub3_init3 = 121;
	static final int c_Task_State_Read_DIR_Sub3_1 = 123;
	static final int c_Task_State_Read_DIR_Sub4 = 129;
	static final int c_Task_State_Read_DIR_Sub4_init = 124;
	static final int c_Task_State_Read_DIR_Sub4_init1 = 125;
	static final int c_Task_State_Read_DIR_Sub4_init2 = 126;
	static final int c_Task_State_Read_DIR_Sub4_init3 = 127;
	static final int c_Task_State_Read_DIR_Sub4_init4 = 128;
	static final int c_Task_State_Read_DIR_Sub4_1 = 130;
	static final int c_Task_State_Read_DIR_Sub5 = 137;
	static final int c_Task_State_Read_DIR_Sub5_init = 131;
	static final int c_Task_State_Read_DIR_Sub5_init1 = 132;
	static final int c_Task_State_Read_DIR_Sub5_init2 = 133;
	static final int c_Task_State_Read_DIR_Sub5_init3 = 134;
	static final int c_Task_State_Read_DIR_Sub5_init4 = 135;
	static final int c_Task_State_Read_DIR_Sub5_init5 = 136;
	static final int c_Task_State_Read_DIR_Sub5_1 = 138;
	static final int c_Task_State_Read_DIR_Sub6 = 146;
	static final int c_Task_State_Read_DIR_Sub6_init = 139;
	static final int c_Task_State_Read_DIR_Sub6_init1 = 140;
	static final int c_Task_State_Read_DIR_Sub6_init2 = 141;
	static final int c_Task_State_Read_DIR_Sub6_init3 = 142;
	static final int c_Task_State_Read_DIR_Sub6_init4 = 143;
	static final int c_Task_State_Read_DIR_Sub6_init5 = 144;
	static final int c_Task_State_Read_DIR_Sub6_init6 = 145;
	static final int c_Task_State_Read_DIR_Sub6_1 = 147;

	/**
	 * The file chain visits one index of Modbus.array_files per pass. Read1 and Read2 CD down the
	 * path and send READ, Read3 and Read4 fetch 128-character blocks, and Read5 checks the CRC and
	 * writes the file.
	 */
	static final int c_Task_State_Read_file_init = 148;
	static final int c_Task_State_Read_file_init1 = 149;
	static final int c_Task_State_Read_file_Read1 = 150;
	static final int c_Task_State_Read_file_Read2 = 151;
	static final int c_Task_State_Read_file_Read3 = 152;
	static final int c_Task_State_Read_file_Read4 = 153;
	static final int c_Task_State_Read_file_Read5 = 154;

	/**
	 * Read_file_end records the timings and the final sync status, then parks the job in Waiting.
	 */
	public static final int c_Task_State_Read_file_end = 155;

	/**
	 * Device_info queues the identity reads. Device_info_end (305) copies the answers into Parm
	 * and Filesync.
	 */
	public static final int c_Task_State_Read_Device_info = 301;

	static final int c_Task_State_Read_Device_info_end = 305;

	// **********************************************************

	public static final int c_Task_State_Read_Device_time = 401;

	// *********** SOT TEST *************

	public static final int c_Task_State_Read_SOT_Test = 601; // Device
																// responce
																// Test SOT
	static final int c_Task_State_Read_SOT_Test1 = 602;
	/**
	 * The SOT test states read one register group each, in order 43611, 43586, 43681 and 43556.
	 * Each read is queued only after the previous one has drained.
	 */
	static final int c_Task_State_Read_SOT_Test2 = 603;
	static final int c_Task_State_Read_SOT_Test3 = 604;
	public static final int c_Task_State_Read_SOT_Test_end = 605;

	/**
	 * Write_SOT_Test sends the five values held in Parm.mbValue back to the device as one block.
	 */
	public static final int c_Task_State_Write_SOT_Test = 606; // Device.. write
																// Test SOT

	// ****************** Send SOT Ref Test ******************

	public static final int c_Task_State_Write_Send_SOT_REF_TEST = 506;

	public static String v_actual_tag = "";

	/**
	 * This cap sets both the size of array_dirname and the highest directory-block number one
	 * listing may request. Reaching it in a Sub state stops the job with the too-many-dirs status.
	 */
	private static final int c_dirblock_max = 10000;

	/**
	 * v_dirblock is the 1-based index of the next directory entry to request, written to register
	 * 46101. The Sub, Int and file-read states reset it to 1 before they enter a new folder.
	 */
	static int v_dirblock = 0;
	/**
	 * v_fileblock is the 1-based index of the 128-character block requested through register 46103
	 * while a file is read.
	 */
	static int v_fileblock = 0;

	public static int v_modbus_task_state = 0;
	/**
	 * v_time_start and v_time_stop hold System.currentTimeMillis values taken at job Init and at
	 * Read_file_end. v_time_total is their difference in whole seconds.
	 */
	static long v_time_start = 0;
	static long v_time_stop = 0;
	static long v_time_total = 0;
	/**
	 * v_files_with_errors counts files that came back empty or failed file_crc16_check. init()
	 * resets it, and Read_file_end reports it to Parm and to the status text.
	 */
	static int v_files_with_errors = 0;
	private static int v_new_files = 0;

	/**
	 * is_read_data_finished is 2 while a sync job runs (set in job Init) and 1 once Read_file_end
	 * is reached.
	 */
	public static int is_read_data_finished = 2; 

	/**
	 * array_dirname holds relative dir paths such as VALCON/TAG/PST, 1-based. Index 0 is never
	 * written by the scan states, and v_array_dir_max is the last valid index.
	 */
	public static String[] array_dirname = new String[c_dirblock_max]; // Max
																		// 10000
																		// dirs
	public static int v_array_dir_pointer = 0;
	/**
	 * v_array_dir_max is the highest filled index of array_dirname. Read_DIR_Finished and
	 * SDCard_Dir_Find_Next read entries 1 through this value.
	 */
	public static int v_array_dir_max = 0;
	/**
	 * During a scan, v_array_files_pointer is both the number of files found and the last used
	 * index of Modbus.array_files. Read_file_init sets it back to 0, and the file chain then
	 * reuses it as the index of the file being read.
	 */
	public static int v_array_files_pointer = 0;
	/**
	 * v_array_files_max is the number of files the read phase walks. Sub6_1 sets it when the depth
	 * scan ends, and Int_6 updates it after every file it stores.
	 */
	public static int v_array_files_max = 0;
	/**
	 * list holds relative paths starting at VALCON. walk() fills it from local storage and the
	 * depth-3 scan adds card files to it. Job Init1 and list_files() clear it.
	 */
	public static ArrayList<String> list = new ArrayList<String>();
	/**
	 * list_data receives the full text of every file that passed the CRC check and was handed to
	 * f_write_file.
	 */
	public static ArrayList<String> list_data = new ArrayList<String>();

	/**
	 * Inc_Dir_Counter raises these per-depth dir counts, and Get_Dir_Total_Max sums them. Depth 0
	 * counts VALCON itself as 1, so the sum up to depth N is the last array_dirname index holding
	 * a depth-N dir.
	 */
	private static int v_dir_0_max = 1;
	private static int v_dir_1_max = 0;
	private static int v_dir_2_max = 0;
	private static int v_dir_3_max = 0;
	private static int v_dir_4_max = 0;
	private static int v_dir_5_max = 0;
	private static int v_dir_6_max = 0;

	/**
	 * v_str_dir holds the last directory reply, trimmed, for example [PST]; or <EOD>;.
	 */
	static String v_str_dir;
	/**
	 * v_sub_dir is the fixed subfolder name chosen from v_dir_int_loop in Int_4. Int_6 reuses it
	 * to build file paths.
	 */
	static String v_sub_dir;
	/**
	 * v_dir_part is the 1-based path segment that Read2 will CD into next. Read1 sets it to 1.
	 */
	static int v_dir_part = 0;

	static int v_array_dir_sub1_max = 0;
	static int v_array_dir_sub1_pointer = 0;
	/**
	 * array_dir_sub1 holds the bare names of the depth-1 folders that matched the dir tag, 1-based
	 * up to v_array_dir_sub1_max. Sub2 lists them one by one.
	 */
	static String[] array_dir_sub1 = new String[1000];

	/**
	 * v_file_size is the number of characters still to be taken from the register map for the
	 * current file. It starts at the size parsed during the scan.
	 */
	static int v_file_size = 0;
	/**
	 * v_file_data collects the blocks of the current file. Read2 empties it before each new READ.
	 */
	static String v_file_data = "";
	/**
	 * For depths 3 to 6, v_dirscan_start is the array_dirname index of the dir being listed. Its
	 * path parts give the CD targets, and it climbs until Get_Dir_Total_Max of the depth above.
	 */
	static int v_dirscan_start = 0;
	/**
	 * v_sdcard_init_timeout counts the Root_1 ticks spent while the driver is neither Waiting nor
	 * Error. Root_init resets it.
	 */
	static int v_sdcard_init_timeout = 0;
	/**
	 * Sub1_1 sets this flag to 1 when the folder matching the dir tag is listed. If it is still 0
	 * at end of data, the job stops with the no-files status.
	 */
	static int v_idendification_dir_tag_found = 0;

	/**
	 * v_dir_int_loop runs from 1 to 7 and picks the fixed subfolder in Int_4. Int_6 ends the
	 * listing after 7.
	 */
	static int v_dir_int_loop = 1;

	TextView textStatus;

	Parm parm;
	Modbus mb;
	Filesync fs;

	/**
	 * menu is set in onCreateOptionsMenu. The connection callbacks clear it and inflate a new one,
	 * so they depend on the options menu having been created first.
	 */
	Menu menu;

	/**
	 * v_temp is the loop counter used in Read_DIR_Finished. v_temp_dir is reused as a CD target in
	 * the _init and Read2 states and as a path prefix in the _1 states.
	 */
	int v_temp = 0;
	String v_temp_dir = "";

	/**
	 * v_tick_count throttles the status log line to one in every eleven connected ticks.
	 */
	int v_tick_count = 0;

	BluetoothSPP bt;

	private final ArrayList<String> file_list = new ArrayList<String>();

	/*
	 * Define a handler to the periodic task loop
	 */
	Handler mHandlerModbusTask;

	/*
	 * Modbus Task handling
	 */
	private Runnable mModbusTask = new Runnable() {
		// Each run advances the job switch by at most one state and the driver switch by at most
		// one state, then refreshes the screen. Both the connected and the unconnected path end by
		// posting the Runnable again, so the loop keeps going until f_stop_modbus_task removes it.
		public void run() {
			// While the service is not connected, no job or driver work is done and both state
			// values stay as they are. onDeviceConnected overwrites them on the next connect.
			if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {

				v_tick_count = v_tick_count + 1;
				// The counter runs 1 to 11 and is zeroed once it passes 10, so the log line
				// appears on every eleventh connected tick.
				if (v_tick_count > 10) {
					Log.e(TAG, "Main task tick.. SDCard = "
							+ Modbus.v_modbus_task_state_sdcard
							+ " Modbus task = " + Modbus.v_modbus_task_state);
					v_tick_count = 0;
				}

				// Job state machine. The usual pattern: wait for driver Waiting, which means every
				// telegram queued by the previous state has been answered, then queue new
				// telegrams or read answers from the register map, and set the next job state.
				switch (Modbus.v_modbus_task_state_sdcard) {

				case c_Task_State_Dormant:
					break;

				// Start of a full sync. It queues the identity and storage reads, notes the start
				// time and resets the counters. It does not wait for the driver, so it should be
				// entered only while nothing else is queued.
				case c_Task_State_Init:

					Log.e(TAG, "Android Version " + getAndroidVersion());

					Log.e(TAG, "Init v_modbus_task_state_sdcard ");
					// Marks the job as running for readers of is_read_data_finished. Read_file_end
					// sets it to 1.
					is_read_data_finished = 2;

					v_time_start = System.currentTimeMillis();

					Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning;

					Log.e(TAG, "Queue : Test1");

					// Five reads are queued in this order. Job Init1 reads their answers from the
					// register map only after the driver has returned to Waiting.
					Modbus.Driver_Modbus_Read1(1, 49998,
							1); // Is SD-Card Inserted
					Modbus.Driver_Modbus_Read1(1, 49200, 1);
					Modbus.Driver_Modbus_Read1(1,
							49203, 1);
					Modbus.Driver_Modbus_Read1(1, 40001, 64); // Software
																// version
					Modbus.Driver_Modbus_Read1(1, 40065, 64); // Serial No

					// The answers are not in the map yet. Init1 waits on the driver state before
					// it uses them.
					Modbus.v_modbus_task_state_sdcard = c_Task_State_Init1;
					// Resets the per-depth directory counters, the file pointer and the error and
					// new-file counts before any listing starts. A second scan would otherwise add
					// onto the old counts.
					init();

					break;

				case c_Task_State_Init1:
					// The queue empties only after every read from Init has received a reply with
					// a good CRC. A bad reply is requested again, so a Waiting driver here means
					// the map holds all five answers.
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Wait
																				// for
																				// Response

						Log.e(TAG, "Init v_modbus_task_state_sdcard 1");

						// ********* Check if SDCard Is Inserted
						if ((Modbus.Driver_Modbus_Map_Read(49998) == 1)
								|| (Modbus
										.Driver_Modbus_Map_Read(49203) == 2)) {

						} else {
							// Reached when 49998 does not read 1 and 49203 does not read 2. The
							// empty branch above lets either of those values go on to the identity
							// reads.
							Log.e(TAG, "Memory - No Storage Found");

							Parm.v_50001_sync_status = 8; // Sync_Status =
															// NO_STORAGE
															// FOUND
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_not_found;

							// Error is final for this job: the Error case only logs. The job moves
							// again only when something sets a new job state.
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
																					// stop
																					// service
							break;
						}

						// Registers 40001 to 40064 come from the first 64-register block read and
						// 40065 to 40128 from the second, so 40033, 40035 to 40050 and 40067 to
						// 40083 are all covered.
						Log.e(TAG,
								"Software Version = "
										+ Modbus.Driver_Modbus_Map_Read_uint32(40001));
						Log.e(TAG,
								"PCB No = "
										+ Modbus.Driver_Modbus_Map_Read_uint32(40033));
						Log.e(TAG,
								"Software Id = "
										+ Modbus.Driver_Modbus_Map_Read_String(
												40003, 40012));
						Log.e(TAG,
								"Manufacturer = "
										+ Modbus.Driver_Modbus_Map_Read_String(
												40013, 40022));

						// The long tag is rebuilt from registers 40035 to 40050. Both folder tags
						// below are derived from it, so it must be read before any folder name is
						// built.
						Filesync.v_idendification_longtag = Modbus
								.Driver_Modbus_Map_Read_String(40035, 40050);
						Log.e(TAG, "Longtag = "
								+ Filesync.v_idendification_longtag);

						// The short tag is the folder name used for CD on the device. The long tag
						// is the local folder name. Later states swap one for the other with
						// String.replace when they build local paths.
						Filesync.v_idendification_dir_tag = f_dir_tag(Filesync.v_idendification_longtag);
						Filesync.v_idendification_long_dir_tag = f_long_dir_tag(Filesync.v_idendification_longtag);

						Log.e(TAG, "Dir tag = "
								+ Filesync.v_idendification_dir_tag);
						Log.e(TAG,
								"SerialNo = "
										+ Modbus.Driver_Modbus_Map_Read_String(
												40067, 40082));
						Log.e(TAG,
								"ManufacturerCode = "
										+ Modbus.Driver_Modbus_Map_Read_uint32(40083));

						/* Read Root DIR */

						Log.i(TAG, "Read Root Dir");

						// *********** Software Version included ******************
						int sw_Major = Modbus.Driver_Modbus_Map_Read_uint32(40001) / 10000; // Get
																							// Highest
																							// 2
																							// digits
						int sw_Minor_H = (Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000)) / 1000; // Get Next 1
																// digits
						int sw_Minor_L = (Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000) - (sw_Minor_H * 1000)) / 100; // Get
																					// Next
																					// 1
																					// digits
						int sw_Min_H = (Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000) - (sw_Minor_H * 1000) - (sw_Minor_L * 100)) / 10; // Get
																										// Next
																										// 1
																										// digits
						int sw_Min_L = Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000) - (sw_Minor_H * 1000)
								- (sw_Minor_L * 100) - (sw_Min_H * 10); // Get
																		// Final
																		// 1
																		// digits

						// Store Software Version to Static.
						Filesync.v_idendification_sw = sw_Major + "."
								+ sw_Minor_H + sw_Minor_L + "." + sw_Min_H
								+ sw_Min_L;

						// Clears paths left by an earlier walk() or scan, so the depth-3 additions
						// in this run start from an empty list.
						list.clear(); // Clear Local Storage List

						// If storage is mounted, this picks Read_DIR_Root_init, but the assignment
						// at the end of this branch overrides it with Read_DIR_Int. The Error
						// assignment, when storage is not mounted, stops the job.
						String state = Environment.getExternalStorageState();
				        if (Environment.MEDIA_MOUNTED.equals(state)) {
				        	Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Root_init;
				        } else {
				        	Filesync.v_filesync_status = Filesync.v_text_filesync_status_no_read_write_access;
				        	Modbus.v_modbus_task_state_sdcard = c_Task_State_Error;
				        }
						

						// The path list depends on register 49203. A value of 2 builds the folders
						// from the long tag and 1 from the short tag, each filling
						// array_dirname[1..8] with the tag folder and its seven fixed subfolders.
						// Any other value leaves v_array_dir_pointer unchanged.
						if (Modbus.Driver_Modbus_Map_Read(49203) == 2) {
							Parm.v_50001_sync_status = 9; // Sync_Status =
															// SCANNING_LOCAL_STORAGE
															// FOUND
							Log.e(TAG, "Memory - Internal");

							// Filling starts at index 1. After eight writes the pointer is 8, and
							// v_array_dir_max takes that value below.
							v_array_dir_pointer = 1;

							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag;

							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/PST";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/FST";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/SOT";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/PST_REF";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/FST_REF";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/SOT_REF";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/EST";

							
						} else if (Modbus
								.Driver_Modbus_Map_Read(49203) == 1) {
							Parm.v_50001_sync_status = 10; // Sync_Status =
															// SCANNING_SD-CARD
															// FOUND
							Log.e(TAG, "Memory - SD-Card");

							// Same eight entries as the branch above, built from the short tag. A
							// tag of AB-34C gives VALCON/AB-34C, VALCON/AB-34C/PST, and so on up
							// to VALCON/AB-34C/EST.
							v_array_dir_pointer = 1;
														

							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag;

							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/PST";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/FST";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/SOT";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/PST_REF";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/FST_REF";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/SOT_REF";
							v_array_dir_pointer++;
							array_dirname[v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/EST";
							
						}

						// Read_DIR_Finished later logs array_dirname entries 1 through this value.
						v_array_dir_max = v_array_dir_pointer;

						// Keeps the Error set for unmounted storage. Otherwise the fixed-folder
						// listing in the Int states replaces the Root_init choice made above.
						if (Modbus.v_modbus_task_state_sdcard != c_Task_State_Error) {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int;
						}
						// Starts the fixed listing at the first folder, PST.
						v_dir_int_loop = 1;

					}
					break;

				// Root chain entry. It zeroes the dir and file pointers so the root scan fills
				// array_dirname from index 1 and counts files from 0.
				case c_Task_State_Read_DIR_Root_init:
					Log.e(TAG, "Search Subdir 1");

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Wait
																				// for
																				// Response

						// **************** CD ROOT
						// **********************

						v_array_dir_pointer = 0;
						v_array_dir_max = 0;

						v_array_files_pointer = 0;
						Parm.v_50002_files_syncronized = v_array_files_pointer;

						v_dirscan_start = 0;
						v_sdcard_init_timeout = 0;

						// The Java literal is the four characters C, D, backslash and space. Each
						// chain sends it first so that every later relative CD starts at the root.
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD\\ ");
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Root0;
					}
					break;

				// Sends the root CD a second time and goes to Root_1 without requesting a block.
				// Root_1 then handles whatever directory string the driver stored last.
				case c_Task_State_Read_DIR_Root0:
					Log.e(TAG, "Search Read DIR Root0");

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Wait
																				// for
																				// Response

						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD\\ ");
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Root_1;
					}
					break;

				// Requests entry v_dirblock: the block number goes to 46101, then 6 registers are
				// read from 46201. Root_1 handles the answer on a later tick.
				case c_Task_State_Read_DIR_Root:
					Log.e(TAG, "Search Read DIR Root");

					// *********** This Read is repeated until EOD
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Wait
																				// for
																				// Response

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);
						Modbus.Driver_Modbus_Read1(1,
								46201, 6);
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Root_1;
					}
					break;

				// Handles one directory reply per tick: end of data, the VALCON entry, or any
				// other entry, which is skipped by asking for the next block.
				case c_Task_State_Read_DIR_Root_1:
					Log.e(TAG, "Search Read DIR Root 1");

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Wait
																				// for
																				// Response
						v_str_dir = Modbus.v_modbus_last_dir_string.trim(); // Get
																			// dir
																			// string.
																			// Note:
																			// one
																			// dir
																			// =
																			// one
																			// modbus
																			// access
																			// :(.
						Log.e(TAG, "Search Read DIR Root 1 str = " + v_str_dir);
						if (v_dirblock < c_dirblock_max) { // set
																// c_dirblock_max
																// to max number
																// of dirs
																// possible
							v_dirblock = v_dirblock + 1;
							// At end of data the job fails with the no-VALCON status unless at
							// least one entry was stored. Otherwise the depth-1 scan starts at
							// Sub1_init.
							if ("<EOD>;".equals(v_str_dir)) { // <EOD> End of
																// data ?
								if (v_array_dir_pointer == 0) {
									Filesync.v_filesync_status = Filesync.v_text_filesync_status_no_valcon_dir;

									Modbus.v_modbus_task_state_sdcard = c_Task_State_Error;
								} else {
									Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1_init;
								}
							} else if ("[VALCON];".equals(v_str_dir)) {
								// Only the exact entry [VALCON]; is kept. SDCard_Dir_Clean stores
								// it as VALCON at the next index.
								v_array_dir_pointer = v_array_dir_pointer + 1;
								array_dirname[v_array_dir_pointer] = SDCard_Dir_Clean(v_str_dir);
								v_array_dir_max = v_array_dir_pointer;
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Root;
							} else {
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Root;
							}
						}

					} else if (Modbus.v_modbus_task_state == c_Task_State_Error) {
						// v_dirblock was not raised on this path, so after the driver reset the
						// same entry is requested again.
						Log.e(TAG, "Error 1");

						Modbus.v_modbus_task_state = c_Task_State_Init; // Restart
																		// Read
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Root;
					} else {
						// Any driver state other than Waiting or Error adds one tick. After 41
						// such ticks, each at least 60 ms apart, the job stops with the not-found
						// status.
						v_sdcard_init_timeout = v_sdcard_init_timeout + 1;
						if (v_sdcard_init_timeout > 40) {
							// Init Timeout of read CD VALCON
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_not_found_1; 

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
																					// stop
						}
					}
					break;

				// The scan is complete here. Both loops raise v_temp before using it, so they log
				// indices 1 through max. Then file reading begins.
				case c_Task_State_Read_DIR_Finished:

					Log.d(TAG, "List Dir and files found");
					v_temp = 0;
					while (v_temp < v_array_dir_max) {
						v_temp = v_temp + 1;
						Log.v(TAG, "Dir - Count " + v_temp + " "
								+ array_dirname[v_temp]);
					}

					v_temp = 0;
					while (v_temp < v_array_files_max) {
						v_temp = v_temp + 1;
						Log.v(TAG, "Files - Count " + v_temp + " "
								+ Modbus.array_files[v_temp] + " Size = "
								+ Modbus.array_files_size[v_temp]);

					}

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_init;
					break;

				case c_Task_State_Read_DIR_Sub1_init:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // c_Task_State_Waiting

						// Block numbers restart at 1 for the listing that follows.
						v_dirblock = 1; // Reset dirscan
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD\\ ");

						// Setting the driver to Init2 makes it send what is queued and come back
						// to Waiting only when all is answered. Even if nothing was queued, the job
						// state moves on one tick later.
						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1_init1;

					}
					break;

				// Enters VALCON so Sub1 lists its children. It also clears the tag-found flag that
				// Sub1_1 checks at end of data.
				case c_Task_State_Read_DIR_Sub1_init1:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // c_Task_State_Waiting
						v_dirblock = 1; // Reset dirscan
						v_idendification_dir_tag_found = 0;

						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD VALCON"); // CD
														// VALCON
						Modbus.v_modbus_task_state = c_Task_State_Init2;

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1;
					}
					break;

				// Requests entry v_dirblock of the current folder, reading 16 registers from
				// 46201. Init2 makes the driver send it and come back to Waiting once it is
				// answered.
				case c_Task_State_Read_DIR_Sub1:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // c_Task_State_Waiting

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);

						Modbus.Driver_Modbus_Read1(1,
								46201, 16);

						Modbus.v_modbus_task_state = c_Task_State_Init2;

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1_1;
					}
					break;

				// Handles one entry of the VALCON listing per pass and loops back to Sub1 for the
				// next block until end of data.
				case c_Task_State_Read_DIR_Sub1_1:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Wait
																				// for
																				// Response

						v_str_dir = Modbus.v_modbus_last_dir_string.trim(); // Get
																			// dir
																			// string.

						if ("<EOD>;".equals(v_str_dir)) {

							// Sub2 pre-increments this pointer, so it reads array_dir_sub1[1]
							// first.
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub2_init;
							v_array_dir_sub1_pointer = 0; // Start reading /
															// loading name of
															// Sub1 Directories
							if (v_idendification_dir_tag_found == 0) {
								// No folder under VALCON matched the short dir tag, so the job
								// stops here. This replaces the Sub2_init state set just above.
								Filesync.v_filesync_status = Filesync.v_text_filesync_status_no_files_found;

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
																						// stop

							}

						} else if (v_dirblock < c_dirblock_max) // *****************
																// Directory
																// found [x]; ...
						{
							// The block number goes up for every entry handled, skipped [.] and
							// [..] included.
							v_dirblock = v_dirblock + 1;
							String v_cd_current_with_dir;

							// ********* Skip first dir [.] ; and [..] ***********
							if ("[.];".equals(v_str_dir)) {
								// -- Skip this dirname, won't be saved...

							} else if ("[..];".equals(v_str_dir)) {
								// ---- Skip this dirname, won't be saved...
							} else if (v_str_dir.endsWith("];")
									|| v_str_dir.endsWith("]")) { // Is dir well
																	// ending
																	// with ];
																	// ?

								if (Filesync.v_idendification_dir_tag
										.equals(SDCard_Dir_Clean(v_str_dir))) {

									// Only the folder whose cleaned name equals the short dir tag
									// is kept. With tag AB-34C, the entry [AB-34C]; is stored as
									// VALCON/AB-34C and all other depth-1 folders are ignored.
									v_idendification_dir_tag_found = 1;

									// Dir to be checked for files

									v_cd_current_with_dir = "VALCON/"
											+ SDCard_Dir_Clean(v_str_dir);

									// Raises the depth-1 count that Get_Dir_Total_Max adds up
									// later.
									Inc_Dir_Counter(1, v_cd_current_with_dir);

									// **** Save Dir to Dir Array
									v_array_dir_pointer
											= v_array_dir_pointer + 1;

									array_dirname[v_array_dir_pointer] = v_cd_current_with_dir;
									v_array_dir_max = v_array_dir_pointer;

									// **** Add to Sub1 Directory List
									v_array_dir_sub1_max = v_array_dir_sub1_max + 1;

									// Stores the bare name because Sub2_init2 uses it directly in
									// a CD from inside VALCON.
									array_dir_sub1[v_array_dir_sub1_max] = SDCard_Dir_Clean(v_str_dir);

								}
							} else {
								// At depth 1, entries without a closing bracket count as files and
								// are only logged, never stored.
								Log.d(TAG, "File found 1 = " + v_temp_dir + "/" + v_str_dir);
							}
							// Requests the next block, which v_dirblock already points to.
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1; // Loop
																							// to
																							// read
																							// dirs
						} else { // send too many packages. Error task stop
									// total

							Log.e(TAG, "TOO MANY DIRS .. Dirblock > "
									+ v_dirblock);
							// v_dirblock reached c_dirblock_max before end of data, so the job
							// stops.
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
																					// stop
						}

					}
					// restart this dir.
					if (Modbus.v_modbus_task_state == c_Task_State_Error) { // restart
																			// scanning
																			// firstfolder
						Modbus.v_modbus_task_state = c_Task_State_Init; // Restart
																		// Read
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1;
					}

					break;

				// Runs once for every folder in array_dir_sub1. Unlike the deeper _init states, it
				// queues the root CD without waiting on the driver.
				case c_Task_State_Read_DIR_Sub2_init:
					Log.e(TAG, "Search Subdir 2");

					v_dirblock = 1; // Reset dirscan
					Modbus.Driver_Modbus_Write_String(1,
							46001, "CD\\ ");

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub2_init1;

					break;

				case c_Task_State_Read_DIR_Sub2_init1:
					// Shows the running counts in the status text every tick until the driver is
					// Waiting.
					Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning
							+ " Dirs: "
							+ v_array_dir_pointer
							+ " Files: "
							+ v_array_files_pointer;

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD VALCON");

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub2_init2;
					}
					break;

				case c_Task_State_Read_DIR_Sub2_init2:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						// Moves to the next stored depth-1 folder. With one matching tag folder,
						// v_array_dir_sub1_max is 1 and this runs once.
						v_array_dir_sub1_pointer = v_array_dir_sub1_pointer + 1;
						v_temp_dir = array_dir_sub1[v_array_dir_sub1_pointer]; // Next
																				// Sub
																				// Dir

						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD " + v_temp_dir);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub2;

					}
					break;

				// Requests entry v_dirblock of the depth-1 folder entered in Sub2_init2.
				case c_Task_State_Read_DIR_Sub2:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);
						Modbus.Driver_Modbus_Read1(1,
								46201, 16);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub2_1;
					}
					break;

				// Handles one entry of a depth-1 folder. Dirs are stored as depth 2 and files are
				// stored with their size.
				case c_Task_State_Read_DIR_Sub2_1:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_str_dir = Modbus.v_modbus_last_dir_string.trim(); // Get
																			// dir
																			// string.

						if ("<EOD>;".equals(v_str_dir)) { // <EOD> End of data ?

							// After the last depth-1 folder, depth 3 starts at the first
							// array_dirname entry with two slashes. With [1]=VALCON,
							// [2]=VALCON/TAG and [3]=VALCON/TAG/PST, SDCard_Dir_Find_Next(2, 1)
							// returns 3.
							if (v_array_dir_sub1_pointer == v_array_dir_sub1_max) { // Last
																					// dir
																					// in
																					// Sub1
								int v_dir_offset = 1;
								int v_dirs_found = 2;

								v_array_dir_sub1_pointer = 0;

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3_init;
								v_dirscan_start = SDCard_Dir_Find_Next(
										v_dirs_found, v_dir_offset);

							} else {
								// More depth-1 folders remain, so the next one is entered from
								// root. The v_dirscan_start bump is overwritten when depth 3
								// starts from SDCard_Dir_Find_Next.
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub2_init;
								v_dirscan_start = v_dirscan_start + 1;
							}

						} else if (v_dirblock < c_dirblock_max) { // not Eof
																	// data
																	// <EOD>

							v_dirblock = v_dirblock + 1;
							String v_cd_current_with_dir;

							// Rebuilt on every entry from the current depth-1 name, so stored
							// paths read VALCON/<folder>/<entry>.
							v_temp_dir = "VALCON/" + array_dir_sub1[v_array_dir_sub1_pointer];

							// ********* Skip first dir [.] ; and [..] ***********
							// ---- Skip these dirnames, won't be saved...
							if ("[.];".equals(v_str_dir)) { // skip [.] or [..]
															// directories
								// --found but ignored in this case

							} else if ("[..];".equals(v_str_dir)) {
								// ---- Skip these dirnames, won't be saved...
								// --found but ignored in this case

							} else if (v_str_dir.endsWith("];")
									|| v_str_dir.endsWith("]")) {

								// A depth-2 dir gets the next array_dirname slot. Its index falls
								// inside the range that Get_Dir_Total_Max(2) later ends.
								v_cd_current_with_dir = v_temp_dir + "/" + SDCard_Dir_Clean(v_str_dir);

								Inc_Dir_Counter(2, v_cd_current_with_dir);

								// **** Save Dir to Dir Array
								v_array_dir_pointer = v_array_dir_pointer + 1;
								array_dirname[v_array_dir_pointer] = v_cd_current_with_dir;
								v_array_dir_max = v_array_dir_pointer;

							} else {
								// A file's size is parsed from the same reply's registers right
								// away, before the next block request overwrites them.
								v_cd_current_with_dir = v_temp_dir + "/" + v_str_dir;
								Log.d(TAG, "File found 2 = " + v_cd_current_with_dir);
								v_array_files_pointer = v_array_files_pointer + 1;
								Parm.v_50002_files_syncronized = v_array_files_pointer;
								Modbus.array_files[v_array_files_pointer] = v_cd_current_with_dir;
								Modbus.array_files_size[v_array_files_pointer] = SDCard_Read_File_Size();

							}

							// Loops to request the next entry of the same folder.
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub2; // Read
																							// more

						} else { // send too many packages
									// Error.

							Log.e(TAG, "TOO MANY DIRS .. Dirblock > "
									+ v_dirblock);
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
																					// stop

						}

					}

					// restart this dir.
					if (Modbus.v_modbus_task_state == c_Task_State_Error) {

						// On a driver error the driver is reset and the job jumps back to the Sub1
						// block request. Every depth from 1 to 6 uses this same jump.
						Modbus.v_modbus_task_state = c_Task_State_Init; // Restart
																		// Read
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1;
					}

					break;

				// Presets the last dir string to <EOD>; so that when a path part is empty and
				// Sub3_1 is reached without a block request, that state ends the dir rather than
				// handling an old entry.
				case c_Task_State_Read_DIR_Sub3_init:
					Log.e(TAG, "Search Subdir 3");

					Modbus.v_modbus_last_dir_string = "<EOD>;"; // Reset for
																	// being sure
																	// for EOD;

					v_dirblock = 1; // Reset dirscan
					Modbus.Driver_Modbus_Write_String(1,
							46001, "CD\\ ");

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3_init1;

					break;

				case c_Task_State_Read_DIR_Sub3_init1:
					Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning
							+ " Dirs: "
							+ v_array_dir_pointer
							+ " Files: "
							+ v_array_files_pointer;

					// The CD sequence starts again from VALCON for every dir listed at this depth,
					// because each listing walks down from root.
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD VALCON");

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3_init2;
					}
					break;

				case c_Task_State_Read_DIR_Sub3_init2:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						// Parts are 1-based and split on '/', with part 1 being VALCON. For
						// VALCON/AB-34C/PST, part 2 is AB-34C.
						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 2); // Get
																				// Sub
																				// str
																				// 2
																				// of
																				// array_dirname[v_dirscan_start]
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD " + v_temp_dir);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3_init3;

					}

					break;

				case c_Task_State_Read_DIR_Sub3_init3:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 3);
						// An empty part 3 means the entry at v_dirscan_start is less than two
						// levels below VALCON. No listing is done, and Sub3_1 sees the preset
						// <EOD>;.
						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3_1;

						}
					}

					break;

				// Requests entry v_dirblock of the depth-2 dir entered above.
				case c_Task_State_Read_DIR_Sub3:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);
						Modbus.Driver_Modbus_Read1(1,
								46201, 16);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3_1;
					}
					break;

				case c_Task_State_Read_DIR_Sub3_1:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_str_dir = Modbus.v_modbus_last_dir_string.trim(); // Get
																			// dir
																			// string.

						if ("<EOD>;".equals(v_str_dir)) { // <EOD> End of data ?

							// Steps v_dirscan_start up to the last depth-2 index. With VALCON, one
							// tag folder and three depth-2 dirs the limit is 1+1+3=5, so indices
							// 3, 4 and 5 are listed, each entered from root.
							if (v_dirscan_start < Get_Dir_Total_Max(2)) { // Methods
																			// to
																			// get
																			// all
																			// 3th
																			// dirs.

								Log.e(TAG, "Retry v_dirscan_start = "
										+ v_dirscan_start
										+ " Get_Dir_Total_Max(2) "
										+ Get_Dir_Total_Max(2));

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3_init;
								v_dirscan_start = v_dirscan_start + 1;

							} else { // Continue in sub4
								int v_dir_offset = 1;
								int v_dirs_found = 3;

								Log.e(TAG, "Retry v_dirscan_start = "
										+ v_dirscan_start
										+ " Get_Dir_Total_Max(2) "
										+ Get_Dir_Total_Max(2));

								// All depth-2 dirs are done. Depth 4 starts at the first entry
								// with three slashes, which is the first depth-3 dir stored.
								v_dirscan_start = SDCard_Dir_Find_Next(
										v_dirs_found, v_dir_offset);

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_init;
							}

						} else if (v_dirblock < c_dirblock_max) { // not Eof
																	// data
																	// <EOD>

							v_dirblock = v_dirblock + 1;
							String v_cd_current_with_dir;

							// The prefix joins parts 2 and 3 of the dir being listed, so each
							// entry is stored under its full relative path.
							v_temp_dir = "VALCON/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 2)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 3); // Add
																				// sub
																				// dirs
																				// to
																				// present
																				// dir

							if ("[.];".equals(v_str_dir)) {

								// -- Skip this dirname, won't be saved...

							} else if ("[..];".equals(v_str_dir)) {

								// -- Skip this dirname, won't be saved...

							} else if (v_str_dir.endsWith("];")
									|| v_str_dir.endsWith("]")) {

								v_cd_current_with_dir = v_temp_dir + "/" + SDCard_Dir_Clean(v_str_dir);

								Inc_Dir_Counter(3, v_cd_current_with_dir);

								v_array_dir_pointer = v_array_dir_pointer + 1;
								array_dirname[v_array_dir_pointer] = v_cd_current_with_dir;
								v_array_dir_max = v_array_dir_pointer;

							} else {

								v_cd_current_with_dir = v_temp_dir + "/" + v_str_dir;
								Log.d(TAG, "File found 3 = " + v_cd_current_with_dir);
								v_array_files_pointer = v_array_files_pointer + 1;
								Parm.v_50002_files_syncronized = v_array_files_pointer;
								// At this depth each file is also added to list as well as to
								// Modbus.array_files.
								list.add(v_cd_current_with_dir); // List of
																	// found
																	// files

								Modbus.array_files[v_array_files_pointer] = v_cd_current_with_dir;
								Modbus.array_files_size[v_array_files_pointer] = SDCard_Read_File_Size();

							}

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub3;

						} else { // send too many packages
									// Error

							Log.e(TAG, "TOO MANY DIRS .. Dirblock > "
									+ v_dirblock);
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
																					// stop
						}

					}

					// restart this dir.
					if (Modbus.v_modbus_task_state == c_Task_State_Error) {
						Modbus.v_modbus_task_state = c_Task_State_Init; // Restart
																		// Read
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1;
					}

					break;

				// Same preset as Sub3_init, here so that the empty-part jumps in Sub4 reach end of
				// data.
				case c_Task_State_Read_DIR_Sub4_init:
					Log.e(TAG, "Search Subdir 4");

					Modbus.v_modbus_last_dir_string = "<EOD>;"; // Reset for
																	// being sure
																	// for EOD;

					v_dirblock = 1; // Reset dirscan
					Modbus.Driver_Modbus_Write_String(1,
							46001, "CD\\ ");

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_init1;
					break;

				case c_Task_State_Read_DIR_Sub4_init1:
					Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning
							+ " Dirs: "
							+ v_array_dir_pointer
							+ " Files: "
							+ v_array_files_pointer;

					// Re-enters VALCON before walking down the three path parts of
					// array_dirname[v_dirscan_start].
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD VALCON");

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_init2;
					}
					break;

				case c_Task_State_Read_DIR_Sub4_init2:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 2);
						// Each of the three CD states checks its part. An empty part skips the
						// listing and goes straight to Sub4_1.
						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_init3;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_1;

						}

					}
					break;
				case c_Task_State_Read_DIR_Sub4_init3:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 3);
						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_init4;
						} else {

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_1;

						}
					}

					break;
				case c_Task_State_Read_DIR_Sub4_init4:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 4);
						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_1;

						}

					}
					break;
				case c_Task_State_Read_DIR_Sub4:

					// Requests entry v_dirblock of the depth-3 dir entered above.
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);
						Modbus.Driver_Modbus_Read1(1,
								46201, 16);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_1;
					}
					break;

				case c_Task_State_Read_DIR_Sub4_1:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_str_dir = Modbus.v_modbus_last_dir_string.trim(); // Get
																			// dir
																			// string.

						if ("<EOD>;".equals(v_str_dir)) { // <EOD> End of data ?

							// Repeats for every index up to the last depth-3 entry, found with
							// Get_Dir_Total_Max(3).
							if (v_dirscan_start < Get_Dir_Total_Max(3)) { // Methods
								// to
								// get
								// all
								// 4th
								// dirs.

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4_init;
								v_dirscan_start = v_dirscan_start + 1;

							} else { // Continue in sub5
								int v_dir_offset = 1;
								int v_dirs_found = 4;

								// Depth 5 starts at the first entry with four slashes.
								v_dirscan_start = SDCard_Dir_Find_Next(v_dirs_found, v_dir_offset);

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_init;
							}

						} else if (v_dirblock < c_dirblock_max) { // not Eof
							// data
							// <EOD>

							v_dirblock = v_dirblock + 1;
							String v_cd_current_with_dir;

							// The prefix joins parts 2 to 4 of the dir being listed.
							v_temp_dir = "VALCON/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 2)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 3)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 4);

							if ("[.];".equals(v_str_dir)) {

								// ---- Skip these dirnames, won't be saved...

							} else if ("[..];".equals(v_str_dir)) {

								// ---- Skip these dirnames, won't be saved...

							} else if (v_str_dir.endsWith("];")
									|| v_str_dir.endsWith("]")) {

								v_cd_current_with_dir = v_temp_dir + "/" + SDCard_Dir_Clean(v_str_dir);

								// Raises the depth-4 count, which sets the limit of the depth-5
								// pass.
								Inc_Dir_Counter(4, v_cd_current_with_dir);

								v_array_dir_pointer = v_array_dir_pointer + 1;
								array_dirname[v_array_dir_pointer] = v_cd_current_with_dir;
								v_array_dir_max = v_array_dir_pointer;

							} else {

								v_cd_current_with_dir = v_temp_dir + "/" + v_str_dir;

								Log.d(TAG, "File found = " + v_cd_current_with_dir);
								v_array_files_pointer = v_array_files_pointer + 1;
								Parm.v_50002_files_syncronized = v_array_files_pointer;

								Modbus.array_files[v_array_files_pointer] = v_cd_current_with_dir;
								Modbus.array_files_size[v_array_files_pointer] = SDCard_Read_File_Size();

							}
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub4;

						} else { // send too many packages Max Error

							Log.e(TAG, "TOO MANY DIRS .. Dirblock > "+ v_dirblock);
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
							// stop
						}

					}

					// restart this dir.
					if (Modbus.v_modbus_task_state == c_Task_State_Error) {
						Modbus.v_modbus_task_state = c_Task_State_Init; // Restart
						// Read
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1;
					}

					break;

				case c_Task_State_Read_DIR_Sub5_init:
					Log.e(TAG, "Search Subdir 5");

					// Same preset as the other deep _init states, for the four CD states that
					// follow.
					Modbus.v_modbus_last_dir_string = "<EOD>;"; // Reset for
																	// being sure
																	// for EOD;

					v_dirblock = 1; // Reset dirscan
					Modbus.Driver_Modbus_Write_String(1,
							46001, "CD\\ ");

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_init1;

					break;

				case c_Task_State_Read_DIR_Sub5_init1:
					Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning
							+ " Dirs: "
							+ v_array_dir_pointer
							+ " Files: "
							+ v_array_files_pointer;

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD VALCON");

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_init2;
					}
					break;

				case c_Task_State_Read_DIR_Sub5_init2:
					// Walks parts 2 to 5 of array_dirname[v_dirscan_start], one CD per tick,
					// leaving early on the first empty part.
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 2);
						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_init3;
						} else {

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_1;

						}

					}
					break;
				case c_Task_State_Read_DIR_Sub5_init3:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 3);
						if (!v_temp_dir.equals("")) { // Has Dir

							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_init4;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_1;

						}
					}

					break;
				case c_Task_State_Read_DIR_Sub5_init4:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 4);
						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_init5;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_1;

						}
					}
					break;
				case c_Task_State_Read_DIR_Sub5_init5:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 5);
						if (v_temp_dir != "") { // Has Dir

							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_1;
						}

					}
					break;
				case c_Task_State_Read_DIR_Sub5:

					// Requests entry v_dirblock of the depth-4 dir entered above.
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);
						Modbus.Driver_Modbus_Read1(1,
								46201, 16);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_1;
					}
					break;
				case c_Task_State_Read_DIR_Sub5_1:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_str_dir = Modbus.v_modbus_last_dir_string.trim(); // Get
																			// dir
																			// string.

						if ("<EOD>;".equals(v_str_dir)) { // <EOD> End of data ?

							// Repeats for every index up to the last depth-4 entry.
							if (v_dirscan_start < Get_Dir_Total_Max(4)) {

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5_init;
								v_dirscan_start = v_dirscan_start + 1;

							} else { // Continue in sub6
								int v_dir_offset = 1;
								int v_dirs_found = 5;

								// Depth 6 starts at the first entry with five slashes.
								v_dirscan_start = SDCard_Dir_Find_Next(v_dirs_found, v_dir_offset);

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init;
							}

						} else if (v_dirblock < c_dirblock_max) { // not Eof
							// data
							// <EOD>

							v_dirblock = v_dirblock + 1;
							String v_cd_current_with_dir;

							// The prefix joins parts 2 to 5 of the dir being listed.
							v_temp_dir = "VALCON/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 2)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 3)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 4)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 5);

							if ("[.];".equals(v_str_dir)) {
								// ---- Skip these dirnames, won't be saved...

							} else if ("[..];".equals(v_str_dir)) {

								// ---- Skip these dirnames, won't be saved...

							} else if (v_str_dir.endsWith("];")
									|| v_str_dir.endsWith("]")) {

								v_cd_current_with_dir = v_temp_dir + "/" + SDCard_Dir_Clean(v_str_dir);

								// Raises the depth-5 count, which sets the limit of the depth-6
								// pass.
								Inc_Dir_Counter(5, v_cd_current_with_dir);

								v_array_dir_pointer = v_array_dir_pointer + 1;
								array_dirname[v_array_dir_pointer] = v_cd_current_with_dir;
								v_array_dir_max = v_array_dir_pointer;

							} else {

								v_cd_current_with_dir = v_temp_dir + "/" + v_str_dir;

								Log.d(TAG, "File found = " + v_cd_current_with_dir);
								v_array_files_pointer = v_array_files_pointer + 1;
								Parm.v_50002_files_syncronized = v_array_files_pointer;
								Modbus.array_files[v_array_files_pointer] = v_cd_current_with_dir;
								Modbus.array_files_size[v_array_files_pointer] = SDCard_Read_File_Size();

							}

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub5;

						} else { // send too many packages

							Log.e(TAG, "TOO MANY DIRS .. Dirblock > "
									+ v_dirblock);
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
							// stop
						}

					}

					// restart this dir.
					if (Modbus.v_modbus_task_state == c_Task_State_Error) {
						Modbus.v_modbus_task_state = c_Task_State_Init; // Restart
						// Read
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1;
					}

					break;

				case c_Task_State_Read_DIR_Sub6_init:
					Log.e(TAG, "Search Subdir 6");
					// Same preset as the other deep _init states, for the five CD states that
					// follow.
					Modbus.v_modbus_last_dir_string = "<EOD>;"; // Reset for
																	// being sure
																	// for EOD;
					v_dirblock = 1; // Reset dirscan
					Modbus.Driver_Modbus_Write_String(1,
							46001, "CD\\ ");

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init1;

					break;

				case c_Task_State_Read_DIR_Sub6_init1:
					Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning
							+ " Dirs: "
							+ v_array_dir_pointer
							+ " Files: "
							+ v_array_files_pointer;

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD VALCON");

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init2;
					}
					break;

				case c_Task_State_Read_DIR_Sub6_init2:
					// Walks parts 2 to 6 of array_dirname[v_dirscan_start], one CD per tick,
					// leaving early on the first empty part.
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 2);

						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init3;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_1;

						}

					}
					break;
				case c_Task_State_Read_DIR_Sub6_init3:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 3);

						if (!v_temp_dir.equals("")) { // Has Dir

							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init4;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_1;

						}
					}

					break;
				case c_Task_State_Read_DIR_Sub6_init4:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 4);

						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init5;
						} else {

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_1;

						}
					}
					break;
				case c_Task_State_Read_DIR_Sub6_init5:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 5);

						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init6;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_1;

						}
					}
					break;
				case c_Task_State_Read_DIR_Sub6_init6:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan

						v_temp_dir = SDCard_Dir_Name_Part(v_dirscan_start, 6);

						if (!v_temp_dir.equals("")) { // Has Dir
							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6;
						} else {
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_1;

						}
					}
					break;

				case c_Task_State_Read_DIR_Sub6:
					// Requests entry v_dirblock of the depth-5 dir entered above.
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);
						Modbus.Driver_Modbus_Read1(1,
								46201, 16);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_1;
					}
					break;

				case c_Task_State_Read_DIR_Sub6_1:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_str_dir = Modbus.v_modbus_last_dir_string.trim(); // Get
																			// dir
																			// string.

						if ("<EOD>;".equals(v_str_dir)) { // <EOD> End of data ?

							// Repeats for every index up to the last depth-5 entry. There is no
							// depth-7 pass after this.
							if (v_dirscan_start < Get_Dir_Total_Max(5)) {
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6_init;
								v_dirscan_start = v_dirscan_start + 1;
							} else {

								// ************* Scanning FINISHED *********************

								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Finished;
																									
								// In the depth scan this is the only place that fixes how many
								// files the read phase walks.
								v_array_files_max = v_array_files_pointer;

							}

						} else if (v_dirblock < c_dirblock_max) { // not Eof
																	// data
																	// <EOD>

							v_dirblock = v_dirblock + 1;
							String v_cd_current_with_dir;

							// The prefix joins parts 2 to 6 of the dir being listed.
							v_temp_dir = "VALCON/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 2)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 3)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 4)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 5)
									+ "/"
									+ SDCard_Dir_Name_Part(v_dirscan_start, 6);

							if ("[.];".equals(v_str_dir)) {
								// ---- Skip these dirnames, won't be saved...

							} else if ("[..];".equals(v_str_dir)) {
								// ---- Skip these dirnames, won't be saved...

							} else if (v_str_dir.endsWith("];")
									|| v_str_dir.endsWith("]")) {

								v_cd_current_with_dir = v_temp_dir + "/" + SDCard_Dir_Clean(v_str_dir);

								// Dirs found at depth 6 are counted and stored but never listed,
								// because the scan ends after this depth.
								Inc_Dir_Counter(6, v_cd_current_with_dir);

								v_array_dir_pointer = v_array_dir_pointer + 1;
								array_dirname[v_array_dir_pointer] = v_cd_current_with_dir;
								v_array_dir_max = v_array_dir_pointer;

							} else {

								v_cd_current_with_dir = v_temp_dir + "/" + v_str_dir;

								Log.d(TAG, "File found 6 = " + v_cd_current_with_dir);
								v_array_files_pointer = v_array_files_pointer + 1;
								Parm.v_50002_files_syncronized = v_array_files_pointer;
								Modbus.array_files[v_array_files_pointer] = v_cd_current_with_dir;
								Modbus.array_files_size[v_array_files_pointer] = SDCard_Read_File_Size();

							}

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub6;

						} else { // send too many packages Error

							Log.e(TAG, "TOO MANY DIRS .. Dirblock > "	+ v_dirblock);
							Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Error; // full
							// stop
						}

					}

					// restart this dir.
					if (Modbus.v_modbus_task_state == c_Task_State_Error) {
						Modbus.v_modbus_task_state = c_Task_State_Init; // Restart
						// Read
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Sub1;
					}

					break;

				// Read phase entry. It resets the index so Read_file_init1 starts at file 1.
				case c_Task_State_Read_file_init:

					// **** Read Files only when all files are found.. **

					Log.e(TAG, "Read File Time 1 ");

					/* Read All Files in File List */

					v_array_files_pointer = 0;

					Log.d(TAG, "Read Files start");

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_init1;

					break;

				// Each pass takes the next index. If the local copy already exists, that file is
				// skipped and the next index is taken on the next tick. Otherwise the read chain
				// starts. The phase ends when the index reaches v_array_files_max.
				case c_Task_State_Read_file_init1:

					Filesync.v_filesync_status = Filesync.v_text_filesync_status_reading_file
							+ " "
							+ v_array_files_pointer
							+ " of "
							+ v_array_files_max;

					// The check comes before the increment, so indices 1 through v_array_files_max
					// are visited once each.
					if (v_array_files_pointer < v_array_files_max) {

						v_array_files_pointer++;

						// **************** Read File if not already read.
						// **************
						String v_dir1 = Get_dirname(Modbus.array_files[v_array_files_pointer]);

						// Card paths hold the short tag and local copies use the long tag. With
						// short AB-34C and long Valve12AB-34cd, VALCON/AB-34C/PST becomes
						// VALCON/Valve12AB-34cd/PST.
						v_dir1 = v_dir1.replace(
								Filesync.v_idendification_dir_tag,
								Filesync.v_idendification_long_dir_tag);

						// **************** Check if file already exists, in that
						// case don't read it again
						// *****************************

						if (f_file_exsist(v_dir1, Get_filename(Modbus.array_files[v_array_files_pointer])) == false) {

							Log.d(TAG, "Reading file "
									+ Modbus.array_files[v_array_files_pointer]);

							// Counts files that actually get read during this sync.
							Parm.v_50004_new_files = Parm.v_50004_new_files + 1;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read1;
						}

					} else { // **** Finished no more files

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_end;

						Log.d(TAG, "Read Files end");
					}

					break;

				// Starts the walk down to the file: root CD first, then path segment 1. It does
				// not wait on the driver.
				case c_Task_State_Read_file_Read1:

					v_dirblock = 1;

					v_dir_part = 1;

					Modbus.Driver_Modbus_Write_String(1,
							46001, "CD\\ ");

					Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read2;
					break;

				// Each pass CDs into one more path segment. SDCard_File_Dir_Part returns "" for a
				// segment that contains a dot or lies past the end. For VALCON/AB-34C/PST/x.csv
				// this gives CD VALCON, CD AB-34C, CD PST, then READ x.csv.
				case c_Task_State_Read_file_Read2:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_dirblock = 1; // Reset dirscan, i.e. search from
										// folder = 1

						v_temp_dir = SDCard_File_Dir_Part(v_dir_part, Modbus.array_files[v_array_files_pointer]); // Get
																													// Dir
																													// of
																													// v_array_files

						v_dir_part = v_dir_part + 1;

						if (!v_temp_dir.equals("")) { // Has Dir rest ?
							Log.d(TAG, "file_Read2 - 1 Dir =  " + v_temp_dir);

							Modbus.Driver_Modbus_Write_String(1,
									46001, "CD " + v_temp_dir);

							Modbus.v_modbus_task_state = c_Task_State_Init2;

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read2;
						} else {
							Log.d(TAG, "file_Read2 - 1 File =  " + v_temp_dir);
							v_temp_dir = Get_filename(Modbus.array_files[v_array_files_pointer]);

							Modbus.Driver_Modbus_Write_String(1,
									46001, "READ " + v_temp_dir);

							Modbus.v_modbus_task_state = c_Task_State_Init2;

							// The size comes from the scan, not from the READ reply. A size of 0
							// skips the block reads, and Read5 then counts the empty data as an
							// error.
							v_file_size = Modbus.array_files_size[v_array_files_pointer];
							v_file_data = "";

							v_fileblock = 1;

							if (v_file_size > 0) { // Has File size, it has to
													// be read
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read3;
							} else { // no file size
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read5;
							}
						}

					}
					break;

				// Asks for block v_fileblock through 46103, then reads 64 registers from 46301.
				case c_Task_State_Read_file_Read3:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Log.e(TAG, "Read File Time 2 " + v_fileblock);
						Modbus.Driver_Modbus_Write1(1,
								46103, v_fileblock);
						Modbus.Driver_Modbus_Read1(1,
								46301, 64); // read 64
											// Hold
											// Register
											// Block
											// = 128
											// characters
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read4;

					}
					break;

				case c_Task_State_Read_file_Read4:

					Log.e(TAG, "Read File Time 2 - Waiting ");

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						// A size of 300 gives blocks 1 and 2 at 128 characters each, leaving 44.
						// Block 3 then supplies the last 44 characters and Read5 follows.
						if (v_file_size > 128) { // Read next block of data from
													// Hold Registers Block 128
													// characters
							v_file_data = v_file_data + SDCard_Read_File_Part_Data(128);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read3;

							v_file_size = v_file_size - 128;
							v_fileblock = v_fileblock + 1;

						} else { // Read rest of data
							v_file_data = v_file_data + SDCard_Read_File_Part_Data(v_file_size);

							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_Read5;
						}

					}

					break;

				// Runs once the last block has been taken. Only data that passes the CRC is
				// written locally.
				case c_Task_State_Read_file_Read5:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						if (v_file_data.length() > 0) {

							if (file_crc16_check(v_file_data) == true) { // it is
																			// correct
																			// file

								String v_dir = Get_dirname(Modbus.array_files[v_array_files_pointer]);

								// Same short-to-long tag swap as in Read_file_init1, so the file
								// is written where the existence check looked.
								v_dir = v_dir.replace(
										Filesync.v_idendification_dir_tag,
										Filesync.v_idendification_long_dir_tag);

								Log.e(TAG,
										"Write File"
												+ v_dir
												+ "/"
												+ Get_filename(Modbus.array_files[v_array_files_pointer]));

								// f_write_file refuses any path that does not resolve inside
								// VALCON.
								f_write_file(
										v_dir,
										Get_filename(Modbus.array_files[v_array_files_pointer]),
										v_file_data); // Write file to internal
														// memory

								list_data.add(v_file_data);

								// Progress status is set after each good file. Read_file_end
								// replaces it with 1 or 6.
								Parm.v_50001_sync_status = 7; // Sync_Status = Syncronized
								Parm.v_50002_files_syncronized = v_array_files_pointer;

							} else {
								Log.e(TAG, "CRC-ERROR in file");
								v_files_with_errors = v_files_with_errors + 1;
							}

						} else {
							// A file that produced no characters counts as an error, the same as a
							// CRC failure.
							Log.e(TAG, "CRC-ERROR in file2");
							v_files_with_errors = v_files_with_errors + 1;
						}

						// Returns to the loop state for the next file index.
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_file_init1;
					}

					break;

				// v_time_total uses integer division, so 95,400 ms is reported as 95 s.
				case c_Task_State_Read_file_end:
					v_time_stop = System.currentTimeMillis();
					v_time_total = (v_time_stop - v_time_start) / 1000; // Convert
																		// to
																		// sec
					Log.e(TAG, "Finished - Modbus Send Telegrams = "
							+ Modbus.v_Modbus_telegramcounter + " Errors = "
							+ v_files_with_errors + " Time = " + v_time_total
							+ "s");
					Modbus.Driver_Modbus_Set_is_Ready();
					Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_finished
							+ " - Telegrams = "
							+ Modbus.v_Modbus_telegramcounter
							+ " Job Time = "
							+ v_time_total + "s";

					// Tells readers of is_read_data_finished that the sync has ended, whether or
					// not some files had errors.
					is_read_data_finished = 1;

					Parm.v_50001_sync_status = 1;
					Parm.v_50002_files_syncronized = v_array_files_pointer;
					Parm.v_50003_files_with_errors = v_files_with_errors;
					Modbus.v_data_package_rxtx = 0;

					// Any file error turns the final sync status from 1 into 6 and adds the error
					// count to the status text.
					if (v_files_with_errors > 0) {
						Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_finished
								+ " Files with errors = " + v_files_with_errors;
						Parm.v_50001_sync_status = 6;
					}

					// The job switch has no case for Waiting (4), so the default does nothing
					// until a new job state is set.
					Modbus.v_modbus_task_state_sdcard = c_Task_State_Waiting;

					break;

				// Fixed-folder listing. Each of the seven folders is entered from root: CD root,
				// CD VALCON, CD tag, CD subfolder.
				case c_Task_State_Read_DIR_Int:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Log.e(TAG, "DIR = CD\\ ");
						// Clears the synced-file count shown to others before listing starts.
						Parm.v_50002_files_syncronized = 0;
						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD\\ ");

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_2;
					}
					break;

				case c_Task_State_Read_DIR_Int_2:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Log.e(TAG, "DIR = CD VALCON");

						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD VALCON");

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_3;

					}
					break;

				// Always uses the short tag for CD, whichever branch of Init1 built array_dirname.
				case c_Task_State_Read_DIR_Int_3:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Write_String(1,
								46001,
								"CD " + Filesync.v_idendification_dir_tag);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_4;
						Log.e(TAG, "DIR = CD "
								+ Filesync.v_idendification_dir_tag);
					}
					break;

				case c_Task_State_Read_DIR_Int_4:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						// Maps v_dir_int_loop 1 to 7 onto the fixed subfolder names. Any other
						// value keeps the previous name.
						switch (v_dir_int_loop) {
						case 1:
							v_sub_dir = "PST";
							break;
						case 2:
							v_sub_dir = "FST";
							break;
						case 3:
							v_sub_dir = "SOT";
							break;
						case 4:
							v_sub_dir = "PST_REF";
							break;
						case 5:
							v_sub_dir = "FST_REF";
							break;
						case 6:
							v_sub_dir = "SOT_REF";
							break;
						case 7:
							v_sub_dir = "EST";
							break;
						}

						Modbus.Driver_Modbus_Write_String(1,
								46001, "CD " + v_sub_dir);

						Log.e(TAG, "DIR = CD " + v_sub_dir);

						// The listing of each subfolder starts at entry 1.
						v_dirblock = 1;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_5;
					}
					break;

				// Requests entry v_dirblock of the current subfolder, reading 16 registers from
				// 46201.
				case c_Task_State_Read_DIR_Int_5:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Write1(1,
								46101, v_dirblock);
						Modbus.Driver_Modbus_Read1(1,
								46201, 16);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_6;

					}
					break;

				// [.] and [..] only move to the next entry. Every other entry, dirs included, is
				// stored as a file with the size parsed from this reply.
				case c_Task_State_Read_DIR_Int_6:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						v_str_dir = Modbus.v_modbus_last_dir_string.trim();

						Log.e(TAG, "Search Read DIR " + v_sub_dir + " 3  "
								+ v_str_dir);

						if ("<EOD>;".equals(v_str_dir)) {
							Log.e(TAG, "DIR = <EOD>");
							Log.e(TAG, "File Found = <EOD>;");
							// *** Read Files
							if (v_dir_int_loop == 7) {
								// Seven folders are listed, EST last. Any earlier folder moves on
								// to the next through the full CD sequence in Int.
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Finished;
							} else {
								// **** Read next dir ****

								v_dir_int_loop++;
								Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int;
							}
						} else if ("[.];".equals(v_str_dir)) {
							Log.e(TAG, "DIR = [.]");

							v_dirblock = v_dirblock + 1;
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_5;
						} else if ("[..];".equals(v_str_dir)) {
							Log.e(TAG, "DIR = [..]");

							v_dirblock = v_dirblock + 1;
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_5;
						} else {
							Log.e(TAG, "DIR = VALCON/"
									+ Filesync.v_idendification_dir_tag + "/"
									+ v_sub_dir + "/" + v_str_dir);

							// Paths use the short tag here. Read_file_init1 swaps it for the long
							// tag when it checks for a local copy.
							v_temp_dir = "VALCON/"
									+ Filesync.v_idendification_dir_tag + "/"
									+ v_sub_dir;

							Log.e(TAG, "File Found = " + v_temp_dir + "/"
									+ v_str_dir);

							v_array_files_pointer = v_array_files_pointer + 1;
							Modbus.array_files[v_array_files_pointer] = v_temp_dir
									+ "/" + v_str_dir;
							Modbus.array_files_size[v_array_files_pointer] = SDCard_Read_File_Size();

							// Keeps the read-phase count equal to the files stored so far, so no
							// separate end step is needed.
							v_array_files_max = v_array_files_pointer;

							v_dirblock = v_dirblock + 1;
							Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_DIR_Int_5;

						}

					}

					break;

				// Queued once the driver is Waiting. The start line is logged on every tick until
				// then.
				case c_Task_State_Read_Device_info:
					Log.e(TAG, "Read Device Info Start");

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Modbus.Driver_Modbus_Read1(1,
								49998, 1); // Is SD-Card
											// Inserted
						Modbus.Driver_Modbus_Read1(1, 40001, 64); // Software
																	// version
						Modbus.Driver_Modbus_Read1(1, 40065, 64); // Serial No
						Modbus.Driver_Modbus_Read1(1,
								49200, 1);
						Modbus.Driver_Modbus_Read1(1,
								49203, 1);

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_Device_info_end;

					}

					break;

				// Copies the answers of the five reads into Parm and Filesync and then parks the
				// job. The later sync jobs build folder names from the tags set here.
				case c_Task_State_Read_Device_info_end:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) { // Waiting

						Log.e(TAG, "Read Device Info end");

						Parm.device_software_id = Modbus
								.Driver_Modbus_Map_Read_String(40003, 40012)
								.trim();
						// 49203 also decides, in job Init1, whether folder paths use the long or
						// the short tag.
						Parm.local_storage_of_signatures = Modbus
								.Driver_Modbus_Map_Read_uint16(49203);

						Filesync.v_idendification_longtag = Modbus.Driver_Modbus_Map_Read_String(40035, 40050);
						Filesync.v_idendification_dir_tag = f_dir_tag(Filesync.v_idendification_longtag);
						Filesync.v_idendification_model = Modbus.Driver_Modbus_Map_Read_String(40051,40066);


						// *********** Software Version included ******************
						int sw_Major = Modbus.Driver_Modbus_Map_Read_uint32(40001) / 10000; // Get
																							// Highest
																							// 2
																							// digits
						int sw_Minor_H = (Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000)) / 1000; // Get Next 1
																// digits
						int sw_Minor_L = (Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000) - (sw_Minor_H * 1000)) / 100; // Get
																					// Next
																					// 1
																					// digits
						int sw_Min_H = (Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000) - (sw_Minor_H * 1000) - (sw_Minor_L * 100)) / 10; // Get
																										// Next
																										// 1
																										// digits
						int sw_Min_L = Modbus
								.Driver_Modbus_Map_Read_uint32(40001)
								- (sw_Major * 10000) - (sw_Minor_H * 1000)
								- (sw_Minor_L * 100) - (sw_Min_H * 10); // Get
																		// Final
																		// 1
																		// digits

						// Store Software Version to Static.
						Filesync.v_idendification_sw = sw_Major + "."
								+ sw_Minor_H + sw_Minor_L + "." + sw_Min_H
								+ sw_Min_L;
						
						Filesync.v_idendification_longtag = Modbus
								.Driver_Modbus_Map_Read_String(40035, 40050);
						
						Filesync.v_idendification_dir_tag = f_dir_tag(Filesync.v_idendification_longtag);
						
						// Clears the status text once identity is known.
						Filesync.v_filesync_status = Filesync.v_text_filesync_status_clear;
						
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Waiting;

					}

					break;

				// Goes straight back to Waiting without queueing anything.
				case c_Task_State_Read_Device_time:
					Modbus.v_modbus_task_state_sdcard = c_Task_State_Waiting;
					break;

				case c_Task_State_Delay:
					break;
					
				// Queues nothing itself. It sets the debug text and hands the driver Init2, which
				// sends anything already queued, and parks the job.
				case c_Task_State_Write_Send_SOT_REF_TEST:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {

						Filesync.v_debug_status = "Modbus Write 43101=13 Send SOT TEST";
						Log.e(TAG, Filesync.v_debug_status);

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Waiting;
					}
					break;

				// Each SOT test state queues one read and sets Init2, and the next state runs only
				// after that read has been answered.
				case c_Task_State_Read_SOT_Test:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {
						Filesync.v_debug_status = "Modbus Read 43611 7 bytes SOT TEST";
						Log.e(TAG, Filesync.v_debug_status);

						Modbus.Driver_Modbus_Read1(1, 43611, 7);

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_SOT_Test1;
					}

					break;

				case c_Task_State_Read_SOT_Test1: // SOT Reaction Time

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {

						Filesync.v_debug_status = "Modbus Read 43586 2 bytes SOT Reaction Time";
						Log.e(TAG, Filesync.v_debug_status);
						Modbus.Driver_Modbus_Read1(1, 43586, 2);

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_SOT_Test2;
					}
					break;

				case c_Task_State_Read_SOT_Test2: // EST SOV Reaction Time

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {
						Filesync.v_debug_status = "Modbus Read 43681 2 bytes EST SOV Reaction Time";
						Log.e(TAG, Filesync.v_debug_status);
						Modbus.Driver_Modbus_Read1(1, 43681, 2);

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_SOT_Test3;
					}
					break;

				case c_Task_State_Read_SOT_Test3:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {
						Filesync.v_debug_status = "Modbus Read 43556 2 bytes SOT Reaction Time";
						Log.e(TAG, Filesync.v_debug_status);
						Modbus.Driver_Modbus_Read1(1, 43556, 2);

						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_SOT_Test_end;
					}
					break;

				// Copies 43611, 43612, 43614, 43615 and 43616 from the register map into
				// Parm.mbValue, where Write_SOT_Test later reads them.
				case c_Task_State_Read_SOT_Test_end:

					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {

						Parm.mbValue.put(43611, Integer.valueOf(Modbus.Driver_Modbus_Map_Read_uint16(43611)));
						Parm.mbValue.put(43612, Integer.valueOf(Modbus.Driver_Modbus_Map_Read_uint16(43612)));

						Parm.mbValue.put(43614, Integer.valueOf(Modbus.Driver_Modbus_Map_Read_uint16(43614)));
						Parm.mbValue.put(43615, Integer.valueOf(Modbus.Driver_Modbus_Map_Read_uint16(43615)));

						Parm.mbValue.put(43616, Integer.valueOf(Modbus.Driver_Modbus_Map_Read_uint16(43616)));

						Log.e(TAG, "SOT Show Errors = " + String.valueOf(Parm.mbValue.get(43611)));
						Log.e(TAG, "SOT Timeout = " + String.valueOf(Parm.mbValue.get(43612)));
						Log.e(TAG, "SOT Start pressure low = " + String.valueOf(Parm.mbValue.get(43614)));
						Log.e(TAG, "SOT Start pressure high = " + String.valueOf(Parm.mbValue.get(43615)));
						Log.e(TAG, "SOT Total Timeout = " + String.valueOf(Parm.mbValue.get(43616)));

						Modbus.v_modbus_task_state_sdcard = c_Task_State_Waiting;

					}
					break;

				// Needs all five keys to be present in Parm.mbValue, as left by the read test,
				// because intValue() is called on each one.
				case c_Task_State_Write_SOT_Test:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {

						Modbus.Driver_Modbus_Map_Write(43611, Parm.mbValue.get(43611).intValue());
						Modbus.Driver_Modbus_Map_Write(43612, Parm.mbValue.get(43612).intValue());
						Modbus.Driver_Modbus_Map_Write(43614, Parm.mbValue.get(43614).intValue());
						Modbus.Driver_Modbus_Map_Write(43615, Parm.mbValue.get(43615).intValue());
						Modbus.Driver_Modbus_Map_Write(43616, Parm.mbValue.get(43616).intValue());
						// The block of 6 registers from 43611 covers 43611 to 43616, so 43613 is
						// sent with whatever value the map already holds.
						Modbus.Driver_Modbus_Write_Block1(1, 43611, 6);
						
						Modbus.v_modbus_task_state = c_Task_State_Init2;
						Modbus.v_modbus_task_state_sdcard = c_Task_State_Waiting;

					}
					break;

				// Logs on every tick in which the driver is idle. No state change happens here.
				case c_Task_State_Error:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {
						Log.e(TAG, "Error = " + Modbus.v_modbus_task_state);
					}
					break;

				default:
					if (Modbus.v_modbus_task_state == c_Task_State_Waiting) {

					}

					break;
				}

				/************* BEGIN PACKAGE PRESENT *********************************/
				switch (Modbus.v_modbus_task_state) { // Switches the different Modbus Driver States

				// Dormant and Init both become Waiting after one tick, so setting Init from
				// elsewhere acts as a one-tick driver reset.
				case c_Task_State_Dormant:
					Modbus.v_modbus_task_state = c_Task_State_Waiting;
					break;

				case c_Task_State_Init:
					Modbus.v_modbus_task_state = c_Task_State_Waiting;
					break;

				// Sends the head telegram without removing it. It stays at the head until a reply
				// with a good CRC removes it, so a busy retry or a bad-CRC retry sends the same
				// telegram again.
				case c_Task_State_Running:
					String v_log_telegram_Tx; // Debug

					bt.sendmodbus(Modbus.modbus_message_tx_peek(), 0); // Sends
																		// to
																		// driver
																		// level

					v_log_telegram_Tx = Modbus
							.f_display_modbus_telegram_Tx(Modbus.modbus_message_tx_peek()); // Display

					Log.e(TAG, "Queue : Tx " + v_log_telegram_Tx);

					// State 5 waits for the reply to the telegram just sent.
					Modbus.v_modbus_task_state = 5;

					break;

				// Idle driver: sending starts on the first tick that finds the Tx queue non-empty.
				case c_Task_State_Waiting:

					if (Modbus.is_modbus_message_tx_empty() == false) {
						Log.e(TAG, "Queue : Data in Tx Buffer ");
						Modbus.v_modbus_task_state = c_Task_State_Running; // Tx
						// message
						// present
					}

					break;

				// Checks for a reply on every tick. There is no tick limit here: without a reply
				// or the busy flag it keeps waiting.
				case 5:

					String v_log_telegram_Rx; // Debug

					if (Modbus.is_modbus_message_rx_empty()) {
						if (Modbus.is_rx_busy == 1) {
							Modbus.is_rx_busy = 0;
							// With busy_wait_timeout 3, the Delay ticks lower it to 2, 1 and 0,
							// and the fourth Delay tick sets Running, which resends the head
							// telegram.
							Modbus.busy_wait_timeout = 3;
							Log.e(TAG,
									"Queue : Wait for Rx Data .. Exception Busy");

							Modbus.v_modbus_task_state = c_Task_State_Delay; // Special Task to buffer timing for busy device
						} else {
							Log.e(TAG, "Queue : Wait for Rx Data");
						}
					} else {
						v_log_telegram_Rx = Modbus .f_display_modbus_telegram_Rx(Modbus.modbus_message_rx_peek());
						Log.e(TAG, "Queue : Rx " + v_log_telegram_Rx);
						// A good reply removes both the telegram and the reply. Init1 then sends
						// the next telegram or returns to Waiting, and the job switch moves on
						// only then.
						if (Modbus.is_modbus_message_rx_crc_ok()) { // Received
																	// Correct
																	// CRC
																	// checksum
																	// bytes
							Log.e(TAG, "Queue : Rx Checksum Ok");
							Modbus.modbus_message_tx_remove(); // Remove sent
																// data in
																// Tx Buffer
							Modbus.modbus_message_rx_remove(); // Remove
																// received data
																// in Rx
																// Buffer

							Modbus.v_data_package_rxtx = Modbus.v_data_package_rxtx + 1;

							Modbus.v_modbus_task_state = c_Task_State_Init1; // Next
																				// task

						} else {
							// On a bad CRC only the bad reply is removed. Init1 then sends the same
							// telegram again, and its new reply is the one checked.
							Log.e(TAG, "Queue : Rx Checksum false");
							// Only the bad reply is dropped. The telegram stays at the head of the
							// Tx queue and is sent again.
							Modbus.modbus_message_rx_remove();
							Modbus.v_modbus_task_state = c_Task_State_Init1; // Next
																				// task
						}
					}
					break;

				// Init2, set by a job state that has just queued telegrams, is handled as Init1:
				// it sends what is queued and is back to Waiting only when nothing is left.
				case c_Task_State_Init1:
				case c_Task_State_Init2:
					// **** Check if there is a Tx package Waiting to be sent
					if (Modbus.is_modbus_message_tx_empty()) {
						Modbus.v_modbus_task_state = c_Task_State_Waiting; // There are no more
						// packages to be sent
						// i.e. nothing in Tx
						// buffer
					} else {
						Modbus.v_modbus_task_state = c_Task_State_Running; // Send
						// next
						// Tx
						// package
					}

					break;

				case c_Task_State_Delay:

					// Wait while the device reported busy, then resend
					if (Modbus.busy_wait_timeout > 0) {
						Modbus.busy_wait_timeout--;
					} else {
						Modbus.v_modbus_task_state = c_Task_State_Running;
					}

					break;

				default:
					break;
				}

				// Refreshes the screen on every connected tick. The two buttons appear only after
				// a long tag has been read and the software id read in Device_info_end equals
				// DID-SW-001.
				if (Filesync.v_idendification_longtag.equals("") != true) {

					if ("DID-SW-001".equals(Parm.device_software_id)) {

						Button btnTestJJ = (Button) findViewById(R.id.btnTestJJ);
						btnTestJJ.setEnabled(true);
						btnTestJJ.setVisibility(View.VISIBLE);

						Button btnFront3 = (Button) findViewById(R.id.btnFront3);
						btnFront3.setEnabled(true);
						btnFront3.setVisibility(View.VISIBLE);

						textStatus.setText("Status: Connected to " + Filesync.v_idendification_longtag);
					} else {

						textStatus.setText("Status: Unsupported Device "
								+ Filesync.v_idendification_longtag);
					}
					textStatus.setBackgroundColor(Color.WHITE);
				} else {

					textStatus.setText("Status: Reading Device Info");
					textStatus.setBackgroundColor(Color.WHITE);
				}
			} else {

				// Not connected: sets the connect hint as status and hides both buttons on every
				// tick until a link is up.
				Filesync.v_filesync_status = Filesync.v_text_filesync_status_connect_with_bluetooth;

				Button btnTestJJ = (Button) findViewById(R.id.btnTestJJ);
				btnTestJJ.setEnabled(false);
				btnTestJJ.setVisibility(View.GONE);

				Button btnFront3 = (Button) findViewById(R.id.btnFront3);
				btnFront3.setEnabled(false);
				btnFront3.setVisibility(View.GONE);
				

			}

			f_restart_modbus_task(); // Reschedules this task
		}
	};

	/**
	 * Builds <external storage>/<v_Dir>/<v_dummy>/ with mkdirs, so v_Dir and any missing parents
	 * are created along with a folder named v_dummy. The media scanner is told about it. Nothing
	 * happens if the folder already exists.
	 */
	private void f_write_dir(String v_Dir, String v_dummy) {
		// *******Writes an external folder******

		String myFile = File.separator + v_Dir + File.separator + v_dummy + File.separator;
		File traceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + myFile);
		if (!traceFolder.exists()) {
			traceFolder.mkdirs();
			MediaScannerConnection.scanFile(this,new String[] { traceFolder.getAbsolutePath() }, null, null);

		}
	}

	/*
	 * Check if file exist
	 */
	final boolean f_file_exsist(String v_Dir, String v_File) {
		// Uses the same path rule as f_write_file1, so a true result means that the same relative
		// path already holds a file or folder.
		String myFile = "/" + v_Dir + "/" + v_File;
		File traceFile = new File(Environment.getExternalStorageDirectory()+ myFile);

		return traceFile.exists();

	}

	// *********************************************************************

	private void f_write_file1(String v_Dir, String v_File, String v_str) {
		// *******Writes an external file******

		String myFile = "/" + v_Dir + "/" + v_File;

		// Writes only when the file does not exist yet. An existing file is left unchanged and
		// never overwritten. The media scan runs in both cases. An IOException is only logged.
		File traceFile = new File(Environment.getExternalStorageDirectory()	+ myFile);

		try {

			if (traceFile.exists()) {
				Log.d(TAG, "File already exists .. : " + v_File);
			}

			if (!traceFile.exists()) {
				Log.e(TAG, "Create file .. : " + v_File);
				traceFile.createNewFile(); // Create new file
				// The file was just created empty, so opening it in append mode writes v_str as
				// its whole content.
				BufferedWriter writer = new BufferedWriter(new FileWriter( traceFile, true));
				
				writer.write(v_str); // Write a line to the file
				writer.close(); // Close the writer
			}

			MediaScannerConnection.scanFile(this, new String[] { traceFile.getAbsolutePath() }, null, null);

		} catch (IOException e) {
			Log.e("001 - FileTest",
					"Unable to write to the TraceFile.txt file.");

		}
	}

	// *********************************************************************

	private void f_delete_file(String v_Dir, String v_filename) {
		// ****** Delete an external File ******

		String myFile = "/" + v_Dir + "/" + v_filename;

		// Three cases: a missing path only triggers a scan, a regular file is deleted, and a
		// folder is deleted only if empty, because File.delete does not remove a folder that still
		// has content.
		File traceFile = new File(Environment.getExternalStorageDirectory()	+ myFile);

		// if nothing exists show this
		if (!traceFile.exists()) {

			MediaScannerConnection.scanFile(this, new String[] { traceFile.getAbsolutePath() }, null, null);
		} else if (traceFile.isDirectory() != true) {

			traceFile.delete();
			MediaScannerConnection.scanFile(this, new String[] { traceFile.getAbsolutePath() }, null, null);
		}

		// if something exists on the card, delete the file
		else if (traceFile.exists()) {

			traceFile.delete();
			MediaScannerConnection.scanFile(this, new String[] { traceFile.getAbsolutePath() }, null, null);
		}
	}

	// *********************************************************************

	final void f_write_file(String v_dir, String v_file_name, String v_data) {

		// Order matters: the dummy folder step creates v_dir, which createNewFile needs as its
		// parent. The file is written next, and the dummy folder is removed last.
		File v_target = new File(Environment.getExternalStorageDirectory() + "/" + v_dir + "/" + v_file_name);
		if (!f_is_in_valcon_dir(v_target)) {
			Log.e(TAG, "File not written, path outside VALCON: " + v_dir + "/" + v_file_name);
			return;
		}

		/*
		 * Write Dir Dummy
		 */
		f_write_dir(v_dir, "dummy1.txt");

		/*
		 * Write file
		 */
		f_write_file1(v_dir, v_file_name, v_data);

		/*
		 * Delete Dir Dummy
		 */

		f_delete_file(v_dir, "dummy1.txt");

	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing. The path must lie strictly
	 * inside VALCON, so VALCON itself fails, and VALCON/../x resolves outside and fails too. An
	 * IOException also counts as outside.
	 */
	private static boolean f_is_in_valcon_dir(File v_file) {
		try {
			String v_base = new File(Environment.getExternalStorageDirectory(), "VALCON").getCanonicalPath();
			String v_path = v_file.getCanonicalPath();
			return v_path.startsWith(v_base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void f_read_log_files() {

		// Sets only the driver state. The driver switch turns Init into Waiting on the next tick.
		Modbus.v_modbus_task_state = c_Task_State_Init;
	}

	private void openAppPermissions() {
		 // Opens the system settings page of this app, where the user can grant the storage
		 // permission.
		 Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		 Uri uri = Uri.fromParts("package", getPackageName(), null);
		 intent.setData(uri);
		 startActivity(intent);
	}
	
	// ************** END of MODBUS Methods for SD Card handling *************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both state machines start dormant, so the task loop does nothing until a connection sets
		// them.
		super.onCreate(savedInstanceState);

		this.setTitle("VCDC MOBILE");

		Log.e(TAG, "Init 01 onCreate");

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Set View Orientation
		// portraint = 1 ,
		// landscape = 0
		
		Parm.activity = Parm.c_activity_main;
		Modbus.v_modbus_task_state = c_Task_State_Dormant;
		Modbus.v_modbus_task_state_sdcard = c_Task_State_Dormant;

		// *** The layout is set *****
		setContentView(R.layout.activity_main1);

		textStatus = (TextView) findViewById(R.id.textStatus);
		textStatus.setBackgroundColor(Color.WHITE);
		
		File root = Environment.getExternalStorageDirectory();
		// A root that cannot be written means copied files cannot be stored, so the user is asked
		// to grant the permission and restart.
		if( ! root.canWrite() ) 
		{
			textStatus.setText("Status : Set storage permission and restart app");
		}
		
		bt = new BluetoothSPP(this);
		if (!bt.isBluetoothAvailable()) {
			Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
			// finish() only schedules the close, so the lines after it, including the listener
			// setup, still run.
			finish();
			Modbus.v_bluetooth_ready = 0;
		}

		bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {

			@Override
			public void onDeviceConnected(String name, String address) {

				// A new link starts the driver from Init and the job at device info, so the tags
				// are known before any sync.
				Modbus.v_modbus_task_state = c_Task_State_Init;
				Modbus.v_modbus_task_state_sdcard = c_Task_State_Read_Device_info;
				Modbus.v_bluetooth_ready = 1;

				// Swaps in the menu with the disconnect item. This assumes onCreateOptionsMenu has
				// already stored menu.
				menu.clear(); // Clear Menu
				getMenuInflater().inflate(R.menu.menu_disconnection, menu);

				if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
					Log.e(TAG, "Init 01A A = BT.STATE.CONNECTED onCreate onDeviceConnected "
									+ name + " " + address);
				} else {
					Log.e(TAG,"Init 01A B BT.STATE.CONNECTED ERROR! onCreate onDeviceConnected "
									+ name + " " + address);
				}

				if (bt.isBluetoothEnabled() == false) {
					Log.e(TAG,"Init 01A C = BT.ENABLED ERROR! onCreate onDeviceConnected "
									+ name + " " + address);
				} else {
					Log.e(TAG, "Init 01A D BT.ENABLED onDeviceConnected "
									+ name + " " + address);
				}
			}

			public void onDeviceDisconnected() {
				Log.e(TAG, "Init 01B onCreate onDeviceDisconnected stopService");

				// Hands the disconnect to the Bluetooth driver and restores the connect menu. The
				// job and driver states are left as they are.
				bt.disconnect(); // *** Method is present at Bluetooth Driver ****

				textStatus.setText("Status : Bluetooth Not Connected");
				menu.clear(); // Clear device menu left
				Modbus.v_bluetooth_ready = 0;
				getMenuInflater().inflate(R.menu.menu_connection_main, menu);

				if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
					Log.e(TAG, "Init 01B A  ");
				} else {
					Log.e(TAG, "Init 01B B  ");
				}

				if (bt.isBluetoothEnabled() == false) { // ****************
																// Check if
																// Bluetooth
																// still enabled
					Log.e(TAG, "Init 01B C  ");
				} else {
					Log.e(TAG, "Init 01B D  ");
				}
			}

			public void onDeviceConnectionFailed() {

				Log.e(TAG, "Init 01C onCreate onDeviceConnectionFailed");

				// Only the status text and the ready flag change. The job and driver states stay
				// as they were.
				textStatus.setText("Status : Bluetooh Connection failed");
				Modbus.v_bluetooth_ready = 0;

				if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
					Log.e(TAG, "Init 01C A  ");
				} else {
					Log.e(TAG, "Init 01C B  ");
				}

				if (bt.isBluetoothEnabled() == false) {
					Log.e(TAG, "Init 01C C  ");
				} else {
					Log.e(TAG, "Init 01C D  ");
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so the connection callbacks can later clear it and inflate a different
		// one.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_connection_main, menu);
		menu.findItem(R.id.menu_app_permissions).setVisible(true);
		return true;
	}

	/**
	 * Shows a short toast for every started 2000 ms of millisec and schedules a single cancel
	 * after millisec. With 10000 there are five show calls at i = 0, 2000, 4000, 6000 and 8000.
	 * The cancel acts on toasts[0], which by then holds the last toast shown.
	 */
	public void toast(int millisec, String msg)
	{
	    final Toast[] toasts = new Toast[1];
	    Handler handler = null;

	    for (int i = 0; i < millisec; i += 2000) {
	        toasts[0] = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
	        toasts[0].show();

	        if (handler == null) {  // if handler not initialized
	            handler = new Handler();
	            handler.postDelayed(new Runnable() {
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

		Log.e(TAG, "OnOpetions Item Selected 1");

		int id = item.getItemId(); // ID of selected MM item

		if (id == R.id.menu_device_connect) // CONNECT Bluetooth
		{
			// Starts the device picker for a result. onActivityResult connects to the device it
			// returns, and Filesync and Modbus parameters are reset before that.
			bt.setDeviceTarget(false);
			Intent intent = new Intent(getApplicationContext(),	DeviceList.class);
			startActivityForResult(intent, REQUEST_CONNECT_DEVICE); // ***Start
																	// 2nd
																	// activity
																	// with
																	// response
			init_parameters();
			Log.e(TAG, "Bluetooth - Connect to device");

 		}
 		else if (id == R.id.menu_app_permissions) 
  		{
			openAppPermissions();
  		}
 		else if (id == R.id.menu_device_about)
		{
			// Device details are shown only while the link is ready and the model has been read in
			// Device_info_end. Otherwise only app details are shown.
			if (Modbus.v_bluetooth_ready == 1
					&& Filesync.v_idendification_model.equals("") == false) {
				toast( 10000
				, "App Info"
				+ "\nSoftware version: "	+ Parm.v_version_name
				+ "\nAndroid version "+ Parm.v_android_version 
				
				+ "\n\n" + "Device Info"
				+ "\nModel : " + Filesync.v_idendification_model 
				+ "\nSoftware Id : " + Parm.device_software_id
				+ "\nSw: "	+ Filesync.v_idendification_sw 
				+ "\nTag: " + Filesync.v_idendification_longtag);

			} else { //not connected BT
				Context context = getApplicationContext();
				CharSequence text = "App Info" 
						+ "\nSoftware Version: " + Parm.v_version_name
						+ "\nAndroid version "	+ Parm.v_android_version 
						+ "\n\n" + "Not connected with device";
				
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}

 		} 
 		else if (id == R.id.menu_disconnect) // DISCONNECT Bluetooth
		{
			if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
				Log.e(TAG, "Init bt.disconnect 5");
			}
			// bt.disconnect() is called even when the log check above finds no connection.
			bt.disconnect(); // *** Method is present at Bluetooth Driver ****
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {

		// Each start marks the driver ready, stores the version names and hides the buttons, which
		// the task loop shows again once a supported device is identified.
		super.onStart();

		Log.e(TAG, "Init 02 onStart");

		Modbus.Driver_Modbus_Set_is_Ready();

		Parm.activity = Parm.c_activity_main;
		Parm.activity_old = Parm.c_activity_main;

		// ***** retrieve the current version name of application *****
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			Parm.v_version_name = packageInfo.versionName;
			Parm.v_android_version = getAndroidVersion();

		} catch (PackageManager.NameNotFoundException e1) {

			Parm.v_version_name = "Unknown";
			Parm.v_android_version = getAndroidVersion();
		}

		Button btnTestJJ = (Button) findViewById(R.id.btnTestJJ);
		btnTestJJ.setEnabled(false);
		btnTestJJ.setVisibility(View.GONE);

		Button btnFront3 = (Button) findViewById(R.id.btnFront3);
		btnFront3.setEnabled(false);
		btnFront3.setVisibility(View.GONE);
		
		if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
			Log.e(TAG, "On Start - BT Connected");

			Log.e(TAG, "Init 02 A onStart  - Bluetooth conected");
		} else {

			Log.e(TAG, "On Start - BT NOT Connected");
			Log.e(TAG, "Init 02 B onStart - Bluetooth not connected");
		}

		// If Bluetooth is off, the system is asked to turn it on. onActivityResult then starts the
		// service and the task loop.
		if (!bt.isBluetoothEnabled()) {

			Log.e(TAG, "Init 02 C onStart");

			Log.e(TAG, "On Start - No BluetoothEnabled");
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_ENABLE_BT);
		} else {
			Log.e(TAG, "On Start - BluetoothEnabled");
			// f_init_modbus_task is called only where the service is set up, here or in
			// onActivityResult. When the service is already available, no new loop is started.
			if (!bt.isServiceAvailable()) {

				Log.e(TAG, "Init 02 D onStart");

				Log.e(TAG, "On Start - No BluetoothAviablable");

				bt.setupService();
				bt.startService(true);
				setup();

				f_init_modbus_task(); // Starts modbus main driver task
			} else {
				if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {

					Log.e(TAG, "Init 02 E onStart - Bluetooth service is Connected");

					Log.e(TAG, "On Start - BluetoothAviablable");
				} else {

					Log.e(TAG, "Init 02 F onStart - Bluetooth STATE is NOT Connected");

					Log.e(TAG, "On Start - BluetoothAviablable Trouble");

					textStatus.setText("Status: Bluetooth Connecting..");
				}
			}
		}
	}

	/**
	 * Sets the visibility flags of twelve buttons in Parm, which other screens may read, and
	 * attaches click handlers to the two buttons on this screen.
	 */
	public void setup() {

		Log.e(TAG, "On Setup");

		Parm.activity_btn1_visibility = View.VISIBLE;
		Parm.activity_btn2_visibility = View.VISIBLE;
		Parm.activity_btn3_visibility = View.VISIBLE;
		Parm.activity_btn4_visibility = View.VISIBLE;
		Parm.activity_btn5_visibility = View.VISIBLE;
		Parm.activity_btn6_visibility = View.VISIBLE;
		Parm.activity_btn7_visibility = View.VISIBLE;
		Parm.activity_btn8_visibility = View.VISIBLE;
		Parm.activity_btn9_visibility = View.VISIBLE;
		Parm.activity_btn10_visibility = View.VISIBLE;
		Parm.activity_btn11_visibility = View.VISIBLE;
		Parm.activity_btn12_visibility = View.VISIBLE;

		// **************************************************

		Button btnTestJJ = (Button) findViewById(R.id.btnTestJJ);
		btnTestJJ.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Acts only while this screen is the active one in Parm and the link is up. Both
				// buttons open ConfSotParmActivity, each in a different Parm activity mode.
				if (Parm.activity == Parm.c_activity_main) {

					if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
						v.getId();

						Parm.set_activity(Parm.c_activity_lcp);

						Intent i = new Intent(getApplicationContext(),	ConfSotParmActivity.class);
						startActivity(i);

						Log.e(TAG, "Test JJ - Pressed");
					} else {
						Log.e(TAG,"Test JJ - Pressed but bluetooth was not enabled");
					}
				}
			}
		});
		
		Button btnFront3 = (Button) findViewById(R.id.btnFront3);
		btnFront3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (Parm.activity == Parm.c_activity_main) {

					if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
						v.getId();

						Parm.set_activity(Parm.c_activity_sync);

						Intent i = new Intent(getApplicationContext(),	ConfSotParmActivity.class);
						startActivity(i);

						Log.e(TAG, "btn3 Front - Pressed");
					} else {
						Log.e(TAG,"btn3 Front - Pressed but bluetooth was not enabled");
					}
				}
			}
		});
		

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A device picked in the list is connected using the Intent that DeviceList returned.
		if (requestCode == REQUEST_CONNECT_DEVICE) {
			if (resultCode == Activity.RESULT_OK)
				bt.connect(data);

		} else if (requestCode == REQUEST_ENABLE_BT) {
			// onStart does not run again after the enable prompt, so the task loop starts here.
			if (resultCode == Activity.RESULT_OK) {
				bt.setupService();
				bt.startService(true);

				setup();

				f_init_modbus_task(); // Starts modbus main driver task
			} else {
				Toast.makeText(getApplicationContext(),
						"Bluetooth was not enabled.", Toast.LENGTH_SHORT)
						.show();
				// Without Bluetooth the screen has nothing to do, so it closes.
				finish();
			}
		}
	}

	// **** CRC handling ******

	final boolean file_crc16_check(String v_str) {
		// The last two characters hold the CRC, high byte first. Characters whose low bytes are
		// 0x12 and 0x34 give 0x1234. Modbus.math_crc16 is applied to every earlier character's low
		// byte, starting from 0xFFFF, and the result must match.
		boolean v_return = false;
		int v_crc = 0xFFFF;
		int i = 0;
		int v_high_byte = 0;
		int v_low_byte = 0;
		int v_crc_sum = 0;

		Log.e(TAG, "CRC16 " + v_str + " L = " + v_str.length());
		// Data shorter than the two CRC characters cannot pass.
		if (v_str.length() < 2) {
			return v_return;
		}
		v_high_byte = (byte) v_str.charAt(v_str.length() - 2);
		v_low_byte = (byte) v_str.charAt(v_str.length() - 1);

		// The (byte) cast keeps the low 8 bits but sign-extends, so & 0xFF brings each value back
		// into 0 to 255.
		v_high_byte = v_high_byte & 0xFF;
		v_low_byte = v_low_byte & 0xFF;

		v_crc_sum = v_high_byte * 256 + v_low_byte;

		v_crc = 0xFFFF;
		i = 0;
		// ** Remove last two chrs. due to the CRC itself.

		while (i < (v_str.length() - 2)) {
			v_crc = Modbus.math_crc16((byte) v_str.charAt(i), v_crc);
			i++;
		}

		if (v_crc_sum == v_crc) {
			v_return = true;
		}

		return v_return;
	}

	// ****** Strip [, ] and ; from a dir entry ******
	final String SDCard_Dir_Clean(String v_str1) {
		// Drops every bracket and semicolon, so [PST]; becomes PST and [VALCON]; becomes VALCON.
		String v_cd_current = v_str1.replace("[", "");
		v_cd_current = v_cd_current.replace("]", "");
		v_cd_current = v_cd_current.replace(";", "");

		return v_cd_current;
	}

	// ****** First entry of array_dirname from v_from with at least v_cnt
	// '/', or the last entry ******
	final int SDCard_Dir_Find_Next(int v_cnt, int v_from) {
		// Returns the first index from v_from whose entry contains at least v_cnt slashes. If none
		// qualifies, it returns v_array_dir_max. The entries from v_from to v_array_dir_max must
		// be non-null, because the loop calls length() on each one it reaches.
		String v_str = "";

		int v_counter = 0;
		int v_i = 0;

		for (; v_from <= v_array_dir_max && v_counter < v_cnt; v_from++) {
			v_str = array_dirname[v_from];

			v_counter = 0;
			for (v_i = 0; v_i < v_str.length(); v_i++) {
				if (v_str.charAt(v_i) == '/') {
					v_counter++;
				}
			}
		}

		// The for loop raises v_from once more after the matching entry, so one step back gives
		// that entry's index. With [1]=VALCON, [2]=VALCON/T and [3]=VALCON/T/A, a call with (2, 1)
		// stops with v_from 4 and returns 3.
		v_from = v_from - 1;

		return v_from;
	}

	/**
	 * Returns path part v_sub_str_no of array_dirname[v_cnt], split on '/', 1-based. For
	 * VALCON/AB-34C/PST, part 2 is AB-34C and part 4 is "". A null entry also returns "", which
	 * the CD states treat as "no more parts".
	 */
	final String SDCard_Dir_Name_Part(int v_cnt, int v_sub_str_no) {
		String v_str_return = "";
		int v_counter = 1;
		String v_str = "";

		v_str = array_dirname[v_cnt];
		if (v_str == null) {

			Log.e(TAG, "SDCard_Dir_Name_Part() .. v_str == NULL  v_cnt = "
					+ v_cnt + " v_sub_str_no = " + v_sub_str_no
					+ " v_array_max = " + v_array_files_max
					+ " v_array_files_pointer " + v_array_files_pointer);
			v_str_return = "";
		} else {

			for (int i = 0; i < v_str.length(); i++) {

				if (v_str.charAt(i) == '/') {
					v_counter++;
				} else {
					if (v_counter == v_sub_str_no) {

						v_str_return = v_str_return + v_str.charAt(i);

					}
				}
			}
		}
		return v_str_return;
	}

	/**
	 * Same split as SDCard_Dir_Name_Part, applied to a file path. Any part that contains a dot is
	 * returned as "", so Read2 takes it to be the file name.
	 */
	final String SDCard_File_Dir_Part(int v_cnt, String v_str) {

		String v_str_return = "";
		int v_counter = 1;

		for (int i = 0; i < v_str.length(); i++) {

			if (v_str.charAt(i) == '/') {
				v_counter++;
			} else {
				if (v_counter == v_cnt) {
					v_str_return = v_str_return + v_str.charAt(i);
				}
			}
		}

		for (int i = 0; i < v_str_return.length(); i++) {
			if (v_str_return.charAt(i) == '.') {
				v_str_return = "";
			}
		}

		return v_str_return;
	}

	// ****** GET FILENAME ******
	final String Get_filename(String s) {
		// A path without '/' returns the whole string, because lastIndexOf gives -1.
		return s.substring(s.lastIndexOf("/") + 1);
	}

	// ****** GET DIRECTORY NAME ******
	final String Get_dirname(String s) {
		// The path needs at least one '/'. Without one, lastIndexOf gives -1 and substring(0, -1)
		// throws.
		return s.substring(0, s.lastIndexOf("/"));
	}

	// ****** GET FILE SIZE from the dir record ******
	final int SDCard_Read_File_Size() {
		// Rebuilds a 62-character record from 31 registers starting at 46201, high byte first, and
		// parses field 1 of its comma-separated text. Field 0 is the text before the first comma.
		// A record x.csv,300,... gives 300. With no comma the result is 0, and a field that is not
		// a number makes parseInt throw.
		String v_str = "";
		String v_str_return = "";

		int v_counter = 0;
		int v_cnt = 1;
		int v_i = 0;

		// **** READING THE FILE RECORD = HOLD REGISTER ****

		do {

			v_str += Character.toString((char) (Modbus.Driver_Modbus_Map_Read(46201 + v_i) / 256)); // High
																									// byte
																									// data
			v_str += Character.toString((char) (Modbus.Driver_Modbus_Map_Read(46201 + v_i) & 255)); // Low
																									// Byte

			v_i++;
		} while (v_i < 31);

		// ******** Field v_cnt of the comma separated record
		v_i = 0;
		do {
			if (v_str.charAt(v_i) == ',') {
				v_counter++;
			} else if (v_counter == v_cnt) {
				v_str_return = v_str_return + v_str.charAt(v_i);
			}

			v_i = v_i + 1;
		} while (v_i < v_str.length());

		int v_int;

		if (v_str_return != "") {
			v_int = Integer.parseInt(v_str_return);
		} else {
			v_int = 0;
		}

		return v_int;
	}

	// *************** GET FILE PART DATA FROM HOLD REGISTERS *************

	final String SDCard_Read_File_Part_Data(int v_size) {
		// Takes v_size / 2 registers from 46301, two characters each, and for an odd size also the
		// high byte of the next register. A size of 5 uses 46301 and 46302 for four characters,
		// then the high byte of 46303.
		String v_str = "";
		int v_i = 0;
		int v_len = 0;

		// **** Data records are HOLD REGISTER, returned in bytes. => 64
		// register total

		while (v_i < (v_size / 2)) {

			v_len = v_len + 2;

			v_str += Character.toString((char) (Modbus.Driver_Modbus_Map_Read(46301 + v_i) / 256)); // High
																									// byte
																									// data
			v_str += Character.toString((char) (Modbus.Driver_Modbus_Map_Read(46301 + v_i) & 255)); // Low
																									// Byte

			v_i++;
		}

		if (v_size == (v_len + 1)) { // Uneven size
			v_str += Character.toString((char) (Modbus.Driver_Modbus_Map_Read((v_size / 2) + 46301) / 256)); // High byte data
		}

		return v_str;
	}

	// ************** Get Files and directory from memory devices *************

	public static void walk(File root) {

		// listFiles() returns null when root is not a readable folder, which ends this branch of
		// the recursion. Each path is cut at its last VALCON, which exists because list_files
		// starts the walk at the VALCON folder.
		File[] list_f = root.listFiles();

		if (list_f == null) {
			return;
		}

		Log.e("Files", "Size: " + list_f.length);
		for (int i = 0; i < list_f.length; i++) {
			String s = list_f[i].getAbsolutePath();

			Log.e("Files", "File: " + s.substring(s.lastIndexOf("VALCON")));

			String s1 = s.substring(s.lastIndexOf("VALCON"));

			if (list_f[i].isDirectory() != true) {
				list.add(s1);

			}

		}

		// A second pass does the recursion, so a folder's own files go into list before any file
		// from its subfolders.
		for (File f : list_f) {
			if (f.isDirectory()) {
				Log.e("", "Dir: " + f.getAbsoluteFile());
				walk(f);
			} else {
				Log.e("", "File: " + f.getAbsoluteFile());
			}
		}
	}

	private static void list_files() {

		Log.e(TAG, "**************** LIST FILES ************* ");

		// Empties list first so that it holds only files found under the local VALCON folder on
		// this call.
		list.clear();

		String path = Environment.getExternalStorageDirectory().toString()	+ "/VALCON";

		File f = new File(path);

		walk(f);

	}

	public static void f_read_loaded_files() {
		list_files(); // Get Files
	}

	final void Inc_Dir_Counter(int v_subdir, String v_dir) {

		Log.i("TASK SDCard", "Sub Dir " + v_subdir + " Dir found = " + v_dir);

		// Depths 1 to 6 each raise their own counter. Any other value changes nothing.
		if (v_subdir == 1) {
			v_dir_1_max++;
		}
		if (v_subdir == 2) {
			v_dir_2_max++;
		}
		if (v_subdir == 3) {
			v_dir_3_max++;
		}
		if (v_subdir == 4) {
			v_dir_4_max++;
		}
		if (v_subdir == 5) {
			v_dir_5_max++;
		}
		if (v_subdir == 6) {
			v_dir_6_max++;
		}
	}

	/**
	 * Returns the count of VALCON plus every dir up to the given depth, which is the last
	 * array_dirname index of that depth. With one tag folder and three depth-2 dirs, depth 2 gives
	 * 1+1+3=5. Values outside 1 to 6 give 0.
	 */
	final int Get_Dir_Total_Max(int v_subdir) {
		int v_return = 0;

		if (v_subdir == 1) {
			v_return = v_dir_0_max + v_dir_1_max;
		}
		if (v_subdir == 2) {
			v_return = v_dir_0_max + v_dir_1_max + v_dir_2_max;
		}
		if (v_subdir == 3) {
			v_return = v_dir_0_max + v_dir_1_max + v_dir_2_max + v_dir_3_max;
		}
		if (v_subdir == 4) {
			v_return = v_dir_0_max + v_dir_1_max + v_dir_2_max + v_dir_3_max + v_dir_4_max;
		}
		if (v_subdir == 5) {
			v_return = v_dir_0_max + v_dir_1_max + v_dir_2_max + v_dir_3_max + v_dir_4_max + v_dir_5_max;
		}
		if (v_subdir == 6) {
			v_return = v_dir_0_max + v_dir_1_max + v_dir_2_max + v_dir_3_max + v_dir_4_max + v_dir_5_max + v_dir_6_max;
		}

		return v_return;
	}

	/**
	 * Keeps the last 8 characters of the trimmed long tag, in upper case, and drops every
	 * character that is not a letter, digit, '_' or '-'.
	 */
	final String f_dir_tag(String v_str) {
		String v_str_1 = "";
		String s = v_str.trim();
		int v_start = s.length() - 8;

		if (v_start < 0) {	
			v_start = 0;
		}
				
		// For Valve 12 AB-34cd the substring is " AB-34cd", which becomes " AB-34CD". Filtering
		// removes the space and leaves AB-34CD, 7 characters.
		String s1 = s.substring(v_start , s.length()).toUpperCase();
		
		for (int v_i = 0; v_i < s1.length(); v_i++) {
			if ((s1.charAt(v_i) >= '0') && (s1.charAt(v_i) <= '9')) {
				v_str_1 = v_str_1 + s1.charAt(v_i);
			} else if ((s1.charAt(v_i) >= 'A') && (s1.charAt(v_i) <= 'Z')) {
				v_str_1 = v_str_1 + s1.charAt(v_i);
			} else if ((s1.charAt(v_i) >= 'a') && (s1.charAt(v_i) <= 'z')) {
				v_str_1 = v_str_1 + s1.charAt(v_i);
			} else if ((s1.charAt(v_i) == '_')) {
				v_str_1 = v_str_1 + s1.charAt(v_i);
			} else if ((s1.charAt(v_i) == '-')) {
				v_str_1 = v_str_1 + s1.charAt(v_i);
			}
		}

		// Exactly 7 kept characters lose the last one, so AB-34CD becomes AB-34C. Results of any
		// other length are returned as they are.
		if (v_str_1.length() == 7) {
			v_str_1 = v_str_1.substring(0, v_str_1.length()-1);						
		}
		
		return v_str_1;
	}

	/**
	 * Keeps only letters, digits, '_' and '-' of the whole trimmed tag, case unchanged. Valve 12
	 * AB-34cd gives Valve12AB-34cd.
	 */
	final String f_long_dir_tag(String v_str) {
		String v_str_1 = "";
		String s = v_str.trim();

		for (int v_i = 0; v_i < s.length(); v_i++) {
			if ((s.charAt(v_i) >= '0') && (s.charAt(v_i) <= '9')) {
				v_str_1 = v_str_1 + s.charAt(v_i);
			} else if ((s.charAt(v_i) >= 'A') && (s.charAt(v_i) <= 'Z')) {
				v_str_1 = v_str_1 + s.charAt(v_i);
			} else if ((s.charAt(v_i) >= 'a') && (s.charAt(v_i) <= 'z')) {
				v_str_1 = v_str_1 + s.charAt(v_i);
			} else if ((s.charAt(v_i) == '_')) {
				v_str_1 = v_str_1 + s.charAt(v_i);
			} else if ((s.charAt(v_i) == '-')) {
				v_str_1 = v_str_1 + s.charAt(v_i);
			}
		}

		return v_str_1;
	}

	/* Default Initialisation of variables */

	final void init() {

		Log.e(TAG, "INIT");

		v_array_files_pointer = 0;
		// Depth 0 counts VALCON, so the sums in Get_Dir_Total_Max match the array_dirname indices
		// the scan fills from 1.
		v_dir_0_max = 1; // CD VALCON is Dir 0
		v_dir_1_max = 0;
		v_dir_2_max = 0;
		v_dir_3_max = 0;
		v_dir_4_max = 0;
		v_dir_5_max = 0;
		v_dir_6_max = 0;
		v_array_dir_sub1_max = 0;

		// An empty last dir string means no reply from an earlier job is mistaken for an entry or
		// for end of data.
		Modbus.v_modbus_last_dir_string = "";
		v_files_with_errors = 0;
		Parm.v_50004_new_files = 0;
	}

	private void init_parameters() {
		// Resets the Filesync and Modbus parameters before a new device is picked.
		Filesync.init_parameters();
		Modbus.init_parameters();
	}

	// ******************* MODBUS SLAVE MESSAGE TIMING HANDLING *************

	public void f_init_modbus_task() {
		// The Handler runs the task on the thread that created it. The first tick comes after 1 s,
		// and every later tick is posted 60 ms after the previous one ends.
		mHandlerModbusTask = new Handler();

		// start the loop from begining
		mHandlerModbusTask.postDelayed(mModbusTask, 1000);
	}

	public void f_stop_modbus_task() {
		// Removes the pending post. Because each run posts the next one, this ends the loop unless
		// a run is executing at that moment.
		mHandlerModbusTask.removeCallbacks(mModbusTask);
	}

	public void f_restart_modbus_task() {
		// Posts the next tick. The Handler must already exist, so f_init_modbus_task must have
		// been called first.
		mHandlerModbusTask.postDelayed(mModbusTask, 60);
	}

	// **************** Get Android Version *****************
	public static String getAndroidVersion() {
		String versionName = "";
		try {
			// Build.VERSION.RELEASE is the release text, for example 13. The catch leaves an empty
			// string.
			versionName = String.valueOf(Build.VERSION.RELEASE);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return versionName;

	}

	@Override
	public void onDestroy()
	{
		// Don't leave Background Service Running when application Terminated:

		super.onDestroy(); // Always call the superclass

		Log.e(TAG, "Init 03 onDestroy");

		// Only a real finish stops the task loop, parks the driver and stops the Bluetooth
		// service. A configuration change such as rotation leaves them running.
		if (isFinishing()) {
			Log.e(TAG, "Kill - Activity - Other things changed");

			Log.e(TAG, "On Destroy");

			f_stop_modbus_task(); // Stops the main task
			Modbus.v_modbus_task_state = c_Task_State_Dormant; // turn off
																// Modbus Task
			// Stop bluetooth services

			bt.stopService(); // Kills Bluetooth Service and resources
			Filesync.v_filesync_status = Filesync.v_text_filesync_status_clear;
		} else
			Log.e(TAG, "Kill - Activity - Orientation Change");
	}

	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell the
	 * Bluetooth-enable prompt from the device picker.
	 */
	private static final int REQUEST_ENABLE_BT = 385;
	static final int REQUEST_CONNECT_DEVICE = 384;

}
