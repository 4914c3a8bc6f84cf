/*
 * Checks the password overlay: showing it at a rectangle, typing, the editor actions that end
 * editing, and hiding and destroying it. Each test creates the activity and the field and sets a
 * callback that records events by name. It then shows the field and finds the EditText as the
 * first child of the last view added to the activity's content. Show, hide and destroy take effect
 * only after the main looper runs, so the tests idle after each call before checking.
 */
package com.pelrobex.androidinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elbetor.gabbysdollhouse.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PasswordFieldTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final PasswordField field = new PasswordField(activity);
    private final List<String> events = new ArrayList<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The field's EditText, in the frame that it lays over the activity's content. */
    private EditText editText() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The lookup relies on the field's frame being the last child of content and the EditText
        // its first child; a view added after show would break it.
        ViewGroup frame = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (EditText) frame.getChildAt(0);
    }

    /** Creates the field with a callback that records its events, then shows it at a rectangle. */
    private EditText shownField() {
        field.setCallback(new IPasswordFieldCallback() {
            @Override public void onEditDone() { events.add("done"); }
            @Override public void afterTextChanged() { events.add("changed"); }
        });
        // Before anything is typed the text reads as an empty string, not null.
        assertEquals("", field.getText());
        idle();
        field.show(10.5f, 20f, 120.9f, 40.7f);
        idle();
        return editText();
    }

    @Test
    public void showsTakesTypingAndReportsIt() {
        EditText text = shownField();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.isFocused());
        text.setText("s3cret");
        // Reaches the editor action listener through the EditText's internal fields, so the test
        // can call it directly and check its return value.
        TextView.OnEditorActionListener editorAction = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(text, "mEditor"), "mInputContentType"),
                "onEditorActionListener");
        // NEXT is not consumed (false) and records no event; DONE is consumed and adds "done"
        // after the "changed" that setText produced.
        assertFalse(editorAction.onEditorAction(text, EditorInfo.IME_ACTION_NEXT, null));
        assertTrue(editorAction.onEditorAction(text, EditorInfo.IME_ACTION_DONE, null));
        assertEquals("s3cret", field.getText());
        assertEquals(List.of("changed", "done"), events);
    }

    @Test
    public void layoutInputTypeHideAndDestroy() {
        EditText text = shownField();
        assertEquals(10.5f, text.getX(), 0f);
        assertEquals(20f, text.getY(), 0f);
        // Width and height are truncated to whole pixels, so 120.9 becomes 120 and 40.7 becomes
        // 40, while x and y keep their fractions.
        assertEquals(120, text.getMaxWidth());
        assertEquals(40, text.getMaxHeight());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text.getInputType());
        // The text color's alpha is 0, so typed characters are drawn fully transparent.
        assertEquals(0, text.getCurrentTextColor() >>> 24);

        field.hide();
        idle();
        assertEquals(View.GONE, text.getVisibility());

        text.setText("kept");
        field.destroy();
        idle();
        // Destroy empties the text even though "kept" was typed after hide.
        assertEquals("", field.getText());
        assertNull(text.getParent());
        // Showing again after destroy does not bring back the detached view; it stays GONE.
        field.show(0, 0, 10, 10);
        idle();
        assertEquals(View.GONE, text.getVisibility());
    }
}
