/*
 * Runs one step of a polled Modbus exchange over Bluetooth each time it is executed, and does real
 * work only while the Bluetooth service reports a connection. Two state machines kept in static
 * Modbus fields cooperate. The sync machine reads the device's identity registers, lists folders
 * on the device through command and block registers, copies files that pass a CRC check into local
 * storage, and runs the SOT register reads and writes. The transfer machine sends the TX queue one
 * telegram at a time. Sync states advance only when the transfer machine is back at Waiting.
 * Status text and buttons are refreshed afterwards.
 */
package app.selrevik.app;

import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.selrevik.R;
import app.selrevik.library.BluetoothState;
import app.selrevik.library.Filesync;
import app.selrevik.library.Modbus;

/**
 * Holds no state of its own besides the Main1 reference. Every counter, name array, timer and flag
 * it steps through lives in Main1 or in the static fields of Modbus, Filesync and Parm. Because of
 * that, one instance can be run again and again, and each run picks up where the previous one
 * stopped.
 */
class ModbusTickTask implements Runnable {

    /**
     * Tag for every log line of this task, including the per-tick queue traces written by the
     * transfer machine.
     */
    private static final String TAG = "TASK Main1";

    /**
     * Activity whose fields hold the scan pointers, name arrays, file buffer, timers and views
     * that run() reads and changes on each tick. It also supplies the Bluetooth link, the
     * directory and file path helpers, and the local file checks and writes.
     */
    final Main1 main;

    /**
     * Only keeps the reference; nothing in Main1 is read until run() is called.
     */
    ModbusTickTask(Main1 main) {
        this.main = main;
    }

    /**
     * Returns true only when dir is non-null, does not start with a slash or a backslash, and no
     * segment of dir joined with name, split on either separator, trims to "..". For example,
     * "VALCON/T1/PST" with "a.csv" gives true, while "VALCON/../x", "/data" or a null name give
     * false. Read_file_Read5 calls it before a received file is written.
     */
    private static boolean isRelativeWithoutParent(String dir, String name) {
        if (dir == null || name == null || dir.startsWith("/") || dir.startsWith("\\")) {
            return false;
        }
        // The character class matches both / and \, so paths that mix separators are split too.
        // Trimming each part means a segment such as " .. " is also treated as a parent step and
        // rejected.
        for (String part : (dir + "/" + name).split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * One tick of work. The sync switch runs first, so anything its states add to the TX queue is
     * seen by the transfer switch in the same call, where Waiting moves straight to Running. Views
     * are changed in this method, and Android requires that on the thread that owns them, so run()
     * has to be executed on that thread.
     */
    @Override
    public void run() {
        // 3 = Bluetooth connected
        if (main.bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
            // Debug Messages
            main.v_tick_count++;
            // Logs both state values on every eleventh connected tick: the counter goes from 1 to
            // 10 silently, reaches 11, logs and starts again from 0.
            if (main.v_tick_count>10) {
                Log.e(TAG, "Main task tick.. SDCard = " + Modbus.v_modbus_task_state_sdcard + " Modbus task = " + Modbus.v_modbus_task_state);
                main.v_tick_count = 0;
            }

            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            // "Statemachine" - Read SDCARD Signatures and read Dirs and Files
            //
            //   1 to 155 = Read device info, scan dirs and files, read files
            // 201 to 206 = Scan the fixed signature dirs of the device
            // 301 to 305 = Read device informations
            // 506 to 606 = SOT Test
            //
            // Modbus task state: 4 = idle, 7 = wait for last command, 999 = error, 1 = retry
            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

            switch (Modbus.v_modbus_task_state_sdcard) {
                // Nothing in this switch leaves these three states. The sync machine stays here
                // until its state is set to another value, and the transfer switch below keeps
                // running meanwhile.
                case Main1.c_Task_State_Dormant:
                case Main1.c_Task_State_Running:
                case Main1.c_Task_State_Waiting:
                    break;

                // Starts a full sync without waiting for the transfer machine. The five reads are
                // issued together, and Init1 looks at their results only once the transfer machine
                // is back at Waiting, that is, after all of them have been answered.
                case Main1.c_Task_State_Init:
                    // Initialization
                    Log.e(TAG, "Android Version " + main.getAndroidVersion());
                    Log.e(TAG, "Init v_modbus_task_state_sdcard ");
                    // is_read_data_finished is set to 2 here and to 1 in Read_file_end, so its
                    // value tells a running sync from a completed one.
                    main.is_read_data_finished = 2;

                    // Timer to calculate time for Syncronization
                    main.v_time_start = System.currentTimeMillis();

                    // Signaturentprozess Status
                    Filesync.v_filesync_status          = Filesync.v_text_filesync_status_scanning;

                    // EST Test
                    Log.e(TAG, "Queue : Test1");
                    // Each call names device 1, a start register and a register count. The two
                    // 64-register blocks at 40001 and 40065 cover 40001 to 40128, which includes
                    // every identity address Init1 reads, up to 40083.
                    Modbus.Driver_Modbus_Read1(1,49998,1);          // Check if SDCARD is present

                    Modbus.Driver_Modbus_Read1(1,49200,1);          // EST OP Test
                    Modbus.Driver_Modbus_Read1(1,49203,1);          // Local Storage

                    Modbus.Driver_Modbus_Read1(1,40001,64);         // Read "Version major"
                    Modbus.Driver_Modbus_Read1(1,40065,64);         // Read "DeviceID"

                    // Init1 is set before main.init() runs, so the next tick moves on instead of
                    // queueing the same five reads again.
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Init1;
                    main.init();
                    break;

                // Can wait over several ticks until the transfer machine reaches Waiting. It then
                // decides, from the replies queued in Init, where the device keeps its files and
                // which folder names to expect.
                case Main1.c_Task_State_Init1:
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
                        Log.e(TAG, "Init v_modbus_task_state_sdcard 1");

                        // Goes ahead when 49998 reads 1 or 49203 reads 2. If both hold, the
                        // internal-memory layout below is used, because the 49203 == 2 test comes
                        // first. Any other combination ends in the no-storage error with sync
                        // status 8.
                        if ((Modbus.Driver_Modbus_Map_Read(49998) == 1) || (Modbus.Driver_Modbus_Map_Read(49203) == 2)){
                            // Read Device ID from EST
                            Log.e(TAG, "Software Version = " + Modbus.Driver_Modbus_Map_Read_uint32(40001));                                    // Software Version EST
                            Log.e(TAG, "PCB No = " + Modbus.Driver_Modbus_Map_Read_uint32(40033));                                              // PCB No EST
                            Log.e(TAG, "Software Id = " + Modbus.Driver_Modbus_Map_Read_String(40003, 40012));                                  // Software Id EST
                            Log.e(TAG, "Manufacturer = " + Modbus.Driver_Modbus_Map_Read_String(40013, 40022));                                 // Manufacturer EST
                            // The longtag is kept in Filesync for two reasons: both dir tags are
                            // derived from it right here, and the status code at the end of run()
                            // treats an empty longtag as device info not yet read.
                            Filesync.v_idendification_longtag                = Modbus.Driver_Modbus_Map_Read_String(40035, 40050);               // Longtag EST
                            Log.e(TAG, "Longtag = " + Filesync.v_idendification_longtag);

                            // Two folder names come from the same longtag. The short dir tag is
                            // used for the SD-card layout, the CD commands and the paths stored in
                            // the file list. The long one is used for the internal-memory layout
                            // and, by string replace, for the local folders that files are checked
                            // against and written to.
                            Filesync.v_idendification_dir_tag                = main.f_dir_tag(Filesync.v_idendification_longtag);
                            Filesync.v_idendification_long_dir_tag           = main.f_long_dir_tag(Filesync.v_idendification_longtag);
                            Log.e(TAG, "Dir tag = " + Filesync.v_idendification_dir_tag);

                            Log.e(TAG, "SerialNo = " + Modbus.Driver_Modbus_Map_Read_String(40067, 40082));                                     // SerialNo EST
                            Log.e(TAG, "ManufacturerCode = " + Modbus.Driver_Modbus_Map_Read_uint32(40083));                                    // Manifacturing code EST
                            Log.i(TAG, "Read Root Dir");

                            // Copy "Version major"
                            int sw_Major        =  Modbus.Driver_Modbus_Map_Read_uint32(40001)/10000;
                            // Splits the decimal number in 40001 into the ten-thousands and four
                            // single digits below them. For 10203, Major is 1, Minor_H 0, Minor_L
                            // 2, Min_H 0 and Min_L 3. A value of 100000 or more leaves more than
                            // one digit in Major.
                            int sw_Minor_H      = (Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000))/1000;
                            int sw_Minor_L      = (Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000)-(sw_Minor_H*1000))/100;
                            int sw_Min_H        = (Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000)-(sw_Minor_H*1000)-(sw_Minor_L*100))/10;
                            int sw_Min_L        =  Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000)-(sw_Minor_H*1000)-(sw_Minor_L*100)-(sw_Min_H*10);
                            // Once a string is involved, concatenation runs left to right, so the
                            // digits are joined rather than added: 10203 becomes "1.02.03" and
                            // 12345 becomes "1.23.45".
                            Filesync.v_idendification_sw        = sw_Major +"."+sw_Minor_H +sw_Minor_L+"."+ sw_Min_H+sw_Min_L;

                            // main.list is cleared here and refilled only by the depth-three scan
                            // in Read_DIR_Sub3_1.
                            main.list.clear();

                            // Checks if external storage is available for read and write
                            String state = Environment.getExternalStorageState();

                            // The storage check sets state 104 or 999. Unless it is 999, the end
                            // of this branch sets state 201, the fixed-directory scan.
                            if (Environment.MEDIA_MOUNTED.equals(state)) {
                                // Do Sync
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Root_init;
                            } else {
                                // The folder names below are still filled in after this error;
                                // only the move to Read_DIR_Int at the end of the branch is
                                // skipped.
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_no_read_write_access;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }

                            if (Modbus.Driver_Modbus_Map_Read(49203) == 2) {
                                Parm.v_50001_sync_status = 9;                    // Device status - Log files in internal memory
                                Log.e(TAG, "Memory - Internal");

                                // The eight expected folders go into array_dirname at indexes 1 to
                                // 8, leaving index 0 unused as every scan in this switch does.
                                // They are the device folder under VALCON and the long dir tag,
                                // then its PST, FST, SOT, PST_REF, FST_REF, SOT_REF and EST
                                // subfolders. The pointer ends at 8.
                                main.v_array_dir_pointer = 1;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag;
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/" + "PST";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/" + "FST";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/" + "SOT";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/" + "PST_REF";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/" + "FST_REF";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/" + "SOT_REF";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_long_dir_tag + "/" + "EST";

                            } else if (Modbus.Driver_Modbus_Map_Read(49203) == 1) {

                                Parm.v_50001_sync_status = 10;                    // Device status - Log files in SD-card
                                Log.e(TAG, "Memory - SD-Card");

                                // Writes the same eight folders as the internal branch, but built
                                // from the short dir tag, which is also the name Read_DIR_Int_3
                                // sends in its CD command.
                                main.v_array_dir_pointer = 1;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag;
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/" + "PST";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/" + "FST";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/" + "SOT";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/" + "PST_REF";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/" + "FST_REF";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/" + "SOT_REF";
                                main.v_array_dir_pointer++;
                                main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + Filesync.v_idendification_dir_tag + "/" + "EST";

                            }

                            // After either branch, v_array_dir_max becomes 8. If 49203 is neither
                            // 1 nor 2, no names are written and it takes whatever value
                            // v_array_dir_pointer already held.
                            main.v_array_dir_max = main.v_array_dir_pointer;
                            if (Modbus.v_modbus_task_state_sdcard != Main1.c_Task_State_Error) {
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int;
                            }
                            // Read_DIR_Int_4 maps 1 to PST, so the fixed-folder walk starts with
                            // PST and goes on to EST at pass 7.
                            main.v_dir_int_loop = 1;

                        } else {
                            // The device reported neither storage flag. The sync ends in Error,
                            // and no case of this switch leads out of that state.
                            Log.e(TAG, "Memory - No Storage Found");
                            // Error - No SDCARD Found
                            Parm.v_50001_sync_status = 8;
                            Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_not_found;
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                        }
                    }
                    break;

                // Logs on every tick it is seen. Once the transfer machine is idle it sends a
                // second CD to the root and moves to Root_1, which parses
                // Modbus.v_modbus_last_dir_string without a directory read being issued on this
                // path first.
                case Main1.c_Task_State_Read_DIR_Root0:
                    Log.e(TAG, "Search Read DIR Root0");
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Root_1;
                    }
                    break;

                // Clears the directory and file counters, publishes zero synced files to Parm and
                // resets the timeout counter that Root_1 uses before the root scan starts.
                case Main1.c_Task_State_Read_DIR_Root_init:
                    Log.e(TAG, "Search Subdir 1");
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
                        main.v_array_dir_pointer = 0;
                        main.v_array_dir_max = 0;
                        main.v_array_files_pointer = 0;
                        Parm.v_50002_files_syncronized = main.v_array_files_pointer;
                        main.v_dirscan_start = 0;
                        main.v_sdcard_init_timeout = 0;
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Root0;
                    }
                    break;

                // Asks for one root entry. The block number written to 46101 selects the entry,
                // and the six-register read at 46201 fetches it. Root_1 then reads the result from
                // Modbus.v_modbus_last_dir_string.
                case Main1.c_Task_State_Read_DIR_Root:
                    // Search Root Dir
                    Log.e(TAG, "Search Read DIR Root");
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
                        // 46101   Read Blocknumber                  (word)
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        // 46201   Data buffer of directory in SD card
                        Modbus.Driver_Modbus_Read1(1,46201,6);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Root_1;
                    }
                    break;

                // Handles one root entry per tick, comparing the trimmed text. "<EOD>;" marks the
                // end of the listing, "[VALCON];" is the folder being looked for, and any other
                // entry simply leads to the read of the next block.
                case Main1.c_Task_State_Read_DIR_Root_1:
                    // Search Root Dir 1
                    Log.e(TAG, "Search Read DIR Root 1");
                    if (  Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
                        // OK - Message recieved

                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();
                        Log.e(TAG, "Search Read DIR Root 1 str = " + main.v_str_dir);

                        // VALIDATE .. Too many Dirs
                        if (main.v_dirblock < 10000) {
                            // v_dirblock is advanced before the entry is classified, so the
                            // Read_DIR_Root that follows asks for the next entry. Once it has
                            // reached 10000, none of the branches below run.
                            main.v_dirblock++;

                            if ("<EOD>;".equals(main.v_str_dir)) {

                                // Reaching the end of the root without recording a VALCON entry is
                                // the no-VALCON-dir error. Otherwise the scan continues inside
                                // VALCON at Read_DIR_Sub1_init.
                                if (main.v_array_dir_pointer == 0) {
                                    // No [VALCON] Dirs found
                                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_no_valcon_dir;
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;

                                } else {
                                    // NEXT .. No more [VALCON] Dirs found
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1_init;
                                }
                            } else if ("[VALCON];".equals(main.v_str_dir)) {

                                // add [VALCON] and test for more Dirtags
                                main.v_array_dir_pointer++;
                                // The entry is stored through SDCard_Dir_Clean, the same helper
                                // the other scans apply to bracketed names, at the next free index
                                // counted from 1.
                                main.array_dirname[main.v_array_dir_pointer] = main.SDCard_Dir_Clean(main.v_str_dir);

                                main.v_array_dir_max = main.v_array_dir_pointer;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Root;
                            } else {
                                // Try to get more Dirs
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Root;
                            }
                        }
                    } else if (Modbus.v_modbus_task_state == Main1.c_Task_State_Error ) {
                        // On a transfer error, the transfer machine is restarted at Init, which
                        // the transfer switch turns into Waiting in this same tick. The entry read
                        // in Read_DIR_Root is then issued again with the current v_dirblock.
                        Log.e(TAG, "Error 1");
                        // Retry
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Root;
                    } else {
                        // Counts ticks spent here while the transfer machine is neither idle nor
                        // in Error. After 41 such ticks, the sync stops with the second not-found
                        // status. Within this switch, the counter is cleared only in
                        // Read_DIR_Root_init.
                        main.v_sdcard_init_timeout++;
                        if (main.v_sdcard_init_timeout> 40) {
                            // Error - No SDCARD Found
                            Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_not_found_1;
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                        }
                    }
                    break;

                // Logs the result of the scan and then always moves on to copying files. Both
                // arrays are 1-based, and the loops pre-increment, so with v_array_files_max 3 the
                // files at indexes 1, 2 and 3 are printed.
                case Main1.c_Task_State_Read_DIR_Finished:
                    Log.d(TAG, "List Dir and files found");
                    main.v_temp = 0;
                    while (main.v_temp < main.v_array_dir_max) {
                        main.v_temp++;
                        Log.v(TAG, "Dir - Count " + main.v_temp + " " + main.array_dirname[main.v_temp]);
                    }
                    main.v_temp = 0;
                    while (main.v_temp < main.v_array_files_max) {
                        main.v_temp++;
                        Log.v(TAG, "Files - Count " + main.v_temp + " " + Modbus.array_files[main.v_temp] + " Size = " + Modbus.array_files_size[main.v_temp]);
                    }

                    // Files are read only after the listing is complete, because Read_file_init1
                    // counts up to v_array_files_max, which the last scan state sets.
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_init;
                    break;

                // Each scan level begins by returning to the root with "CD\ " and then descends
                // one name per CD command, one command per state, before any entries are listed.
                case Main1.c_Task_State_Read_DIR_Sub1_init:
                    // ********************** CHECK FOR FILES
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // 46001   Dir Command               (String with Length of 100 Bytes)
                        main.v_dirblock = 1;
                        Modbus.Driver_Modbus_Write_String(1, 46001, "CD\\ " );
                        // Setting the transfer state to 7 makes the transfer switch below send
                        // what is queued and put it back to 4 once TX is empty. If nothing has
                        // been queued, the next state can go ahead on the following tick.
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        // Read Subdir / Files
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1_init1;
                    }
                    break;

                // Clears the found flag before listing VALCON, so that Sub1_1 can tell, at the end
                // of the listing, whether the device's own folder turned up.
                case Main1.c_Task_State_Read_DIR_Sub1_init1:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        // Search for Signatur dir
                        main.v_idendification_dir_tag_found = 0;
                        // 46001   Dir Command               (String with Length of 100 Bytes)
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD VALCON");
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                    }
                    break;

                // Requests entry v_dirblock of the current folder with a 16-register read at
                // 46201. This is wider than the 6 registers the root scan reads.
                case Main1.c_Task_State_Read_DIR_Sub1:
                    // Read Dir Command 2
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        Modbus.Driver_Modbus_Read1(1,46201,16);
                        // Read Signatur Dirs
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1_1;
                    }
                    break;

                // Classifies one VALCON entry per tick. Only a bracketed entry whose cleaned name
                // equals the short dir tag is kept; other folders and any files are passed over.
                // The deeper scans therefore start from that device folder only.
                case Main1.c_Task_State_Read_DIR_Sub1_1:
                    // Read Dir Command 3
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {

                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();

                        // NEXT .. no More Dirs found
                        if ("<EOD>;".equals(main.v_str_dir)) {
                            //  ********************** Read Subdirs
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2_init;
                            // At the end of VALCON, the level-one pointer is reset before the
                            // level-two scan. The Error assignment below comes after Sub2_init and
                            // replaces it when the device folder never appeared.
                            main.v_array_dir_sub1_pointer = 0;
                            // Checking if EST dir was found under VALCON
                            if (main.v_idendification_dir_tag_found == 0) {
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_no_files_found;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }
                        } else {

                            if (main.v_dirblock < 10000) {

                                main.v_dirblock++;

                                // not to proceed with [.] and [..] Dirs

                                if ("[.];".equals(main.v_str_dir) || "[..];".equals(main.v_str_dir)) {
                                    // The self and parent entries are skipped simply by reading
                                    // the next block, which v_dirblock already points to.
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;

                                } else if (main.v_str_dir.endsWith("];") || main.v_str_dir.endsWith("]")) {

                                    // The comparison uses Filesync.v_idendification_dir_tag, the
                                    // short tag. A VALCON folder with any other name is therefore
                                    // not kept, and if none matches, the no-files error follows.
                                    if ( (Filesync.v_idendification_dir_tag.equals(main.SDCard_Dir_Clean(main.v_str_dir)))                    // "[EST] Dir"
                                    ) {
                                        main.v_idendification_dir_tag_found = 1;
                                        // The matching folder is recorded in three places: in the
                                        // level-1 counter through Inc_Dir_Counter, in
                                        // array_dirname for the final listing, and in
                                        // array_dir_sub1, whose entries Sub2_init2 enters one by
                                        // one.
                                        main.Inc_Dir_Counter(1, "VALCON/" + main.SDCard_Dir_Clean(main.v_str_dir));

                                        // add [DIR] and test for more Dirs
                                        main.v_array_dir_pointer++;
                                        main.array_dirname[main.v_array_dir_pointer] = "VALCON/" + main.SDCard_Dir_Clean(main.v_str_dir);
                                        main.v_array_dir_max = main.v_array_dir_pointer;

                                        main.v_array_dir_sub1_max++;
                                        main.array_dir_sub1[main.v_array_dir_sub1_max] = main.SDCard_Dir_Clean(main.v_str_dir);
                                    }
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;

                                } else {
                                    // File found
                                    Log.d(TAG, "File found 1 = " + main.v_temp_dir + "/" + main.v_str_dir);
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                                }

                            } else {
                                // v_dirblock starts at 1 and grows by one per entry, so the
                                // 10000th entry of one folder ends the sync with the too-many-dirs
                                // status instead of being classified.
                                Log.e(TAG, "TOO MANY DIRS .. Dirblock > " + main.v_dirblock);
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }
                        }
                    }


                    // Runs only when the transfer machine is in Error, in which case the block
                    // above did nothing. The transfer machine restarts at Init, and Read_DIR_Sub1
                    // asks again for entry v_dirblock.
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Error ) {
                        // Retry
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                    }
                    break;

                // Issues the root CD without waiting for the transfer machine. Sub2_init1 then
                // waits for it before sending CD VALCON. This state is entered again for every
                // further level-one folder.
                case Main1.c_Task_State_Read_DIR_Sub2_init:
                    // Search Signatur Subdir 1
                    Log.e(TAG, "Search Subdir 2");
                    main.v_dirblock = 1;
                    Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2_init1;
                    break;

                // Runs on every tick, even while waiting, so the status text keeps showing the
                // directory and file counts found so far.
                case Main1.c_Task_State_Read_DIR_Sub2_init1:
                    // Search Signatur Directory
                    // Files found - Show status update
                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning + " " + "Dirs: " + main.v_array_dir_pointer + " Files: " + main.v_array_files_pointer;

                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        // 46001   Dir Command               (String with Length of 100 Bytes)
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD VALCON");
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2_init2;
                    }
                    break;

                case Main1.c_Task_State_Read_DIR_Sub2_init2:
                    // Search Signatur Dir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        // Moves to the next level-one folder and enters it. The pointer was reset
                        // to 0 at the end of VALCON, so the first pass takes array_dir_sub1[1].
                        main.v_array_dir_sub1_pointer++;
                        main.v_temp_dir = main.array_dir_sub1[main.v_array_dir_sub1_pointer];
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD " + main.v_temp_dir);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2;
                    }
                    break;

                // Same entry request as Read_DIR_Sub1, now for the level-one folder entered by
                // Sub2_init2.
                case Main1.c_Task_State_Read_DIR_Sub2:
                    // Read Dir Command
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        Modbus.Driver_Modbus_Read1(1,46201,16);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2_1;
                    }
                    break;

                // Handles one level-two entry per tick. Folders are recorded for the level-three
                // scan, and files go straight into the arrays that Read_file_init1 works through.
                case Main1.c_Task_State_Read_DIR_Sub2_1:
                    // Read Dir Command 2
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();

                        // At the end of a folder, one of two things happens. If every level-one
                        // folder has been listed, the level-three scan begins at the index
                        // SDCard_Dir_Find_Next(2,1) returns. Otherwise the next level-one folder
                        // is entered and v_dirscan_start is advanced by one.
                        if ("<EOD>;".equals(main.v_str_dir)) {
                            // NEXT .. no More Dirs found
                            if ( main.v_array_dir_sub1_pointer == main.v_array_dir_sub1_max ) {
                                // Stop .. no detectd [Dir-Tag]s
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3_init;
                                main.v_array_dir_sub1_pointer = 0;
                                main.v_dirscan_start = main.SDCard_Dir_Find_Next(2,1);

                            } else {
                                // got to next shortdir loop
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2_init;
                                main.v_dirscan_start++;

                            }
                        } else {


                            if (main.v_dirblock < 10000) {
                                main.v_dirblock++;

                                // The path is built from the level-one name rather than from the
                                // CD target, so every stored entry reads VALCON/, the folder, a
                                // slash and the entry. The file read later walks this stored path
                                // folder by folder.
                                main.v_temp_dir = "VALCON/"+ main.array_dir_sub1[main.v_array_dir_sub1_pointer];
                                if ("[.];".equals(main.v_str_dir) || "[..];".equals(main.v_str_dir)) {

                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2;

                                } else if (main.v_str_dir.endsWith("];")  || main.v_str_dir.endsWith("]") ) {
                                    // Inc Dir Counter Level 2 = Sub Dir after VALCON
                                    main.Inc_Dir_Counter(2, main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir));

                                    main.v_array_dir_pointer++;
                                    main.array_dirname[main.v_array_dir_pointer] = main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir);
                                    main.v_array_dir_max = main.v_array_dir_pointer;

                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2;
                                } else {
                                    // File found
                                    Log.d(TAG, "File found 2 = " + main.v_temp_dir + "/" + main.v_str_dir);
                                    // A file takes the next slot in both Modbus arrays, and the
                                    // running count is published to Parm as it grows. The size is
                                    // taken from SDCard_Read_File_Size while this entry is being
                                    // handled, so it belongs to the same reply.
                                    main.v_array_files_pointer++;
                                    Parm.v_50002_files_syncronized = main.v_array_files_pointer;
                                    Modbus.array_files[main.v_array_files_pointer] = main.v_temp_dir + "/" + main.v_str_dir;
                                    Modbus.array_files_size[main.v_array_files_pointer] = main.SDCard_Read_File_Size();
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub2;
                                }
                            } else {
                                Log.e(TAG, "TOO MANY DIRS .. Dirblock > " + main.v_dirblock);
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }
                        }
                    }

                    // A transfer error at this level also sends the sync back to Read_DIR_Sub1,
                    // the level-one entry read, after the transfer machine has been reset to Init.
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Error ) {
                        // Retry
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                    }
                    break;

                // Presets the last dir string to the end marker. The Sub3 setup states can jump
                // straight to Sub3_1 without a directory read when a name part is empty, and
                // Sub3_1 then finds "<EOD>;" and moves on, as long as no reply in between has
                // changed the string.
                case Main1.c_Task_State_Read_DIR_Sub3_init:
                    // Search Signatur Subdir 3
                    Log.e(TAG, "Search Subdir 3");
                    Modbus.v_modbus_last_dir_string = "<EOD>;";
                    main.v_dirblock = 1;
                    Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3_init1;
                    break;

                // Same status refresh as Sub2_init1. Setting Init2 lets the transfer machine send
                // CD VALCON and report Waiting only once the TX queue is empty.
                case Main1.c_Task_State_Read_DIR_Sub3_init1:
                    // Search Signatur Directory
                    // Files found - Show status update
                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning + " " + "Dirs: " + main.v_array_dir_pointer + " Files: " + main.v_array_files_pointer;

                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        // 46001   Dir Command               (String with Length of 100 Bytes)
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD VALCON");
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3_init2;
                    }
                    break;

                // Enters the depth-2 name of directory v_dirscan_start, the name directly below
                // VALCON, as returned by SDCard_Dir_Name_Part.
                case Main1.c_Task_State_Read_DIR_Sub3_init2:
                    // Search Signatur Dir
                    // device tag / PST
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2);
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD " + main.v_temp_dir);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3_init3;
                    }
                    break;

                // An empty depth-3 name skips both the CD and the listing, so Sub3_1 finds the
                // preset end marker and moves on. Otherwise that folder is entered and its listing
                // starts again at block 1.
                case Main1.c_Task_State_Read_DIR_Sub3_init3:
                    // Search Subdir 3.3
                    // device tag / PST
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3;
                        }
                    }
                    break;

                // Requests entry v_dirblock of the depth-3 folder, 16 registers at 46201.
                case Main1.c_Task_State_Read_DIR_Sub3:
                    // Read Dir Command 3.4
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        Modbus.Driver_Modbus_Read1(1,46201,16);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3_1;
                    }
                    break;

                // Level-three counterpart of Sub2_1. v_dirscan_start walks the depth-2 directories
                // one by one until it reaches Get_Dir_Total_Max(2). For example, starting at 5
                // with a maximum of 7, directories 5, 6 and 7 are listed, and the end of directory
                // 7 hands SDCard_Dir_Find_Next(3,1) to the level-four scan.
                case Main1.c_Task_State_Read_DIR_Sub3_1:
                    // Read Dir Command 3.5
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();

                        if ("<EOD>;".equals(main.v_str_dir)) {
                            // NEXT .. no More Dirs found
                            if ( main.v_dirscan_start < main.Get_Dir_Total_Max(2) ) {
                                // Next dir block
                                Log.e(TAG, "Retry v_dirscan_start = " + main.v_dirscan_start +  " Get_Dir_Total_Max(2) " + main.Get_Dir_Total_Max(2));
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3_init;
                                main.v_dirscan_start++;
                            } else {
                                // End..
                                Log.e(TAG, "Retry v_dirscan_start = " + main.v_dirscan_start +  " Get_Dir_Total_Max(2) " + main.Get_Dir_Total_Max(2));
                                main.v_dirscan_start = main.SDCard_Dir_Find_Next(3,1);
                                // Stop .. no detectd [Dir-Tag]s
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_init;
                            }
                        } else {

                            if (main.v_dirblock < 10000) {
                                main.v_dirblock++;

                                // The folder path is rebuilt from the name parts on every entry.
                                // It names the same folder that Sub3_init2 and Sub3_init3 entered
                                // for this v_dirscan_start.
                                main.v_temp_dir = "VALCON/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3);
                                if ("[.];".equals(main.v_str_dir) || "[..];".equals(main.v_str_dir)) {

                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3;

                                } else if (main.v_str_dir.endsWith("];") || main.v_str_dir.endsWith("]")) {
                                    // Inc Dir Counter Level 3
                                    main.Inc_Dir_Counter(3, main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir));

                                    // Entries found here are counted at depth 3 and added to
                                    // array_dirname, so the level-four scan can reach them through
                                    // Get_Dir_Total_Max(3).
                                    main.v_array_dir_pointer++;
                                    main.array_dirname[main.v_array_dir_pointer] = main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir);
                                    main.v_array_dir_max = main.v_array_dir_pointer;
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3;

                                } else {
                                    // File found
                                    Log.d(TAG, "File found 3 = " + main.v_temp_dir + "/" + main.v_str_dir);
                                    main.v_array_files_pointer++;
                                    Parm.v_50002_files_syncronized = main.v_array_files_pointer;
                                    // Only this depth adds found files to main.list as well as to
                                    // the Modbus arrays.
                                    main.list.add(main.v_temp_dir + "/" + main.v_str_dir);
                                    Modbus.array_files[main.v_array_files_pointer] = main.v_temp_dir + "/" + main.v_str_dir;
                                    Modbus.array_files_size[main.v_array_files_pointer] = main.SDCard_Read_File_Size();
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub3;
                                }
                            } else {
                                Log.e(TAG, "TOO MANY DIRS .. Dirblock > " + main.v_dirblock);
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }
                        }
                    }

                    // A transfer error returns the sync to Read_DIR_Sub1, just as it does at the
                    // other depths.
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Error ) {
                        // Retry
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                    }
                    break;

                // Same preset of the end marker as Sub3_init. It is needed here because any of the
                // three Sub4 setup states can skip straight to Sub4_1 without a listing.
                case Main1.c_Task_State_Read_DIR_Sub4_init:
                    // Search Signatur Subdir 4
                    Log.e(TAG, "Search Subdir 4");
                    Modbus.v_modbus_last_dir_string = "<EOD>;";
                    main.v_dirblock = 1;
                    Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_init1;
                    break;

                // First state of the chain that descends, one CD per tick, to the depth-4 folder
                // of directory v_dirscan_start.
                case Main1.c_Task_State_Read_DIR_Sub4_init1:
                    // Search Signatur Directory
                    // Files found - Show status update
                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning + " " + "Dirs: " + main.v_array_dir_pointer + " Files: " + main.v_array_files_pointer;

                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        // 46001   Dir Command               (String with Length of 100 Bytes)
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD VALCON");
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_init2;
                    }
                    break;

                // Unlike Sub3_init2, an empty depth-2 name here already skips to Sub4_1, where the
                // preset marker ends this directory.
                case Main1.c_Task_State_Read_DIR_Sub4_init2:
                    // Search Signatur Dir
                    // device tag / PST
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_init3;
                        }
                    }
                    break;

                // Enters the depth-3 name, or skips to Sub4_1 when there is none.
                case Main1.c_Task_State_Read_DIR_Sub4_init3:
                    // Search Signatur Dir
                    // device tag / PST / Subdir

                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_init4;
                        }
                    }
                    break;

                // Enters the depth-4 name, the folder whose entries Sub4_1 will classify, and
                // restarts the listing at block 1.
                case Main1.c_Task_State_Read_DIR_Sub4_init4:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 4);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4;
                        }
                    }
                    break;

                // Requests entry v_dirblock of the depth-4 folder.
                case Main1.c_Task_State_Read_DIR_Sub4:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        Modbus.Driver_Modbus_Read1(1,46201,16);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_1;
                    }
                    break;

                // Level-four counterpart of Sub3_1. It walks directories up to
                // Get_Dir_Total_Max(3), records new folders at depth 4, and stores files with
                // their sizes.
                case Main1.c_Task_State_Read_DIR_Sub4_1:
                    // Read Dir Command 2
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();

                        // When the last directory is done, SDCard_Dir_Find_Next(4,1) gives the
                        // start index for the level-five scan. Otherwise, the next directory is
                        // handled, starting again from the root.
                        if ("<EOD>;".equals(main.v_str_dir)) {
                            // NEXT .. no More Dirs found
                            if ( main.v_dirscan_start < main.Get_Dir_Total_Max(3) ) {
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4_init;
                                main.v_dirscan_start++;
                            } else {
                                // End..
                                main.v_dirscan_start = main.SDCard_Dir_Find_Next(4,1);
                                // Stop .. no detectd [Dir-Tag]s
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_init;
                            }
                        } else {

                            if (main.v_dirblock < 10000) {
                                main.v_dirblock++;
                                // The folder path joins VALCON and three name parts of the current
                                // directory, matching the three CD commands sent by the setup
                                // states.
                                main.v_temp_dir = "VALCON/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 4);
                                if ("[.];".equals(main.v_str_dir) || "[..];".equals(main.v_str_dir)) {
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4;

                                } else if (main.v_str_dir.endsWith("];") || main.v_str_dir.endsWith("]")) {
                                    // Inc Dir Counter Level 4
                                    main.Inc_Dir_Counter(4, main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir));

                                    main.v_array_dir_pointer++;
                                    main.array_dirname[main.v_array_dir_pointer] = main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir);
                                    main.v_array_dir_max = main.v_array_dir_pointer;
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4;
                                } else {
                                    // File found
                                    Log.d(TAG, "File found = " + main.v_temp_dir + "/" + main.v_str_dir);
                                    // Files are appended to both Modbus arrays and the running
                                    // count is published, exactly as at the shallower depths.
                                    main.v_array_files_pointer++;
                                    Parm.v_50002_files_syncronized = main.v_array_files_pointer;
                                    Modbus.array_files[main.v_array_files_pointer] = main.v_temp_dir + "/" + main.v_str_dir;
                                    Modbus.array_files_size[main.v_array_files_pointer] = main.SDCard_Read_File_Size();
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub4;
                                }
                            } else {
                                Log.e(TAG, "TOO MANY DIRS .. Dirblock > " + main.v_dirblock);
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }
                        }
                    }

                    // A transfer error resets the transfer machine and continues at Read_DIR_Sub1.
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Error ) {
                        // Retry
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                    }
                    break;

                // Same preset as the other scan starts, needed because the four Sub5 setup states
                // can each skip straight to Sub5_1.
                case Main1.c_Task_State_Read_DIR_Sub5_init:
                    // Search Signatur Subdir 5
                    Log.e(TAG, "Search Subdir 5");
                    Modbus.v_modbus_last_dir_string = "<EOD>;";
                    main.v_dirblock = 1;
                    Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_init1;
                    break;

                // Starts the descent towards the depth-5 folder of directory v_dirscan_start and
                // refreshes the status counts on every tick.
                case Main1.c_Task_State_Read_DIR_Sub5_init1:
                    // Search Signatur Directory
                    // Files found - Show status update
                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning + " " + "Dirs: " + main.v_array_dir_pointer + " Files: " + main.v_array_files_pointer;

                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        // 46001   Dir Command               (String with Length of 100 Bytes)
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD VALCON");
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_init2;
                    }
                    break;

                // The first of four CD steps. Any empty name part ends the descent early, and the
                // directory is then closed by the preset end marker.
                case Main1.c_Task_State_Read_DIR_Sub5_init2:
                    // Search Signatur Dir
                    // device tag / PST
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_init3;
                        }
                    }
                    break;

                // Enters the depth-3 name, or skips to Sub5_1.
                case Main1.c_Task_State_Read_DIR_Sub5_init3:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_init4;
                        }
                    }
                    break;

                // Enters the depth-4 name, or skips to Sub5_1.
                case Main1.c_Task_State_Read_DIR_Sub5_init4:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 4);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_init5;
                        }
                    }
                    break;

                // Enters the depth-5 name, the folder listed next, or skips to Sub5_1 when the
                // directory is shallower.
                case Main1.c_Task_State_Read_DIR_Sub5_init5:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 5);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5;
                        }
                    }
                    break;

                // Requests entry v_dirblock of the depth-5 folder.
                case Main1.c_Task_State_Read_DIR_Sub5:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        Modbus.Driver_Modbus_Read1(1,46201,16);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_1;
                    }
                    break;

                // Level-five counterpart. It walks directories up to Get_Dir_Total_Max(4), and
                // when the last one is done it hands SDCard_Dir_Find_Next(5,1) to the level-six
                // scan.
                case Main1.c_Task_State_Read_DIR_Sub5_1:
                    // Read Dir Command 2
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();

                        if ("<EOD>;".equals(main.v_str_dir)) {
                            // NEXT .. no More Dirs found
                            if ( main.v_dirscan_start < main.Get_Dir_Total_Max(4) ) {
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5_init;
                                main.v_dirscan_start++;
                            } else {
                                // End..
                                main.v_dirscan_start = main.SDCard_Dir_Find_Next(5,1);
                                // Stop .. no detectd [Dir-Tag]s
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init;
                            }
                        } else {

                            if (main.v_dirblock < 10000) {
                                main.v_dirblock++;
                                // The path joins four name parts below VALCON, one for each CD the
                                // Sub5 setup states sent.
                                main.v_temp_dir = "VALCON/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start,4) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start,5);
                                if ("[.];".equals(main.v_str_dir) || "[..];".equals(main.v_str_dir)) {

                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5;

                                } else if (main.v_str_dir.endsWith("];") || main.v_str_dir.endsWith("]")) {
                                    // Inc Dir Counter Level 5
                                    main.Inc_Dir_Counter(5, main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir));

                                    main.v_array_dir_pointer++;
                                    main.array_dirname[main.v_array_dir_pointer] = main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir);
                                    main.v_array_dir_max = main.v_array_dir_pointer;
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5;
                                } else {
                                    // File found
                                    Log.d(TAG, "File found 6 = " + main.v_temp_dir + "/" + main.v_str_dir);
                                    // Stores a depth-5 file in the next slot and publishes the
                                    // running count.
                                    main.v_array_files_pointer++;
                                    Parm.v_50002_files_syncronized = main.v_array_files_pointer;
                                    Modbus.array_files[main.v_array_files_pointer] = main.v_temp_dir + "/" + main.v_str_dir;
                                    Modbus.array_files_size[main.v_array_files_pointer] = main.SDCard_Read_File_Size();
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub5;
                                }
                            } else {
                                Log.e(TAG, "TOO MANY DIRS .. Dirblock > " + main.v_dirblock);
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }
                        }
                    }

                    // A transfer error resets the transfer machine and continues at Read_DIR_Sub1.
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Error ) {
                        // Retry
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                    }
                    break;

                // Last scan level. The preset end marker again covers the setup states that skip
                // the listing when the directory has fewer parts.
                case Main1.c_Task_State_Read_DIR_Sub6_init:
                    // Search Signatur Subdir 6
                    Log.e(TAG, "Search Subdir 6");
                    Modbus.v_modbus_last_dir_string = "<EOD>;";
                    main.v_dirblock = 1;
                    Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init1;
                    break;

                // Starts the descent towards the depth-6 folder and keeps the status counts
                // visible while waiting.
                case Main1.c_Task_State_Read_DIR_Sub6_init1:
                    // Search Signatur Directory
                    // Files found - Show status update
                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_scanning + " " + "Dirs: " + main.v_array_dir_pointer + " Files: " + main.v_array_files_pointer;

                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        // 46001   Dir Command               (String with Length of 100 Bytes)
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD VALCON");
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init2;
                    }
                    break;

                // Enters the depth-2 name, or skips to Sub6_1.
                case Main1.c_Task_State_Read_DIR_Sub6_init2:
                    // Search Signatur Dir
                    // device tag / PST
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init3;
                        }
                    }
                    break;

                // Enters the depth-3 name, or skips to Sub6_1.
                case Main1.c_Task_State_Read_DIR_Sub6_init3:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init4;
                        }
                    }
                    break;

                // Enters the depth-4 name, or skips to Sub6_1.
                case Main1.c_Task_State_Read_DIR_Sub6_init4:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 4);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init5;
                        }
                    }
                    break;

                // Enters the depth-5 name, or skips to Sub6_1.
                case Main1.c_Task_State_Read_DIR_Sub6_init5:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 5);
                        if ( main.v_temp_dir.equals("") ) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init6;
                        }
                    }
                    break;

                // Enters the depth-6 name, the deepest folder any scan lists. An empty name skips
                // to Sub6_1.
                case Main1.c_Task_State_Read_DIR_Sub6_init6:
                    // Search Signatur Dir
                    // device tag / PST / Subdir
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_Dir_Name_Part(main.v_dirscan_start, 6);
                        if (main.v_temp_dir.equals("")) {
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_1;
                        } else {
                            Modbus.Driver_Modbus_Write_String(1, 46001, "CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6;
                        }
                    }
                    break;

                // Requests entry v_dirblock of the depth-6 folder.
                case Main1.c_Task_State_Read_DIR_Sub6:
                    // Search Signatur Dir 7
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        Modbus.Driver_Modbus_Read1(1,46201,16);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_1;
                    }
                    break;

                // Level-six counterpart, walking directories up to Get_Dir_Total_Max(5). No deeper
                // scan follows: the end of the last directory finishes the whole listing.
                case Main1.c_Task_State_Read_DIR_Sub6_1:
                    // ReadSignatur Dir 8
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();

                        if ("<EOD>;".equals(main.v_str_dir)) {
                            // NEXT .. no More Dirs found
                            if ( main.v_dirscan_start < main.Get_Dir_Total_Max(5) ) {
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6_init;
                                main.v_dirscan_start++;
                            } else {
                                // End..
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Finished;
                                // v_array_files_max is fixed at the number of files found, and
                                // Read_file_init1 counts up to it.
                                main.v_array_files_max = main.v_array_files_pointer;
                            }
                        } else {

                            if (main.v_dirblock < 10000) {

                                // Here v_temp_dir is built before v_dirblock is advanced, unlike
                                // at the shallower depths. The order has no effect, because the
                                // path does not use v_dirblock.
                                main.v_temp_dir = "VALCON/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 2) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start, 3) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start,4) + "/" + main.SDCard_Dir_Name_Part(main.v_dirscan_start,5) + "/" +  main.SDCard_Dir_Name_Part(main.v_dirscan_start,6);
                                main.v_dirblock++;

                                if ("[.];".equals(main.v_str_dir) || "[..];".equals(main.v_str_dir)) {

                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6;

                                } else if (main.v_str_dir.endsWith("];") || main.v_str_dir.endsWith("]")) {
                                    // Inc Dir Counter Level 6
                                    main.Inc_Dir_Counter(6, main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir));

                                    // Subfolders found at depth 6 are counted and listed but never
                                    // entered, since no later state descends further.
                                    main.v_array_dir_pointer++;
                                    main.array_dirname[main.v_array_dir_pointer] = main.v_temp_dir + "/" + main.SDCard_Dir_Clean(main.v_str_dir);
                                    main.v_array_dir_max = main.v_array_dir_pointer;
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6;
                                } else {
                                    // File found
                                    Log.d(TAG, "File found 6 = " + main.v_temp_dir + "/" + main.v_str_dir);
                                    main.v_array_files_pointer++;
                                    Parm.v_50002_files_syncronized = main.v_array_files_pointer;
                                    Modbus.array_files[main.v_array_files_pointer] = main.v_temp_dir + "/" + main.v_str_dir;
                                    Modbus.array_files_size[main.v_array_files_pointer] = main.SDCard_Read_File_Size();
                                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub6;
                                }

                            } else {
                                Log.e(TAG, "TOO MANY DIRS .. Dirblock > " + main.v_dirblock);
                                Filesync.v_filesync_status = Filesync.v_text_filesync_status_too_many_dirs;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Error;
                            }
                        }
                    }

                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Error ) {
                        // Retry
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Sub1;
                    }

                    break;

                // Rewinds the file pointer so the copy pass starts at index 1, the first slot any
                // scan fills.
                case Main1.c_Task_State_Read_file_init:
                    Log.e(TAG, "Read File Time 1 ");
                    main.v_array_files_pointer = 0;
                    Log.d(TAG, "Read Files start");
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_init1;
                    break;

                // Handles one file per tick. A file whose local copy already exists is passed over
                // by staying in this state, so the next tick takes the next index. A missing one
                // goes to Read1 and is counted in Parm.v_50004_new_files. For example, with a
                // maximum of 3 and only file 2 new, the ticks take 1, then 2 into Read1, then
                // after it 3, then the end.
                case Main1.c_Task_State_Read_file_init1:
                    // Sync Loop for EST Log files
                    // Files found - Show status update
                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_reading_file + " " + main.v_array_files_pointer + " " + "of" + " " +  main.v_array_files_max;

                    if (main.v_array_files_pointer < main.v_array_files_max) {
                        main.v_array_files_pointer++;
                        // Stored paths carry the short dir tag that was used in the CD commands,
                        // while local folders use the long tag, so the tag is replaced before the
                        // existence check.
                        String v_dir1 = main.Get_dirname(Modbus.array_files[main.v_array_files_pointer]);

                        // Replace Shortname into Longname
                        v_dir1 = v_dir1.replace(Filesync.v_idendification_dir_tag,Filesync.v_idendification_long_dir_tag);

                        // Only read files that are not stored yet
                        if (! (main.f_file_exsist(v_dir1, main.Get_filename(Modbus.array_files[main.v_array_files_pointer]))) ) {
                            Log.d(TAG, "Reading file " + Modbus.array_files[main.v_array_files_pointer]);
                            Parm.v_50004_new_files++;
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read1;
                        }

                    } else {
                        // All files checked
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_end;
                        Log.d(TAG, "Read Files end");
                    }
                    break;

                // Every file read starts from the device root. v_dir_part 1 selects the first
                // folder name of the stored path.
                case Main1.c_Task_State_Read_file_Read1:
                    main.v_dirblock = 1;
                    main.v_dir_part = 1;          // Subdir-part
                    Modbus.Driver_Modbus_Write_String(1, 46001, "CD\\ " );
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read2;
                    break;

                // Descends one folder per tick, asking SDCard_File_Dir_Part for folder number
                // v_dir_part of the stored path. The first empty result ends the descent, and the
                // file itself is then opened with a READ command.
                case Main1.c_Task_State_Read_file_Read2:
                    // Wait for last command
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        main.v_dirblock = 1;
                        main.v_temp_dir = main.SDCard_File_Dir_Part(main.v_dir_part, Modbus.array_files[main.v_array_files_pointer]);
                        main.v_dir_part++;

                        if (!( main.v_temp_dir.equals(""))) {
                            Log.d(TAG, "file_Read2 - 1 Dir =  " + main.v_temp_dir);
                            Modbus.Driver_Modbus_Write_String(1,46001,"CD " + main.v_temp_dir);
                            Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                            // Do another Dir
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read2;
                        } else {
                            // OK - All Dirs set
                            Log.d(TAG, "file_Read2 - 1 File =  " + main.v_temp_dir);
                            main.v_temp_dir = main.Get_filename(Modbus.array_files[main.v_array_files_pointer]);
                            Modbus.Driver_Modbus_Write_String(1, 46001, "READ " + main.v_temp_dir);
                            Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;

                            // Read file data block by block
                            main.v_file_size = Modbus.array_files_size[main.v_array_files_pointer];
                            // The data buffer is cleared and block numbering restarts at 1 for
                            // each file. A size of 0 skips the block reads and reaches Read5 with
                            // empty data, which is counted there as an error.
                            main.v_file_data = "";
                            main.v_fileblock   = 1;
                            if ( main.v_file_size > 0 ) {
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read3;
                            } else {
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read5;
                            }
                        }
                    }
                    break;

                // Selects file block v_fileblock through 46103 and reads 64 registers at 46301. At
                // two bytes per Modbus register that is 128 bytes, the block size Read4 takes from
                // each reply.
                case Main1.c_Task_State_Read_file_Read3:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Log.e(TAG, "Read File Time 2 " + main.v_fileblock);

                        // 46103   Read Element
                        Modbus.Driver_Modbus_Write1(1, 46103, main.v_fileblock);
                        // 46301   Read Datablock (64 bytes/32Words)
                        Modbus.Driver_Modbus_Read1(1, 46301, 64);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read4;
                    }
                    break;

                // Logs on every tick while the block is outstanding, then appends its data once
                // the transfer machine is idle.
                case Main1.c_Task_State_Read_file_Read4:
                    // Wait for last command
                    Log.e(TAG, "Read File Time 2 - Waiting ");
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting){

                        // Takes whole 128-byte blocks while more than 128 bytes remain, then the
                        // remainder. For example, 300 bytes gives 128 from block 1, 128 from block
                        // 2 and 44 from block 3. Exactly 256 gives two full blocks, because 128 is
                        // not more than 128.
                        if ( main.v_file_size > 128 ) {
                            // Data block read
                            main.v_file_data = main.v_file_data + main.SDCard_Read_File_Part_Data(128);
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read3;
                            main.v_file_size = main.v_file_size - 128;
                            // read next data block
                            main.v_fileblock++;
                        } else {
                            // Read last data block
                            main.v_file_data = main.v_file_data + main.SDCard_Read_File_Part_Data(main.v_file_size);
                            // All file data
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_Read5;
                        }
                    }
                    break;

                // The file is written only when data arrived, main.file_crc16_check accepts it and
                // the derived path passes isRelativeWithoutParent. Each failing case adds one to
                // v_files_with_errors, and every case goes back to Read_file_init1 for the next
                // file.
                case Main1.c_Task_State_Read_file_Read5:
                    // Write File
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting){

                        if ( main.v_file_data.length() > 0 )  {

                            if (main.file_crc16_check(main.v_file_data)) {

                                // Save File
                                String v_dir = main.Get_dirname(Modbus.array_files[main.v_array_files_pointer]);

                                // Replace short-DIR to long-DIR
                                v_dir = v_dir.replace(Filesync.v_idendification_dir_tag,Filesync.v_idendification_long_dir_tag);


                                // Both the folder, after the short-to-long tag replace, and the
                                // file name taken from the device listing are checked before
                                // f_write_file is called.
                                if (isRelativeWithoutParent(v_dir, main.Get_filename(Modbus.array_files[main.v_array_files_pointer]))) {
                                    Log.e(TAG, "Write File" + v_dir + "/" + main.Get_filename(Modbus.array_files[main.v_array_files_pointer]));
                                    main.f_write_file(v_dir, main.Get_filename(Modbus.array_files[main.v_array_files_pointer]), main.v_file_data);

                                    // The data is also kept in main.list_data, one entry per
                                    // written file. Parm gets status 7 and this file's index as
                                    // the synced count.
                                    main.list_data.add(main.v_file_data);

                                    Parm.v_50001_sync_status        = 7;                        // Set Sync status for new files
                                    Parm.v_50002_files_syncronized  = main.v_array_files_pointer;      // Inc Sync files to Viewer
                                } else {
                                    // Invalid file path
                                    // Dont save File
                                    Log.e(TAG, "Invalid file path " + v_dir + "/" + main.Get_filename(Modbus.array_files[main.v_array_files_pointer]));
                                    main.v_files_with_errors++;
                                }
                            } else {
                                // CRC-ERROR in file
                                // Dont save File
                                Log.e(TAG, "CRC-ERROR in file");
                                main.v_files_with_errors++;
                            }
                        } else {
                            // Empty file
                            // Dont save File
                            Log.e(TAG, "CRC-ERROR in file2");
                            main.v_files_with_errors++;
                        }
                        // get next file
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_file_init1;
                    }
                    break;

                // Runs once, when every listed file has been handled. v_time_total is in whole
                // seconds, truncated: a start of 1000 ms and a stop of 62500 ms give 61.
                case Main1.c_Task_State_Read_file_end:
                    //
                    // all files transfered
                    //
                    main.v_time_stop = System.currentTimeMillis();
                    main.v_time_total = (main.v_time_stop - main.v_time_start)/1000;
                    Log.e(TAG, "Finished - Modbus Send Telegrams = " + Modbus.v_Modbus_telegramcounter + " Errors = " + main.v_files_with_errors + " Time = " + main.v_time_total + "s");
                    // SET SDcard is_ready FLAG
                    Modbus.Driver_Modbus_Set_is_Ready();
                    // Signaturenfile sync task finished
                    Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_finished + " " + "- Telegrams = " + Modbus.v_Modbus_telegramcounter + " Job Time = " + main.v_time_total + "s";
                    // Sync status 1 means finished cleanly. It is replaced by 6, along with the
                    // status text, when any file was counted as an error.
                    main.is_read_data_finished = 1;
                    Parm.v_50001_sync_status = 1;
                    Parm.v_50002_files_syncronized  = main.v_array_files_pointer;      // Inc Sync files to Viewer
                    Parm.v_50003_files_with_errors  = main.v_files_with_errors;        // Inc files with errors
                    // The package counter, raised for each good reply in transfer state 5, is
                    // reset here for the next sync.
                    Modbus.v_data_package_rxtx = 0;
                    if (main.v_files_with_errors > 0) {
                        Filesync.v_filesync_status = Filesync.v_text_filesync_status_sdcard_finished + " Files with errors = " + main.v_files_with_errors;
                        Parm.v_50001_sync_status = 6;                    // Synchronizing finished - with Errs
                    }
                    // Ends at Waiting, which this switch never leaves by itself, so a new sync
                    // needs its state set to Init again.
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Waiting;
                    break;

                // - - - - - - - - - - - - - - - - - - - - - - - -
                // Local files

                case Main1.c_Task_State_Read_DIR_Int:
                    // Walks the fixed folder layout instead of scanning for folders. For each of
                    // the seven folders it returns to the root, enters VALCON, then the short dir
                    // tag, then the folder, one CD per tick, before listing the entries.
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        Log.e(TAG, "DIR = CD\\ ");
                        Parm.v_50002_files_syncronized  = 0;
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD\\ " );
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_2;
                    }
                    break;

                case Main1.c_Task_State_Read_DIR_Int_2:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        Log.e(TAG, "DIR = CD VALCON");
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD VALCON" );
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_3;
                    }
                    break;

                // CD into the device folder by its short dir tag, which holds for both storage
                // kinds on this path.
                case Main1.c_Task_State_Read_DIR_Int_3:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD " + Filesync.v_idendification_dir_tag);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_4;
                        Log.e(TAG, "DIR = CD " + Filesync.v_idendification_dir_tag);
                    }
                    break;

                case Main1.c_Task_State_Read_DIR_Int_4:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // Chooses the folder for pass v_dir_int_loop: 1 PST, 2 FST, 3 SOT, 4
                        // PST_REF, 5 FST_REF, 6 SOT_REF and 7 EST. Any other value keeps the
                        // previous v_sub_dir.
                        switch (main.v_dir_int_loop)
                        {
                            case 1:
                                main.v_sub_dir = "PST";
                                break;
                            case 2:
                                main.v_sub_dir = "FST";
                                break;
                            case 3:
                                main.v_sub_dir = "SOT";
                                break;
                            case 4:
                                main.v_sub_dir = "PST_REF";
                                break;
                            case 5:
                                main.v_sub_dir = "FST_REF";
                                break;
                            case 6:
                                main.v_sub_dir = "SOT_REF";
                                break;
                            case 7:
                                main.v_sub_dir = "EST";
                                break;
                            default:
                                break;
                        }
                        // OK - Message recieved
                        Modbus.Driver_Modbus_Write_String(1,46001,"CD " + main.v_sub_dir);
                        Log.e(TAG, "DIR = CD " + main.v_sub_dir);
                        // The listing of the chosen folder starts at entry 1.
                        main.v_dirblock = 1;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_5;
                    }
                    break;

                case Main1.c_Task_State_Read_DIR_Int_5:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // OK - Message recieved
                        Modbus.Driver_Modbus_Write1(1,46101,main.v_dirblock);
                        Modbus.Driver_Modbus_Read1(1,46201,16);
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_6;
                    }
                    break;

                // Every entry that is neither the end marker nor a dot entry is stored as a file,
                // without the bracket test the scans use. v_array_files_max follows the pointer as
                // files are added.
                case Main1.c_Task_State_Read_DIR_Int_6:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        main.v_str_dir   = Modbus.v_modbus_last_dir_string.trim();
                        Log.e(TAG, "Search Read DIR " + main.v_sub_dir + " 3  " + main.v_str_dir);

                        if ("<EOD>;".equals(main.v_str_dir)) {

                            // No Dir found
                            // Check next DIR
                            Log.e(TAG, "DIR = <EOD>");
                            Log.e(TAG, "File Found = <EOD>;");
                            // After EST, pass 7, the walk goes to Read_DIR_Finished. Any earlier
                            // pass goes back to Read_DIR_Int, which starts from the root again for
                            // the next folder.
                            if (main.v_dir_int_loop == 7) {
                                // Redirect to print information on Screen
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Finished;
                            } else {
                                main.v_dir_int_loop++;
                                Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int;
                            }

                        } else if ("[.];".equals(main.v_str_dir)) {

                            // Get next File
                            Log.e(TAG, "DIR = [.]");
                            // The self entry is skipped by asking for the next block.
                            main.v_dirblock++;
                            // get next file
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_5;

                        } else if ("[..];".equals(main.v_str_dir)) {
                            // Get next File
                            Log.e(TAG, "DIR = [..]");
                            // The parent entry is skipped the same way.
                            main.v_dirblock++;
                            // get next file
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_5;

                        } else {

                            // File found
                            Log.e(TAG, "DIR = VALCON/" + Filesync.v_idendification_dir_tag +"/" + main.v_sub_dir + "/" + main.v_str_dir);
                            // Paths here use the short dir tag. Read_file_init1 and Read5 swap it
                            // for the long tag before touching local folders.
                            main.v_temp_dir = "VALCON/" + Filesync.v_idendification_dir_tag +"/" + main.v_sub_dir;
                            Log.e(TAG, "File Found = " + main.v_temp_dir+ "/" + main.v_str_dir);
                            main.v_array_files_pointer++;
                            Modbus.array_files[main.v_array_files_pointer] = main.v_temp_dir + "/" + main.v_str_dir;
                            Modbus.array_files_size[main.v_array_files_pointer] = main.SDCard_Read_File_Size();

                            // Max files so far
                            main.v_array_files_max = main.v_array_files_pointer;
                            // Reading next file
                            main.v_dirblock++;
                            // get next file
                            Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_DIR_Int_5;
                        }
                    }
                    break;

                //
                // Read Modbus Device Informations
                //
                case Main1.c_Task_State_Read_Device_info: // Initialisierung Modbusabfragen
                    // Reads only the identity registers, with no file scan. The log line repeats
                    // on every tick until the transfer machine is idle, and then the five reads
                    // are queued in one tick.
                    Log.e(TAG, "Read Device Info Start");
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {

                        // Read if SDCARD is present
                        Modbus.Driver_Modbus_Read1(1,49998,1);

                        // Read Version
                        Modbus.Driver_Modbus_Read1(1,40001,64);
                        // Same two 64-register blocks as in Init, covering 40001 to 40128, which
                        // includes the model string at 40051 to 40066.
                        Modbus.Driver_Modbus_Read1(1,40065,64);

                        // EST OP Test
                        Modbus.Driver_Modbus_Read1(1,49200,1);
                        // Local Storage
                        Modbus.Driver_Modbus_Read1(1,49203,1);

                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_Device_info_end;
                    }
                    break;

                // Turns the replies into Parm and Filesync values. The model string is read only
                // on this path, not in Init1. The state then drops back to Waiting.
                case Main1.c_Task_State_Read_Device_info_end:
                    if (Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting) {
                        Log.e(TAG, "Read Device Info end");

                        // Read Device Informations
                        // Device Software ID
                        Parm.device_software_id = Modbus.Driver_Modbus_Map_Read_String(40003,40012).trim();
                        // Local Storage
                        Parm.local_storage_of_signatures = Modbus.Driver_Modbus_Map_Read_uint16(49203);

                        Filesync.v_idendification_longtag                = Modbus.Driver_Modbus_Map_Read_String(40035, 40050);               // Longtag EST
                        Filesync.v_idendification_dir_tag                = main.f_dir_tag(Filesync.v_idendification_longtag);
                        Filesync.v_idendification_model                  = Modbus.Driver_Modbus_Map_Read_String(40051, 40066);               // Model

                        int sw_Major        =  Modbus.Driver_Modbus_Map_Read_uint32(40001)/10000;
                        int sw_Minor_H      = (Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000))/1000;
                        int sw_Minor_L      = (Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000)-(sw_Minor_H*1000))/100;
                        int sw_Min_H        = (Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000)-(sw_Minor_H*1000)-(sw_Minor_L*100))/10;
                        int sw_Min_L        =  Modbus.Driver_Modbus_Map_Read_uint32(40001)-(sw_Major*10000)-(sw_Minor_H*1000)-(sw_Minor_L*100)-(sw_Min_H*10);

                        // Same digit split as in Init1, so 10203 again gives "1.02.03".
                        Filesync.v_idendification_sw        = sw_Major +"."+sw_Minor_H +sw_Minor_L+"."+ sw_Min_H+sw_Min_L;

                        Filesync.v_idendification_longtag                = Modbus.Driver_Modbus_Map_Read_String(40035, 40050);               // Longtag EST
                        Filesync.v_idendification_dir_tag                = main.f_dir_tag(Filesync.v_idendification_longtag);

                        // Clears the sync status text, because this path only refreshes the
                        // identity and copies no files.
                        Filesync.v_filesync_status                       = Filesync.v_text_filesync_status_clear;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Waiting;
                    }
                    break;

                // Has no reads of its own; the state goes back to Waiting as soon as it is seen.
                case Main1.c_Task_State_Read_Device_time:
                    Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Waiting;
                    break;


                // Only the debug text, the log line and the two state changes happen here. Init2
                // lets the transfer machine return to Waiting once its TX queue is empty.
                case Main1.c_Task_State_Write_Send_SOT_REF_TEST:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Filesync.v_debug_status = "Modbus Write 43101=13 Send SOT TEST";
                        Log.e(TAG, Filesync.v_debug_status);

                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Waiting;

                    }
                    break;

                // First of four read steps. Each queues one read and waits for the transfer
                // machine to be idle before the next. Only the 43611 block is copied into
                // Parm.mbValue at the end.
                case Main1.c_Task_State_Read_SOT_Test:
                    // Read SOT Test registers
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Filesync.v_debug_status = "Modbus Read 43611 7 bytes SOT TEST";
                        Log.e(TAG, Filesync.v_debug_status);

                        // ModBus Read
                        Modbus.Driver_Modbus_Read1(1,43611,7);
                        // Count 7 covers 43611 to 43617, which includes the five registers
                        // Read_SOT_Test_end copies.
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_SOT_Test1;
                    }
                    break;

                // Reads two registers from 43586. This state does not copy them anywhere.
                case Main1.c_Task_State_Read_SOT_Test1:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Filesync.v_debug_status = "Modbus Read 43586 2 bytes SOT Reaction Time";
                        Log.e(TAG, Filesync.v_debug_status);

                        // ModBus Read
                        Modbus.Driver_Modbus_Read1(1,43586,2);
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_SOT_Test2;
                    }
                    break;

                // Reads two registers from 43681. These are not copied by Read_SOT_Test_end
                // either.
                case Main1.c_Task_State_Read_SOT_Test2:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Filesync.v_debug_status = "Modbus Read 43681 2 bytes EST SOV Reaction Time";
                        Log.e(TAG, Filesync.v_debug_status);

                        // ModBus Read
                        Modbus.Driver_Modbus_Read1(1,43681,2);
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_SOT_Test3;
                    }
                    break;

                // Last read of the chain, two registers from 43556. Test_end runs once its reply
                // has been handled.
                case Main1.c_Task_State_Read_SOT_Test3:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        Filesync.v_debug_status = "Modbus Read 43556 2 bytes SOT Reaction Time";
                        Log.e(TAG, Filesync.v_debug_status);

                        // ModBus Read
                        Modbus.Driver_Modbus_Read1(1,43556,2);
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Read_SOT_Test_end;
                    }
                    break;

                // Copies five of the read registers into Parm.mbValue; 43613 falls inside the read
                // block but is not copied. Write_SOT_Test writes the same five back.
                case Main1.c_Task_State_Read_SOT_Test_end:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {

                        Parm.mbValue.put(43611,Modbus.Driver_Modbus_Map_Read_uint16(43611));
                        Parm.mbValue.put(43612,Modbus.Driver_Modbus_Map_Read_uint16(43612));

                        Parm.mbValue.put(43614,Modbus.Driver_Modbus_Map_Read_uint16(43614));
                        Parm.mbValue.put(43615,Modbus.Driver_Modbus_Map_Read_uint16(43615));
                        Parm.mbValue.put(43616,Modbus.Driver_Modbus_Map_Read_uint16(43616));

                        // Display Value
                        Log.e(TAG, "SOT Show Errors = " + String.valueOf(Parm.mbValue.get(43611)));
                        Log.e(TAG, "SOT Timeout = " + String.valueOf(Parm.mbValue.get(43612)));

                        Log.e(TAG, "SOT Start pressure low = " + String.valueOf(Parm.mbValue.get(43614)));
                        Log.e(TAG, "SOT Start pressure high = " + String.valueOf(Parm.mbValue.get(43615)));
                        Log.e(TAG, "SOT Total Timeout = " + String.valueOf(Parm.mbValue.get(43616)));

                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Waiting;
                    }
                    break;

                case Main1.c_Task_State_Write_SOT_Test:
                    // Write SOT Test registers
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {

                        // These calls fill the map, and one block write of 43611 to 43616 sends
                        // it.
                        Modbus.Driver_Modbus_Map_Write(43611,Parm.mbValue.get(43611));
                        Modbus.Driver_Modbus_Map_Write(43612,Parm.mbValue.get(43612));

                        Modbus.Driver_Modbus_Map_Write(43614,Parm.mbValue.get(43614));
                        Modbus.Driver_Modbus_Map_Write(43615,Parm.mbValue.get(43615));
                        Modbus.Driver_Modbus_Map_Write(43616,Parm.mbValue.get(43616));
                        // The six-register block from 43611 also covers 43613, which is not
                        // written into the map in this state, so the value sent for it is whatever
                        // the map already holds.
                        Modbus.Driver_Modbus_Write_Block1(1,43611,6);
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Init2;
                        Modbus.v_modbus_task_state_sdcard = Main1.c_Task_State_Waiting;
                    }
                    break;

                // No case of this switch leads out of Error. Once the transfer machine is idle,
                // the transfer state is logged on every tick.
                case Main1.c_Task_State_Error:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                        // Error
                        Log.e(TAG, "Error = " + Modbus.v_modbus_task_state);
                    }
                    break;

                // Unlisted sync states do nothing here.
                default:
                    if ( Modbus.v_modbus_task_state == Main1.c_Task_State_Waiting ) {
                    }
                    break;
            }

            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            // Sub task Modbus Data Transfer
            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            switch (Modbus.v_modbus_task_state) {
                // Dormant and Init both settle into Waiting. Init is where the retry branches of
                // the sync switch put the transfer machine after an Error.
                case Main1.c_Task_State_Dormant:
                    Modbus.v_modbus_task_state = Main1.c_Task_State_Waiting;
                    break;
                case Main1.c_Task_State_Init:
                    // Initialisierung
                    Modbus.v_modbus_task_state = Main1.c_Task_State_Waiting;
                    break;
                // Sends the head of the TX queue with peek, leaving it queued so that a reply with
                // a bad CRC leads to the same telegram being sent again. State 5 then waits for
                // the reply.
                case Main1.c_Task_State_Running:
                    main.bt.sendmodbus(Modbus.modbus_message_tx_peek(),0);
                    Log.e(TAG, "Queue : Tx " + Modbus.f_display_modbus_telegram_Tx(Modbus.modbus_message_tx_peek()));
                    Modbus.v_modbus_task_state = 5;
                    break;
                // Waiting is what the sync states check for, and it lasts only while the TX queue
                // is empty. A queued telegram moves it to Running, which sends on the next tick.
                case Main1.c_Task_State_Waiting:
                    // Empty Buffer -> Check for Tx Data ready
                    if (!(Modbus.is_modbus_message_tx_empty()))  {
                        Log.e(TAG, "Queue : Data in Tx Buffer ");
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Running;
                    }
                    break;
                // Logs on every tick until a reply is in the RX queue, then checks the CRC of the
                // head reply only.
                case 5:
                    // Wait for RX Telegram from Controller
                    if (Modbus.is_modbus_message_rx_empty()) {
                        Log.e(TAG, "Queue : Wait for Rx Data");
                    } else {
                        Log.e(TAG, "Queue : Rx " + Modbus.f_display_modbus_telegram_Rx(Modbus.modbus_message_rx_peek()));

                        // check CRC16 checksum
                        if (Modbus.is_modbus_message_rx_crc_ok()) {
                            Log.e(TAG, "Queue : Rx Checksum Ok");

                            // Ok -> Remove tasks from Queues
                            // Delete last Tx Send Telegram
                            Modbus.modbus_message_tx_remove();

                            // Delete last Rx recieved Telegram
                            Modbus.modbus_message_rx_remove();
                            // Both heads are removed together so the next peek sends the next
                            // telegram. v_data_package_rxtx counts completed exchanges until
                            // Read_file_end resets it.
                            Modbus.v_data_package_rxtx++;

                            // On the next tick, Init1 either sends the next queued telegram or
                            // returns to Waiting.
                            Modbus.v_modbus_task_state = Main1.c_Task_State_Init1;

                        } else {
                            Log.e(TAG, "Queue : Rx Checksum false");

                            // When the reply has a bad CRC, only the bad reply is removed. State 6
                            // then finds TX not empty, and the same telegram is sent again.
                            Modbus.modbus_message_rx_remove();
                            Modbus.v_modbus_task_state = Main1.c_Task_State_Init1;
                        }
                    }
                    break;

                // State 7 (wait for last command) is handled as 6: it sends what a sync state
                // has just queued and drops to 4 only when TX is empty, so that state's check for
                // 4 waits for the replies.
                case Main1.c_Task_State_Init1:
                case Main1.c_Task_State_Init2:
                    // Check for Requests
                    if (Modbus.is_modbus_message_tx_empty() ) {
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Waiting;

                    } else {
                        Modbus.v_modbus_task_state = Main1.c_Task_State_Running;
                    }
                    break;

                default:
                    break;
            }


            // Transfer Device Infomation to App

            if (Filesync.v_idendification_longtag.equals("")) {
                // Without Device Informations and Comm
                main.textStatus.setText("Status: Reading Device Info");
                // An empty longtag means no identity has been read yet, so the status stays at
                // reading device info.
                main.textStatus.setBackgroundColor(Color.WHITE);
            } else {
                // Check if supported device was found
                if ("DID-SW-001".equals(Parm.device_software_id)) {
                    // The two buttons are looked up and shown on every connected tick once the
                    // device software id matches. Nothing in the connected path hides them again;
                    // only the disconnected branch below does.
                    Button btnTestJJ = (Button) main.findViewById(R.id.btnTestJJ);
                    btnTestJJ.setEnabled(true);
                    btnTestJJ.setVisibility(View.VISIBLE);
                    Button btnFront3 = (Button) main.findViewById(R.id.btnFront3);
                    btnFront3.setEnabled(true);
                    btnFront3.setVisibility(View.VISIBLE);

                    main.textStatus.setText("Status: Connected to " + Filesync.v_idendification_longtag);
                } else {
                    // Any other software id is reported as unsupported, together with the longtag
                    // that was read.
                    main.textStatus.setText("Status: Unsupported Device " + Filesync.v_idendification_longtag);
                }
                main.textStatus.setBackgroundColor(Color.WHITE);
            }
        } else {
            // While the link is down, neither state machine runs. The two buttons are hidden with
            // GONE so they take no layout space, and the device info menu item is hidden.
            Filesync.v_filesync_status = Filesync.v_text_filesync_status_connect_with_bluetooth;
            Button btnTestJJ = (Button) main.findViewById(R.id.btnTestJJ);
            btnTestJJ.setEnabled(false);
            btnTestJJ.setVisibility(View.GONE);
            Button btnFront3 = (Button) main.findViewById(R.id.btnFront3);
            btnFront3.setEnabled(false);
            btnFront3.setVisibility(View.GONE);
            main.menu.findItem(R.id.itemDevInfo).setVisible(false);
        }

        // Reached on every run, connected or not, after all the state changes of this tick.
        main.f_restart_modbus_task();
    }
}
