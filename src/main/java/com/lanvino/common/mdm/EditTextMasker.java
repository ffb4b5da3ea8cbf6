package com.lanvino.common.mdm;

import android.view.View;
import android.widget.EditText;

import java.util.Observable;
import java.util.Observer;

/**
 * Masks a login field: when it loses focus its text is replaced by bullets and the real text goes
 * to the observers; when it gets focus back while masked it is emptied for new input, and the
 * observers get "" (the caller then reads the field itself).
 */
public class EditTextMasker implements View.OnFocusChangeListener {

    public static final String MASK = "\u2022\u2022\u2022\u2022\u2022";

    /**
     * The observable the observers are told through; its tag tells the fields apart.
     */
    public static class MaskerObservable extends Observable {
        private final String mTag;

        MaskerObservable(String tag) {
            mTag = tag;
        }

        public String getTag() {
            return mTag;
        }

        void notifyText(String text) {
            setChanged();
            notifyObservers(text);
        }
    }

    private final MaskerObservable mObservable;
    private final EditText mEditText;

    public EditTextMasker(String tag, EditText editText) {
        mObservable = new MaskerObservable(tag);
        mEditText = editText;
        mEditText.setOnFocusChangeListener(this);
    }

    public void attachObserver(Observer observer) {
        mObservable.addObserver(observer);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String text = mEditText.getText().toString();
        if (hasFocus) {
            if (MASK.equals(text)) {
                mEditText.setText("");
                mObservable.notifyText("");
            }
        } else if (text.length() > 0 && !MASK.equals(text)) {
            mObservable.notifyText(text);
            mEditText.setText(MASK);
        }
    }
}
