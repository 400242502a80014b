// Stand-in for Google Play services' App Indexing Action (no served version): a user action on a page, kept as type, title and URL.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "ViewAction";

    private final String type;
    private final String title;
    private final Uri url;

    private Action(String type, String title, Uri url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }

    public static Action newAction(String type, String title, Uri url) {
        return new Action(type, title, url);
    }

    @Override
    public String toString() {
        return type + " \"" + title + "\" " + url;
    }
}
