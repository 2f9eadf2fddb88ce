package com.belritra.barcodepicker.ocr;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Settings of text recognition: the characters to recognise, the pattern that recognised text must
 * match, the scan areas (relative to the view, from 0 to 1) in landscape and portrait, and further
 * properties by name.
 */
public class TextRecognitionSettings {

    public CharacterWhitelist characterWhitelist;

    public Pattern regex;

    /**
     * The default area is the whole view: left 0, top 0, right 1, bottom 1.
     */
    public RectF areaLandscape = new RectF(0f, 0f, 1f, 1f);

    public RectF areaPortrait = new RectF(0f, 0f, 1f, 1f);

    private final Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * @return the further properties, by name; changes to the map change the settings
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * The characters that text recognition may recognise.
     */
    public static class CharacterWhitelist {

        private final char[] characters;

        public CharacterWhitelist(String characters) {
            // Copied into its own array; a null string throws NullPointerException here.
            this.characters = characters.toCharArray();
        }

        public char[] getCharacters() {
            // Returns a copy, so callers cannot change the whitelist through it.
            return characters.clone();
        }
    }
}
