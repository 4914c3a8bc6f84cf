/*
 * Overlays an invisible, cursorless password EditText on an activity so that callers can collect
 * password input through the soft keyboard and autofill. The constructor queues view creation on
 * the main thread. show, hide and destroy post to the same Handler, so they run in call order
 * after creation, and each does nothing once m_EditText is null. Text edits and Done presses go to
 * an optional IPasswordFieldCallback, and getText reads the current text directly.
 */
package com.pelrobex.androidinput;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class PasswordField
{

    private final Activity m_Activity;
    /**
     * The Handler is bound to the main looper, so all view work runs on the UI thread whichever
     * thread calls in.
     */
    private final Handler m_Handler;
    private EditText m_EditText;
    /**
     * May be null; it is checked each time an event fires.
     */
    private IPasswordFieldCallback m_Callback;
    /**
     * Assigned during creation; show and hide use it to toggle the soft keyboard.
     */
    private WindowInsetsControllerCompat m_Controller;

    public PasswordField(Activity _activity)
    {
        m_Activity = _activity;
        m_Handler = new Handler(Looper.getMainLooper());
        // Creation is deferred, so m_EditText stays null until this posted task runs.
        m_Handler.post(this::createEditText);
    }

    private void createEditText()
    {
        m_EditText = new EditText(m_Activity);

        // Set the EditText input type to TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
        m_EditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Along with the Done action, these flags keep the keyboard from replacing the app with a
        // fullscreen or extracted editing view.
        m_EditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_EditText.setAutofillHints("password"); // Set the autofill hints using a string constant
        m_EditText.setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_YES); // Set the important for autofill flag to IMPORTANT_FOR_AUTOFILL_YES


        // Create a FrameLayout to hold the EditText view
        FrameLayout frameLayout = new FrameLayout(m_Activity);
        // The size starts as WRAP_CONTENT; show later sets an explicit position and size.
        frameLayout.addView(m_EditText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Create a ViewGroup.LayoutParams object to specify the layout parameters
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Add the frame layout to the activity
        m_Activity.addContentView(frameLayout, params);

        // Only afterTextChanged is forwarded, and it carries no text, so the callback has to call
        // getText.
        m_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Call the afterTextChanged callback method when the text changes
                if (m_Callback != null) {
                    m_Callback.afterTextChanged();
                }
            }
        });

        // Alpha 0 makes the text, hint, link colours and background transparent, so the field is
        // invisible yet still focusable and editable.
        setAlpha(0);

        // This controller is tied to the window and this view and is used to show or hide the
        // keyboard.
        m_Controller = WindowCompat.getInsetsController(m_Activity.getWindow(), m_EditText);

        // Disable the cursor
        m_EditText.setCursorVisible(false);

        // Returning true consumes the Done action so its default handling does not run; other
        // actions return false.
        m_EditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Handle the DONE button click
                if (m_Callback != null) {
                    m_Callback.onEditDone();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Position is set relative to the FrameLayout parent, and width and height are truncated by
     * the cast, so 120.7 becomes 120.
     */
    public void show(float _x, float _y, float _w, float _h) {
        m_Handler.post(() -> {
            if(m_EditText == null) return;

            m_EditText.setX(_x);
            m_EditText.setY(_y);
            m_EditText.setWidth((int)_w);
            m_EditText.setHeight((int)_h);
            m_EditText.setVisibility(View.VISIBLE);
            // Focus comes before showing the keyboard so that typed input reaches this field.
            m_EditText.requestFocus();// Request focus

            // Show the soft keyboard
            m_Controller.show(WindowInsetsCompat.Type.ime());
        });
    }

    public void hide()
    {
        m_Handler.post(() -> {
            if(m_EditText == null) return;

            // GONE removes the field from layout, and clearing focus releases keyboard input.
            m_EditText.setVisibility(View.GONE);
            m_EditText.clearFocus();

            // Hide the soft keyboard
            m_Controller.hide(WindowInsetsCompat.Type.ime());
        });
    }

    /**
     * Not posted; the new callback applies to the next event fired on the main thread.
     */
    public void setCallback(IPasswordFieldCallback _callback)
    {
        m_Callback = _callback;
    }

    public String getText()
    {
        // Returns "" before creation has run or after destroy.
        return m_EditText != null ? m_EditText.getText().toString() : "";
    }

    /**
     * Only the EditText is removed from its parent. Nulling the field turns later show, hide and
     * getText calls into no-ops.
     */
    public void destroy() {
        m_Handler.post(() -> {
            if(m_EditText == null) return;

            ((ViewGroup) m_EditText.getParent()).removeView(m_EditText);
            m_EditText = null;
        });
    }

    /**
     * withAlpha takes 0 to 255, where 0 is fully transparent. A null background is skipped.
     */
    private void setAlpha(int alpha) {
        m_EditText.setTextColor(m_EditText.getTextColors().withAlpha(alpha));
        m_EditText.setHintTextColor(m_EditText.getHintTextColors().withAlpha(alpha));
        m_EditText.setLinkTextColor(m_EditText.getLinkTextColors().withAlpha(alpha));

        final Drawable d = m_EditText.getBackground();
        if(d != null)
            d.setAlpha(alpha);
    }
}
