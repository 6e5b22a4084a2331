/*
 * Shows a dialog when the user's location is unavailable. The user can either stop searching for
 * their location or keep searching. Each button writes two AppPreferences flags, always setting
 * them to opposite values.
 */
package app.weather;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syvanex.forecaweather.R;

/**
 * 位置不可用时，让用户选择是否继续搜索我的位置。
 */
public class LocationDialogFragment extends DialogFragment {

    /** The location preferences. */
    public AppPreferences locationSettings;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Loaded here, not in a constructor, because requireContext throws unless the fragment is
        // attached; the button listeners later write to this instance.
        locationSettings = AppPreferences.getOrCreate(requireContext());

        // Build the dialogue that asks whether to keep searching for my location.
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
        // AlertDialog dismisses itself after either button, so the listeners only save the choice.
        dialog.setMessage(R.string.your_location_not_available)
                .setPositiveButton(R.string.disable_search_my_location, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Stop searching: the location check is disabled and my-location is turned
                        // off.
                        locationSettings.setLocationCheckDisabled(true);
                        locationSettings.setMyLocationEnabled(false);
                    }
                })
                .setNegativeButton(R.string.search_my_location, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Keep searching: my-location is turned on and the location check is
                        // enabled again, the reverse of the positive button.
                        locationSettings.setMyLocationEnabled(true);
                        locationSettings.setLocationCheckDisabled(false);
                    }
                });

        // Create the alert dialogue.
        return dialog.create();
    }

}
