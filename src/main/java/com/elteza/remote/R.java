package com.elteza.remote;

public final class R {
    
    private R() {}

    public static final class drawable {
        public static int ic_facil_remote = 2131165286;
        private drawable() {}
    }


    public static final class style {
        public static int Theme_FacilRemote = 2131558669;
        private style() {}
    }

}
