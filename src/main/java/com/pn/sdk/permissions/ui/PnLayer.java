/*
 * Builds a full-screen overlay: chained setters fill in a FrameLayout root and some flags, and
 * show() turns that root into the content of a new Dialog. contentView() must run before getView()
 * or onClickToDismiss(), because both search the root for views that only exist once the layout is
 * inflated. show() wires the background click, sizes a transparent, undimmed window to the whole
 * screen, runs the data binder, and then displays the dialog. Every dismissal path goes through
 * dismiss(), which acts only while the dialog is showing.
 */
package com.pn.sdk.permissions.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.pn.sdk.utils.PnLog;

/**
 * A layer over the whole activity: a coloured background with the content view in it, shown in a
 * full-screen dialog window.
 */
public class PnLayer {
    private static final String TAG = "PnSDK PnLayer";

    private final Activity activity;
    private final FrameLayout rootView;
    /**
     * Holds only the most recently inflated layout, because contentView() clears the root before
     * adding a new one.
     */
    private View contentView;
    /**
     * Read at click time by the root listener set in show(), so changing it after show() still
     * takes effect.
     */
    private boolean cancelableOnTouchOutside = true;
    /**
     * Read once in show() and passed to Dialog.setCancelable, so changing it after show() has no
     * effect on the current dialog.
     */
    private boolean cancelableOnClickKeyBack = true;
    private IDataBinder dataBinder;
    private Dialog dialog;

    public interface IDataBinder {
        void bind(PnLayer layer);
    }

    public interface OnLayerClickListener {
        void onClick(PnLayer layer, View v);
    }

    /**
     * Private, so a layer is created only through with().
     */
    private PnLayer(Activity activity) {
        this.activity = activity;
        this.rootView = new FrameLayout(activity);
    }

    public static PnLayer with(Activity activity) {
        return new PnLayer(activity);
    }

    public PnLayer contentView(int layoutId) {
        // Calling contentView() again replaces the previous layout, and click listeners set on its
        // views go with it.
        rootView.removeAllViews();
        // Passing rootView as the parent without attaching it gives the inflated view FrameLayout
        // layout params, and addView() then attaches it explicitly.
        contentView = LayoutInflater.from(activity).inflate(layoutId, rootView, false);
        // Touches on the content stay there instead of reaching the background.
        contentView.setClickable(true);
        rootView.addView(contentView);
        return this;
    }

    public PnLayer backgroundColorRes(int colorId) {
        rootView.setBackgroundColor(ContextCompat.getColor(activity, colorId));
        return this;
    }

    public PnLayer cancelableOnTouchOutside(boolean cancelable) {
        this.cancelableOnTouchOutside = cancelable;
        return this;
    }

    public PnLayer cancelableOnClickKeyBack(boolean cancelable) {
        this.cancelableOnClickKeyBack = cancelable;
        return this;
    }

    public PnLayer bindData(IDataBinder dataBinder) {
        this.dataBinder = dataBinder;
        return this;
    }

    /**
     * A click on any of the views dismisses the layer, then calls the listener.
     */
    public PnLayer onClickToDismiss(final OnLayerClickListener listener, int... viewIds) {
        // Ids not found under the root are logged and skipped, so the listener is attached only to
        // the views that exist.
        for (int id : viewIds) {
            View view = getView(id);
            if (view == null) {
                PnLog.e(TAG, "onClickToDismiss, no view: " + id);
                continue;
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layer is dismissed before the listener runs, so the listener always sees
                    // the layer closed.
                    dismiss();
                    if (listener != null) {
                        listener.onClick(PnLayer.this, v);
                    }
                }
            });
        }
        return this;
    }

    public View getView(int id) {
        return rootView.findViewById(id);
    }

    public void show() {
        // The content view is clickable, so only touches on the background around it reach this
        // listener.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside) {
                    dismiss();
                }
            }
        });
        // A new Dialog is created on each call, so calling show() twice leaves dismiss() reaching
        // only the latest dialog.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.setCancelable(cancelableOnClickKeyBack);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent drawable and the cleared dim flag let only the root's own background
            // colour show over the activity.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Without MATCH_PARENT the dialog window would wrap its content instead of covering
            // the activity.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The binder runs after the content is in place but before the dialog appears, so it can
        // fill in views with getView().
        if (dataBinder != null) {
            dataBinder.bind(this);
        }
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
