/*
 * Stand-in for the material-dialogs library (com.afollestad.materialdialogs): its releases with
 * this API are built on the old support library and do not load beside AndroidX. Only the members
 * the app calls, built on the platform's AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ScrollView;

/**
 * This stub wraps a platform AlertDialog instead of being a Dialog itself, as the library's
 * MaterialDialog is, so it offers only show, dismiss and setOnDismissListener.
 */
public class MaterialDialog {

    private final AlertDialog dialog;

    private MaterialDialog(final Builder builder) {
        int style = builder.theme == Theme.DARK ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context, style);
        if (builder.customView != null) {
            View view = builder.customView;
            if (builder.wrapInScroll) {
                ScrollView scroll = new ScrollView(builder.context);
                scroll.addView(view);
                view = scroll;
            }
            b.setView(view);
        }
        if (builder.positiveText != 0) {
            b.setPositiveButton(builder.positiveText, null);
        }
        if (builder.negativeText != 0) {
            b.setNegativeButton(builder.negativeText, null);
        }
        dialog = b.create();
        if (builder.backgroundColor != 0) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                bindButton(builder, AlertDialog.BUTTON_POSITIVE);
                bindButton(builder, AlertDialog.BUTTON_NEGATIVE);
            }
        });
    }

    private void bindButton(final Builder builder, final int which) {
        View button = dialog.getButton(which);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.callback != null) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        builder.callback.onPositive(MaterialDialog.this);
                    } else {
                        builder.callback.onNegative(MaterialDialog.this);
                    }
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /**
     * Only positive and negative clicks reach this stub's callback, and it builds no neutral
     * button; the library's ButtonCallback also has onNeutral.
     */
    public static abstract class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    public static class Builder {
        final Context context;
        View customView;
        boolean wrapInScroll;
        Theme theme = Theme.LIGHT;
        int backgroundColor;
        boolean autoDismiss = true;
        int positiveText;
        int negativeText;
        ButtonCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            customView = view;
            wrapInScroll = wrapInScrollView;
            return this;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            autoDismiss = dismiss;
            return this;
        }

        public Builder positiveText(int text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int text) {
            negativeText = text;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
