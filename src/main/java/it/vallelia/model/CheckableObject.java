/*
 * Base for items shown in checkable lists, such as categories and features: each item exposes a
 * check state, a title, an icon and a tracking id, and may own a CheckableGroup of children that
 * points back to it.
 */
package it.vallelia.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public abstract class CheckableObject {

    /**
     * A child list that remembers its owner; getTitle delegates to it, so parent must not be null.
     */
    public static class CheckableGroup extends ArrayList<CheckableObject> {
        private static final long serialVersionUID = 1L;
        public final CheckableObject parent;
        public CheckableGroup(CheckableObject parent) {
            this.parent = parent;
        }
        public String getTitle() {
            return parent.getTitle();
        }
    }

    public abstract boolean isChecked();

    public abstract void setCheck(boolean check);

    public abstract Bitmap getIcon(boolean doFetch);

    public abstract String getIcon();

    public abstract String getTitle();

    public abstract CheckableGroup getChildren();

    public abstract String getTrackId();

    /**
     * Null children give false, while an empty group gives true because the loop never runs.
     */
    public boolean allChildsChecked() {
        CheckableGroup childs = getChildren();
        if (childs != null) {
            for (CheckableObject child : childs) {
                // se anche un solo figlio rimane disattivato
                // ritorna false
                if (!child.isChecked()) return false;
            }
            return true;
        } else
            return false;
    }
}
