/*
 * Keeps a never-null text and a cached text-services locale that is refreshed on the view's
 * handler.
 */
package android.widget;

import android.content.Context;
import android.view.View;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/** A view that shows text. */
public class TextView extends View {
    private CharSequence mText = "";

    public TextView(Context context) {
        super(context);
    }

    public CharSequence getText() {
        return mText;
    }

    public void setText(CharSequence text) {
        // null becomes the empty string, so getText never returns null.
        mText = text == null ? "" : text;
    }

    /** Held while the text-services locale is updated. */
    final ReentrantLock mCurrentTextServicesLocaleLock = new ReentrantLock();
    /** The locale of the text services (the spell checker), once it was worked out. */
    volatile Locale mCurrentTextServicesLocaleCache;

    /** The text-services locale known so far; an update for the next call is posted. */
    public Locale getTextServicesLocale() {
        post(new TextView$3(this));
        // null until a posted update has run; each call posts another update.
        return mCurrentTextServicesLocaleCache;
    }

    /**
     * Called with mCurrentTextServicesLocaleLock held. There is no spell checker with a locale
     * of its own here, so the text services follow the default locale.
     */
    void updateTextServicesLocaleLocked() {
        // The field is volatile, so callers on other threads see this write.
        mCurrentTextServicesLocaleCache = Locale.getDefault();
    }
}
