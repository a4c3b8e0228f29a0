/*
 * Wraps an AlertDialog.Builder for confirmation prompts. The constructor sets the message, a
 * positive button bound to the given listener and a negative button with no listener. The setters
 * adjust the builder, and show builds the dialog and restyles its buttons. Setters take effect
 * only when called before show.
 */
package dbg.de.konapp.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import dbg.de.konapp.R;

public class ConfirmDialog {

    private DialogInterface.OnClickListener onPositive;
    private AlertDialog.Builder dialogBuilder;

    /**
     * Default labels used by the constructor; setPositiveText and setNegativeText overwrite them
     * and re-register the buttons.
     */
    private String positiveText = "Ja";
    private String negativeText = "Abbrechen";

    public ConfirmDialog(Context context, String message, DialogInterface.OnClickListener onPositive) {
        this.onPositive = onPositive;
        dialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)
                .setMessage(message)
                .setPositiveButton(positiveText, this.onPositive)
                .setNegativeButton(negativeText, null);
    }

    public void setPositiveText(String text) {
        this.positiveText = text;
        // Re-registers the constructor's listener under the new label, so it also replaces any
        // listener set earlier through setPositiveButton.
        this.dialogBuilder.setPositiveButton(this.positiveText, this.onPositive);
    }

    public void setNegativeText(String text) {
        this.negativeText = text;
        // The negative button always gets a null listener here, so tapping it only closes the
        // dialog.
        this.dialogBuilder.setNegativeButton(this.negativeText, null);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener onClickListener) {
        this.dialogBuilder.setPositiveButton(text, onClickListener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener onNegativeListener) {
        this.dialogBuilder.setNegativeButton(text, onNegativeListener);
    }

    public void setNeutralButton(String text, DialogInterface.OnClickListener onClickListener) {
        this.dialogBuilder.setNeutralButton(text, onClickListener);
    }

    /**
     * True keeps the dialog from being closed with Back or a touch outside.
     */
    public void preventClose(boolean preventClose) {
        this.dialogBuilder.setCancelable(!preventClose);
    }

    public void show() {
        AlertDialog dialog = this.dialogBuilder.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Buttons never set on the builder come back null and are skipped; setTextAppearance(int)
        // exists from API 23 on, hence the version check.
        if (btnPositive != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnPositive.setTextAppearance(R.style.AppTheme_TextAppearance_DialogBtn);
        }
        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btnNegative != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnNegative.setTextAppearance(R.style.AppTheme_TextAppearance_DialogBtn);
        }
        Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (btnNeutral != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnNeutral.setTextAppearance(R.style.AppTheme_TextAppearance_DialogBtn);
        }
    }

}
