package com.zalnonor;

public final class Manifest {

    
    /**
     * The permission name is qualified with this app's package, com.zalnonor.
     */
    public static final class permission {

        /**
         * Permission for cloud to device messaging.
         */
        public static final String C2D_MESSAGE = "com.zalnonor.permission.C2D_MESSAGE";
    }
}
