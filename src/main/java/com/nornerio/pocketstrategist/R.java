package com.nornerio.pocketstrategist;

public final class R {
        private R() {}

        public static final class style {
                public static int PocketTheme = 0x7f020000;
                private style() {}
        }

        public static final class drawable {
                public static int cast_living_gold_backdrop = 0x7f010000;
                public static int pocket_strategist_warm_carbon = 0x7f010001;
                private drawable() {}
        }
}
