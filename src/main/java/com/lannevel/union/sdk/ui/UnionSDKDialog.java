package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

/**
 * Dialogs the SDK shows itself.
 */
public class UnionSDKDialog {

    /** The user's answer to the download confirmation. */
    public interface OnDownloadDialogBtnClickListener {
        void onDownload();

        void onCancel();
    }

    private UnionSDKDialog() {
    }

    /**
     * Builds (does not show) the confirmation asked before an app download starts, with the app's
     * name, version and developer from the ad. It is built on the current activity when there is
     * one, since a dialog needs an activity window. Download or cancel is told exactly once; the
     * back key counts as cancel.
     */
    public static Dialog showDownloadSureDialog(Context context, final OnDownloadDialogBtnClickListener listener, UnionAdInfo adInfo) {
        Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
        Context dialogContext = activity != null ? activity : context;

        String appName = adInfo == null ? null : adInfo.getAppName();
        if (TextUtils.isEmpty(appName) && adInfo != null) {
            appName = adInfo.getTitle();
        }
        StringBuilder message = new StringBuilder();
        message.append("应用名称：").append(TextUtils.isEmpty(appName) ? "未知" : appName);
        // The ad model keeps the app version in webLink and the developer in deepLink.
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getWebLink())) {
            message.append("\n版本：").append(adInfo.getWebLink());
        }
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getDeepLink())) {
            message.append("\n开发者：").append(adInfo.getDeepLink());
        }
        message.append("\n\n确定下载该应用吗？");

        final boolean[] answered = new boolean[1];
        AlertDialog dialog = new AlertDialog.Builder(dialogContext)
                .setTitle("下载提示")
                .setMessage(message.toString())
                .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (!answered[0]) {
                            answered[0] = true;
                            if (listener != null) {
                                listener.onDownload();
                            }
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!answered[0]) {
                    answered[0] = true;
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        });
        return dialog;
    }
}
