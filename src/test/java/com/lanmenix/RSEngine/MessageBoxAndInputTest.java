/*
 * Checks the engine's user-interface paths. Message boxes built from the engine's button labels
 * report the chosen button's index together with the caller's context value. showKeyboard and
 * hideKeyboard toggle the soft keyboard on the game surface. Text, key and touch input on the
 * surface reach the engine as native calls. The input tests compare the complete engine log, which
 * begins with the nativeResume from starting the game.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.lanmenix.ror4.Game;
import com.lanmenix.ror4.ror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Message boxes, the on-screen keyboard, text, keys and touches between the engine and the game's surface. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxAndInputTest {

    /**
     * Shows a box, lets the main looper run, and checks the latest dialog's title and message
     * before handing the dialog back for button checks.
     */
    private static AlertDialog messageBox(String title, String message, String positive, String negative,
            String neutral, long context) {
        NativeInterface.showMessageBox(title, message, positive, negative, neutral, context);
        Game.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void messageBoxWithTwoButtonsReportsTheChoiceWithItsContext() throws Exception {
        Game.start();
        AlertDialog dialog = messageBox("Retreat?", "Leave the battle?", "Yes", "No", null, 42L);
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // A null label leaves that button hidden rather than showing an empty one.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Positive, negative and neutral buttons report 0, 1 and 2, and the context value comes
        // back unchanged.
        Game.awaitEngine("nativeMessageBoxCallback(1, 42)");
    }

    @Test
    public void messageBoxWithThreeButtonsReportsEachIndex() throws Exception {
        Game.start();
        AlertDialog dialog = messageBox("Save", "Save the campaign?", "Save", "Discard", "Cancel", 7L);
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Game.awaitEngine("nativeMessageBoxCallback(2, 7)");

        // A second box with a new context shows that each box carries its own value.
        messageBox("Save", "Save the campaign?", "Save", "Discard", "Cancel", 8L)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.awaitEngine("nativeMessageBoxCallback(0, 8)");
    }

    @Test
    public void keyboardShowsAndHidesOnTheGameSurface() throws Exception {
        ror game = Game.start().get();
        View surface = game.getGameView();
        InputMethodManager keyboard = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);

        NativeInterface.showKeyboard();
        Game.idle();
        // Showing the keyboard makes the surface focusable, and hiding it undoes that.
        assertTrue(surface.isFocusable());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        NativeInterface.hideKeyboard();
        Game.idle();
        assertFalse(surface.isFocusable());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void textKeysAndComposingReachTheEngine() throws Exception {
        // Input goes through the surface's own InputConnection, as a soft keyboard's would.
        InputConnection input = Game.start().get().getGameView().onCreateInputConnection(new EditorInfo());

        input.setComposingText("o", 1);
        input.commitText("ok", 1);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        input.setComposingText("v", 1);
        input.finishComposingText();

        // Composing "o" reports it. Committing "ok" clears the composing text and sends each
        // character as key down, character, key up, keyed by its code: 111 for o, 107 for k. A key
        // down for A gives one such triple, and its up event adds nothing. DEL gives only a down
        // with 8. Finishing composition sends "v" as a triple and then clears the composing text.
        assertEquals(Arrays.asList("nativeResume()", "nativeComposingText(o)", "nativeComposingText()",
                "nativeKey(111, true)", "nativeCharacter(o)", "nativeKey(111, false)",
                "nativeKey(107, true)", "nativeCharacter(k)", "nativeKey(107, false)",
                "nativeKey(97, true)", "nativeCharacter(a)", "nativeKey(97, false)",
                "nativeKey(8, true)",
                "nativeComposingText(v)",
                "nativeKey(118, true)", "nativeCharacter(v)", "nativeKey(118, false)", "nativeComposingText()"),
                Game.engineLog());
    }

    /**
     * Pointer i gets id ids[i] at points[i]. The action may carry a pointer index in its upper
     * bits.
     */
    private static MotionEvent touch(int action, int[] ids, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineWithActionAndPointerIdInTheirPlaces() throws Exception {
        View surface = Game.start().get().getGameView();
        // Index 1 shifted into the action's pointer-index bits, so POINTER_DOWN | second means the
        // second pointer went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {4}, new float[][] {{10, 20}}));
        surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {4}, new float[][] {{15, 25}}));
        surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {4, 7}, new float[][] {{15, 25}, {30, 40}}));
        surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, new int[] {4, 7}, new float[][] {{15, 25}, {31, 41}}));
        surface.onTouchEvent(touch(MotionEvent.ACTION_UP, new int[] {4}, new float[][] {{16, 26}}));
        surface.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[] {9}, new float[][] {{100, 200}}));

        // Each touch reports a phase (1 down, 2 move, 3 up, 4 cancel here), the pointer's id
        // rather than its index, its coordinates, and true only for the pointer at index 0. The
        // second pointer's events carry id 7 and false.
        assertEquals(Arrays.asList("nativeResume()",
                "nativeTouch(1, 4, 10, 20, true)", "nativeTouch(2, 4, 15, 25, true)",
                "nativeTouch(1, 7, 30, 40, false)", "nativeTouch(3, 7, 31, 41, false)", "nativeTouch(3, 4, 16, 26, true)",
                "nativeTouch(4, 9, 100, 200, true)"),
                Game.engineLog());
    }
}
