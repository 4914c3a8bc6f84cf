/*
 * Events that PasswordField forwards: Done key presses and text edits.
 */
package com.pelrobex.androidinput;

public interface IPasswordFieldCallback
{
    void onEditDone();
    void afterTextChanged();
}
