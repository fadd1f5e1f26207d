package app.selrevik.bluetotohspp.library;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int bluetooth_spp_padding=0x7f010002;
        public static final int bluetooth_spp_text_size=0x7f010003;
    }
    public static final class id {
        public static final int button_scan=0x7f030024;
        public static final int list_devices=0x7f03003a;
    }
    public static final class layout {
        public static final int device_list=0x7f040012;
        public static final int device_name=0x7f040013;
    }
}
