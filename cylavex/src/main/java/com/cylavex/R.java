package com.cylavex;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class style {
        public static final int ListText=0x7f060000;
        public static final int ListTextSummary=0x7f060002;
        public static final int ListTextTitle=0x7f060001;
        public static final int TextShadow=0x7f060003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int btn_detect=0x7f050003;
        public static final int btn_enable_wifi=0x7f050002;
        public static final int btn_friend_text=0x7f050025;
        public static final int btn_intruder_text=0x7f050024;
        public static final int details_hostname=0x7f050020;
        public static final int details_ip=0x7f050021;
        public static final int details_mac=0x7f050022;
        public static final int details_manufacturer=0x7f050023;
        public static final int detection_no_started=0x7f050011;
        public static final int enabling_wifi=0x7f050008;
        public static final int host_router=0x7f05001e;
        public static final int host_unknown=0x7f05001c;
        public static final int host_you=0x7f05001f;
        public static final int info_unknown=0x7f050004;
        public static final int intruder_maybe=0x7f050019;
        public static final int manufacturer_unknown=0x7f05001d;
        public static final int scan_empty_list=0x7f050012;
        public static final int scan_friend=0x7f05001a;
        public static final int scan_intruder=0x7f05001b;
        public static final int scan_menuitem_start=0x7f050013;
        public static final int scan_menuitem_stop=0x7f050014;
        public static final int scan_myself=0x7f050017;
        public static final int scan_no_started=0x7f050010;
        public static final int scan_router=0x7f050018;
        public static final int select_wifi_summary=0x7f05000b;
        public static final int splash_tap_continue=0x7f050001;
        public static final int spy_scan_canceled=0x7f050016;
        public static final int spy_scan_finished=0x7f050015;
        public static final int toast_wifi_scan_error=0x7f05000c;
        public static final int unable_to_connect=0x7f05000e;
        public static final int wifi_about_to_connect=0x7f05000d;
        public static final int wifi_already_enabled=0x7f050009;
        public static final int wifi_not_ready_for_scan=0x7f05000a;
        public static final int wifi_status_off=0x7f050005;
        public static final int wifi_status_on=0x7f050006;
        public static final int wifi_status_on_connected=0x7f050007;
        public static final int wifi_with_password=0x7f05000f;
    }
    public static final class raw {
        public static final int nic=0x7f040000;
    }
    public static final class layout {
        public static final int wifiintruder_checkconn=0x7f030000;
        public static final int wifiintruder_details=0x7f030001;
        public static final int wifiintruder_listitem=0x7f030002;
        public static final int wifiintruder_scan=0x7f030003;
        public static final int wifiintruder_select=0x7f030004;
        public static final int wifiintruder_splash=0x7f030005;
        public static final int wifiintruder_wifi_listitem=0x7f030006;
    }
    public static final class id {
        public static final int BtnFriend=0x7f07000c;
        public static final int BtnIntruder=0x7f07000b;
        public static final int adViewBottom=0x7f070005;
        public static final int adViewTop=0x7f070000;
        public static final int buttonDetect=0x7f070004;
        public static final int buttonEnableWifi=0x7f070003;
        public static final int detailsImageView=0x7f070006;
        public static final int detailsTextViewHostname=0x7f070007;
        public static final int detailsTextViewIp=0x7f070008;
        public static final int detailsTextViewMacAddress=0x7f07000a;
        public static final int detailsTextViewVendor=0x7f070009;
        public static final int list=0x7f07000e;
        public static final int logo=0x7f07000d;
        public static final int wifiIntruderDetectInfoTextView=0x7f07000f;
        public static final int wifiIntruderDetectScanOutput=0x7f070010;
        public static final int wifiIntruderDetectScanTextView=0x7f070011;
        public static final int wifiIntruderImageView=0x7f070002;
        public static final int wifiIntruderListItemImageView=0x7f070013;
        public static final int wifiIntruderListItemTextView=0x7f070014;
        public static final int wifiIntruderListItemTextView2=0x7f070015;
        public static final int wifiIntruderListView=0x7f070012;
        public static final int wifiIntruderTextView=0x7f070001;
    }
    public static final class drawable {
        public static final int cellphone=0x7f020000;
        public static final int computer=0x7f020001;
        public static final int computer_down=0x7f020002;
        public static final int error=0x7f020003;
        public static final int friend=0x7f020004;
        public static final int ic_btn_next=0x7f020005;
        public static final int ic_btn_wifi=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int intruder=0x7f020008;
        public static final int ok=0x7f020009;
        public static final int router=0x7f02000a;
        public static final int wifi_icon_off=0x7f02000b;
        public static final int wifi_icon_on=0x7f02000c;
        public static final int wifi_icon_on_connected=0x7f02000d;
        public static final int wifi_item_off=0x7f02000e;
        public static final int wifi_item_on=0x7f02000f;
        public static final int wifi_sniffer_bg=0x7f020010;
    }
    public static final class attr {
    }
}
