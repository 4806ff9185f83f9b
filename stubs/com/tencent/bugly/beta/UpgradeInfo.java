package com.tencent.bugly.beta;

/*
 * Stand-in for Bugly's upgrade info (com.tencent.bugly.beta): only the fields this app reads.
 */
public class UpgradeInfo {

    public int versionCode;

    public String versionName;
}
