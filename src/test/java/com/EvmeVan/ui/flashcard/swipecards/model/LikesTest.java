/*
 * Checks that Like.fromValue maps stored values back to their constants.
 */
package com.EvmeVan.ui.flashcard.swipecards.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LikesTest {

    @Test
    public void aStoredValueMapsBackToItsLikeAndAnUnknownOneToNull() {
        assertEquals(Likes.Like.None, Likes.Like.fromValue(0));
        assertEquals(Likes.Like.Disliked, Likes.Like.fromValue(Likes.Like.Disliked.value));
        // A value no constant holds, such as 3, gives null.
        assertNull(Likes.Like.fromValue(3));
    }
}
