/*
 * A compound view that inflates the like_view layout into itself, with a heart icon and a text
 * switcher, and keeps a liked flag and a like count in step with them. toggle flips the flag,
 * moves the count by one and animates the new text. updateLike sets both values directly from
 * outside. Every accessor and mutator is synchronized on the view.
 */
package com.EvmeVan.ui.newsfeed;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import com.EvmeVan.R;

public class LikeView extends FrameLayout{

    private boolean isLiked;
    private int likeCount;
    private TextSwitcher likeText;
    private ImageView heartIcon;

    public LikeView(Context context) {
        super(context);
        init(null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LikeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * attrs is not read. Every constructor calls this, so heartIcon and likeText exist before
     * updateLike can touch them.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.like_view, this);
        heartIcon = (ImageView)findViewById(R.id.likeImage);
        likeText = (TextSwitcher)findViewById(R.id.likeTextSwitcher);
    }

    public synchronized boolean isLiked(){
        return isLiked;
    }

    public synchronized int getLikeCount(){
        return likeCount;
    }

    public synchronized void toggle(){
        // The view stays disabled for 200 ms so a quick second tap cannot flip the like straight
        // back. new Handler() needs a Looper on the calling thread, such as the UI thread.
        setEnabled(false);
        // For example, liked with 5 likes becomes unliked with 4, and unliked with 5 becomes liked
        // with 6.
        int changeCount = isLiked ? -1 : 1;
        updateLike(!isLiked, likeCount + changeCount, true);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                setEnabled(true);
            }
        }, 200);
    }

    public synchronized void updateLike(boolean isLiked, int likeCount){
        updateLike(isLiked, likeCount, true);
    }

    public synchronized void updateLike(boolean isLiked, int likeCount, boolean animate){
        this.likeCount = likeCount;
        this.isLiked = isLiked;

        // setText runs the switcher's in and out animations, while setCurrentText swaps the text
        // without animating.
        if(animate) likeText.setText(String.valueOf(likeCount));
        else likeText.setCurrentText(String.valueOf(likeCount));

        heartIcon.setActivated(isLiked);
    }
}
