package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

import androidx.core.content.ContextCompat;

/**
 * Loads color state lists and drawables by resource id.
 */
@SuppressLint("RestrictedAPI")
public final class ResourceHelper {

	/**
	 * Get the colors associated with a particular resource ID.
	 * @param context the Context from which the ColorStateList is retrieved
	 * @param id the resource identifier of the ColorStateList to retrieve
     * @return Colors
	 */
	public static ColorStateList getColorStateList(final Context context, final int id) {
		// Passes the arguments unchanged to ContextCompat.getColorStateList.
		return ContextCompat.getColorStateList(context, id);
	}

	/**
	 * Get a drawable from resources
	 * @param context the context that is used to retrieve the Drawable
	 * @param id the resource identifier of the drawable resource entry to retrieve
     * @return Resource drawable
	 */
	public static Drawable getDrawable(final Context context, final int id) {
		// The class-level RestrictedAPI suppression covers this call into
		// androidx.appcompat.widget.
		return ResourceManagerInternal.get().getDrawable(context, id);
	}
}
