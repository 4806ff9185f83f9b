package com.tbruyelle.rxpermissions2;

/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which is not served: one answer to a
 * permission request. Only the members this app reads.
 */
public class Permission {

    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
