package net.raltenix.generalmidistrings;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static final int gm_notes_english = 0x7f030010;
        public static final int gm_notes_french = 0x7f030011;
        public static final int gm_drum_programs_array = 0x7f03000e;
        public static final int gm_drum_programs_groups_array = 0x7f03000f;
        public static final int gm_controller_array = 0x7f030004;
        public static final int gm_controller_rpn_array = 0x7f030006;
        public static final int gm_controller_short_array = 0x7f030007;
        public static final int gm_drum_note_color_array = 0x7f03000c;
        public static final int gm_system_exclusive_manufacturers_array = 0x7f030014;
        public static final int gm_drum_note_array = 0x7f03000b;
        public static final int gm_drum_note_initials_array = 0x7f03000d;
        public static final int gm_program_array = 0x7f030012;
        public static final int gm_program_group_array = 0x7f030013;
        public static final int gm_drum_group_array = 0x7f030009;
        public static final int gm_drum_group_note_values_array = 0x7f03000a;
    }

    public static final class string {
        private string() {}
        public static final int gm_general_midi = 0x7f1200d8;
        public static final int gm_rpn = 0x7f1200dc;
        public static final int gm_system_exclusive = 0x7f1200dd;
        public static final int gm_system_exclusive__short = 0x7f1200de;
        public static final int gm_control_change = 0x7f1200d5;
        public static final int gm_control_change__shortest = 0x7f1200d6;
        public static final int gm_control_changes = 0x7f1200d7;
        public static final int gm_manufacturer = 0x7f1200d9;
        public static final int gm_manufacturers = 0x7f1200da;
        public static final int gm_registered_parameter_numbers = 0x7f1200db;
        public static final int gm_system_exclusive__shortest = 0x7f1200df;
    }
}
