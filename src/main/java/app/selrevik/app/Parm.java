/*
 * Keeps the app's shared state in static fields, with no instance state. Static maps keyed by
 * Modbus register number describe each register in parallel. There is one map per attribute: name,
 * display format, range text, access mode, value, divider, limits, group labels and unit. The
 * static initializers fill all of them once, when the class loads. A small command table keyed
 * from 1 sits beside them, and `set_activity` switches the screen mode by rewriting the shared
 * live flag, text size and twelve button flags and labels. `about_toast` is assembled last, from
 * version and device fields as they stand at load time.
 */
package app.selrevik.app;

import android.app.Activity;

import app.selrevik.library.Filesync;

import java.util.HashMap;
import java.util.Map;

// 50002 (RO)	Nr of saved files in Controller
// 50003 (RO)	Nr of files with errors in Controller
// 50004 (RO)   Nr of new files generated
//-------------------------------------------------------------------------------------------------------------------------
// 43103 (RO)	FST status
// 43102 (RO)	PST status
// 43104 (RO)	SOT status
//-------------------------------------------------------------------------------------------------------------------------

public class Parm extends Activity {

    /**
     * Nothing here assigns it, so it is still null when the static block at the end builds
     * `about_toast`, and string concatenation writes it there as the text null.
     */
    public static String device_software_id;

    // Activitys
    static public final int c_activity_main         = 0;
    /**
     * Mode codes for `set_activity`, which has one case for each of them; any other value, such as
     * 3, is stored in activity but changes no button or display field.
     */
    static public final int c_activity_conf_sot     = 1;
    static public final int c_activity_set_time     = 2;
    static public final int c_activity_sync         = 4;
    static public final int c_activity_lcp          = 5;

    // Modbus command list
    static Map<Integer, String> cmdName   = new HashMap<Integer, String>();
    /**
     * The three command maps share their keys, so one command is read by taking the same key from
     * each map; the only entry, key 1, is a Write named Send PST with command text 0x01.
     */
    static Map<Integer, String> cmdType   = new HashMap<Integer, String>();
    /**
     * These are filled by the static block just below, which runs once at class load; a lookup of
     * any key other than 1 returns null.
     */
    static Map<Integer, String> cmdString = new HashMap<Integer, String>();

    static {
        // LCP
        cmdName.put (1, "Send PST");                 cmdType.put(1, "Write");    cmdString.put(1, "0x01");
    }


    // Modbus List and Info
    // Name, Format, Divider
    static Map<Integer, String> mbName = new HashMap<Integer, String>();
    /**
     * `mbFormat` selects how a register's value is presented. DROPDOWN registers keep their
     * choices in `mbRange` as a list of code:label pairs, each ended by a semicolon, while numeric
     * formats such as U8, U16 and U32 keep a min-max text. For example, register 50001 starts with
     * value 1, and its list holds the pair 00001:Syncronization Finished.
     */
    static Map<Integer, String> mbFormat = new HashMap<Integer, String>();
    /**
     * Numeric ranges are given in the stored integer units. Register 40300 allows 0-10000 with
     * divider 100, which gives 0 to 100.00 %, and the U32 timers allow 0-12000000 with divider
     * 1000, which gives up to 12000 seconds.
     */
    static Map<Integer, String> mbRange = new HashMap<Integer, String>();
    /**
     * Only the set-time entries (40901 to 40907) and the SOT configuration entries (43611 to
     * 43616) are marked RW; every other register defined here is RO.
     */
    static Map<Integer, String> mbRW = new HashMap<Integer, String>();
    /**
     * Value store per register. Registers 40300, 43556, 43681 and 43586 get no value in their
     * defining lines, so a get for them returns null until something puts one.
     */
    static Map<Integer, Integer> mbValue = new HashMap<Integer, Integer>();
    /**
     * Only registers whose lines put a divider have an entry here. For the status, dropdown and
     * time registers a plain get returns null, and the SIL and power registers use 1, which leaves
     * their values unscaled.
     */
    static Map<Integer, Integer> mbDivider = new HashMap<Integer, Integer>();
    /**
     * Integer limits are written in hex and agree with the range texts of the time fields. For
     * example, 0x3B is 59 for seconds and minutes, 0x17 is 23 for hours, and 0x07D0 to 0x0833 is
     * 2000 to 2099 for the year.
     */
    static Map<Integer, Integer> mbMax = new HashMap<Integer, Integer>();
    static Map<Integer, Integer> mbMin = new HashMap<Integer, Integer>();
    /**
     * Group labels per register. Every entry here fills level 0 and level 2, and only the three
     * reaction-time registers (43556, 43681, 43586) also fill level 3.
     */
    static Map<Integer, String>     mbGrpLevel0 = new HashMap<Integer, String>();
    static Map<Integer, String>     mbGrpLevel1 = new HashMap<Integer, String>();
    static Map<Integer, String>     mbGrpLevel2 = new HashMap<Integer, String>();
    static Map<Integer, String>     mbGrpLevel3 = new HashMap<Integer, String>();
    /**
     * Unit label per register; when a line puts the same key twice, the second put replaces the
     * first.
     */
    static Map<Integer, String>     mbUnit = new HashMap<Integer, String>();


    static {
        // File Synchronize --------------------------------------------------------------------------------------------------------
        mbName.put  (50001,"Status");                                                                mbFormat.put(50001,"DROPDOWN"); mbValue.put(50001, 1); mbRange.put(50001, "00000: ;00001:Syncronization Finished;00002:Fail;00003:Warning;00004:Scanning Files.. Please Wait;00005:Scanning.. Please Wait;000006:Error;000007:Moving Files;000008:No Storage Found;000009:Reading Internal Memory;000010:Reading Internal SD-Card;"); mbRW.put(50001,"RO"); mbGrpLevel0.put(50001,"File Sync"); mbGrpLevel2.put(50001,"File Sync");
        // Counters 50002 to 50004 start at 0 and share the File Sync label at group levels 0 and 2
        // with status register 50001.
        mbName.put  (50002,"Files Syncronized - found in device");                                   mbFormat.put(50002,"U16");  mbValue.put(50002, 0);    mbRange.put(50002, "");                                                                                                                                                                        mbRW.put(50002,"RO"); mbGrpLevel0.put(50002,"File Sync"); mbGrpLevel2.put(50002,"File Sync");
        mbName.put  (50003,"Files with errors - found in device");                                   mbFormat.put(50003,"U16");  mbValue.put(50003, 0);    mbRange.put(50003, "");                                                                                                                                                                        mbRW.put(50003,"RO"); mbGrpLevel0.put(50003,"File Sync"); mbGrpLevel2.put(50003,"File Sync");
        mbName.put  (50004,"New Files - found in device");                                           mbFormat.put(50004,"U16");  mbValue.put(50004, 0);    mbRange.put(50004, "");                                                                                                                                                                        mbRW.put(50004,"RO"); mbGrpLevel0.put(50004,"File Sync"); mbGrpLevel2.put(50004,"File Sync");
        // Controller and COM ----------------------------------------------------------------------------------------------------------
        mbName.put  (50006,"Status");                                                                mbFormat.put(50006,"DROPDOWN"); mbValue.put(50006, 0); mbRange.put(50006, "00000: ;00001:Now Sending.. Please Wait;00002:Command Send;");                                                                                   mbRW.put(50006,"RO"); mbGrpLevel0.put(50006,"LCP"); mbGrpLevel2.put(50006,"LCP");

        // Live Status -------------------------------------------------------------------------------------------------------------
        mbName.put  (40300,"Position travel");                                              mbFormat.put(40300,"U16");  mbDivider.put(40300, 100);    mbRange.put(40300, "0-10000"); mbRW.put(40300,"RO");   mbGrpLevel0.put(40300,"Live status"); mbGrpLevel2.put(40300,"Position");  mbUnit.put(40300,"%");

        // These three status lines set no value; the puts after the last group set each to 0,
        // which is the 00000:No Test code in its list.
        mbName.put  (43102,"PST status");                                                                   mbFormat.put(43102,"DROPDOWN"); mbRange.put(43102, "00000:No Test;00001:Pass;00002:Fail;00003:Warning;00004:InProgress;00005:Abort;"); mbRW.put(43102,"RO"); mbGrpLevel0.put(43102,"Valve test status"); mbGrpLevel2.put(43102,"Latest test");
        mbName.put  (43103,"FST status");                                                                   mbFormat.put(43103,"DROPDOWN"); mbRange.put(43103, "00000:No Test;00001:Pass;00002:Fail;00003:Warning;00004:InProgress;00005:Abort;"); mbRW.put(43103,"RO"); mbGrpLevel0.put(43103,"Valve test status"); mbGrpLevel2.put(43103,"Latest test");
        mbName.put  (43104,"SOT status");                                                                   mbFormat.put(43104,"DROPDOWN"); mbRange.put(43104, "00000:No Test;00001:Pass;00002:Fail;00003:Warning;00004:InProgress;00005:Abort;"); mbRW.put(43104,"RO"); mbGrpLevel0.put(43104,"Valve test status"); mbGrpLevel2.put(43104,"Latest test");

        // Full Stroke Testing, Ref ------------------------------------------------------------------------------------------------
        mbName.put  (43556,"Ref Test - Reaction Time");                                     mbFormat.put(43556,"U32");     mbDivider.put(43556,1000);  mbRange.put(43556,"0-12000000");    mbRW.put(43556,"RO");   mbGrpLevel0.put(43556,"Valve test status");  mbGrpLevel2.put(43556,"Solenoid test");  mbGrpLevel3.put(43556,"Last test"); mbUnit.put(43556,"Sec");

        // Full Stroke Testing, SOV ------------------------------------------------------------------------------------------------
        mbName.put  (43681,"SOV Reaction time");                                            mbFormat.put(43681,"U32");     mbDivider.put(43681,1000);  mbRange.put(43681,"0-12000000");    mbRW.put(43681,"RO");     mbGrpLevel0.put(43681,"Valve test status");  mbGrpLevel2.put(43681,"Solenoid test");  mbGrpLevel3.put(43681,"Last EST"); mbUnit.put(43681,"Sec");

        // Full Stroke Testing ------------------------------------------------------------------------------------------------------
        mbName.put  (43586,"Reaction time");                                                mbFormat.put(43586,"U32");     mbDivider.put(43586,1000);  mbRange.put(43586,"0-12000000");    mbRW.put(43586,"RO");   mbGrpLevel0.put(43586,"Valve test status");  mbGrpLevel2.put(43586,"Solenoid test");  mbGrpLevel3.put(43586,"Reference test"); mbUnit.put(43586,"Sec");

  // Set Time and Date -------------------------------------------------------------------------------------------------------

        mbName.put  (40901,"Set Seconds");                                mbFormat.put(40901,"UINT8");mbRW.put(40901,"RW");mbValue.put(40901,0); mbMin.put(40901, 0x0); mbMax.put(40901, 0x3B);mbRange.put(40901, "0-59"); mbGrpLevel0.put(40901,"Conf Time");  mbGrpLevel2.put(40901,"Set Time and Date"); mbUnit.put(40901,"SS");
        // Seconds and minutes start at 0, their lower limit, and share the limit 0x3B, which is
        // 59.
        mbName.put  (40902,"Set Minutes");                                mbFormat.put(40902,"U8");   mbRW.put(40902,"RW");mbValue.put(40902,0); mbMin.put(40902, 0x0); mbMax.put(40902, 0x3B);mbRange.put(40902, "0-59"); mbGrpLevel0.put(40902,"Conf Time");  mbGrpLevel2.put(40902,"Set Time and Date"); mbUnit.put(40902,"MM");
        mbName.put  (40903,"Set Hours");                                  mbFormat.put(40903,"U8");   mbRW.put(40903,"RW");mbValue.put(40903,0); mbMin.put(40903, 0x0); mbMax.put(40903, 0x17);mbRange.put(40903, "0-23"); mbGrpLevel0.put(40903,"Conf Time");  mbGrpLevel2.put(40903,"Set Time and Date"); mbUnit.put(40903,"HH");
        // Day and month start at 1 to match their lower limits. The day limit is 31 whatever the
        // month, because neither the range text nor `mbMax` depends on another register.
        mbName.put  (40905,"Set Day");                                    mbFormat.put(40905,"U8");   mbRW.put(40905,"RW");mbValue.put(40905,1); mbRange.put(40905, "1-31"); mbMin.put(40905, 0x1); mbMax.put(40905, 0x1F); mbGrpLevel0.put(40905,"Conf Time");  mbGrpLevel2.put(40905,"Set Time and Date"); mbUnit.put(40905,"DD");
        mbName.put  (40906,"Set Month");                                  mbFormat.put(40906,"U8");   mbRW.put(40906,"RW");mbValue.put(40906,1); mbRange.put(40906, "1-12"); mbMin.put(40906, 0x1); mbMax.put(40906, 0x0C);mbGrpLevel0.put(40906,"Conf Time");  mbGrpLevel2.put(40906,"Set Time and Date"); mbUnit.put(40906,"MO");
        // Year is the one U16 in this group, since its upper limit of 2099 is above the 255 that
        // eight bits can hold, and it starts at 2000, its lower limit.
        mbName.put  (40907,"Set Year");                                   mbFormat.put(40907,"U16");  mbRW.put(40907,"RW");mbValue.put(40907,2000);mbRange.put(40907, "2000-2099"); mbMin.put(40907, 0x07D0);mbMax.put(40907, 0x0833);mbGrpLevel0.put(40907,"Conf Time");mbGrpLevel2.put(40907,"Set Time and Date"); mbUnit.put(40907,"YYYY");

        // SIL --------------------------------------------------------------------------------------------------------------------------
        mbName.put  (40213,"SIL SOV1");                                  mbFormat.put(40213,"U16");  mbRW.put(40213,"RO");mbValue.put(40213,0);  mbDivider.put(40213,1);mbMin.put(40213, 0x0); mbMax.put(40213, 0xFFFF);mbGrpLevel0.put(40213,"SIL Configuration");  mbGrpLevel2.put(40213,"SIL status parameters"); mbUnit.put(40213,"");  mbUnit.put(40213,"ADC");
        // Each SIL and power line puts `mbUnit` twice, and `HashMap.put` keeps only the later
        // value. This leaves A for 40214, ADC for 40213 and 40299, and V for 40298.
        mbName.put  (40214,"SIL SOV1 Current");                          mbFormat.put(40214,"U16");  mbRW.put(40214,"RO");mbValue.put(40214,0);  mbDivider.put(40214,1);mbMin.put(40214, 0x0); mbMax.put(40214, 0xFFFF);mbGrpLevel0.put(40214,"SIL Configuration");  mbGrpLevel2.put(40214,"SIL status parameters"); mbUnit.put(40214,"");  mbUnit.put(40214,"A");

        // Power Supply ----------------------------------------------------------------------------------------------------------
        mbName.put  (40298,"Power Supply Voltage");                      mbFormat.put(40298,"U16");  mbRW.put(40298,"RO");mbValue.put(40298,0);  mbDivider.put(40298,1);mbMin.put(40298, 0x0); mbMax.put(40298, 0xFFFF);mbGrpLevel0.put(40298,"Power Supply");  mbGrpLevel2.put(40298,"Power Supply status parameters"); mbUnit.put(40298,"");  mbUnit.put(40298,"V");
        mbName.put  (40299,"Power Supply");                              mbFormat.put(40299,"U16");  mbRW.put(40299,"RO");mbValue.put(40299,0);  mbDivider.put(40299,1);mbMin.put(40299, 0x0); mbMax.put(40299, 0xFFFF);mbGrpLevel0.put(40299,"Power Supply");  mbGrpLevel2.put(40299,"Power Supply status parameters"); mbUnit.put(40299,"");  mbUnit.put(40299,"ADC");

        // SOT CFG -----------------------------------------------------------------------------------------------------------------
        mbName.put  (43611, "SOT Show Errors"); mbFormat.put(43611,"DROPDOWN");mbRange.put(43611,"00002:Yes;00001:No;");mbRW.put(43611,"RW");mbValue.put(43611,1);mbMin.put(43611, 0x0);mbMax.put(43611, 0x3E8);mbGrpLevel0.put(43611,"SOT Configuration"); mbGrpLevel2.put(43611,"SOT error parameters"); mbUnit.put(43611,"");
        // SOT timers 43612 and 43616 are U32 with divider 1000, so 0-12000000 comes to 0 to 12000
        // sec.
        mbName.put  (43612, "SOT Timeout");       mbFormat.put(43612,"U32");mbRange.put(43612, "0-12000000");       mbDivider.put(43612,1000);mbRW.put(43612,"RW");mbValue.put(43612,0);  mbGrpLevel0.put(43612,"SOT Configuration"); mbGrpLevel2.put(43612,"SOT error parameters"); mbUnit.put(43612,"sec");
        // The start pressure limits use divider 100, so their range of 0-65535 comes to 0 to
        // 655.35 bar.
        mbName.put  (43614, "Start Pressure Low");                 mbFormat.put(43614,"U32");mbRange.put(43614, "0-65535"); mbDivider.put(43614,100);   mbRW.put(43614,"RW");mbValue.put(43614,0);  mbGrpLevel0.put(43614,"SOT Configuration"); mbGrpLevel2.put(43614,"SOT error parameters"); mbUnit.put(43614,"bar");
        mbName.put  (43615, "Start Pressure High");                mbFormat.put(43615,"U32");mbRange.put(43615, "0-65535"); mbDivider.put(43615,100);    mbRW.put(43615,"RW");mbValue.put(43615,0);  mbGrpLevel0.put(43615,"SOT Configuration"); mbGrpLevel2.put(43615,"SOT error parameters"); mbUnit.put(43615,"bar");
        mbName.put  (43616, "SOT Total Timeout");      mbFormat.put(43616,"U32");mbRange.put(43616, "0-12000000");  mbDivider.put(43616,1000); mbRW.put(43616,"RW");mbValue.put(43616,0);  mbGrpLevel0.put(43616,"SOT Configuration"); mbGrpLevel2.put(43616,"SOT error parameters"); mbUnit.put(43616,"sec");


        // The three test status registers get their starting value here rather than in their
        // defining lines; 0 is the No Test code in each of their lists.
        mbValue.put(43102,0);
        mbValue.put(43103,0);
        mbValue.put(43104,0);

    }

    /**
     * Plain int fields for the file-sync registers 50001 to 50004, kept apart from the `mbValue`
     * entries for the same numbers. For example, 50001 starts at 1 in `mbValue` but at 0 here.
     */
    public static int v_50001_sync_status  = 0;
    public static int v_50002_files_syncronized = 0;
    public static int v_50003_files_with_errors = 0;
    public static int v_50004_new_files = 0;              // nb files not yet synchronized

    // OPTIONS :
    public static int local_storage_of_signatures = 0;
    public static int show_log = 0;

    /**
     * The static block at the end reads `v_version_name` while it still holds this initial value,
     * so a later assignment leaves `about_toast` unchanged unless that string is built again.
     */
    public static String v_version_name     = "";
    public static String v_android_version  = "";

    /**
     * Pending command request. Its start value 0 has no entry in the command maps, whose only key
     * is 1.
     */
    static public int user_request_cmd = 0;

    /**
     * Starts as the configuration mode, but no initializer calls `set_activity`. The fields below
     * therefore keep their own start values (live flag 1, every button hidden, labels 1 to 12)
     * until the first call.
     */
    static public int activity         = c_activity_conf_sot;
    /**
     * `set_activity` neither reads nor writes this field.
     */
    static public int activity_old     = c_activity_conf_sot;
    /**
     * `set_activity` sets this to 0 for the configuration and set-time modes and to 1 for the sync
     * and LCP modes.
     */
    static public int activity_live    = 1;
    /**
     * Every case of `set_activity` that assigns the text size uses 15, the same as this start
     * value.
     */
    static public int activity_textsize = 15;

    /**
     * One flag per shared button: `set_activity` uses 1 for shown and 0 for hidden.
     */
    static public int activity_btn1_visibility  = 0;
    static public int activity_btn2_visibility  = 0;
    static public int activity_btn3_visibility  = 0;
    static public int activity_btn4_visibility  = 0;
    static public int activity_btn5_visibility  = 0;
    static public int activity_btn6_visibility  = 0;
    static public int activity_btn7_visibility  = 0;
    static public int activity_btn8_visibility  = 0;
    static public int activity_btn9_visibility  = 0;
    static public int activity_btn10_visibility = 0;
    static public int activity_btn11_visibility = 0;
    static public int activity_btn12_visibility = 0;

    /**
     * Labels start as the button numbers. `set_activity` only relabels buttons it shows, so a
     * hidden button keeps the label an earlier mode gave it. For example, button 6 reads OPEN
     * after LCP mode until sync mode sets Syncronize.
     */
    static public String activity_btn1_text  = "1";
    static public String activity_btn2_text  = "2";
    static public String activity_btn3_text  = "3";
    static public String activity_btn4_text  = "4";
    static public String activity_btn5_text  = "5";
    static public String activity_btn6_text  = "6";
    static public String activity_btn7_text  = "7";
    static public String activity_btn8_text  = "8";
    static public String activity_btn9_text  = "9";
    static public String activity_btn10_text = "10";
    static public String activity_btn11_text = "11";
    static public String activity_btn12_text = "12";

    /**
     * Set once by the static block at the end of the class.
     */
    static public String about_toast;   // About toast

    /**
     * Stores the mode, then sets the live flag, the text size, all twelve visibility flags and the
     * labels of the buttons the mode shows. The main mode and any unknown code change nothing but
     * activity, so the previous mode's buttons and flags stay as they were.
     */
    static public void set_activity(int v_activity) {

        // The store comes before the switch, so activity takes every value passed in, including
        // values that match no case.
        activity = v_activity;

        switch(activity) {
            // Main mode leaves every live, text size and button field from the previous mode in
            // place.
            case c_activity_main:

                break;

            // Configuration mode leaves only buttons 1 and 2 shown, as Read and Write, and turns
            // live updates off.
            case c_activity_conf_sot:                                       // Configuration

                activity_live               = 0;
                activity_textsize           = 15;

                activity_btn1_visibility    = 1;
                activity_btn2_visibility    = 1;
                activity_btn3_visibility    = 0;
                activity_btn4_visibility    = 0;
                activity_btn5_visibility    = 0;
                activity_btn6_visibility    = 0;
                activity_btn7_visibility    = 0;
                activity_btn8_visibility    = 0;
                activity_btn9_visibility    = 0;
                activity_btn10_visibility   = 0;
                activity_btn11_visibility   = 0;
                activity_btn12_visibility   = 0;

                activity_btn1_text  = "Read";
                activity_btn2_text  = "Write";

                break;

            // Set-time mode shows Read, Write and Time on buttons 1 to 3, hides the other nine,
            // and turns live updates off.
            case c_activity_set_time:

                activity_live               = 0;
                activity_textsize           = 15;

                activity_btn1_visibility    = 1;
                activity_btn1_text          = "Read";

                activity_btn2_visibility    = 1;
                activity_btn2_text          = "Write";

                activity_btn3_visibility    = 1;
                activity_btn3_text          = "Time";

                activity_btn4_visibility    = 0;
                activity_btn5_visibility    = 0;
                activity_btn6_visibility    = 0;
                activity_btn7_visibility    = 0;
                activity_btn8_visibility    = 0;
                activity_btn9_visibility    = 0;
                activity_btn10_visibility   = 0;
                activity_btn11_visibility   = 0;
                activity_btn12_visibility   = 0;

                break;


            // Sync mode turns live updates on and shows button 6 alone, labelled in the line after
            // the flags.
            case c_activity_sync:

                activity_live               = 1;
                activity_textsize           = 15;

                activity_btn1_visibility    = 0;
                activity_btn2_visibility    = 0;
                activity_btn3_visibility    = 0;
                activity_btn4_visibility    = 0;
                activity_btn5_visibility    = 0;
                activity_btn6_visibility    = 1;
                activity_btn7_visibility    = 0;
                activity_btn8_visibility    = 0;
                activity_btn9_visibility    = 0;
                activity_btn10_visibility   = 0;
                activity_btn11_visibility   = 0;
                activity_btn12_visibility   = 0;

                activity_btn6_text          = "Syncronize";

                break;

            // LCP mode shows six buttons: PST, FST, SOT and ABORT on 1 to 4, then OPEN and CLOSE
            // on 6 and 7. Buttons 5 and 8 to 12 are hidden, and live updates are on.
            case c_activity_lcp:                                        // Send PST, FST, SOT etc....
                activity_live              = 1;
                activity_textsize          = 15;

                activity_btn1_visibility   = 1;
                activity_btn1_text         = "PST";

                activity_btn2_visibility   = 1;
                activity_btn2_text         = "FST";

                activity_btn3_visibility   = 1;
                activity_btn3_text         = "SOT";

                activity_btn4_visibility   = 1;
                activity_btn4_text         = "ABORT";

                activity_btn5_visibility   = 0;

                activity_btn6_visibility   = 1;
                activity_btn6_text         = "OPEN";

                activity_btn7_visibility   = 1;
                activity_btn7_text         = "CLOSE";

                activity_btn8_visibility   = 0;

                activity_btn9_visibility   = 0;
                activity_btn10_visibility  = 0;
                activity_btn11_visibility  = 0;
                activity_btn12_visibility  = 0;

                break;

            // An unknown code reaches here after activity has already been stored, and leaves
            // every other field as it was.
            default:
                break;
        }

    }

    // String Info
    static {

        // Static initializers run once, in textual order, so this block runs after every field
        // above has its initial value. Reading the `Filesync` fields initializes that class first
        // if it has not been initialized yet. The result is a fixed string of labelled lines
        // joined by newlines, and later changes to any of these fields do not reach it.
        about_toast = "App Info\n" + "Software version: " + v_version_name + "\n\nDevice Info\nModel : " + Filesync.v_idendification_model + "\nSoftware Id : " +
                device_software_id +  "\n" + "Sw: " + Filesync.v_idendification_sw + "\n" + "Tag: " + Filesync.v_idendification_longtag;

    }
}
