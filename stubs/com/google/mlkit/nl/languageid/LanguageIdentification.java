package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's on-device language identification (com.google.mlkit:language-id, not
 * served from Maven Central). The identification is handed to the optimaize language-detector,
 * with the n-gram profiles built into its jar; like ML Kit's default options, the most likely
 * language counts only with a confidence of at least 0.5, else the answer is "und". The detector
 * has no profiles for Burmese and Lao, so text it cannot place that is mostly in Myanmar or Lao
 * script is answered "my" or "lo". Work runs on one background thread and the real Play services
 * Task delivers the result (listeners added without an executor run on the main thread).
 */
public class LanguageIdentification {

    static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static final float CONFIDENCE_THRESHOLD = 0.5f;

    private static final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "language-id");
        thread.setDaemon(true);
        return thread;
    });

    private static LanguageDetector detector;

    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier() {
            @Override
            public Task<String> identifyLanguage(final String text) {
                if (text == null) {
                    throw new NullPointerException("Text can not be null");
                }
                return Tasks.call(executor, () -> identify(text));
            }
        };
    }

    static String identify(String text) throws IOException {
        TextObjectFactory factory = CommonTextObjectFactories.forDetectingOnLargeText();
        List<DetectedLanguage> languages = detector().getProbabilities(factory.forText(text));
        if (!languages.isEmpty() && languages.get(0).getProbability() >= CONFIDENCE_THRESHOLD) {
            // Only the language subtag is kept, so a profile such as zh-CN answers "zh"; this stub
            // never returns ML Kit's romanized tags such as "ja-Latn" or "hi-Latn".
            return languages.get(0).getLocale().getLanguage();
        }
        int myanmar = 0, lao = 0, letters = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c) || Character.getType(c) == Character.NON_SPACING_MARK
                    || Character.getType(c) == Character.COMBINING_SPACING_MARK) {
                letters++;
                Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
                if (block == Character.UnicodeBlock.MYANMAR) {
                    myanmar++;
                } else if (block == Character.UnicodeBlock.LAO) {
                    lao++;
                }
            }
        }
        if (myanmar * 2 > letters) {
            return "my";
        }
        if (lao * 2 > letters) {
            return "lo";
        }
        return UNDETERMINED_LANGUAGE_TAG;
    }

    private static synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        }
        return detector;
    }
}
