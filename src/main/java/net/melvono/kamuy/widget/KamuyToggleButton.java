package net.melvono.kamuy.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Componente que permite utilizar un botón que hace de conmutador,
 * con unos miliminos adicionales sobre uno estandar
 */

public class KamuyToggleButton extends CompoundButton {

    /**
     * The four-argument superclass constructor exists only from API 21.
     */
    @TargetApi(21)
    public KamuyToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public KamuyToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KamuyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamuyToggleButton(Context context) {
        super(context);
    }

    /**
     * Contenedor para un grupo de botones lógicos
     * en el cual solo uno puede activarse
     * al mismo tiempo
     */
    public static class Group {
        public ArrayList<CompoundButton> buttons;
        /**
         * Checking one button unchecks and re-enables the others and disables the checked one, so
         * it cannot be turned off by tapping it again. Unchecking fires this listener with false,
         * which is ignored, so there is no recursion.
         */
        public CompoundButton.OnCheckedChangeListener checkedChangeListener =
                (buttonView, isChecked) -> {
                    if (isChecked) {
                        for (CompoundButton other : buttons) {
                            if (other != buttonView) {
                                other.setChecked(false);
                                other.setEnabled(true);
                            }
                        }

                        buttonView.setEnabled(false);
                    }
                };

        /**
         * Inicialización del grupo de botones
         */
        public Group() {
            this.buttons = new ArrayList<>(5);
        }

        /**
         * Añade un botón al grupo
         *
         * @param button Botón para añadir
         */
        public void add(CompoundButton button) {
            // Replaces any listener already on the button. A button added while checked is
            // disabled, but other checked members are not cleared until a later check.
            this.buttons.add(button);
            button.setOnCheckedChangeListener(this.checkedChangeListener);

            if (button.isChecked()) {
                button.setEnabled(false);
            }
        }
    }
}
