/*
 * Checks an EditText's current text against a regular expression, then shows or clears the field's
 * error.
 */
package com.syvatec.mobile.form.validation;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 正则校验: the text of an EditText must match a regular expression.
 */
public class RegExpressionValueValidator {
    private EditText target;
    private String regex;

    public RegExpressionValueValidator(EditText target, String regex) {
        this.target = target;
        this.regex = regex;
    }

    /** Whether the text holds a match of the expression; if not, the field shows an error. */
    public boolean validate() {
        // find, not matches: any matching substring passes, e.g. "\S" accepts "  a". The pattern
        // is compiled again on every call.
        boolean valid = Pattern.compile(regex).matcher(target.getText()).find();
        // null clears an error left by an earlier failed check.
        target.setError(valid ? null : "此项不能为空");
        return valid;
    }
}
