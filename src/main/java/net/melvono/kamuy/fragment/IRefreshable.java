/*
 * Declares refresh(boolean); FriendsListFragment implements it by starting a new load task.
 */
package net.melvono.kamuy.fragment;

public interface IRefreshable {
    void refresh(boolean showProgress);
}
