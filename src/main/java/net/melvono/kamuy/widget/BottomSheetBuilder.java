/*
 * Builds a bottom sheet dialog that lists menu items in a grid view. It is configured through
 * public fields that must be set before build is called. Each build inflates a fresh layout, binds
 * the items through an adapter and wires taps to the optional click listener. The dialog is then
 * dismissed after every tap.
 */
package net.melvono.kamuy.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import net.melvono.kamuy.R;

import net.melvono.kamuy.adapter.BottomSheetAdapter;
import net.melvono.kamuy.bean.BottomSheetMenuItem;

/**
 * Componente que muestra un hoja inferior desplegable y personalizable
 */

public class BottomSheetBuilder {

    public Context context;
    public ArrayList<BottomSheetMenuItem> menuItems;
    public String title;
    public boolean useGrid;
    /**
     * Used as the grid's column count only when useGrid is true; otherwise the inflated layout's
     * own setting applies.
     */
    public Integer columnCount;
    public AdapterView.OnItemClickListener itemClickListener;

    public BottomSheetBuilder(Context context, ArrayList<BottomSheetMenuItem> menuItems) {
        this.useGrid = false;
        this.columnCount = 0;
        this.itemClickListener = null;

        this.context = context;
        this.menuItems = menuItems;
    }

    public BottomSheetDialog build() {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);

        // Aplicación de los parámetros al recurso de la haja inferior
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.bottom_sheet, null);
        GridView gridView = dialogView.findViewById(R.id.bottom_sheet_grid);
        // A null or blank title hides this view; any other title is shown trimmed.
        TextView txtTitle = dialogView.findViewById(R.id.title);
        if (useGrid) {
            gridView.setNumColumns(columnCount);
        }

        // Creación del adaptador de datos para la hoja desplegable
        BottomSheetAdapter adapter = new BottomSheetAdapter(this.menuItems, this.useGrid);

        // Asignación del título
        if (this.title == null || this.title.trim().length() == 0) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(this.title.trim());
        }

        // Adaptadores y eventos de la hoja desplegable
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (itemClickListener != null) {
                BottomSheetMenuItem selected = (BottomSheetMenuItem) parent.getItemAtPosition(position);
                // The selected item's icon resource id is passed in the id argument, so listeners
                // tell entries apart by icon rather than by row id.
                itemClickListener.onItemClick(parent, view, position, selected.iconResId);
            }

            try {
                // Dismissal happens after every tap, whether or not a listener is set.
                dialog.dismiss();
            } catch (Exception ex) {
                ex.getMessage();
            }
        });

        dialog.setContentView(dialogView);

        return dialog;
    }
}
