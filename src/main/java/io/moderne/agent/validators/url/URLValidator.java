/*
 * Backs the ValidURL constraint: null passes, and any other URL passes only if toURI succeeds, so
 * a URL containing a space fails.
 */
package io.moderne.agent.validators.url;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URISyntaxException;
import java.net.URL;

import org.jspecify.annotations.Nullable;

public class URLValidator implements ConstraintValidator<ValidURL, URL> {
    @Override
    public boolean isValid(@Nullable URL url, ConstraintValidatorContext context) {
        if (url == null) {
            return true;
        }
        try {
            url.toURI();
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
