/*
 * Item type that adds a public icon drawable to the base item.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class IconItem extends BaseItem {


    public Drawable icon;

}
