package com.tencent.bugly.beta;

import com.blankj.utilcode.util.ToastUtils;

/*
 * Stand-in for Bugly's upgrade SDK (com.tencent.bugly.beta): the SDK can't run here and its
 * upgrade server can't be had, so this one knows no upgrade unless upgradeInfo is set.
 */
public class Beta {

    /** The upgrade the server announced; none here unless a test sets one. */
    public static UpgradeInfo upgradeInfo;

    /**
     * This only shows a toast, whereas Bugly queries its server and shows dialogs.
     */
    public static void checkUpgrade() {
        ToastUtils.showShort(upgradeInfo == null ? "已经是最新版本" : "检测到新版本(v " + upgradeInfo.versionName + ")");
    }

    public static UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }
}
