package com.fenranex.aconyx.mc;

/**
 * Class for providing regular manifest information.
 */
public final class Manifest {

    /**
     * Regular permissions.
     */
    public static final class permission {

        /**
         * Permission to receive c2d message.
         */
        public static final String C2D_MESSAGE = "com.fenranex.aconyx.mc.permission.C2D_MESSAGE";
    }
}
