package com.torvebex.doctor;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_action_share = 0x7f020001;
        public static final int icon = 0x7f020003;
    }

    public static final class id {
        private id() {}

        public static final int item_one = 0x7f030002;
    }

    public static final class layout {
        private layout() {}

        public static final int main = 0x7f040003;
    }

    public static final class menu {
        private menu() {}

        public static final int slide = 0x7f050001;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f070001;
        public static final int item_one = 0x7f070004;
    }
}
