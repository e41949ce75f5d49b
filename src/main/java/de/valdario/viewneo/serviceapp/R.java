package de.valdario.viewneo.serviceapp;

public final class R {
  public static final class attr {
  }
  public static final class drawable {
    public static final int icon=0x7f020000;
    public static final int stop=0x7f020001;
    public static final int stop_pressed=0x7f020002;
    public static final int style_notification_stop=0x7f020003;
  }
  public static final class id {
    public static final int notification_container=0x7f080000;
    public static final int notification_icon_image=0x7f080001;
    public static final int notification_status=0x7f080002;
    public static final int notification_title_text=0x7f080003;
  }
  public static final class layout {
    public static final int main=0x7f040000;
    public static final int notification=0x7f040001;
  }
  public static final class mipmap {
    public static final int ic_launcher=0x7f030000;
    public static final int ic_launcher_no_label=0x7f030001;
  }
  public static final class string {
    public static final int app_name=0x7f05000a;
    public static final int app_name_white=0x7f05000b;
    public static final int app_permission=0x7f05000c;
    public static final int log_device_hot_reboot=0x7f05000d;
    public static final int log_device_reboot=0x7f05000e;
    public static final int log_low_memory=0x7f05000f;
    public static final int log_player_app_package_name_white=0x7f050010;
    public static final int log_player_app_restart=0x7f050011;
    public static final int log_player_check=0x7f050012;
    public static final int log_service_paused=0x7f050013;
    public static final int log_service_resumed=0x7f050014;
    public static final int log_service_start_alarm_manager=0x7f050015;
    public static final int log_service_started=0x7f050016;
    public static final int log_service_stopped=0x7f050017;
    public static final int notification_status=0x7f050000;
    public static final int notification_status_paused=0x7f050001;
    public static final int notification_status_resumed=0x7f050002;
    public static final int notification_status_started=0x7f050003;
    public static final int notification_stop_service=0x7f050004;
    public static final int notification_ticker=0x7f050005;
    public static final int notification_ticker_white=0x7f050006;
    public static final int toast_allow_root_access=0x7f050007;
    public static final int toast_player_not_installed=0x7f050008;
    public static final int toast_player_not_installed_white=0x7f050009;
  }
  public static final class style {
    public static final int AppBaseTheme=0x7f060000;
    public static final int AppTheme=0x7f060001;
  }
  public static final class dimen {
    public static final int activity_horizontal_margin=0x7f070000;
    public static final int activity_vertical_margin=0x7f070001;
    public static final int notification_padding=0x7f070002;
    public static final int notification_text_container_padding_end=0x7f070003;
    public static final int notification_text_container_padding_start=0x7f070004;
  }
}
