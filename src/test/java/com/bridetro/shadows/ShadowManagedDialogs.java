package com.bridetro.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's managed dialogs ask only onCreateDialog(int) and forget a removed dialog without
 * dismissing it. This one lets Android's own Activity code run, as on a device: onCreateDialog(int,
 * Bundle), then onPrepareDialog(int, Dialog, Bundle), and removeDialog dismisses. Registered in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    private Integer lastShownDialogId;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        lastShownDialogId = id;
        return reflector(Managed.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Managed.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Managed.class, realActivity).removeDialog(id);
    }

    @Override
    public Integer getLastShownDialogId() {
        return lastShownDialogId;
    }

    @ForType(Activity.class)
    interface Managed {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
