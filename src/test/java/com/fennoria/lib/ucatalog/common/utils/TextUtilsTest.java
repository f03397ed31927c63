package com.fennoria.lib.ucatalog.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class TextUtilsTest {

    @Test
    public void aLeadingDelimiterDoesNotEatTextAtAHardCut() {
        // the only space is at position 0, so the piece is cut at the limit and no text is dropped
        assertEquals(Arrays.asList(" abcd", "efgh"),
                TextUtils.splitString2LimitedStringCollection(" abcdefgh", 5, 0, " "));
    }
}
