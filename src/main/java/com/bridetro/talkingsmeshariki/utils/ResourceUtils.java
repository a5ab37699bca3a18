package com.bridetro.talkingsmeshariki.utils;

import android.content.Context;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @return the id of the named resource of that type in the app's package, 0 when there is none
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
