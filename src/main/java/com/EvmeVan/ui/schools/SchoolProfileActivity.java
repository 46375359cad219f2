/*
 * Shows one school's profile: a header image sized to 16:9, contact rows, a pager of upcoming
 * events and a pager of programs. When the launching intent sets the matcher flag, it also offers
 * a button that adds the school. The school and two flags come from the intent on first start, or
 * from the saved bundle after recreation. onCreate must run assignViews before initActivity,
 * because every init method uses the view fields it fills. Page change listeners keep the arrow
 * buttons in step with each pager, and the add button hands the school back to the caller through
 * setResult.
 */
package com.EvmeVan.ui.schools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Event;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.view.LtgScrollView;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.ui.view.ScrollViewListener;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melnykov.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SchoolProfileActivity extends LtgActivity {
  /**
   * These three keys are shared by the launching intent extras and the saved instance bundle, so
   * both restore paths read the same names.
   */
  public static final String SCHOOL_ARGUMENT = "school_argument";
  public static final String SCHOOL_ADDED_ARGUMENT = "school_added_argument";
  public static final String FROM_SCHOOL_MATCHER_ARGUMENT = "school_matcher_argument";

  private School school;
  private LtgScrollView scroller;
  private RelativeLayout topSection;
  private TextView schoolName;
  private SimpleDraweeView schoolLogo;
  private SimpleDraweeView schoolImage;
  private ImageView videoPlayButton;
  private RelativeLayout mainButtonsSection;
  private RelativeLayout schoolSiteUrlSection;
  private RelativeLayout schoolLocationSection;
  private RelativeLayout schoolPhoneSection;
  private TextView schoolSiteUrl;
  private TextView schoolLocation;
  private TextView schoolPhone;
  private FrameLayout eventsTitleSection;
  private LtgViewPager eventsListPager;
  private ImageButton eventLeftArrow;
  private ImageButton eventRightArrow;
  private FrameLayout programsTitleSection;
  private LtgViewPager programsListPager;
  private ImageButton programLeftArrow;
  private ImageButton programRightArrow;
  private FloatingActionButton fab;

  private Drawable lightCalendar;
  private Drawable whiteCalendar;

  /**
   * True when the first stored UserSchool row for this school is active, or when the saved bundle
   * says so; it decides whether the add button appears.
   */
  private boolean schoolAdded;
  private boolean fromSchoolMatcher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_school_profile);

    // read the school and flags from the saved state or the intent
    if (savedInstanceState != null) {
      // After recreation the flags come from the bundle, and the database is not queried again, so
      // schoolAdded keeps the value saved in onSaveInstanceState.
      school = savedInstanceState.getParcelable(SCHOOL_ARGUMENT);
      schoolAdded = savedInstanceState.getBoolean(SCHOOL_ADDED_ARGUMENT);
      fromSchoolMatcher = savedInstanceState.getBoolean(FROM_SCHOOL_MATCHER_ARGUMENT);
    } else {
      school = getIntent().getParcelableExtra(SCHOOL_ARGUMENT);
      // The matcher flag defaults to false, so callers that omit it get no add button.
      fromSchoolMatcher = getIntent().getBooleanExtra(FROM_SCHOOL_MATCHER_ARGUMENT, false);

      // check if the user added the school to their list of schools
      ArrayList<UserSchool> userSchool = UserSchool.table.getBy(school);
      // Only the first matching row is checked; an empty list or an inactive first row leaves
      // schoolAdded at its default of false.
      if (userSchool.size() > 0 && userSchool.get(0).is_active.getValue()) {
        schoolAdded = true;
      }
    }

    // set the color of the calendar images
    lightCalendar = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar, null).mutate();
    // The drawable was mutated just before this, so the color filter applies only to this copy and
    // not to other users of the same resource.
    lightCalendar.setColorFilter(getResources().getColor(R.color.light), PorterDuff.Mode.SRC_ATOP);
    whiteCalendar = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar, null).mutate();
    whiteCalendar.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

    assignViews();
    initActivity();
  }

  private void assignViews() {
    scroller = (LtgScrollView) findViewById(R.id.scroller);
    topSection = (RelativeLayout) findViewById(R.id.top_section);
    schoolName = (TextView) findViewById(R.id.school_name);
    schoolLogo = (SimpleDraweeView) findViewById(R.id.school_logo);
    schoolImage = (SimpleDraweeView) findViewById(R.id.school_image);
    videoPlayButton = (ImageView) findViewById(R.id.video_play_button);
    mainButtonsSection = (RelativeLayout) findViewById(R.id.main_buttons_section);
    schoolSiteUrlSection = (RelativeLayout) findViewById(R.id.school_site_url_section);
    schoolLocationSection = (RelativeLayout) findViewById(R.id.school_location_section);
    schoolPhoneSection = (RelativeLayout) findViewById(R.id.school_phone_section);
    schoolSiteUrl = (TextView) findViewById(R.id.school_site_url);
    schoolLocation = (TextView) findViewById(R.id.school_location);
    schoolPhone = (TextView) findViewById(R.id.school_phone);
    eventsTitleSection = (FrameLayout) findViewById(R.id.events_title_section);
    eventsListPager = (LtgViewPager) findViewById(R.id.events_list_pager);
    eventLeftArrow = (ImageButton) findViewById(R.id.event_arrow_left);
    eventRightArrow = (ImageButton) findViewById(R.id.event_arrow_right);
    programsTitleSection = (FrameLayout) findViewById(R.id.programs_title_section);
    programsListPager = (LtgViewPager) findViewById(R.id.programs_pager);
    programLeftArrow = (ImageButton) findViewById(R.id.program_arrow_left);
    programRightArrow = (ImageButton) findViewById(R.id.program_arrow_right);
    fab = (FloatingActionButton) findViewById(R.id.fab);
  }

  /**
   * The section initializers only read the school and fill their own views, so their order does
   * not matter; the add button is set up only for the matcher flow.
   */
  protected void initActivity() {
    initTopSection();
    initScroller();
    initMainButtonsSection();
    initEventsList();
    initProgramsList();

    if (fromSchoolMatcher) {
      initFab();
    }
  }

  private void initFab() {
    // hide(false) first puts the button in its hidden state without animating, so the following
    // show(true) animates it into view. If the school was already added, the button is never shown
    // and a toast says so.
    if (!schoolAdded) {
      fab.hide(false);
      fab.setVisibility(View.VISIBLE);
      fab.show(true);
    } else {
      Toast.makeText(this, getString(R.string.added_to_top_school), Toast.LENGTH_LONG).show();
    }

    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ArrayList<UserSchool> userSchools = UserSchool.table.getBy(UserSchool.table.getFields().is_active.getName(), true);
        // A count of ten or more active schools counts as full. Pressing OK then finishes with
        // RESULT_OK but no "school" extra, unlike the success path below.
        if (userSchools.size() >= 10) {
          new AlertDialog.Builder(SchoolProfileActivity.this)
            .setTitle(R.string.school_matcher_too_many_title)
            .setMessage(R.string.school_matcher_too_many_text)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.choice_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent returningIntent = new Intent();
                setResult(RESULT_OK, returningIntent);
                finish();
              }
            })
            .show();
        } else {
          // Shrinks the button from full size to zero over 300 ms, around its center point.
          LtgUtilities.scaleView(fab, new float[]{1f, 0f}, new int[]{300}, fab.getWidth() / 2, fab.getHeight() / 2);
          Toast.makeText(SchoolProfileActivity.this, getString(R.string.add_school_success), Toast.LENGTH_LONG).show();

          Intent returningIntent = new Intent();
          returningIntent.putExtra("school", school);
          setResult(RESULT_OK, returningIntent);
          // finish is posted about 2000 ms later on the main looper. This lets the shrink
          // animation complete and keeps the toast visible before the activity closes. The result
          // is already set, so the caller receives it when the activity finishes.
          new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
              super.handleMessage(msg);
              finish();
            }
          }.sendEmptyMessageDelayed(0, 2000);
        }
      }
    });
  }

  protected void initTopSection() {
    // set the size of the top section
    topSection.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // set the height based on a 16:9 ratio
        ViewGroup.LayoutParams params = topSection.getLayoutParams();
        // Integer arithmetic: a display 1080 pixels wide gives 1080 * 9 / 16 = 607, with the
        // remainder dropped.
        params.height = size.x * 9 / 16;
        topSection.setLayoutParams(params);

        // Removing the listener makes this run once; otherwise each layout pass started by
        // setLayoutParams would call it again.
        topSection.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });

    // set the school name
    schoolName.setText(school.name.getValue());

    // set the logo, if available
    String logoUrl = school.logo.getValue();
    // Empty or null URLs are skipped, so the view keeps whatever image the layout gives it.
    if (!TextUtils.isEmpty(logoUrl)) {
      schoolLogo.setImageURI(Uri.parse(logoUrl));
    }

    // set the building image, if available
    String imageUrl = school.building_image.getValue();
    if (!TextUtils.isEmpty(imageUrl)) {
      schoolImage.setImageURI(Uri.parse(imageUrl));
    }

    // set the play button and video click listener, if available
    if (!TextUtils.isEmpty(school.video_url.getValue())) {
      videoPlayButton.setVisibility(View.VISIBLE);

      schoolImage.setClickable(true);
      schoolImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(SchoolProfileActivity.this, SchoolVideoActivity.class);
          intent.putExtra("video_url", school.video_url.getValue());
          startActivity(intent);
        }
      });
    }
  }

  protected void initScroller() {
    scroller.setScrollViewListener(new ScrollViewListener() {
      @Override
      public void onUserScrollChanged(LtgScrollView scrollView, int y, int oldy) {
      }

      @Override
      public void onScrollChanged(LtgScrollView scrollView, int y, int oldy) {
        // The action bar hides once the scroll offset passes the header height minus the bar
        // height. For example, with a 607 pixel header and a 168 pixel bar, it hides when y is
        // above 439 and shows again at 439 or below.
        if (y > topSection.getHeight() - getActionBar().getHeight()) {
          getActionBar().hide();
        } else {
          getActionBar().show();
        }
      }
    });
  }

  /**
   * The shared button container is shown as soon as any one of the three fields is present; each
   * row appears only for its own non-empty field.
   */
  protected void initMainButtonsSection() {
    // add button section if school has a web url
    if (!TextUtils.isEmpty(school.website_url.getValue())) {
      mainButtonsSection.setVisibility(View.VISIBLE);
      schoolSiteUrlSection.setVisibility(View.VISIBLE);
      schoolSiteUrl.setText(school.website_url.getValue());
    }

    // add button section if school has an address
    if (!TextUtils.isEmpty(school.address.getValue())) {
      mainButtonsSection.setVisibility(View.VISIBLE);
      schoolLocationSection.setVisibility(View.VISIBLE);
      schoolLocation.setText(school.address.getValue());
    }

    // add button section if school has a phone number
    if (!TextUtils.isEmpty(school.phone_number.getValue())) {
      mainButtonsSection.setVisibility(View.VISIBLE);
      schoolPhoneSection.setVisibility(View.VISIBLE);
      schoolPhone.setText(school.phone_number.getValue());
    }
  }

  protected void initEventsList() {
    // Today's date is formatted as yyyy-MM-dd with Locale.US, so the digits stay ASCII whatever
    // the device locale.
    String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    // The query keeps events for this school whose start_date text sorts at or after today's date
    // string, which drops events that started before today.
    final ArrayList<Event> events = Event.table.getByQuery("select * from event where school = ? and start_date >= '" + todayDate + "'", new String[]{school.resource_uri.getValue()});
    if (events.size() > 0) {
      eventsTitleSection.setVisibility(View.VISIBLE);

      // The offscreen limit equals the event count, so every event page is created up front and
      // kept attached while paging.
      eventsListPager.setOffscreenPageLimit(events.size());
      eventsListPager.setVisibility(View.VISIBLE);
      eventsListPager.setAdapter(new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
          return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
          Event event = events.get(position);
          View eventView = createEventView(event, container);
          // The view is added to the container and also returned as the page key, which is why
          // isViewFromObject compares the two by identity.
          container.addView(eventView, 0);

          return eventView;
        }

        @Override
        public int getCount() {
          return events.size();
        }
      });
      eventsListPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          setEvent(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
      // ViewPager does not call onPageSelected for the page shown first, so the arrows are set
      // here for index 0.
      setEvent(0);
    }
  }

  protected void initProgramsList() {
    final ArrayList<Program> programs = Program.table.getBy(school);
    if (programs.size() > 0) {
      // The title appears only when there are two or more programs, and each fragment is told
      // through newInstance whether it is the only one.
      if (programs.size() > 1) {
        programsTitleSection.setVisibility(View.VISIBLE);
      }

      // As with events, the limit equals the page count; the FragmentStatePagerAdapter builds a
      // fragment per position on demand through getItem.
      programsListPager.setOffscreenPageLimit(programs.size());
      programsListPager.setVisibility(View.VISIBLE);
      programsListPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
          return programs.size();
        }

        @Override
        public Fragment getItem(int position) {
          return SchoolProgramFragment.newInstance(programs.get(position), programs.size() == 1);
        }
      });
      programsListPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          setProgram(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
      setProgram(0);
    }
  }

  /**
   * Inflates with attachToRoot false, so the caller adds the card to the pager container itself.
   */
  private View createEventView(final Event event, ViewGroup container) {
    View eventCard = getLayoutInflater().inflate(R.layout.list_item_school_event, container, false);
    TextView eventTitle = (TextView) eventCard.findViewById(R.id.event_title);
    TextView eventBody = (TextView) eventCard.findViewById(R.id.event_body);
    TextView readMoreButton = (TextView) eventCard.findViewById(R.id.read_more_button);
    Button calendarButton = (Button) eventCard.findViewById(R.id.calendar_button);

    // set the event title
    eventTitle.setText(event.title.getValue());

    // set the event description
    eventBody.setText(event.body.getValue());

    // set the event read more listener, if available
    if (!TextUtils.isEmpty(event.url.getValue())) {
      readMoreButton.setVisibility(View.VISIBLE);
      readMoreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(event.url.getValue()));
          startActivity(i);
        }
      });
    }

    // set the event calendar button
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

    final Date startDate = LtgUtilities.convertToDate(event.start_date.getValue());
    final Date endDate = LtgUtilities.convertToDate(event.end_date.getValue());

    String startDateText = dateFormat.format(startDate);
    String endDateText = dateFormat.format(endDate);
    // When both dates format to the same text, a single date is shown; otherwise the label reads
    // "start - end". Dates are compared as formatted text, so two times on the same day count as
    // equal.
    String eventDatesText = startDateText.equals(endDateText) ? startDateText : startDateText + " - " + endDateText;
    calendarButton.setText(eventDatesText);
    calendarButton.setCompoundDrawablesWithIntrinsicBounds(lightCalendar, null, null, null);
    calendarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The uuid is converted from hex to a decimal string, and the first eight digits are
        // parsed as the id passed to addToCalendar.
        long eventId = Long.parseLong(LtgUtilities.convertHexToDecimal(event.uuid.getValue()).substring(0, 8));
        LtgUtilities.addToCalendar(SchoolProfileActivity.this, eventId, startDate.getTime(), endDate.getTime(), event.title.getValue(), event.body.getValue(), event.is_all_day.getValue());
      }
    });

    return eventCard;
  }

  /**
   * Hides and disables the left arrow at index 0 and the right arrow at the last index. With a
   * single event, index 0 is both, so both arrows are hidden. The visibility checks skip hideView
   * and showView when the arrow already has the target visibility.
   */
  private void setEvent(int eventIndex) {
    if (eventIndex == 0) {
      eventLeftArrow.setEnabled(false);

      if (eventLeftArrow.getVisibility() != View.INVISIBLE) {
        LtgUtilities.hideView(eventLeftArrow);
      }
    } else {
      eventLeftArrow.setEnabled(true);

      if (eventLeftArrow.getVisibility() != View.VISIBLE) {
        LtgUtilities.showView(eventLeftArrow);
      }
    }

    // The last index is read from the adapter count, so this must run after setAdapter.
    if (eventIndex == eventsListPager.getAdapter().getCount() - 1) {
      eventRightArrow.setEnabled(false);

      if (eventRightArrow.getVisibility() != View.INVISIBLE) {
        LtgUtilities.hideView(eventRightArrow);
      }
    } else {
      eventRightArrow.setEnabled(true);

      if (eventRightArrow.getVisibility() != View.VISIBLE) {
        LtgUtilities.showView(eventRightArrow);
      }
    }
  }

  /**
   * The signature matches a View click handler. The arrow is disabled at index 0, and ViewPager
   * clamps an index below zero.
   */
  public void setEventLeft(View view) {
    eventsListPager.setCurrentItem(eventsListPager.getCurrentItem() - 1);
  }

  public void setEventRight(View view) {
    eventsListPager.setCurrentItem(eventsListPager.getCurrentItem() + 1);
  }

  /**
   * Works the same way as setEvent, but for the programs pager and its two arrows.
   */
  private void setProgram(int programIndex) {
    if (programIndex == 0) {
      programLeftArrow.setEnabled(false);

      if (programLeftArrow.getVisibility() != View.INVISIBLE) {
        LtgUtilities.hideView(programLeftArrow);
      }
    } else {
      programLeftArrow.setEnabled(true);

      if (programLeftArrow.getVisibility() != View.VISIBLE) {
        LtgUtilities.showView(programLeftArrow);
      }
    }

    if (programIndex == programsListPager.getAdapter().getCount() - 1) {
      programRightArrow.setEnabled(false);

      if (programRightArrow.getVisibility() != View.INVISIBLE) {
        LtgUtilities.hideView(programRightArrow);
      }
    } else {
      programRightArrow.setEnabled(true);

      if (programRightArrow.getVisibility() != View.VISIBLE) {
        LtgUtilities.showView(programRightArrow);
      }
    }
  }

  public void setProgramLeft(View view) {
    // Passes smooth scrolling explicitly; at either end the matching arrow is already disabled.
    programsListPager.setCurrentItem(programsListPager.getCurrentItem() - 1, true);
  }

  public void setProgramRight(View view) {
    programsListPager.setCurrentItem(programsListPager.getCurrentItem() + 1, true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the school and both flags so that the bundle branch of onCreate can restore them
    // without a database lookup.
    outState.putParcelable(SCHOOL_ARGUMENT, school);
    outState.putBoolean(FROM_SCHOOL_MATCHER_ARGUMENT, fromSchoolMatcher);
    outState.putBoolean(SCHOOL_ADDED_ARGUMENT, schoolAdded);
  }
}
