package com.lannevel.union.sdk.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches, while an ad is on screen, whether a soft keyboard comes up over it. The ad reports
 * carry how often it came up and how tall it was.
 */
public class SoftKeyboardUtil {

    private static final SoftKeyboardUtil instance = new SoftKeyboardUtil();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View watchedView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean keyboardShown;
    private volatile int showKeyboardNum;
    private volatile int keyboardHeight;

    public static SoftKeyboardUtil getInstance() {
        return instance;
    }

    /** Starts watching the current activity; the counts start again from 0. */
    public void startCheckKeyboardStatus() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                detach();
                showKeyboardNum = 0;
                keyboardHeight = 0;
                keyboardShown = false;
                Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
                if (activity == null || activity.getWindow() == null) {
                    return;
                }
                final View root = activity.getWindow().getDecorView();
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onLayout(root);
                    }
                };
                root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                watchedView = root;
            }
        });
    }

    /** Stops watching; the counts stay readable until the next start. */
    public void stopCheckKeyboardStatus() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                detach();
            }
        });
    }

    /** How many times the keyboard came up since the last start. */
    public int getShowKeyboardNum() {
        return showKeyboardNum;
    }

    /** Height in px of the keyboard the last time it came up, 0 if it did not. */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    private void onLayout(View root) {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int rootHeight = root.getRootView().getHeight();
        int covered = rootHeight - visible.bottom;
        // Less than 15% of the window is taken by bars, more is a keyboard.
        boolean shown = rootHeight > 0 && covered > rootHeight * 0.15f;
        if (shown && !keyboardShown) {
            showKeyboardNum++;
            keyboardHeight = covered;
        }
        keyboardShown = shown;
    }

    private void detach() {
        if (watchedView != null && layoutListener != null) {
            watchedView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        watchedView = null;
        layoutListener = null;
    }
}
