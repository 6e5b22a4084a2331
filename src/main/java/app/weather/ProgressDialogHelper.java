/*
 * Wraps a non-cancelable Dialog that shows the progress layout; show and dismiss simply forward to
 * it.
 */
package app.weather;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.syvanex.forecaweather.R;

/**
 * 对话框辅助类。
 */
public class ProgressDialogHelper {

    public Dialog dialog;

    public ProgressDialogHelper(Context context) {
        dialog = new Dialog(context);
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.progress);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The back key and touches outside cannot close it, so only dismiss() removes it.
        dialog.setCancelable(false);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

}
