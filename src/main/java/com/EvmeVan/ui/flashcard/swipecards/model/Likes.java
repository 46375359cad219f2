/*
 * Maps each like state to a fixed integer code, and fromValue reverses the mapping, returning null
 * for an unknown code.
 */
package com.EvmeVan.ui.flashcard.swipecards.model;

public class Likes {

    public enum Like {
        None(0), Liked(1), Disliked(2);

        public final int value;

        Like(int value) {
            this.value = value;
        }

        public static Like fromValue(int value) {
            for (Like like : Like.values())
                if (like.value == value)
                    return like;
            return null;
        }
    }

}
