package com.dornerex.aibot;

public final class R {

  private R() {}

  public static final class id {
    private id() {}

    public static int status = 0x7f03000c;
    public static int login_panel = 0x7f030007;
    public static int login_email = 0x7f030005;
    public static int login_password = 0x7f030008;
    public static int login_button = 0x7f030004;
    public static int login_message = 0x7f030006;
    public static int chat_panel = 0x7f030001;
    public static int chat_scroll = 0x7f030002;
    public static int chat_history = 0x7f030000;
    public static int input = 0x7f030003;
    public static int send = 0x7f03000a;
    public static int model_spinner = 0x7f030009;
    public static int sign_out = 0x7f03000b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_chat = 0x7f040000;
  }

  public static final class color {
    private color() {}

    public static int page_bg = 0x7f010004;
    public static int text = 0x7f010005;
    public static int text_dim = 0x7f010006;
    public static int user_msg_bg = 0x7f010007;
    public static int assistant_msg_bg = 0x7f010000;
    public static int failed_msg_bg = 0x7f010002;
    public static int border = 0x7f010001;
    public static int input_bg = 0x7f010003;
  }

  public static final class drawable {
    private drawable() {}

    public static int bubble_user = 0x7f020002;
    public static int bubble_assistant = 0x7f020000;
    public static int bubble_failed = 0x7f020001;
    public static int input_bg = 0x7f020003;
  }
}
