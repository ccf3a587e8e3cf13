package com.malmstein.fenster;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int scaleType = 0x7f0402e9;
    }

    public static final class color {
        private color() {
        }

        public static final int fen__default_bg = 0x7f060056;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int fen__media_controller_bottom_margin = 0x7f070095;
        public static final int fen__media_controller_button_height = 0x7f070096;
        public static final int fen__media_controller_button_width = 0x7f070097;
        public static final int fen__media_controller_seekbar_height = 0x7f070098;
        public static final int fen__media_controller_seekbar_width = 0x7f070099;
        public static final int fen__media_controller_text_size = 0x7f07009a;
        public static final int fen__media_controller_top_margin = 0x7f07009b;
        public static final int fen__padding_extra_large = 0x7f07009c;
        public static final int fen__padding_medium = 0x7f07009d;
        public static final int fen__padding_none = 0x7f07009e;
        public static final int fen__padding_small = 0x7f07009f;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int fen__ic_action_bulb = 0x7f080081;
        public static final int fen__ic_action_music_2 = 0x7f080082;
    }

    public static final class id {
        private id() {
        }

        public static final int crop = 0x7f09006a;
        public static final int fen__media_controller_bottom_area = 0x7f09009c;
        public static final int fen__media_controller_brightness = 0x7f09009d;
        public static final int fen__media_controller_controls = 0x7f09009e;
        public static final int fen__media_controller_loading_view = 0x7f09009f;
        public static final int fen__media_controller_next = 0x7f0900a0;
        public static final int fen__media_controller_pause = 0x7f0900a1;
        public static final int fen__media_controller_previous = 0x7f0900a2;
        public static final int fen__media_controller_progress = 0x7f0900a3;
        public static final int fen__media_controller_time = 0x7f0900a4;
        public static final int fen__media_controller_time_current = 0x7f0900a5;
        public static final int fen__media_controller_volume = 0x7f0900a6;
        public static final int fen__play_gesture_controller = 0x7f0900a7;
        public static final int fen__play_gesture_horizontal_seekbar = 0x7f0900a8;
        public static final int fen__play_gesture_vertical_seekbar = 0x7f0900a9;
        public static final int fen__play_video_controller = 0x7f0900aa;
        public static final int fen__play_video_loading = 0x7f0900ab;
        public static final int fen__play_video_texture = 0x7f0900ac;
        public static final int media_controller_bottom_root = 0x7f0900f7;
        public static final int media_controller_controls_root = 0x7f0900f8;
        public static final int media_controller_gestures_area = 0x7f0900f9;
        public static final int media_controller_root = 0x7f0900fa;
        public static final int media_controller_touch_root = 0x7f0900fb;
        public static final int scaleToFit = 0x7f090140;
    }

    public static final class layout {
        private layout() {
        }

        public static final int fen__fragment_fenster_gesture = 0x7f0c0037;
        public static final int fen__fragment_fenster_video = 0x7f0c0038;
        public static final int fen__view_loading = 0x7f0c0039;
        public static final int fen__view_media_controller = 0x7f0c003a;
        public static final int fen__view_simple_media_controller = 0x7f0c003b;
    }

    public static final class string {
        private string() {
        }

        public static final int fen__app_name = 0x7f0f005f;
        public static final int fen__play_error_message = 0x7f0f0060;
        public static final int fen__play_progressive_error_message = 0x7f0f0061;
    }

    public static final class style {
        private style() {
        }

        public static final int MediaButton = 0x7f100114;
        public static final int MediaButton_Next = 0x7f100115;
        public static final int MediaButton_Play = 0x7f100116;
        public static final int MediaButton_Previous = 0x7f100117;
        public static final int MediaText = 0x7f100118;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FensterVideoView = {0x7f0402e9};
        public static final int FensterVideoView_scaleType = 0;
    }
}
