/*
 * Collects field validators by name and runs them together in the order they were added.
 */
package com.syvatec.mobile.form.validation;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表单校验: the validators of a form's fields, by field name. Building it does not touch the
 * activity's window.
 */
public class ValidationManager {
    private Activity activity;
    /**
     * LinkedHashMap keeps insertion order; adding a name again replaces its validator but keeps
     * its original position.
     */
    private Map<String, RegExpressionValueValidator> validators = new LinkedHashMap<String, RegExpressionValueValidator>();

    public ValidationManager(Activity activity) {
        this.activity = activity;
    }

    public void add(String fieldName, RegExpressionValueValidator validator) {
        validators.put(fieldName, validator);
    }

    /** Runs every validator, so each failing field shows its error; true when all pass. */
    public boolean validate() {
        boolean valid = true;
        for (RegExpressionValueValidator validator : validators.values()) {
            // The non-short-circuit &= runs every validator and marks every failing field, even
            // after one has failed.
            valid &= validator.validate();
        }
        return valid;
    }
}
