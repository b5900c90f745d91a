package com.galmelor.securepassword;

public final class R {
    public static final class string {
        public static final int app_name = 2131099681;
        public static final int credentialsProvider_permission_access_label = 2131099683;
        public static final int credentialsProvider_permission_access_description = 2131099682;
    }
}
