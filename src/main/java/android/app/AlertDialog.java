/*
 * Builds and shows a simple dialog through a WindowManager. Builder gathers the message, view,
 * button texts and listeners, and its show constructs an AlertDialog and adds it as a window. A
 * button exists only for a non-zero string resource id. Pressing a button calls its listener with
 * the dialog and the button's id, then removes the window. cancel does the same removal for
 * cancelable dialogs after telling the cancel listener, and does nothing otherwise.
 */
package android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * A dialog window that shows a message, a view of its owner's and up to two buttons. A pressed
 * button tells its listener and takes the dialog away.
 */
public class AlertDialog implements DialogInterface {
    private final WindowManager mWindowManager;
    private final CharSequence mMessage;
    private final View mView;
    private final Button mPositiveButton;
    private final Button mNegativeButton;
    private final OnCancelListener mOnCancelListener;
    private final boolean mCancelable;

    AlertDialog(Builder builder) {
        mWindowManager = builder.mWindowManager;
        mMessage = builder.mMessage;
        mView = builder.mView;
        // Buttons are made at construction from the builder's state, so later builder changes
        // don't reach a dialog already made.
        mPositiveButton = makeButton(builder.mContext, builder.mPositiveButtonTextId, BUTTON_POSITIVE,
                builder.mPositiveButtonListener);
        mNegativeButton = makeButton(builder.mContext, builder.mNegativeButtonTextId, BUTTON_NEGATIVE,
                builder.mNegativeButtonListener);
        mOnCancelListener = builder.mOnCancelListener;
        mCancelable = builder.mCancelable;
    }

    /** A button with the word of the string resource textId, or none when textId is 0. */
    private Button makeButton(Context context, int textId, int whichButton, OnClickListener listener) {
        // A text id of 0 means setPositiveButton or setNegativeButton was never called, since the
        // builder's int fields start at 0; getButton then returns null for that button.
        if (textId == 0) {
            return null;
        }
        Button button = new Button(context);
        button.setText(context.getString(textId));
        // Inside this lambda `this` is the dialog, so the listener receives the dialog and
        // whichButton. The window is removed after the listener returns.
        button.setOnClickListener(v -> {
            listener.onClick(this, whichButton);
            dismiss();
        });
        return button;
    }

    /** The button BUTTON_POSITIVE or BUTTON_NEGATIVE, or null when the dialog has none. */
    public Button getButton(int whichButton) {
        // Any id other than the two button constants gives null.
        return whichButton == BUTTON_POSITIVE ? mPositiveButton
                : whichButton == BUTTON_NEGATIVE ? mNegativeButton : null;
    }

    /** The message the dialog shows. */
    public CharSequence getMessage() {
        return mMessage;
    }

    /** The view the dialog shows under its message, or null. */
    public View getView() {
        return mView;
    }

    /** Puts the dialog on the screen. */
    public void show() {
        mWindowManager.addWindow(this);
    }

    /** A dialog that is not cancelable stays until one of its buttons is pressed. */
    @Override
    public void cancel() {
        // For example, after setCancelable(false), cancel returns here without telling the cancel
        // listener or removing the window.
        if (!mCancelable) {
            return;
        }
        // The listener is told before the window goes away.
        mOnCancelListener.onCancel(this);
        dismiss();
    }

    @Override
    public void dismiss() {
        mWindowManager.removeWindow(this);
    }

    /** Gathers what the dialog shows and who hears it, then makes and shows it. */
    public static class Builder {
        private final Context mContext;
        private final WindowManager mWindowManager;
        private CharSequence mMessage;
        private View mView;
        private int mPositiveButtonTextId;
        private OnClickListener mPositiveButtonListener;
        private int mNegativeButtonTextId;
        private OnClickListener mNegativeButtonListener;
        private OnCancelListener mOnCancelListener;
        /**
         * Dialogs are cancelable unless setCancelable(false) is called.
         */
        private boolean mCancelable = true;

        /** The dialog will read its words from context and be shown by windowManager. */
        public Builder(Context context, WindowManager windowManager) {
            mContext = context;
            mWindowManager = windowManager;
        }

        /**
         * Each setter returns the builder so calls can chain, and a second call to the same setter
         * replaces the first value.
         */
        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            mPositiveButtonTextId = textId;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            mNegativeButtonTextId = textId;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /** Makes the dialog and puts it on the screen. */
        public void show() {
            // Each call makes a new dialog, so calling show twice puts up two windows.
            new AlertDialog(this).show();
        }
    }
}
