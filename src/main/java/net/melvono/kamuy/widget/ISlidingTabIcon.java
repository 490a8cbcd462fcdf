package net.melvono.kamuy.widget;

import androidx.annotation.DrawableRes;

/**
 * Componente que permite añadir un icono a una pestaña
 */
public interface ISlidingTabIcon {

    /**
     * Devuelve el id del recurso con el icono para una página del carousel
     *
     * @param position Posición de la página en el carousel
     * @return Id del recurso del icono que hay que mostrar
     */
    @DrawableRes
    int getPageIcon(int position);
}
