package com.ixbeno.dartplayer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int android_orange=0x7f020009;
        public static final int android_yellow=0x7f02000a;
        public static final int black=0x7f02000b;
        public static final int dart48=0x7f020000;
        public static final int dart_bt=0x7f020001;
        public static final int dart_bt_fail=0x7f020002;
        public static final int dart_busy=0x7f020003;
        public static final int dart_exclamation=0x7f020004;
        public static final int dart_notification=0x7f020005;
        public static final int guiborder=0x7f020006;
        public static final int light_grey=0x7f02000d;
        public static final int mp3image=0x7f020007;
        public static final int red=0x7f02000c;
        public static final int white=0x7f020008;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f070003;
        public static final int alert_ok=0x7f070005;
        public static final int alert_prompt=0x7f070004;
        public static final int banner=0x7f070015;
        public static final int choose_button=0x7f07000d;
        public static final int close_connector=0x7f07001b;
        public static final int continueButton=0x7f070017;
        public static final int current_path=0x7f070009;
        public static final int do_change_storage=0x7f07001d;
        public static final int do_checkpoint=0x7f07001e;
        public static final int do_savelog=0x7f07001c;
        public static final int dvideo_player=0x7f070011;
        public static final int gui=0x7f07000e;
        public static final int imageView1=0x7f070007;
        public static final int install_locations=0x7f07000a;
        public static final int installinfo_prompt=0x7f070008;
        public static final int linear=0x7f070013;
        public static final int master_camera_view=0x7f070000;
        public static final int menuslist=0x7f070012;
        public static final int menusrow=0x7f070014;
        public static final int move_current=0x7f07000c;
        public static final int overlay_textbox=0x7f070010;
        public static final int persist_cb=0x7f07000b;
        public static final int progressBar=0x7f070016;
        public static final int render_surface=0x7f070006;
        public static final int screen=0x7f07000f;
        public static final int splash=0x7f070018;
        public static final int static_=0x7f070019;
        public static final int surface_camera=0x7f070001;
        public static final int take_picture=0x7f070002;
        public static final int target_edit_text=0x7f07001a;
    }
    public static final class layout {
        public static final int camera_grab=0x7f030000;
        public static final int dart_alert=0x7f030001;
        public static final int glass_surface=0x7f030002;
        public static final int hidden_menu=0x7f030003;
        public static final int installinfo=0x7f030004;
        public static final int main=0x7f030005;
        public static final int menulist=0x7f030006;
        public static final int menurow=0x7f030007;
        public static final int preinit=0x7f030008;
        public static final int splash=0x7f030009;
    }
    public static final class menu {
        public static final int context=0x7f060000;
    }
    public static final class string {
        public static final int alert_dialog_cancel=0x7f050009;
        public static final int alert_dialog_ok=0x7f050008;
        public static final int alert_dialog_password=0x7f050004;
        public static final int alert_dialog_text_entry_1=0x7f050006;
        public static final int alert_dialog_text_entry_2=0x7f050007;
        public static final int alert_dialog_username=0x7f050005;
        public static final int alert_ok=0x7f050012;
        public static final int app_name=0x7f050000;
        public static final int app_splash=0x7f050016;
        public static final int app_ui=0x7f050011;
        public static final int blue=0x7f050003;
        public static final int button_finished=0x7f05000b;
        public static final int button_ok=0x7f05000a;
        public static final int clear_prefs=0x7f050017;
        public static final int close_connector=0x7f050013;
        public static final int color_blue=0x7f050002;
        public static final int connect_bluetooth=0x7f05001f;
        public static final int dart_service_label=0x7f050010;
        public static final int dart_service_prompt=0x7f05000f;
        public static final int do_change_storage=0x7f050024;
        public static final int do_checkpoint=0x7f050014;
        public static final int do_move_current=0x7f050025;
        public static final int do_savelog=0x7f050015;
        public static final int fingerprint=0x7f05001d;
        public static final int fingerprinting=0x7f05001c;
        public static final int install_info_continue=0x7f050022;
        public static final int install_info_prompt_text=0x7f050021;
        public static final int persist_between_installs=0x7f050023;
        public static final int preinit_banner_done_text=0x7f05001a;
        public static final int preinit_banner_no_go_text=0x7f05001b;
        public static final int preinit_banner_text=0x7f050018;
        public static final int preinit_done_button_text=0x7f050019;
        public static final int resolve_title=0x7f05000d;
        public static final int snap=0x7f05001e;
        public static final int start_connector=0x7f050020;
        public static final int theme_edit_text=0x7f05000e;
        public static final int title_edit_title=0x7f05000c;
        public static final int white=0x7f050001;
    }
    public static final class xml {
        public static final int voice_trigger_start=0x7f040000;
    }
}
