package com.melritia.pulltorefresh;

public final class R {
    public static final class string
    {
        public static final int app_name = 0x7f06003d;
        public static final int pull_down_to_refresh = 0x7f0600fb;
        public static final int pull_up_to_refresh = 0x7f0600fc;
        public static final int refresh_end = 0x7f0600fd;
        public static final int refresh_start = 0x7f0600fe;
        public static final int release_to_refresh = 0x7f0600ff;
    }
    public static final class id
    {
        public static final int icon = 0x7f0c007a;
        public static final int text = 0x7f0c00d3;
    }
    public static final class layout
    {
        public static final int header_default = 0x7f04006e;
    }
}
