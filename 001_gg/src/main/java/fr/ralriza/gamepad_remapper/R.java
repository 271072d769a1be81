package fr.ralriza.gamepad_remapper;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static final int button_a;
    public static final int button_b;
    public static final int button_select;
    public static final int button_start;
    public static final int button_x;
    public static final int button_y;
    public static final int dpad_down;
    public static final int dpad_right;
    public static final int shoulder_left;
    public static final int shoulder_right;
    public static final int stick_left;
    public static final int stick_left_click;
    public static final int stick_right;
    public static final int stick_right_click;
    public static final int trigger_left;
    public static final int trigger_right;
    public static final int back_arrow = 0x7f080064;
    public static final int dpad_left = 0x7f080090;
    public static final int dpad_up = 0x7f080092;
    public static final int no_focus_shown = 0x7f0800c3;

    static {
      button_a = 0x7f080074;
      button_b = 0x7f080075;
      button_select = 0x7f080076;
      button_start = 0x7f080077;
      button_x = 0x7f080078;
      button_y = 0x7f080079;
      dpad_down = 0x7f08008f;
      dpad_right = 0x7f080091;
      shoulder_left = 0x7f080211;
      shoulder_right = 0x7f080212;
      stick_left = 0x7f080215;
      stick_left_click = 0x7f080216;
      stick_right = 0x7f080217;
      stick_right_click = 0x7f080218;
      trigger_left = 0x7f08021c;
      trigger_right = 0x7f08021d;
    }

    private drawable() {
    }
  }

  public static final class id {
    public static final int back_button;
    public static final int remapper_view;
    public static final int skip_button;

    static {
      back_button = 0x7f0a005b;
      remapper_view = 0x7f0a0374;
      skip_button = 0x7f0a03a5;
    }

    private id() {
    }
  }

  public static final class layout {
    public static final int remapper_view;

    static {
      remapper_view = 0x7f0d0087;
    }

    private layout() {
    }
  }

  public static final class string {
    public static final int bind_process_bottom;
    public static final int bind_process_down;
    public static final int bind_process_left;
    public static final int bind_process_right;
    public static final int bind_process_up = 0x7f12002a;
    public static final int bind_process_waiting_button;
    public static final int bind_process_waiting_joystick;
    public static final int button_a;
    public static final int button_b;
    public static final int button_dpad;
    public static final int button_joystick;
    public static final int button_select;
    public static final int button_shoulder;
    public static final int button_start;
    public static final int button_trigger;
    public static final int button_x;
    public static final int button_y;
    public static final int skip = 0x7f120e66;

    static {
      bind_process_bottom = 0x7f120026;
      bind_process_down = 0x7f120027;
      bind_process_left = 0x7f120028;
      bind_process_right = 0x7f120029;
      bind_process_waiting_button = 0x7f12002b;
      bind_process_waiting_joystick = 0x7f12002c;
      button_a = 0x7f120030;
      button_b = 0x7f120031;
      button_dpad = 0x7f120032;
      button_joystick = 0x7f120033;
      button_select = 0x7f120034;
      button_shoulder = 0x7f120035;
      button_start = 0x7f120036;
      button_trigger = 0x7f120037;
      button_x = 0x7f120038;
      button_y = 0x7f120039;
    }

    private string() {
    }
  }
}
