/*
 * Wraps a context without overriding anything, so every call goes straight through to the base
 * context.
 */
package ringtone.maker.modules.a.activity;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context handed to the ad builder in place of the fragment's own.
 */
public class LockAwareContext extends ContextWrapper {

    public LockAwareContext(Context base) {
        super(base);
    }
}
