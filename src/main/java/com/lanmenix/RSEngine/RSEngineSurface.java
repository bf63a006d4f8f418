/*
 * An OpenGL surface view that owns the renderer and turns Android touch, key and input-method
 * events into NativeInterface calls. Touches are translated per pointer into begin, move, end and
 * cancel codes. Keys and committed text arrive as key-down, character and key-up calls.
 * In-progress composition is sent separately as composing text. The nested input connection is
 * what the soft keyboard talks to; it keeps only the current composition string and routes
 * everything else to the surface's handlers.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class RSEngineSurface extends GLSurfaceView {

    RSEngineRenderer mRenderer = null;

    private static String TAG = "RSEngineSurface";

    /**
     * Static reference to the most recently constructed surface, reassigned by each constructor.
     */
    public static RSEngineSurface shareGLSurface;

    public RSEngineSurface(Context context, String activityClassName) {
        super(context);

        mRenderer = new RSEngineRenderer(context, activityClassName);

        setRenderer(mRenderer);

        shareGLSurface = this;

        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public RSEngineRenderer getRender() {
        return mRenderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int actionAndroid = 0;
        // Down, move, up and cancel report every active pointer, with index 0 marked principal; a
        // two-finger move sends two Touch_Move calls.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_DOWN)
                actionAndroid = NativeInterface.Touch_Begin;
            else if (action == MotionEvent.ACTION_MOVE)
                actionAndroid = NativeInterface.Touch_Move;
            else if (action == MotionEvent.ACTION_UP)
                actionAndroid = NativeInterface.Touch_End;
            else if (action == MotionEvent.ACTION_CANCEL)
                actionAndroid = NativeInterface.Touch_Cancel;
            if (actionAndroid != 0) {
                int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    boolean isPrincipal = i == 0;
                    NativeInterface.nativeTouch(actionAndroid, event.getPointerId(i),
                            (int) event.getX(i), (int) event.getY(i), isPrincipal);
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                actionAndroid = NativeInterface.Touch_Begin;
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                actionAndroid = NativeInterface.Touch_End;
            }
            if (actionAndroid != 0) {
                int i = event.getActionIndex();
                NativeInterface.nativeTouch(actionAndroid, event.getPointerId(i),
                        (int) event.getX(i), (int) event.getY(i), false);
            }
        }
        // Every event is consumed, including actions that map to no touch code.
        return true;
    }

    public void onKeyboardEvent(KeyEvent event) {

        // getUnicodeChar returns 0 for keys that have no character. So Enter and Delete are mapped
        // by key code to newline and backspace, and other such keys are dropped.
        char key = (char) event.getUnicodeChar();
        if (key == 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                key = '\n';
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                key = '\b';
            }
        }
        // Newline, whether typed or mapped from Enter, is sent as 13.
        if (key == '\n') {
            key = 13; // carriage return
        }
        if (key > 0) {
            // Key down sends only the key press; key up sends the character, then the release, so
            // repeated downs from a held key still produce one character.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                NativeInterface.nativeKey(key, true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                NativeInterface.nativeCharacter(key);
                NativeInterface.nativeKey(key, false);
            }
        }
    }

    public void onTextEvent(CharSequence text) {
        // Each committed character is sent as a key down, the character itself and a key up.

        for (int i = 0; i < text.length(); i++) {
            char key = text.charAt(i);
            NativeInterface.nativeKey(key, true);
            NativeInterface.nativeCharacter(key);
            NativeInterface.nativeKey(key, false);
        }
    }

    public void onComposingTextEvent(String text) {
        NativeInterface.nativeComposingText(text);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        Log.i(TAG, "onCheckIsTextEditor");
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        Log.i(TAG, "onCreateInputConnection");

        outAttrs.actionLabel = null;
        // With no full-screen or extract UI, the soft keyboard does not cover the view with its
        // own edit field.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_ACTION_NONE;
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_NORMAL;

        return new RSEngineInputConnection(this);
    }

    // Forwards IME key events and text to the surface
    class RSEngineInputConnection extends BaseInputConnection {
        private RSEngineSurface inputReceiverView;
        private String composingText = new String();

        public RSEngineInputConnection(RSEngineSurface targetView) {
            super(targetView, true);
            this.inputReceiverView = targetView;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            inputReceiverView.onKeyboardEvent(event);
            return false;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // The native side gets an empty composition before the committed characters are sent.
            composingText = "";
            inputReceiverView.onComposingTextEvent(composingText);
            inputReceiverView.onTextEvent(text);
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // The whole current composition is sent each time, replacing the previous one rather
            // than appending to it.
            composingText = text.toString();
            inputReceiverView.onComposingTextEvent(composingText);
            return true;
        }

        @Override
        public boolean finishComposingText() {
            // The pending composition is sent as typed characters and then cleared; if it is
            // empty, only the clear is sent.
            inputReceiverView.onTextEvent(composingText);
            composingText = "";
            inputReceiverView.onComposingTextEvent(composingText);
            return true;
        }

        @Override
        public Editable getEditable() {
            // No editable buffer is exposed; the only text kept here is composingText.
            return null;
        }
    }
}
