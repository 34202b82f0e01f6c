/*
 * Three display hooks that a presenter calls on its screen: layout, and showing or hiding
 * progress.
 */
package com.mitevel.intensify.interfaces;

/**
 * What every presenter's View interface extends.
 */
public interface BaseView {
    void setLayoutData();

    void showProgressDialog(String message);

    void hideProgressDialog();
}
