/*
 * Describes one action row: an icon as a drawable resource id or a Drawable, a title as a string
 * resource id or a plain string, an optional tag object, and an enabled flag that starts true.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.graphics.drawable.Drawable;

public class ActionItem {

    public String titleString;
 
    public int imageResource;
    
    public Object tag;
 
	public Drawable imageDrawable;

	public Integer titleResource;
	
	private boolean isEnabled = true;
    
    public ActionItem(int imageResource, Integer titleResource) {
        this.imageResource = imageResource;
        this.titleResource = titleResource;
    }
 
    public ActionItem(int imageResource, String titleString) {
        this.imageResource = imageResource;
        this.titleString = titleString;
    }
    
    /**
     * Leaves imageResource at 0 and titleResource null, so the adapter shows this Drawable and the
     * plain string.
     */
    public ActionItem(Drawable drawable, String titleString) {
        this.imageDrawable = drawable;
        this.titleString = titleString;
    }
    
    public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
 
    public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * Returns the flag set by setEnabled; the adapter enables or disables the row's text with it.
	 */
	public boolean getState() {
		return isEnabled;
	}
}
