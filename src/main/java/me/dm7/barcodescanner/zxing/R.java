package me.dm7.barcodescanner.zxing;

/**
 * An application resource class.
 * <p>
 * This class files the various resources to their associated symbolic constants.
 */
    public final class R{
    	
        public static final class color {
            public static final int viewfinder_mask = 0x7f0a0078;
            public static final int viewfinder_border = 0x7f0a0075;
            public static final int viewfinder_laser = 0x7f0a0077;
        }
        public static final class integer {
            public static final int viewfinder_border_length = 0x7f0c0000;
            public static final int viewfinder_border_width = 0x7f0c0001;
        }
        public static final class layout {
            public static final int merge_camera_preview_view_finder = 0x7f03004d;
        }
        public static final class id {
            public static final int camera_preview = 0x7f0f017e;
            public static final int view_finder_view = 0x7f0f017f;
        }
    }
