/*
 * Shows one leaderboard row with a position number, a name, a points value and an avatar image.
 * The row's values come from XML attributes, from the single-field setters, or all at once from
 * setUser. Each of these stores the new value and then calls drawViews, which pushes every stored
 * field to the child views again. drawViews also highlights the row and shows the "you" string
 * when the PointsUser's id matches the signed-in user's id. Because user is only assigned by
 * setUser, rows filled through attributes or the other setters always use the normal colours.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.leaderboard.PointsUser;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

public class LeaderBoardUser extends RelativeLayout {

    private TextView numberView;
    private TextView nameView;
    private TextView pointsView;
    private SimpleDraweeView imageView;
    private String name;
    private String points;
    private String imageUri;
    private int imageHeight;
    private int imageWidth;
    private String number;
    private View pointsTitle;
    /**
     * Null until setUser runs, and while it is null drawViews never highlights the row.
     */
    private PointsUser user;

    public LeaderBoardUser(Context context) {
        super(context);
        init(null);
    }

    public LeaderBoardUser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LeaderBoardUser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    /**
     * Reads the styleable entries by position (0 name, 1 number, 2 points, 3 image URI, 4 height,
     * 5 width), so these indices must follow the order of the attributes in the LeaderBoardUser
     * styleable. With null attrs, from the code-only constructor, every string stays null and both
     * sizes stay 0.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.LeaderBoardUser, 0, 0);
            try {
                name = ta.getString(0);
                points = ta.getString(2);
                imageUri = ta.getString(3);
                number = ta.getString(1);
                // A missing size reads as 0, and drawViews then keeps the inflated layout's width
                // and height.
                imageHeight = ta.getDimensionPixelSize(4, 0);
                imageWidth = ta.getDimensionPixelSize(5, 0);
            } finally {
                // Recycling in finally returns the TypedArray even when a read throws.
                ta.recycle();
            }
        }

        // Inflation has to come before the lookups below, and drawViews needs those child fields,
        // so it can only run after them.
        inflate(getContext(), R.layout.leaderboard_user, this);

        numberView = (TextView) findViewById(R.id.leaderboard_number);
        nameView = (TextView) findViewById(R.id.leaderboard_name);
        pointsView = (TextView) findViewById(R.id.leaderboard_points);
        imageView = (SimpleDraweeView) findViewById(R.id.leaderboard_image);
        pointsTitle = findViewById(R.id.leaderboard_points_title);
        drawViews();
    }

    /**
     * Applies the whole state on every call, so any setter can change one field and rely on this
     * method to redraw the rest.
     */
    private void drawViews() {
        numberView.setText(number);
        pointsView.setText(points);

        // TextUtils.isEmpty treats null and "" the same. INVISIBLE, unlike GONE, keeps the hidden
        // title's space in the layout.
        if (!TextUtils.isEmpty(points)) {
            pointsTitle.setVisibility(View.VISIBLE);
        } else {
            pointsTitle.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(imageUri)) {
            imageView.setImageURI(Uri.parse(imageUri));
        } else {
            // Passing null clears the image, so an earlier avatar does not stay on screen once
            // imageUri becomes empty.
            imageView.setImageURI(null);
        }

        // The cast requires the image's parent in leaderboard_user to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // Only positive sizes override the layout. For example, imageWidth 0 keeps the inflated
        // width, while 96 sets it to 96 px.
        if (imageWidth > 0) {
            layoutParams.width = imageWidth;
        }
        if (imageHeight > 0) {
            layoutParams.height = imageHeight;
        }
        imageView.setLayoutParams(layoutParams);
        // The two ids are compared as strings. For example, "42" from the resource URI matches a
        // user whose getId() is 42.
        String userID = LtgUtilities.getIdFromResourceUri(User.singleton.get().resource_uri.getValue());
        if(userID != null && user != null && userID.equals(String.valueOf(user.getId() ))) {
            numberView.setTextColor(getResources().getColor(R.color.highlight1));
            nameView.setTextColor(getResources().getColor(R.color.highlight1));
            pointsView.setTextColor(getResources().getColor(R.color.highlight1));
            nameView.setText(R.string.you);
        } else {
            numberView.setTextColor(getResources().getColor(R.color.white_opacity_33));
            nameView.setTextColor(getResources().getColor(R.color.white_opacity_33));
            pointsView.setTextColor(getResources().getColor(android.R.color.white));
            // The highlight branch only changes what is shown, so getName still returns the stored
            // nickname.
            nameView.setText(name);

        }
    }

    /**
     * user must not be null, since it is dereferenced here. The position is stored as its decimal
     * string, and the row is redrawn once after all fields are set.
     */
    public void setUser(PointsUser user) {
        this.user = user;
        this.name = user.getNickname();
        this.points = user.getPoints();
        this.imageUri = user.getAvatar();
        this.number = String.valueOf(user.getPosition());
        drawViews();
    }

    public String getName() {
        return name;
    }

    /**
     * Like each setter below, this redraws the whole row, so setting several fields in a row calls
     * drawViews once per field.
     */
    public void setName(String name) {
        this.name = name;
        drawViews();
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
        drawViews();
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
        drawViews();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        drawViews();
    }
}
