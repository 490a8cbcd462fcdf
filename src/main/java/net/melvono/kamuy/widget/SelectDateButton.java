package net.melvono.kamuy.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.melvono.kamuy.R;

/**
 * Botón para la selección de una fecha a través del calendario
 */

public class SelectDateButton extends AppCompatButton {

    public Calendar value = null;
    public @StringRes
    int emptyTextResId;
    public @StringRes
    int prefixTextResId;

    public SelectDateButton(Context context) {
        this(context, null);
    }

    public SelectDateButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    /**
     * Click handling is set through super because this class's setOnClickListener throws.
     */
    public SelectDateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        super.setMaxLines(1);
        super.setEllipsize(TextUtils.TruncateAt.END);
        super.setOnClickListener(new ButtonOnClickListener());
    }

    /**
     * Inicialización del botón con un valor vacío predeterminado
     *
     * @param emptyTextResId Recurso con el texto para el estado vacío
     */
    public void init(@StringRes int emptyTextResId) {
        this.emptyTextResId = emptyTextResId;
        // A prefix of 0 means no prefix; setValue only adds a prefix greater than zero.
        this.prefixTextResId = 0;

        super.setText(emptyTextResId);
    }

    /**
     * Inicialización del botón con un valor vacío predeterminado
     * y un prefijo en la descripción del valor seleccionado
     *
     * @param emptyTextResId  Recurso con el texto para el estado vacío
     * @param prefixTextResId Recurso con el texto de prefijo
     */
    public void init(@StringRes int emptyTextResId, @StringRes int prefixTextResId) {
        this.emptyTextResId = emptyTextResId;
        this.prefixTextResId = prefixTextResId;

        super.setText(emptyTextResId);
    }

    /**
     * No se permite asignar otro escuchador de eventos al botón
     *
     * @param l Escuchador de eventos
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Keeps the date picker as the only click action.
        throw new UnsupportedOperationException();
    }

    /**
     * Define el valor a mostrar por el botón
     */
    public void setValue(Calendar value) {
        // Null shows the empty text. Otherwise the date is shown in the yyyy-MM-dd pattern,
        // preceded by "prefix: " when a prefix is set.
        this.value = value;

        if (this.value == null) {
            super.setText(emptyTextResId);
        } else {
            if (this.prefixTextResId > 0) {
                super.setText(this.getContext().getResources().getText(this.prefixTextResId) + ": " +
                            (new SimpleDateFormat("yyyy-MM-dd").format(this.value.getTime())));
            } else {
                super.setText(new SimpleDateFormat("yyyy-MM-dd").format(this.value.getTime()));
            }
        }
    }

    /**
     * Define un valor a mostrar por el botón
     */
    public void setValueDate(Date value) {
        // The Date is converted in the default time zone and keeps its time of day, unlike dates
        // picked in the dialog.
        if (value == null) {
            this.setValue(null);
        } else {
            Calendar date = Calendar.getInstance();
            date.setTime(value);

            this.setValue(date);
        }
    }

    /**
     * Implementación del evento onClik del botón
     */
        private class ButtonOnClickListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                // The picker opens on the current value, or on today when the value is empty.
                Calendar date = value == null ? Calendar.getInstance() : value;

                DatePickerDialog datePicker = new DatePickerDialog(
                        SelectDateButton.this.getContext(),
                        (view, year, month, dayOfMonth) -> {
                            // The picker's month is zero-based like Calendar.MONTH, so it is
                            // stored unchanged. The time is set to local midnight, so the value
                            // carries a date only.
                            Calendar result = Calendar.getInstance();
                            result.set(Calendar.YEAR, year);
                            result.set(Calendar.MONTH, month);
                            result.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            result.set(Calendar.HOUR_OF_DAY, 0);
                            result.set(Calendar.MINUTE, 0);
                            result.set(Calendar.SECOND, 0);
                            result.set(Calendar.MILLISECOND, 0);

                            setValue(result);
                        },
                        date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH));
                // The neutral button clears the value back to the empty text.
                datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL,
                        SelectDateButton.this.getContext().getString(R.string.dialog_clear),
                        (dialog, which) -> SelectDateButton.this.setValue(null));
                datePicker.show();
            }
        }

}
