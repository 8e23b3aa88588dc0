/*
 * Lets the user type in or step a whole number between a minimum and a maximum, and returns it to
 * the caller. onCreate reads max_number, min_number and init_number from the intent, falling back
 * to AttachmentSizeLimit values. createDialog builds the view, and onDialogShown fills the edit
 * box and wires the plus and minus buttons each time the dialog appears. Confirming an in-range
 * value finishes with RESULT_OK and the result_number_value extra; anything else keeps the picker
 * open. pendingNumber and pendingSelection carry the typed value and the cursor across a
 * configuration change, during which the dialog is rebuilt.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import jp.norvemex.mb.mail.R;
import limits.AttachmentSizeLimit;
import app.resources2.ResourceManager;
import mail.util.MessageUtil;

/**
 * A dialog for users to pick a number within a range.
 */
public class NumberPickerDialogActivity extends CustomDialogActivity {

    /**
     * Set in onDialogShown; until then the step and confirm methods return without doing anything.
     */
    private EditText numberEditText;

    private int minNumber;

    private int maxNumber;

    /**
     * Value to write into the edit box on the next show; only positive values are applied, so -1
     * means leave the box alone.
     */
    private int pendingNumber;

    /**
     * Cursor position restored together with pendingNumber; -1 means none.
     */
    private int pendingSelection = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        maxNumber = intent.getIntExtra("max_number", AttachmentSizeLimit.getMaxValue());
        minNumber = intent.getIntExtra("min_number", AttachmentSizeLimit.getMinValue());
        pendingNumber = intent.getIntExtra("init_number", AttachmentSizeLimit.getDefaultValue());

        // An out-of-range initial value is replaced by the AttachmentSizeLimit default. Example:
        // with min 1 and max 10, init 15 becomes the default.
        if (pendingNumber < minNumber || pendingNumber > maxNumber) {
            pendingNumber = AttachmentSizeLimit.getDefaultValue();
        }
    }

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MessageUtil.setDialogTitle(this, builder,
                R.string.mail_limit, ResourceManager.getDrawableId("ic_dialog_menu_generic", isSimpleMode()));

        View view = LayoutInflater.from(this).inflate(R.layout.number_picker_layout, null);
        // In multi-window mode the layout is wrapped in a ScrollView so it can scroll in a short
        // window; the outer check is needed because isInMultiWindowMode only exists from Nougat
        // on.
        if (MessageUtil.isNougatOrLater()) {
            if (isInMultiWindowMode()) {
                ScrollView rootScrollView = new ScrollView(this);
                rootScrollView.addView(view);
                builder.setView(rootScrollView);
            } else {
                builder.setView(view);
            }
        } else {
            builder.setView(view);
        }

        builder.setPositiveButton(R.string.set,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmNumber();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NumberPickerDialogActivity.this.finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NumberPickerDialogActivity.this.finish();
            }
        });
        return builder.create();
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        MessageUtil.adjustDialogForMultiWindow(this, dialog);

        numberEditText = (EditText)dialog.findViewById(R.id.edit_number);
        numberEditText.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog", isSimpleMode()));
        // Only a positive pending value is written, and it is then set to -1 so later shows keep
        // what the user typed. The cursor is restored only if it fits the new text: text 12 has
        // length 2, so a saved position of 3 is ignored.
        if (0 < pendingNumber) {
            numberEditText.setText(String.valueOf(pendingNumber));
            pendingNumber = -1;
            int length = numberEditText.getText().length();
            if (0 <= pendingSelection && pendingSelection <= length) {
                numberEditText.setSelection(pendingSelection);
            }
            pendingSelection = -1;
        }
        Button increaseBtn = (Button)dialog.findViewById(R.id.btn_increase);
        increaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementNumber();
            }
        });

        Button decreaseBtn = (Button)dialog.findViewById(R.id.btn_decrease);
        decreaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrementNumber();
            }
        });

        Drawable btnBg = ResourceManager.getDrawable("default_button_background", isSimpleMode());
        if (btnBg != null) {
            increaseBtn.setBackgroundDrawable(btnBg);
            decreaseBtn.setBackgroundDrawable(ResourceManager.getDrawable("default_button_background", isSimpleMode()));
        }
    }

    /**
     * Steps down by one while the value is above minNumber and shows the range toast at the bound;
     * text that does not parse, such as an empty box, is ignored. Example: with min 1, text 5
     * becomes 4 and text 1 gives the toast.
     */
    public void decrementNumber() {
        if (null == numberEditText) {
            return;
        }
        try {
            int number = Integer.parseInt(numberEditText.getText().toString());
            if (number > minNumber) {
                number--;
                numberEditText.setText(String.valueOf(number));
            } else {
                MessageUtil.makeToast(this, getString(R.string.number_range,
                        minNumber, maxNumber),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Mirrors decrementNumber against maxNumber: with max 10, text 9 becomes 10 and a second press
     * shows the toast.
     */
    public void incrementNumber() {
        if (null == numberEditText) {
            return;
        }
        try {
            int number = Integer.parseInt(numberEditText.getText().toString());
            if (number < maxNumber) {
                number++;
                numberEditText.setText(String.valueOf(number));
            } else {
                MessageUtil.makeToast(this, getString(R.string.number_range,
                        minNumber, maxNumber),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Called from the positive button. An in-range value is returned and the activity finishes. An
     * out-of-range value shows the toast and unparsable text shows nothing; both then reach
     * requestDialogReshow, so the picker comes back after the button click has closed the dialog.
     */
    public void confirmNumber() {
        if (null == numberEditText) {
            return;
        }
        try {
            int number = Integer.parseInt(numberEditText.getText().toString());
            if ((number < minNumber || number > maxNumber)) {
                MessageUtil.makeToast(this, getString(R.string.number_range,
                        minNumber, maxNumber),
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent result = new Intent();
                result.putExtra("result_number_value", number);
                setResult(RESULT_OK, result);
                finish();
                return;
            }
        } catch (NumberFormatException ex) {
        }
        requestDialogReshow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saves the typed value and cursor before the dialog is torn down and rebuilt. Any
        // failure, such as non-numeric text or numberEditText not yet set, clears both, so the
        // rebuilt dialog does not prefill the box.
        try {
            pendingNumber = Integer.parseInt(numberEditText.getText().toString());
            pendingSelection = numberEditText.getSelectionEnd();
        } catch (Exception e) {
            pendingNumber = -1;
            pendingSelection = -1;
        }
        dismissDialog2();
        showDialogNow();
    }
}
