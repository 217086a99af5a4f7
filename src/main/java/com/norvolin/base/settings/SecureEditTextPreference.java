package com.norvolin.base.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.norvolin.base.utils.StringCipher;

/**
 * Encryption for secure preference fields
 * (avoiding print of fill data in preferences)
 */
public class SecureEditTextPreference extends EditTextPreference{

    public SecureEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SecureEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecureEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public String getText() {
        String value = super.getText();

        if (value == null) {
            // Nothing stored comes back as an empty string and is not passed to the cipher.
            return "";
        }

        // Value decrypted
        StringCipher cipher = new StringCipher(getContext());
        String plainValue = cipher.decryptString(value);

        return plainValue;
    }

    @Override
    public void setText(String text) {
        // Text gets encrypted unless it is longer than 100 characters
        if (!(text.length() > 100)) {
            StringCipher cipher = new StringCipher(getContext());
            text = cipher.encryptString(text);
        }

        // Save to shared preferences
        super.setText(text);
    }
}
