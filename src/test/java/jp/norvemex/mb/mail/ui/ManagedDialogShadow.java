package jp.norvemex.mb.mail.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the platform runs them (set for all tests in robolectric.properties): onCreateDialog(id, args), the dialog's own create,
 * then onPrepareDialog (Robolectric's ShadowActivity prepares before creating and drops args).
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject private Activity activity;

    @ForType(Activity.class)
    interface Platform {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }

    @Implementation @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Platform.class, activity).showDialog(id, args);
    }

    @Implementation @Override
    protected void dismissDialog(int id) {
        reflector(Platform.class, activity).dismissDialog(id);
    }

    @Implementation @Override
    protected void removeDialog(int id) {
        reflector(Platform.class, activity).removeDialog(id);
    }
}
