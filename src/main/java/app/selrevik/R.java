package app.selrevik;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class style {
        public static final int Alertprogress_dialog=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class string {
        public static final int FST=0x7f060000;
        public static final int Local_Control_Panel=0x7f060001;
        public static final int PST=0x7f060002;
        public static final int SOT=0x7f060003;
        public static final int action_settings=0x7f060004;
        public static final int app_name=0x7f060005;
        public static final int hello_world=0x7f060006;
        public static final int p_40907_set_year=0x7f060007;
        public static final int title_activity_auto_connect=0x7f060008;
        public static final int title_activity_device_list=0x7f060009;
        public static final int title_activity_listener=0x7f06000a;
        public static final int title_activity_sot_test=0x7f06000b;
        public static final int title_activity_terminal=0x7f06000c;
    }
    public static final class menu {
        public static final int menu_connection=0x7f050000;
        public static final int menu_connection_main=0x7f050001;
        public static final int menu_device_list=0x7f050002;
        public static final int menu_disconnection=0x7f050003;
        public static final int menu_terminal=0x7f050004;
    }
    public static final class layout {
        public static final int activity_about=0x7f040000;
        public static final int activity_autoconnect=0x7f040001;
        public static final int activity_confparm=0x7f040002;
        public static final int activity_confsettime=0x7f040003;
        public static final int activity_confsotparm=0x7f040004;
        public static final int activity_devicelist=0x7f040005;
        public static final int activity_listener=0x7f040006;
        public static final int activity_main1=0x7f040007;
        public static final int activity_readlogfiles=0x7f040008;
        public static final int activity_simple=0x7f040009;
        public static final int activity_sottest=0x7f04000a;
        public static final int activity_terminal=0x7f04000b;
        public static final int activity_terminal_sdsync=0x7f04000c;
        public static final int activity_terminal_sdsync_fileedit=0x7f04000d;
        public static final int activity_terminal_test=0x7f04000e;
        public static final int activity_wait=0x7f04000f;
        public static final int device_layout_list=0x7f040010;
        public static final int device_layout_text=0x7f040011;
        public static final int device_list=0x7f040012;
        public static final int device_name=0x7f040013;
    }
    public static final class id {
        public static final int TextView01=0x7f030000;
        public static final int action_settings=0x7f030001;
        public static final int btn1=0x7f030002;
        public static final int btn10=0x7f030003;
        public static final int btn11=0x7f030004;
        public static final int btn12=0x7f030005;
        public static final int btn2=0x7f030006;
        public static final int btn3=0x7f030007;
        public static final int btn4=0x7f030008;
        public static final int btn5=0x7f030009;
        public static final int btn6=0x7f03000a;
        public static final int btn7=0x7f03000b;
        public static final int btn8=0x7f03000c;
        public static final int btn9=0x7f03000d;
        public static final int btnConfParm=0x7f03000e;
        public static final int btnConfParmRead=0x7f03000f;
        public static final int btnConfParmWrite=0x7f030010;
        public static final int btnConfTime=0x7f030011;
        public static final int btnConnect=0x7f030012;
        public static final int btnFront3=0x7f030013;
        public static final int btnLoadedFiles1=0x7f030014;
        public static final int btnSOTTestParmRead=0x7f030015;
        public static final int btnSOTTest_SOTRefTest=0x7f030016;
        public static final int btnSOTTest_SOTTest=0x7f030017;
        public static final int btnSdSync=0x7f030018;
        public static final int btnSdSync1=0x7f030019;
        public static final int btnSend=0x7f03001a;
        public static final int btnSendCLOSE=0x7f03001b;
        public static final int btnSendFST=0x7f03001c;
        public static final int btnSendOPEN=0x7f03001d;
        public static final int btnSendPST=0x7f03001e;
        public static final int btnSendSOT=0x7f03001f;
        public static final int btnSetTimeClockRead=0x7f030020;
        public static final int btnSetTimeParmRead=0x7f030021;
        public static final int btnSetTimeParmWrite=0x7f030022;
        public static final int btnTestJJ=0x7f030023;
        public static final int button_scan=0x7f030024;
        public static final int checkBox_SOT_Show_Errors=0x7f030025;
        public static final int editTextSOTStartPressureHigh=0x7f030026;
        public static final int editTextSOTStartPressureLow=0x7f030027;
        public static final int editTextSOTTimeout=0x7f030028;
        public static final int editTextSOTTotalTimeout=0x7f030029;
        public static final int editTextSetDay=0x7f03002a;
        public static final int editTextSetHour=0x7f03002b;
        public static final int editTextSetMinutes=0x7f03002c;
        public static final int editTextSetMonth=0x7f03002d;
        public static final int editTextSetSeconds=0x7f03002e;
        public static final int editTextSetYear=0x7f03002f;
        public static final int imageView2=0x7f030030;
        public static final int layout1=0x7f030031;
        public static final int linearLayout1=0x7f030032;
        public static final int linearLayout2=0x7f030033;
        public static final int linearLayout3=0x7f030034;
        public static final int linearLayout4=0x7f030035;
        public static final int linearLayout5=0x7f030036;
        public static final int linearLayoutLive=0x7f030037;
        public static final int linearLayoutbtn2=0x7f030038;
        public static final int linearLayoutbtn3=0x7f030039;
        public static final int list_devices=0x7f03003a;
        public static final int listview=0x7f03003b;
        public static final int listview1=0x7f03003c;
        public static final int menu_app_permissions=0x7f03003d;
        public static final int menu_conf_time=0x7f03003e;
        public static final int menu_device_about=0x7f03003f;
        public static final int menu_device_connect=0x7f030040;
        public static final int menu_disconnect=0x7f030041;
        public static final int readText_Last_ESD_SOV_ReactionTime=0x7f030042;
        public static final int readText_Last_Test_ReactionTime=0x7f030043;
        public static final int readText_PowerSupply=0x7f030044;
        public static final int readText_PowerSupplyADC=0x7f030045;
        public static final int readText_ReferenceTest_ReactionTime=0x7f030046;
        public static final int readText_SIL_SOV1_ADC=0x7f030047;
        public static final int readText_SIL_SOV1_Current=0x7f030048;
        public static final int scrollView1=0x7f030049;
        public static final int splash=0x7f03004a;
        public static final int test=0x7f03004b;
        public static final int textFileSyncStatus=0x7f03004c;
        public static final int textLiveHeading=0x7f03004d;
        public static final int textModbusFSTStatus=0x7f03004e;
        public static final int textModbusPSTStatus=0x7f03004f;
        public static final int textModbusSOTStatus=0x7f030050;
        public static final int textModbusTx=0x7f030051;
        public static final int textStatus=0x7f030052;
        public static final int textStatus1=0x7f030053;
        public static final int textStatusLog=0x7f030054;
        public static final int textView=0x7f030055;
        public static final int textView10=0x7f030056;
        public static final int textView11=0x7f030057;
        public static final int textView12=0x7f030058;
        public static final int textView13=0x7f030059;
        public static final int textView14=0x7f03005a;
        public static final int textView2=0x7f03005b;
        public static final int textView3=0x7f03005c;
        public static final int textView4=0x7f03005d;
        public static final int textView5=0x7f03005e;
        public static final int textView6=0x7f03005f;
        public static final int textView7=0x7f030060;
        public static final int textView8=0x7f030061;
        public static final int textView9=0x7f030062;
        public static final int textViewReadLogFiles=0x7f030063;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int settings=0x7f020001;
        public static final int settings1=0x7f020002;
        public static final int settings48=0x7f020003;
        public static final int vclogo2=0x7f020004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
        public static final int bluetooth_spp_padding=0x7f010002;
        public static final int bluetooth_spp_text_size=0x7f010003;
    }
}
