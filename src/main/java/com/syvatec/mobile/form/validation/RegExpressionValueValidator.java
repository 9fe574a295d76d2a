package com.syvatec.mobile.form.validation;

import android.widget.EditText;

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
}
