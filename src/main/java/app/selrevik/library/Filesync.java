/*
 * Keeps file-sync status text and device identification strings in public static fields, so any
 * code in the process can read or overwrite them without an Activity instance. v_filesync_status
 * holds the current status, and the v_text fields hold fixed status and error messages.
 * init_parameters clears part of the identification state.
 */
package app.selrevik.library;

import android.app.Activity;

public class Filesync extends Activity {

	public static String v_debug_status = "";
	/**
	 * Starts at the idle text. Being static, it is shared by every instance and keeps its value
	 * for as long as the process lives.
	 */
	public static String v_filesync_status 							= "Status File Sync: Idle";
	public static String v_text_filesync_status_clear 				= "";
	public static String v_text_filesync_status_scanning 			= "Status File Sync: Scanning";
	public static String v_text_filesync_status_reading_file 		= "Status File Sync: Reading File";
	public static String v_text_filesync_status_sdcard_finished 	= "Status File Sync: Finished";
	public static String v_text_filesync_status_sdcard_not_found 	= "Error File Sync: SDCard Not found";
	public static String v_text_filesync_status_sdcard_not_found_1 	= "Error File Sync: SDCard Ejected";
	public static String v_text_filesync_status_no_read_write_access= "Error File Sync: No File Write Access in Android Mobile";
	public static String v_text_filesync_status_too_many_dirs 		= "Error File Sync: Too many dirs";
	public static String v_text_filesync_status_no_files_found 		= "Error File Sync: No files found";
	public static String v_text_filesync_status_no_valcon_dir 		= "Error File Sync: VALCON Dir not found";
	public static String v_text_filesync_status_connect_with_bluetooth = "Waiting: Connect with bluetooth";

	public static String v_idendification_sw = "";
	public static String v_idendification_model = "";
	public static String v_idendification_longtag = "";
	public static String v_idendification_dir_tag = "";
	public static String v_idendification_long_dir_tag = "";


	/**
	 * Sets four identification fields back to empty strings. v_idendification_long_dir_tag and all
	 * status fields keep their current values.
	 */
	public static void init_parameters() {
		v_idendification_sw = "";
		v_idendification_model = "";
		v_idendification_longtag = "";
		v_idendification_dir_tag = "";
	}

}
