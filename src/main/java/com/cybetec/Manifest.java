package com.cybetec;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name is prefixed with the application id "com.jacket.alarab".
         */
        public static final String C2D_MESSAGE="com.jacket.alarab.permission.C2D_MESSAGE";
    }
}
