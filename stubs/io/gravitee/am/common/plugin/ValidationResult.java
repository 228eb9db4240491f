package io.gravitee.am.common.plugin;

/**
 * Stand-in for the host's result of a plug-in's validation.
 */
public record ValidationResult(boolean succeeded, String message) {

    public static final ValidationResult SUCCEEDED = new ValidationResult(true, null);

    public static ValidationResult invalid(String message) {
        return new ValidationResult(false, message);
    }
}
