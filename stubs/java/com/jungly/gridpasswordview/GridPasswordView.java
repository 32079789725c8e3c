// Stand-in for gridpasswordview's GridPasswordView (com.jungly.gridpasswordview): a six-digit
// password field. Here it is one numeric password EditText of at most six digits that tells its
// listener of each digit typed and of the sixth digit; clearPassword() tells nothing.
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Unlike the library's view, which is a layout with one cell per digit, this is a single EditText.
 * So its inherited methods such as setText also reach the listener, unless they are called from
 * inside clearPassword.
 */
public class GridPasswordView extends EditText {
    private static final int LENGTH = 6;
    private OnPasswordChangedListener mListener;
    private boolean mClearing;

    public interface OnPasswordChangedListener {
        void onTextChanged(String psw);

        void onInputFinish(String psw);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(LENGTH) });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null && !mClearing) {
                    mListener.onTextChanged(s.toString());
                    if (s.length() == LENGTH) {
                        mListener.onInputFinish(s.toString());
                    }
                }
            }
        });
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        mListener = listener;
    }

    public String getPassWord() {
        return getText().toString();
    }

    public void clearPassword() {
        mClearing = true;
        setText("");
        mClearing = false;
    }
}
