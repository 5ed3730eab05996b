package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for ML Kit's LanguageIdentifier (ML Kit is not served from Maven Central); made by
 * LanguageIdentification.getClient(), which says how it identifies.
 */
public interface LanguageIdentifier {

    /**
     * Identifies the language of the text off the main thread. The task completes with a
     * language code such as "en" or "ja", or "und" when no language is found with enough
     * confidence.
     */
    Task<String> identifyLanguage(String text);
}
