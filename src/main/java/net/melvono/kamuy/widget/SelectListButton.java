/*
 * A button that shows one entry of a key/value list and opens a single-choice dialog when tapped.
 * initList must be called first; until then, taps do nothing. The chosen key is kept in
 * selectedKey and its value is shown as the button text. The dialog commits a pick only on OK,
 * Clear resets to the first item, and Cancel leaves the state unchanged.
 */
package net.melvono.kamuy.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvono.kamuy.R;

import net.melvono.kamuy.bean.KeyValuePair;

/**
 * Botón para la selección de un elemento de un listado
 */

public class SelectListButton extends AppCompatButton {

    /**
     * Null before initList, or after initList with useInitialValue false. In that case no list key
     * matches it, so the dialog opens with no row checked.
     */
    public String selectedKey = null;
    public ArrayList<KeyValuePair> items = null;
    public @StringRes
    int titleResId;

    public SelectListButton(Context context) {
        this(context, null);
    }

    public SelectListButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    public SelectListButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        super.setMaxLines(1);
        super.setEllipsize(TextUtils.TruncateAt.END);
        super.setOnClickListener(new ButtonOnClickListener());
    }

    /**
     * Inicialización del botón con unas opciones automáticas
     *
     * @param list            Lista de pares item-valor
     * @param useInitialValue Indica si el botón tiene un valor inicial predeterminado o no
     * @param titleResId      Recurso con el texto asociado al título de la ventana de selección
     */
    public void initList(@NonNull ArrayList<KeyValuePair> list, boolean useInitialValue, @StringRes int titleResId) {
        // A null or empty list leaves the previous state untouched. On a first call, items stays
        // null and clicks are ignored.
        if (list == null || list.isEmpty()) {
            return;
        }

        this.items = list;
        this.selectedKey = useInitialValue ? this.items.get(0).key : null;
        super.setText(useInitialValue ? this.items.get(0).value : "");
        this.titleResId = titleResId;
    }

    /**
     * No se permite asignar otro escuchador de eventos al botón
     *
     * @param l Escuchador de eventos
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        throw new UnsupportedOperationException();
    }

    private class ButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (items == null) {
                return;
            }

            // Holds the pending choice as a key and text that the dialog lambdas update. It starts
            // from the current state, so pressing OK without tapping a row keeps the current
            // selection.
            final List<String> selected = Arrays.asList(new String[] {selectedKey, getText().toString()});
            ArrayList<String> list = new ArrayList<>(items.size());
            String[] data = new String[items.size()];
            int selectedIndex = -1, i = 0;

            for (KeyValuePair item : items) {
                list.add(item.value);

                // selectedIndex ends at the last row whose key matches, or stays -1 if none does,
                // which leaves no row checked.
                if (item.key.equals(selectedKey)) {
                    selectedIndex = i;
                }
                i += 1;
            }

            list.toArray(data);

            AlertDialog.Builder ad = new AlertDialog.Builder(SelectListButton.this.getContext());
            ad.setTitle(titleResId);
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                selected.set(0, items.get(which).key);
                selected.set(1, items.get(which).value);
            };
            ad.setSingleChoiceItems(data, selectedIndex, listener);
            ad.setNegativeButton(android.R.string.cancel, null);
            ad.setNeutralButton(R.string.dialog_clear, (dialog, which) -> {
                // Clear restores the first list item rather than an empty value.
                selectedKey = items.get(0).key;
                setText(items.get(0).value);
            });

            ad.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                selectedKey = selected.get(0);
                setText(selected.get(1));
            });

            ad.show();
        }
    }
}
