/*
 * Shows a lesson's flashcards in a swipeable pager. Each card flips between a plain front and a
 * WebView back built from an HTML template, and optional audio follows the current page. The
 * page-change listener, onResume and menu creation all feed setCurrentFlashcard, which refreshes
 * the bookmark icons and the "n/total" counter, plays the card's audio and loads the card's HTML
 * the first time it becomes current. Audio player events arrive through EventBus and can move the
 * pager and flip the card. Leaving records the lesson as learned once and, after the last card has
 * been reached, opens a recap screen.
 */
package com.EvmeVan.ui.flashcard;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.audio.AudioPlayerView;
import com.EvmeVan.ui.view.ContactUsDialog;
import com.EvmeVan.ui.view.LtgWebView;
import com.EvmeVan.util.Util;
import com.example.jean.jcplayer.JcAudio;
import com.example.jean.jcplayer.JcAudioPlayer;
import com.example.jean.jcplayer.JcPlayerService;
import com.example.jean.jcplayer.Origin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class LessonFlashcardsActivity extends LtgActivity {

    public static final String EXTRA_LESSON_ID = "extra_lesson_id";
    public static final String EXTRA_FLASHCARD_IDS = "extra_flashcard_ids";
    /**
     * Used as the ViewPager offscreen limit, so up to this many pages on each side of the current
     * one keep their views and WebViews alive.
     */
    private static final int MAX_CACHED_FLASHCARDS = 10;
    /**
     * A subtitle equal to this marker counts as no subtitle: the front leaves its subtitle view
     * untouched and the back gets an empty header title.
     */
    private static final String DEFAULT_SUBTITLE = "default subtitle";
    /**
     * Read once, when the class loads, from app resources. When false, the player is hidden,
     * loadAudio never runs and playMedia is never called.
     */
    private static final boolean supportAudio = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_audio_flashcards);

    private ViewPager flashcardPager;
    private List<Flashcard> flashcards;
    private AudioPlayerView playerView;
    private FlashcardAdapter adapter;
    private Menu actionBarMenu;
    /**
     * Becomes true the first time the last card is shown, if needGoToRecap allows it. It is never
     * reset, and it decides whether finishStudy opens the recap.
     */
    private boolean isDone;

    /**
     * Keyed by flashcard id, in flashcard order, so values() gives the playlist in page order.
     * Cards with no audio URL have no entry.
     */
    private LinkedHashMap<String, JcAudio> flashcardAudio;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.flashcards, menu);
        actionBarMenu = menu;
        if (flashcards != null && flashcards.size() > 0) {
            setCurrentFlashcard(flashcardPager.getCurrentItem());
            final MenuItem reportItem = menu.findItem(R.id.report);
            final Drawable newIcon = reportItem.getIcon();
            // mutate() gives this icon its own drawable state, so the white tint does not carry
            // over to other users of the same icon resource.
            newIcon.mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            reportItem.setIcon(newIcon);
        } else {
            actionBarMenu.findItem(R.id.bookmark).setVisible(false);
            actionBarMenu.findItem(R.id.report).setVisible(false);
        }
        // With a single card the counter stays hidden, and setCurrentFlashcard also skips updating
        // it.
        if (flashcards != null && flashcards.size() > 1) {
            actionBarMenu.findItem(R.id.num_questions).setTitle("1/" + flashcards.size());
        } else {
            actionBarMenu.findItem(R.id.num_questions).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishStudy(isDone);
            return true;
        } else if (id == R.id.bookmark) {
            bookmarkFlashcard(flashcardPager.getCurrentItem());
            actionBarMenu.findItem(R.id.bookmark).setVisible(false);
            actionBarMenu.findItem(R.id.unbookmark).setVisible(true);
            return true;
        } else if (id == R.id.unbookmark) {
            unbookmarkFlashcard(flashcardPager.getCurrentItem());
            actionBarMenu.findItem(R.id.bookmark).setVisible(true);
            actionBarMenu.findItem(R.id.unbookmark).setVisible(false);
            return true;
        } else if (id == R.id.report) {
            reportFlashcardMistake(flashcardPager.getCurrentItem());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcards);
        setActionBarTitle(getString(R.string.close));
        flashcardPager = (ViewPager) findViewById(R.id.flashcard_pager);
        playerView = (AudioPlayerView) findViewById(R.id.audio_player);
        flashcards = loadFlashcards();

        if (flashcards.size() <= 0) {
            playerView.setVisibility(View.GONE);
        } else {
            initFlashcardPager();
            if (supportAudio) {
                initPlayer();
            } else {
                playerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Whenever the activity comes back to the foreground, this re-syncs the menu, counter,
        // audio and HTML for the visible page. It has no effect until the menu exists.
        setCurrentFlashcard(flashcardPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        playerView.kill();
    }

    /**
     * Order matters here: loadAudio must fill flashcardAudio before the playlist is built from it,
     * and the pager adapter must already exist for setCurrentFlashcard.
     */
    private void initPlayer() {
        loadAudio();
        playerView.initPlaylist(new ArrayList<>(flashcardAudio.values()));
        setCurrentFlashcard(flashcardPager.getCurrentItem());
    }

    /**
     * Protected, so subclasses can supply a different list. This version loads every flashcard of
     * the lesson whose id came in the intent.
     */
    protected List<Flashcard> loadFlashcards() {
        final String lesson_id = getIntent().getStringExtra(EXTRA_LESSON_ID);
        Lesson lesson = Lesson.table.getById(lesson_id);
        return Flashcard.table.getBy(lesson);
    }

    /**
     * Each JcAudio stores its index in flashcards, not its index in the playlist. For cards [A
     * with audio, B without, C with], the playlist holds positions 0 and 2, and onPlayerStatus
     * maps 2 back to page C.
     */
    protected void loadAudio() {
        flashcardAudio = new LinkedHashMap<>();
        for (int i = 0; i < flashcards.size(); i++) {
            final Flashcard flashcard = flashcards.get(i);

            if (flashcard.audioUrl.getValue() != null) {
                flashcardAudio.put(flashcard.getIdValue(),
                        new JcAudio(i, flashcard.concept.get().title.getValue(),
                                flashcard.lesson.get().title.getValue(), flashcard.audioUrl.getValue(), Origin.URL));
            }
        }
    }

    /**
     * Flushes the bookmark table, which the bookmark handlers only add to or save into. It then
     * records the lesson as learned only when no row exists yet, so progress is updated once per
     * lesson. The activity finishes in every case.
     */
    protected void finishStudy(final boolean isDone) {
        BookmarkedFlashcard.table.flush();
        final String lesson_id = getIntent().getStringExtra(EXTRA_LESSON_ID);
        final List<TheoryLearned> theoryLearned = TheoryLearned.table.getBy(TheoryLearned.properties.lesson, lesson_id);
        if (theoryLearned.size() == 0) {
            TheoryLearned.table.add(new TheoryLearned(lesson_id));
            TheoryLearned.table.flush();
            getUserProgress().updateTheoryLearned();
        }

        if (isDone) {
            final Intent intent = new Intent(this, FlashcardsRecapActivity.class);
            // The recap receives the id under the key "lesson_id", not under EXTRA_LESSON_ID.
            intent.putExtra("lesson_id", lesson_id);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finishStudy(isDone);
    }

    /**
     * Example: with 5 cards, showing position 4 sets isDone and changes the title to "done" once,
     * and the counter reads "5/5". HTML is loaded only for the page that becomes current.
     */
    protected void setCurrentFlashcard(final int position) {
        if (actionBarMenu != null && flashcards.size() > 0) {
            showIfBookmarked(position);
            if (needGoToRecap() && !isDone && position == flashcards.size() - 1) {
                isDone = true;
                setActionBarTitle(getString(R.string.done));
            }
            if (flashcards.size() > 1) {
                actionBarMenu.findItem(R.id.num_questions).setTitle((position + 1) + "/" + flashcards.size());
            }
            if (supportAudio) {
                playMedia(position);
            }
            adapter.loadHtml(position);
        }
    }

    /**
     * When the card already owns the current audio, playback is left running. This matters when
     * onPlayerStatus has just scrolled the pager to the track that is playing. Otherwise the
     * card's track starts and seeks to the progress it last reached. Cards without audio stop the
     * player and dim it.
     */
    private void playMedia(final int position) {
        final String id = flashcards.get(position).getIdValue();
        playerView.resetPlayerInfo();
        if (flashcardAudio.containsKey(id)) {
            final JcAudio jcAudio = flashcardAudio.get(id);
            final long lastProgress = jcAudio.getProgress();
            if (playerView.getCurrentAudio() == null || !playerView.getCurrentAudio().equals(jcAudio)) {
                playerView.playAudio(jcAudio);
                playerView.onTimeChanged(lastProgress);
            }
            setPlayerEnabled(true);
        } else {
            playerView.stop();
            setPlayerEnabled(false);
        }
    }

    private void setPlayerEnabled(final boolean enabled) {
        if (enabled) {
            playerView.setEnabled(true);
            playerView.setAlpha(1f);
        } else {
            playerView.setEnabled(false);
            // A disabled player is also dimmed to 30% opacity as a visual cue.
            playerView.setAlpha(0.3f);
        }
    }

    /**
     * A sticky subscription also receives the last posted status when the activity registers. Only
     * PLAYING is handled. When the playing track belongs to another page, the pager follows only
     * if the player is really playing, but the analytics event counts either way.
     */
    @Subscribe(sticky = true)
    public void onPlayerStatus(final JcPlayerService.PlayerStatus playerStatus) {

        switch (playerStatus.status) {
            case PLAYING:
                if (playerStatus.jcAudio != null) {
                    if (playerStatus.jcAudio.getPosition() != flashcardPager.getCurrentItem()) {
                        if (JcAudioPlayer.getInstance().isPlaying()) {
                            // This selection triggers onPageSelected, then setCurrentFlashcard and
                            // playMedia, which sees the same audio and does not restart it.
                            flashcardPager.setCurrentItem(playerStatus.jcAudio.getPosition(), true);
                        }
                        new AnalyticsEvent("Audio Flashcards").increment();
                    }
                    playerView.seekTo(playerStatus.jcAudio.getProgress());
                    // flip acts only while the front is visible, so repeated PLAYING statuses
                    // leave the back showing instead of turning the card back over.
                    adapter.flip(flashcardPager.getCurrentItem());
                }
                break;
        }
    }

    @Subscribe(sticky = true)
    public void onError(final JcPlayerService.PlaybackError playbackError) {
        new AnalyticsEvent("Audio Flashcards").set("Flashcards view", "Error").send();
    }

    /**
     * Hook for subclasses. Returning false keeps isDone false, so the title never switches to
     * "done" and no recap opens.
     */
    protected boolean needGoToRecap() {
        return true;
    }

    private void initFlashcardPager() {
        adapter = new FlashcardAdapter();
        flashcardPager.setAdapter(adapter);
        flashcardPager.setOffscreenPageLimit(MAX_CACHED_FLASHCARDS);
        flashcardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                setCurrentFlashcard(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });
    }

    /**
     * The card counts as bookmarked when getBy returns any row for it, and exactly one of the two
     * menu items is shown.
     */
    private void showIfBookmarked(final int position) {
        final Flashcard currentFlashcard = flashcards.get(position);
        final List<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);
        final boolean isBookmarked = bookmarkedFlashcards.size() != 0;
        actionBarMenu.findItem(R.id.bookmark).setVisible(!isBookmarked);
        actionBarMenu.findItem(R.id.unbookmark).setVisible(isBookmarked);
    }

    /**
     * Reuses the first existing row, such as one set to false by unbookmarking, so a card keeps
     * one row. Otherwise it adds a new one. Each toggle stamps the current UTC date and device id.
     */
    private void bookmarkFlashcard(final int position) {
        final Flashcard currentFlashcard = flashcards.get(position);
        final List<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);

        if (bookmarkedFlashcards.size() > 0) {
            final BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
            bookmarkedFlashcard.is_bookmarked.set(true);
            bookmarkedFlashcard.client_creation_date.set(Util.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedFlashcard.table.save(bookmarkedFlashcard);
        } else {
            final BookmarkedFlashcard bookmarkedFlashcard = new BookmarkedFlashcard(currentFlashcard);
            bookmarkedFlashcard.is_bookmarked.set(true);
            bookmarkedFlashcard.client_creation_date.set(Util.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedFlashcard.table.add(bookmarkedFlashcard);
        }

        Toast.makeText(this, getResources().getString(R.string.adding_to_bookmarks), Toast.LENGTH_SHORT).show();
        new AnalyticsEvent("Flashcards").set("Button Type", "Bookmark", false).send();
    }

    /**
     * Marks the existing row false instead of deleting it. If there is no row, only the analytics
     * event is sent.
     */
    private void unbookmarkFlashcard(final int position) {
        final Flashcard currentFlashcard = flashcards.get(position);
        final List<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);
        if (bookmarkedFlashcards.size() > 0) {
            final BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
            bookmarkedFlashcard.is_bookmarked.set(false);
            bookmarkedFlashcard.client_creation_date.set(Util.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedFlashcard.table.save(bookmarkedFlashcard);
        }
        new AnalyticsEvent("Flashcards").set("Button Type", "Unbookmark", false).send();
    }

    private void reportFlashcardMistake(final int position) {
        new AnalyticsEvent("Report Content").set("Action", "Flashcards Flag", false).send();

        // Card and lesson identifiers, titles and the section are passed with the report so the
        // message can name the exact card.
        final HashMap<String, String> metadata = new HashMap<>();
        final Flashcard currentFlashcard = flashcards.get(position);
        metadata.put("cardUuid", currentFlashcard.uuid.getValue());
        metadata.put("cardId", currentFlashcard.getIdValue());
        metadata.put("cardTitle", currentFlashcard.concept.get().title.getValue());
        metadata.put("lessonId", currentFlashcard.lesson.get().getIdValue());
        metadata.put("lessonTitle", currentFlashcard.lesson.get().title.getValue());
        metadata.put("section", currentFlashcard.lesson.get().section.getValue());

        ContactUsDialog.newInstance(
                new ContactUsDialog.ContactUsDetails(
                        getResources().getString(R.string.email_report_title_flashcard),
                        R.drawable.ic_flag,
                        getString(R.string.report),
                        getString(R.string.email_report_title_flashcard),
                        getString(R.string.report_email_back_body_flashcard, User.singleton.get().first_name.getValue(), getString(R.string.test_name)),
                        getString(R.string.report_email_feedback_title_flashcard),
                        metadata
                ), "Flashcard Post").show(getSupportFragmentManager(), "contact us");
    }

    /**
     * getActionBar() can return null depending on the window theme. The title is then silently not
     * set.
     */
    private void setActionBarTitle(String title) {
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    /**
     * Two maps keyed by resource_uri link each bound card to its WebView and to HTML not yet
     * loaded. HTML is built when a page is bound but loaded only when the page becomes current.
     * The entry is then set to null so the WebView loads it once. Templates are read from assets
     * on the first bind and reused.
     */
    private class FlashcardAdapter extends PagerAdapter {

        private String flashcardTemplate, mathjaxTemplate;
        private Map<String, LtgWebView> flashcardContents = new HashMap<>();
        private Map<String, String> flashcardHtmlStrings = new HashMap<>();
        private Handler handler = new Handler();

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View flashcardView = getLayoutInflater().inflate(R.layout.theory_flashcard, container, false);
            // The position tag lets getCurrentView find this page later with findViewWithTag,
            // because boxed Integer tags compare by equals.
            flashcardView.setTag(position);
            final Flashcard flashcard = flashcards.get(position);
            bindFlashcard(flashcard, flashcardView);
            container.addView(flashcardView);
            return flashcardView;
        }

        @Override
        public int getCount() {
            return flashcards.size();
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            final String flashcardId = flashcards.get(position).resource_uri.getValue();
            // instantiateItem always binds the card, which registers its WebView, before the pager
            // can make that page primary.
            flashcardContents.get(flashcardId).applyAfterMoveFix();
        }

        public void loadHtml(final int position) {
            final String flashcardId = flashcards.get(position).resource_uri.getValue();
            final String flashcardHtml = flashcardHtmlStrings.get(flashcardId);
            final LtgWebView flashcardContent = flashcardContents.get(flashcardId);
            // A null HTML entry means the content was already loaded, or the card has not been
            // bound yet.
            if (flashcardHtml != null && flashcardContent != null) {
                // The android_asset base URL lets the template use relative paths to files bundled
                // in the app's assets.
                flashcardContent.loadDataWithBaseURL("file:///android_asset/", flashcardHtml, "text/html", null, null);
                flashcardHtmlStrings.put(flashcardId, null);
            }
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(final ViewGroup collection, final int position, final Object view) {
            collection.removeView((View) view);
            final LtgWebView flashcardContent = (LtgWebView) ((View) view).findViewById(R.id.flashcard_content);
            final String flashcardId = flashcards.get(position).resource_uri.getValue();
            if (flashcardContents.get(flashcardId) == flashcardContent) {
                flashcardContents.remove(flashcardId);
            }
            flashcardContent.destroy();
        }

        /**
         * A tap on the front animates to the back. A tap on the back, and a tap inside the WebView
         * through the JavaScript bridge, run the same Runnable to turn back to the front.
         */
        private void bindFlashcard(final Flashcard flashcard, final View flashcardView) {

            final View flashcardFront = flashcardView.findViewById(R.id.flashcard_front);
            final View flashcardBack = flashcardView.findViewById(R.id.flashcard_back);

            flashcardFront.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showFlipAnimation(flashcardView, flashcardFront, flashcardBack, false);
                }
            });
            bindFlashcardFront(flashcardFront, flashcard);

            final Runnable flipAnimation = new Runnable() {
                @Override
                public void run() {
                    showFlipAnimation(flashcardView, flashcardFront, flashcardBack, true);
                }
            };
            flashcardBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    flipAnimation.run();
                }
            });
            bindFlashcardBack(flashcardBack, flashcard, flipAnimation);


        }

        private View getCurrentView(final int position) {
            return flashcardPager.findViewWithTag(position);
        }

        /**
         * Flips the page to its back only if that page's view still exists and its front is
         * showing. Otherwise it does nothing.
         */
        public void flip(final int position) {
            final View flashcardView = getCurrentView(position);

            if (flashcardView != null) {
                final View flashcardFront = flashcardView.findViewById(R.id.flashcard_front);
                final View flashcardBack = flashcardView.findViewById(R.id.flashcard_back);
                if (flashcardFront.getVisibility() == View.VISIBLE) {
                    showFlipAnimation(flashcardView, flashcardFront, flashcardBack, false);
                }
            }
        }

        /**
         * The front background is a stroked light-blue rectangle, inset by convertToPixels(4) on
         * every side and drawn with a convertToPixels(2) stroke.
         */
        private void bindFlashcardFront(final View flashcardFront, final Flashcard flashcard) {
            final TextView titleView = (TextView) flashcardFront.findViewById(R.id.front_title);
            final TextView subtitleView = (TextView) flashcardFront.findViewById(R.id.subtitle);
            titleView.setText(flashcard.concept.get().title.getValue());
            if (flashcard.subtitle.getValue() != null && !flashcard.subtitle.getValue().equals(DEFAULT_SUBTITLE)) {
                subtitleView.setText(flashcard.subtitle.getValue());
            }

            final GradientDrawable innerShape = new GradientDrawable();
            innerShape.setStroke(Util.convertToPixels(2), ContextCompat.getColor(LessonFlashcardsActivity.this, R.color.light_blue));
            final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{innerShape});
            final int padding = Util.convertToPixels(4);
            layerDrawable.setLayerInset(0, padding, padding, padding, padding);
            flashcardFront.setBackground(layerDrawable);
        }

        /**
         * Fills the template placeholders for header title, MathJax script and body. The progress
         * overlay stays visible only for bodies with math formulas, until the script reports
         * "end".
         */
        @SuppressLint("SetJavaScriptEnabled")
        private void bindFlashcardBack(final View flashcardBack, final Flashcard flashcard, final Runnable flipAnimation) {

            final LtgWebView flashcardContent = (LtgWebView) flashcardBack.findViewById(R.id.flashcard_content);
            final FrameLayout progressSection = (FrameLayout) flashcardBack.findViewById(R.id.progress_section);
            final TextView titleView = (TextView) flashcardBack.findViewById(R.id.back_title);
            titleView.setText(flashcard.concept.get().title.getValue());

            if (flashcardTemplate == null || mathjaxTemplate == null) {
                flashcardTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/flashcard");
                mathjaxTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/mathjax_script");
            }

            String headerTitle = "";
            if (flashcard.subtitle.getValue() != null && !flashcard.subtitle.getValue().equals(DEFAULT_SUBTITLE)) {
                headerTitle = flashcard.subtitle.getValue();
            }

            String flashcardHtml = flashcardTemplate.replace("<<headerTitle>>", headerTitle);

            if (Util.containsMathFormulas(flashcard.body.getValue())) {
                flashcardHtml = flashcardHtml.replace("<<mathjaxScript>>", mathjaxTemplate)
                        .replace("<<bodyContent>>", Util.getLatexFromImages(flashcard.body.getValue()));
            } else {
                progressSection.setVisibility(View.GONE);
                flashcardHtml = flashcardHtml.replace("<<mathjaxScript>>", "")
                        .replace("<<bodyContent>>", flashcard.body.getValue());
            }

            flashcardHtml = Util.safeHtml(flashcardHtml);

            flashcardContent.getSettings().setJavaScriptEnabled(true);
            flashcardContent.setVerticalScrollBarEnabled(false);
            // Methods of a JavascriptInterface run on a WebView thread rather than the main
            // thread, so UI work is posted through the adapter's handler. That handler is created
            // in onCreate on the main thread.
            flashcardContent.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void onClickContent() {
                    handler.post(flipAnimation);
                }

                @JavascriptInterface
                public void mathjaxMessage(final String message) {
                    // The comparison ignores case. Any other message is ignored, and the overlay
                    // is hidden 250 ms after "end".
                    if (message.toLowerCase().equals("end")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressSection.setVisibility(View.GONE);
                            }
                        }, 250);
                    }
                }
            }, "Android");

            // Registration happens last, after the HTML and the bridge are ready, so loadHtml
            // finds both when the page becomes current.
            flashcardHtmlStrings.put(flashcard.resource_uri.getValue(), flashcardHtml);
            flashcardContents.put(flashcard.resource_uri.getValue(), flashcardContent);
        }

        /**
         * The animator goes from 0 to 180 over 600 ms, reversed when isFlipped. f = |fraction -
         * 0.5| + 0.5 runs from 1 down to 0.5 at the midpoint and back to 1. The card shrinks to
         * half size and the dark overlay peaks near alpha 127 halfway through.
         */
        private void showFlipAnimation(final View flashcardView, final View flashcardFront, final View flashcardBack, final boolean isFlipped) {

            final FrameLayout flashcardContainer = (FrameLayout) flashcardView.findViewById(R.id.flashcard_container);

            final ValueAnimator animator = ValueAnimator.ofFloat(0, 180.0f);
            animator.setDuration(600);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    float val = (Float) animation.getAnimatedValue();

                    if (isFlipped) {
                        val = 180 - val;
                    }

                    final float f = Math.abs(animation.getAnimatedFraction() - 0.5f) + 0.5f;
                    // The visibility checks make the face swap happen once, when the angle crosses
                    // 90 degrees.
                    if (isFlipped && val <= 90f && flashcardBack.getVisibility() == View.VISIBLE) {
                        flashcardFront.setVisibility(View.VISIBLE);
                        flashcardBack.setVisibility(View.INVISIBLE);
                    } else if (val >= 90f && flashcardFront.getVisibility() == View.VISIBLE) {
                        flashcardFront.setVisibility(View.INVISIBLE);
                        flashcardBack.setVisibility(View.VISIBLE);
                    }

                    final int color = Color.argb((int) (255 * (1 - f)), 0, 0, 0);
                    flashcardContainer.setForeground(new ColorDrawable(color));

                    if (val >= 90.0f) {
                        // Past 90 degrees the angle is shifted by -180, so 120 becomes -60 and the
                        // back face is shown unmirrored.
                        val -= 180f;
                    }

                    flashcardView.setRotationY(val);

                    flashcardView.setScaleX(f);
                    flashcardView.setScaleY(f);
                }
            });
            animator.start();
        }
    }
}
