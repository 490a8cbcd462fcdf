package net.melvono.kamuy.widget;

/**
 * Listener para el evento de click sobre un elemento de un
 * componente RecyclerView
 */

public interface OnRecyclerViewItemClickListener {
}
