/*
 * Shows a title, or the title followed by ": " and a chosen number, on one ellipsized line, and
 * lets the user pick that number in a dialog. Callers set the title and bounds through init, which
 * also draws the first label. Each click builds a fresh NumberPicker dialog whose buttons write
 * currentValue and refresh the label through updateText.
 */
package net.melvono.kamuy.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import net.melvono.kamuy.R;

public class SelectNumberButton extends AppCompatButton {

    @StringRes
    public int titleResId;
    public int minValue;
    public int maxValue;
    /**
     * Null means no number is chosen, so the label shows the bare title and the picker opens at
     * minValue.
     */
    public Integer currentValue = null;
    /**
     * Value put back by the dialog's clear button; while it stays null, clearing leaves no number
     * chosen.
     */
    public Integer savedValue = null;

    public SelectNumberButton(Context context) {
        this(context, null);
    }

    public SelectNumberButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    public SelectNumberButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);

        // Bound through super because this class's own setOnClickListener throws, so the dialog
        // listener cannot be replaced.
        super.setOnClickListener(new ButtonOnClickListener());
    }

    public final void updateText() {
        if (currentValue == null) {
            setText(titleResId);
        } else {
            // A title of "Size" with value 3 gives the label "Size: 3".
            setText(getContext().getResources().getText(titleResId) + ": " + currentValue);
        }
    }

    /**
     * Returns this so calls can be chained. Later changes to the public fields reach the dialog on
     * the next click, but the label only on the next updateText.
     */
    public SelectNumberButton init(@StringRes int titleResId, int minValue, int maxValue) {
        this.titleResId = titleResId;
        this.minValue = minValue;
        this.maxValue = maxValue;

        updateText();

        return this;
    }

    public class ButtonOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            NumberPicker numberPicker = new NumberPicker(v.getContext());
            numberPicker.setMinValue(minValue);
            numberPicker.setMaxValue(maxValue);
            // Opening at minValue when nothing is chosen keeps the start value inside the picker's
            // range.
            numberPicker.setValue(currentValue == null ? minValue : currentValue);

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                    .setTitle(titleResId)
                    .setView(numberPicker)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.dialog_clear, (dialog, which) -> {
                        currentValue = savedValue;
                        updateText();
                    })
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Clearing focus commits any number typed into the picker's text field
                        // before getValue reads it.
                        numberPicker.clearFocus();
                        currentValue = numberPicker.getValue();
                        updateText();
                    });

            builder.show();
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Always throws, so click handling stays fixed to the dialog listener set in the
        // constructor.
        throw new UnsupportedOperationException();
    }
}
