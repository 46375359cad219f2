/*
 * Keeps one app-wide, in-memory summary of the user's learning progress, rebuilt from the stored
 * attempts, question sets, lessons, sections and learned-theory records each time update runs.
 * update first counts question sets per lesson and section. It then walks every stored attempt
 * once to fill per-section, per-concept, per-lesson and per-category counters, scores and mean
 * durations, derives the totals and writes the user's score. Last, it rewrites the per-section and
 * per-concept statistics rows for the attempts it was given. Getters only read the resulting maps,
 * so they show the state of the last update or bundle restore; saveToBundle and restoreFromBundle
 * carry that state across activity recreation.
 */
package com.EvmeVan.user;

import android.os.Bundle;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.Attempt.AttemptSourceType;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserConceptStatistics;
import com.EvmeVan.db.user.UserSectionStatistics;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.ScoringUtil;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Shared through getInstance; the whole-progress getters return null until update or
 * restoreFromBundle has run once, while the per-item getters fall back to 0.
 */
public class UserProgress {

    /**
     * The single shared instance, created lazily by getInstance and replaced wholesale by clear.
     */
    private static UserProgress userProgress = null;

    /**
     * Total question sets over all lessons, recounted from the content tables on every update.
     */
    private Integer numSets;

    /**
     * Number of distinct question sets entered through a QuestionSet-sourced attempt, copied from
     * solvedQuestionSets.size() in updateTotalProgress.
     */
    private Integer numSolvedSets;
    private Integer totalScore;
    /**
     * Change in total score between the previous and the current update; it is also persisted
     * under "diff_score" so it survives while the previous score is unknown.
     */
    private Integer diffScore;
    /**
     * Mean of the positive durations over all attempts, computed by the private getMeanDuration.
     */
    private Integer totalMeanDuration;

    /**
     * Scores keyed by id string; each map is cleared and rebuilt in updateProgress, so ids with no
     * attempts have no entry and read as 0.
     */
    private HashMap<String, Integer> categoryIdToScore = new HashMap<>();
    private HashMap<String, Integer> sectionIdToScore = new HashMap<>();
    private HashMap<String, Integer> conceptIdToScore = new HashMap<>();
    private HashMap<String, Integer> lessonIdToScore = new HashMap<>();

    /**
     * Set counts from the content tables: the lesson counts come straight from QuestionSet rows,
     * and each section count is the sum over its lessons.
     */
    private HashMap<String, Integer> sectionIdToNumSets = new HashMap<>();
    private HashMap<String, Integer> lessonIdToNumSets = new HashMap<>();

    /**
     * Solved-set counts; a set adds 1 to its lesson and section only the first time it is seen.
     */
    private HashMap<String, Integer> sectionIdToNumSolvedSets = new HashMap<>();
    private HashMap<String, Integer> lessonIdToNumSolvedSets = new HashMap<>();

    /**
     * Section id to (question id to number of attempts with a positive duration on that question).
     */
    private HashMap<String, HashMap<String, Integer>> sectionIdToSolvedQuestions = new HashMap<>();
    /**
     * Same counts as sectionIdToSolvedQuestions, grouped by where the attempt came from instead of
     * by section.
     */
    private HashMap<Attempt.AttemptSourceType, HashMap<String, Integer>> sourceTypeToSolvedQuestions = new HashMap<>();
    /**
     * Correct and skipped counts judged only from each question's first attempt in the attempt
     * list.
     */
    private HashMap<String, Integer> sectionIdToNumCorrectQuestions = new HashMap<>();
    private HashMap<String, Integer> sectionIdToNumSkippedQuestions = new HashMap<>();
    /**
     * Per concept, the number of questions whose first attempt had a positive duration; correct
     * counts use the same first attempt.
     */
    private HashMap<String, Integer> conceptIdToNumSolvedQuestions = new HashMap<>();
    private HashMap<String, Integer> conceptIdToNumCorrectQuestions = new HashMap<>();
    /**
     * Ids of question sets that hold at least one question whose first attempt came from the
     * QuestionSet source.
     */
    private HashSet<String> solvedQuestionSets = new HashSet<>();
    /**
     * Ids of lessons that have a TheoryLearned row, refreshed by updateTheoryLearned.
     */
    private HashSet<String> learnedLessons = new HashSet<>();
    /**
     * Mean positive attempt duration per section and per concept, integer-divided.
     */
    private HashMap<String, Integer> sectionIdToMeanDuration = new HashMap<>();
    private HashMap<String, Integer> conceptIdToMeanDuration = new HashMap<>();

    private UserProgress() {
    }

    /**
     * Creates the instance on first use; the new instance holds no progress until update or
     * restoreFromBundle fills it.
     */
    public static UserProgress getInstance() {
        if (userProgress == null) {
            userProgress = new UserProgress();
        }
        return userProgress;
    }

    /**
     * Drops all progress by swapping in an empty instance; any reference taken earlier from
     * getInstance still points to the old object and its data.
     */
    public static void clear() {
        userProgress = new UserProgress();
    }

    /**
     * Null until the first update or restore, unlike the per-item getters below.
     */
    public Integer getNumSets() {
        return this.numSets;
    }

    public Integer getNumSolvedSets() {
        return this.numSolvedSets;
    }

    public Integer getScore() {
        return this.totalScore;
    }

    /**
     * Reads 0 when update has run only with toChangeDiff false, or not at all.
     */
    public Integer getDiffScore() {
        return this.diffScore == null ? 0 : this.diffScore;
    }

    /**
     * Per-item lookups return 0 for any id missing from the map, including content the user never
     * touched.
     */
    public Integer getNumSets(Section section) {
        Integer num = sectionIdToNumSets.get(section.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getNumSolvedSets(Section section) {
        Integer num = sectionIdToNumSolvedSets.get(section.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getScore(Category category) {
        Integer score = categoryIdToScore.get(category.getId().toString());
        return score == null ? 0 : score;
    }

    public Integer getScore(Section section) {
        Integer score = sectionIdToScore.get(section.getId().toString());
        return score == null ? 0 : score;
    }

    public Integer getScore(Concept concept) {
        Integer score = conceptIdToScore.get(concept.getId().toString());
        return score == null ? 0 : score;
    }

    public Integer getNumSets(Lesson lesson) {
        Integer num = lessonIdToNumSets.get(lesson.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getNumSolvedSets(Lesson lesson) {
        Integer num = lessonIdToNumSolvedSets.get(lesson.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getScore(Lesson lesson) {
        Integer score = lessonIdToScore.get(lesson.getId().toString());
        return score == null ? 0 : score;
    }

    /**
     * Scans every section's map, so a question counts as solved if any section has at least one
     * timed attempt on it, whatever the source.
     */
    public Boolean isSolved(String questionUri) {
        Object[] sectionIds = sectionIdToSolvedQuestions.keySet().toArray();
        for (Object sectionId : sectionIds) {
            HashMap<String, Integer> solvedQuestions = sectionIdToSolvedQuestions.get(sectionId);
            if (solvedQuestions.containsKey(questionUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both a map for that source type and the question id inside it; source types with no
     * attempts have no map and give false.
     */
    public Boolean isSolved(String questionUri, Attempt.AttemptSourceType sourceType) {
        return sourceTypeToSolvedQuestions.containsKey(sourceType)
                && sourceTypeToSolvedQuestions.get(sourceType).containsKey(questionUri);
    }

    public Boolean isSolved(Question question) {
        return isSolved(question.getId().toString());
    }

    /**
     * True when the set was entered through a QuestionSet-sourced first attempt on one of its
     * questions.
     */
    public Boolean isSolved(QuestionSet questionSet) {
        return solvedQuestionSets.contains(questionSet.getId().toString());
    }

    public Boolean isLearned(Lesson lesson) {
        return learnedLessons.contains(lesson.getId().toString());
    }

    public Integer getMeanDuration() {
        return totalMeanDuration;
    }

    /**
     * Returns the live map, not a copy, and returns null for a section with no attempts, so
     * callers must check for null and must not modify the map.
     */
    public HashMap<String, Integer> getSolvedQuestionIds(Section section) {
        return sectionIdToSolvedQuestions.get(section.getId().toString());
    }

    /**
     * Merges every section's map into a new one; if the same question id appears under two
     * sections, the count from whichever section HashMap iterates last wins.
     */
    public HashMap<String, Integer> getSolvedQuestionIds() {
        HashMap<String, Integer> result = new HashMap<>();
        Object[] sectionIds = sectionIdToSolvedQuestions.keySet().toArray();
        for (Object sectionId : sectionIds) {
            HashMap<String, Integer> solvedQuestions = sectionIdToSolvedQuestions.get(sectionId);
            result.putAll(solvedQuestions);
        }
        return result;
    }

    /**
     * Counts a question once, only when its first attempt had a positive duration; later timed
     * attempts do not add to it.
     */
    public Integer getNumSolved(Concept concept) {
        Integer num = conceptIdToNumSolvedQuestions.get(concept.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getNumCorrect(Concept concept) {
        Integer num = conceptIdToNumCorrectQuestions.get(concept.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getNumCorrect(Section section) {
        Integer num = sectionIdToNumCorrectQuestions.get(section.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getNumSkipped(Section section) {
        Integer num = sectionIdToNumSkippedQuestions.get(section.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getMeanDuration(Section section) {
        Integer pace = sectionIdToMeanDuration.get(section.getId().toString());
        return pace == null ? 0 : pace;
    }

    public Integer getMeanDuration(Concept concept) {
        Integer pace = conceptIdToMeanDuration.get(concept.getId().toString());
        return pace == null ? 0 : pace;
    }

    /**
     * Recomputes everything, updates the score difference, and rewrites statistics for all
     * attempts.
     */
    public void update() {
        update(true, null);
    }

    /**
     * Passing false leaves diffScore and the stored "diff_score" untouched while still refreshing
     * the total score.
     */
    public void update(boolean toChangeDiff) {
        update(toChangeDiff, null);
    }

    /**
     * The given attempts only choose which sections and concepts get their statistics rows
     * rewritten; the in-memory figures still come from every stored attempt.
     */
    public void update(ArrayList<Attempt> attempts) {
        update(true, attempts);
    }

    /**
     * The order matters: updateTotalProgress reads categoryIdToScore and solvedQuestionSets built
     * by updateProgress, and sendProgressStatistics reads the scores, counts and durations both
     * produce.
     */
    public void update(boolean toChangeDiff, ArrayList<Attempt> newAttempts) {
        updateStaticContentStatistics();

        ArrayList<Attempt> attempts = Attempt.table.getAll();
        updateProgress(attempts);
        updateTotalProgress(attempts, toChangeDiff);
        updateTheoryLearned();

        // Rewrites statistics only for the sections and concepts touched by the new attempts;
        // without them, every attempted section and concept is rewritten.
        if (newAttempts != null) {
            sendProgressStatistics(newAttempts);
        } else {
            sendProgressStatistics(attempts);
        }
    }

    /**
     * Two passes: first count sets per lesson from the QuestionSet rows, then sum the lesson
     * counts per section and into numSets.
     */
    private void updateStaticContentStatistics() {
        numSets = 0;
        lessonIdToNumSets.clear();
        sectionIdToNumSets.clear();
        ArrayList<QuestionSet> questionSets = QuestionSet.table.getAll();
        for (QuestionSet questionSet : questionSets) {
            String lessonId = questionSet.lesson.getId().toString();
            Integer lessonNumSets = lessonIdToNumSets.get(lessonId);
            if (lessonNumSets == null) lessonNumSets = 0;
            lessonNumSets++;
            lessonIdToNumSets.put(lessonId, lessonNumSets);
        }

        ArrayList<Lesson> lessons = Lesson.table.getAll();
        for (Lesson lesson : lessons) {
            // Lessons with no question sets add 0, yet their section still gets an entry, so such
            // a section reads 0 either way.
            int lessonNumSets = getNumSets(lesson);
            numSets += lessonNumSets;

            String sectionId = lesson.section.getId().toString();
            Integer sectionNumSets = sectionIdToNumSets.get(sectionId);
            if (sectionNumSets == null) sectionNumSets = 0;
            sectionNumSets += lessonNumSets;
            sectionIdToNumSets.put(sectionId, sectionNumSets);
        }
    }

    /**
     * Clears every derived map first, so each run reflects only the attempts passed in, with no
     * leftovers from earlier runs.
     */
    private void updateProgress(ArrayList<Attempt> attempts) {
        sectionIdToSolvedQuestions.clear();
        sourceTypeToSolvedQuestions.clear();
        sectionIdToNumCorrectQuestions.clear();
        sectionIdToNumSkippedQuestions.clear();
        conceptIdToNumCorrectQuestions.clear();
        conceptIdToNumSolvedQuestions.clear();
        solvedQuestionSets.clear();
        lessonIdToNumSolvedSets.clear();
        sectionIdToNumSolvedSets.clear();
        categoryIdToScore.clear();
        sectionIdToScore.clear();
        conceptIdToScore.clear();
        lessonIdToScore.clear();
        sectionIdToMeanDuration.clear();
        conceptIdToMeanDuration.clear();

        HashMap<String, ArrayList<Attempt>> conceptIdToAttempts = new HashMap<>();
        HashMap<String, ArrayList<Attempt>> lessonIdToAttempts = new HashMap<>();
        HashMap<String, ArrayList<Attempt>> sectionIdToAttempts = new HashMap<>();
        HashMap<String, ArrayList<Attempt>> categoryIdToAttempts = new HashMap<>();
        // Question ids already met in this pass. For attempts A1 (q1, wrong) then A2 (q1, right),
        // only A1 feeds the correct, skipped, concept and solved-set counters, so q1 adds 0
        // correct answers.
        HashSet<String> checkedQuestions = new HashSet<>();

        for (Attempt attempt : attempts) {
            String questionId = (String) attempt.question.getId();
            String questionSetId = (String) attempt.question_set.getId();
            String lessonId = (String) attempt.lesson.getId();
            String conceptId = (String) attempt.concept.getId();
            String sectionId = (String) attempt.section.getId();
            // The stored source type is used as an ordinal into AttemptSourceType.values(); a
            // value outside that range throws ArrayIndexOutOfBoundsException.
            AttemptSourceType attemptSourceType = AttemptSourceType.values()[attempt.source_type.getValue()];

            boolean isCheckedQuestion = checkedQuestions.contains(questionId);
            checkedQuestions.add(questionId);
            if (!isCheckedQuestion) {
                // Seeds 0 so that a section whose first attempts are all wrong still has an entry
                // and reads 0 correct.
                if (sectionIdToNumCorrectQuestions.get(sectionId) == null) {
                    sectionIdToNumCorrectQuestions.put(sectionId, 0);
                }
                // A null is_correct counts as not correct.
                if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue()) {
                    int prevNumber = sectionIdToNumCorrectQuestions.get(sectionId);
                    sectionIdToNumCorrectQuestions.put(sectionId, prevNumber + 1);
                }

                if (sectionIdToNumSkippedQuestions.get(sectionId) == null) {
                    sectionIdToNumSkippedQuestions.put(sectionId, 0);
                }
                // A null is_answered, like false, counts the question as skipped.
                if (attempt.is_answered.getValue() == null || !attempt.is_answered.getValue()) {
                    int prevNumber = sectionIdToNumSkippedQuestions.get(sectionId);
                    sectionIdToNumSkippedQuestions.put(sectionId, prevNumber + 1);
                }

                if (conceptId != null) {
                    if (conceptIdToNumCorrectQuestions.get(conceptId) == null) {
                        conceptIdToNumCorrectQuestions.put(conceptId, 0);
                    }
                    if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue()) {
                        int prevNumber = conceptIdToNumCorrectQuestions.get(conceptId);
                        conceptIdToNumCorrectQuestions.put(conceptId, prevNumber + 1);
                    }

                    // Attempts with zero or negative duration are left out of the concept's solved
                    // count.
                    if (attempt.duration.getValue() > 0) {
                        if (conceptIdToNumSolvedQuestions.get(conceptId) == null) {
                            conceptIdToNumSolvedQuestions.put(conceptId, 0);
                        }
                        int prevNumber = conceptIdToNumSolvedQuestions.get(conceptId);
                        conceptIdToNumSolvedQuestions.put(conceptId, prevNumber + 1);
                    }
                }
                // Marks the set solved at most once; attempts from other sources or with no set id
                // do not mark it.
                if (attemptSourceType == AttemptSourceType.QuestionSet
                        && questionSetId != null
                        && !solvedQuestionSets.contains(questionSetId)) {
                    solvedQuestionSets.add(questionSetId);

                    Integer numLessonSolvedSets = lessonIdToNumSolvedSets.get(lessonId);
                    if (numLessonSolvedSets == null) numLessonSolvedSets = 0;
                    lessonIdToNumSolvedSets.put(lessonId, numLessonSolvedSets + 1);

                    Integer numSectionSolvedSets = sectionIdToNumSolvedSets.get(sectionId);
                    if (numSectionSolvedSets == null) numSectionSolvedSets = 0;
                    sectionIdToNumSolvedSets.put(sectionId, numSectionSolvedSets + 1);
                }
            }

            // Maps are created even when the attempt is untimed, so getSolvedQuestionIds can
            // return an empty map rather than null for any attempted section.
            if (sectionIdToSolvedQuestions.get(sectionId) == null) {
                sectionIdToSolvedQuestions.put(sectionId, new HashMap<String, Integer>());
            }
            if (sourceTypeToSolvedQuestions.get(attemptSourceType) == null) {
                sourceTypeToSolvedQuestions.put(attemptSourceType, new HashMap<String, Integer>());
            }

            // Counts every timed attempt, repeats included: three timed attempts on q1 store q1 →
            // 3.
            if (attempt.duration.getValue() > 0) {
                int num = 1;
                if (sectionIdToSolvedQuestions.get(sectionId).containsKey(questionId)) {
                    num += sectionIdToSolvedQuestions.get(sectionId).get(questionId);
                }
                sectionIdToSolvedQuestions.get(sectionId).put(questionId, num);

                num = 1;
                if (sourceTypeToSolvedQuestions.get(attemptSourceType).containsKey(questionId)) {
                    num += sourceTypeToSolvedQuestions.get(attemptSourceType).get(questionId);
                }
                sourceTypeToSolvedQuestions.get(attemptSourceType).put(questionId, num);
            }

            // Attempt lists for scoring and durations; unlike the counters above, these take every
            // attempt, repeats included.
            if (conceptId != null) {
                if (conceptIdToAttempts.get(conceptId) == null) {
                    conceptIdToAttempts.put(conceptId, new ArrayList<Attempt>());
                }
                conceptIdToAttempts.get(conceptId).add(attempt);
            }
            if (lessonId != null) {
                if (lessonIdToAttempts.get(lessonId) == null) {
                    lessonIdToAttempts.put(lessonId, new ArrayList<Attempt>());
                }
                lessonIdToAttempts.get(lessonId).add(attempt);
            }

            // Section attempts are always collected; only concept and lesson attempts are skipped
            // when their id is null.
            if (sectionIdToAttempts.get(sectionId) == null) {
                sectionIdToAttempts.put(sectionId, new ArrayList<Attempt>());
            }
            sectionIdToAttempts.get(sectionId).add(attempt);
        }

        // Category attempts are built through the Section table, so attempts in a section missing
        // from that table do not reach any category.
        ArrayList<Section> sections = Section.table.getAll();
        for (Section section : sections) {
            String categoryId = (String) section.category.getId();
            // Each category of a listed section gets a list, even an empty one, so
            // updateTotalProgress can substitute the default score for it.
            if (categoryIdToAttempts.get(categoryId) == null) {
                categoryIdToAttempts.put(categoryId, new ArrayList<Attempt>());
            }
            ArrayList<Attempt> sectionAttempts = sectionIdToAttempts.get(section.getId().getValue());
            if (sectionAttempts != null) {
                categoryIdToAttempts.get(categoryId).addAll(sectionAttempts);
            }
        }

        // Scoring is delegated to ScoringUtil over each group's full attempt list; only concepts
        // and sections also get a mean duration.
        for (String conceptId : conceptIdToAttempts.keySet()) {
            ArrayList<Attempt> conceptAttempts = conceptIdToAttempts.get(conceptId);
            Integer score = ScoringUtil.calculateScore(conceptAttempts);
            conceptIdToScore.put(conceptId, score);

            int meanDuration = getMeanDuration(conceptAttempts);
            conceptIdToMeanDuration.put(conceptId, meanDuration);
        }
        for (String lessonId : lessonIdToAttempts.keySet()) {
            ArrayList<Attempt> lessonAttempts = lessonIdToAttempts.get(lessonId);
            Integer score = ScoringUtil.calculateScore(lessonAttempts);
            lessonIdToScore.put(lessonId, score);
        }
        for (String sectionId : sectionIdToAttempts.keySet()) {
            ArrayList<Attempt> sectionAttempts = sectionIdToAttempts.get(sectionId);
            Integer score = ScoringUtil.calculateScore(sectionAttempts);
            sectionIdToScore.put(sectionId, score);

            int meanDuration = getMeanDuration(sectionAttempts);
            sectionIdToMeanDuration.put(sectionId, meanDuration);
        }
        for (String categoryId : categoryIdToAttempts.keySet()) {
            ArrayList<Attempt> categoryAttempts = categoryIdToAttempts.get(categoryId);
            Integer score = ScoringUtil.calculateScore(categoryAttempts);
            categoryIdToScore.put(categoryId, score);
        }
    }

    /**
     * Averages only positive durations with integer division: durations 0, 30, 45 give (30 + 45) /
     * 2 = 37; with no positive duration the result is 0, not a division by zero.
     */
    private Integer getMeanDuration(ArrayList<Attempt> attempts) {
        int totalDuration = 0;
        int numAttempts = 0;
        for (Attempt attempt : attempts) {
            if (attempt.duration.getValue() > 0) {
                totalDuration += attempt.duration.getValue();
                numAttempts++;
            }
        }

        return (numAttempts > 0) ? totalDuration / numAttempts : 0;
    }

    /**
     * Must run after updateProgress, since it reads solvedQuestionSets and categoryIdToScore from
     * that pass.
     */
    private void updateTotalProgress(ArrayList<Attempt> attempts, boolean toChangeDiff) {
        // Kept before totalScore is reset so the difference can be taken afterwards.
        Integer prevScore = totalScore;

        totalScore = 0;
        numSolvedSets = solvedQuestionSets.size();

        int defaultScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_default);
        // A resource flag picks between summing category scores and scoring all attempts together.
        if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_is_total_score_sum)) {
            for (String categoryId : categoryIdToScore.keySet()) {
                Integer currentScore = categoryIdToScore.get(categoryId);
                // Each zero category score is replaced by the default: with default D and category
                // scores 0 and 120, the total is D + 120.
                totalScore += (currentScore == 0 ? defaultScore : currentScore);
            }
        } else {
            totalScore = ScoringUtil.calculateScore(attempts);
            // Zero, whether from having no attempts or from the scoring itself, is replaced by the
            // default score.
            totalScore = (totalScore == 0 ? defaultScore : totalScore);
        }

        // The user record is written and flushed only when there is at least one attempt, so a
        // user with no attempts keeps the stored score.
        if (attempts.size() > 0) {
            User user = User.singleton.get();

            user.score.set(totalScore);
            user.client_creation_date.set(LtgUtilities.getUtcDate());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            User.singleton.save();
            User.singleton.getTable().flush();
        }

        if (toChangeDiff) {
            // With no previous score in this process, the last persisted difference is shown
            // again; otherwise, for example, 100 then 130 gives 30, which is stored.
            if (prevScore == null || prevScore == 0) {
                diffScore = LocalStorage.getInstance().getInteger("diff_score", 0);
            } else {
                diffScore = totalScore - prevScore;
                LocalStorage.getInstance().set("diff_score", diffScore);
            }
        }

        // Overall mean over all attempts, following the same positive-duration rule as the
        // per-section means.
        totalMeanDuration = getMeanDuration(attempts);
    }

    /**
     * Public so that the learned-lesson set can be refreshed on its own, without recomputing
     * scores.
     */
    public void updateTheoryLearned() {
        learnedLessons.clear();
        ArrayList<TheoryLearned> theoryLearneds = TheoryLearned.table.getAll();
        for (TheoryLearned theoryLearned : theoryLearneds) {
            learnedLessons.add(theoryLearned.lesson.getId().toString());
        }
    }

    /**
     * Per section and per concept touched by the given attempts, replaces the stored statistics
     * row with values read from the maps just computed, then flushes both tables once.
     */
    protected void sendProgressStatistics(ArrayList<Attempt> attempts) {
        HashSet<String> sectionIds = new HashSet<>();
        HashSet<String> conceptIds = new HashSet<>();

        for (Attempt attempt : attempts) {
            // The set keys come from toString of the section and concept references, and they are
            // used unchanged as ids for the rows below.
            String sectionId = attempt.section.toString();
            sectionIds.add(sectionId);

            if (attempt.concept.getId() != null) {
                String conceptId = attempt.concept.toString();
                conceptIds.add(conceptId);
            }
        }

        for (String sectionId : sectionIds) {
            // A throwaway Section carrying only the id, built so the id-based getters can be
            // reused.
            Section section = new Section();
            section.getId().set(sectionId);

            int score = getScore(section);
            HashMap<String, Integer> solvedQuestions = getSolvedQuestionIds(section);
            // Counts distinct questions with at least one timed attempt in this section, not the
            // number of attempts.
            int answeredQuestions = solvedQuestions.size();
            int averageDuration = getMeanDuration(section);
            int correctQuestions = getNumCorrect(section);

            UserSectionStatistics sectionStatistics = new UserSectionStatistics();
            sectionStatistics.section.setId(sectionId);
            sectionStatistics.score.set(score);
            sectionStatistics.answered_questions.set(answeredQuestions);
            sectionStatistics.average_duration.set(averageDuration);
            sectionStatistics.correct_questions.set(correctQuestions);
            sectionStatistics.client_creation_date.set(LtgUtilities.getUtcDate());
            sectionStatistics.device_uuid.set(LtgApp.ANDROID_UID);
            // Removing before adding keeps one statistics row per section.
            UserSectionStatistics.table.removeBy(section);
            UserSectionStatistics.table.add(sectionStatistics);
        }

        for (String conceptId : conceptIds) {
            Concept concept = new Concept();
            concept.getId().set(conceptId);

            int score = getScore(concept);
            int answeredQuestions = getNumSolved(concept);
            int averageDuration = getMeanDuration(concept);
            int correctQuestions = getNumCorrect(concept);

            UserConceptStatistics conceptStatistics = new UserConceptStatistics();
            conceptStatistics.concept.setId(conceptId);
            conceptStatistics.score.set(score);
            conceptStatistics.answered_questions.set(answeredQuestions);
            conceptStatistics.average_duration.set(averageDuration);
            conceptStatistics.correct_questions.set(correctQuestions);
            conceptStatistics.client_creation_date.set(LtgUtilities.getUtcDate());
            conceptStatistics.device_uuid.set(LtgApp.ANDROID_UID);

            // Same replace pattern as for sections, keyed by the throwaway Concept.
            UserConceptStatistics.table.removeBy(concept);
            UserConceptStatistics.table.add(conceptStatistics);
        }

        // Both tables are flushed only after every row has been replaced.
        UserSectionStatistics.table.flush();
        UserConceptStatistics.table.flush();
    }


    /**
     * Stores every map as a Serializable under its field name, so restoreFromBundle must use the
     * same keys.
     */
    public void saveToBundle(Bundle bundle) {
        bundle.putSerializable("categoryIdToScore", categoryIdToScore);
        bundle.putSerializable("sectionIdToScore", sectionIdToScore);
        bundle.putSerializable("conceptIdToScore", conceptIdToScore);
        bundle.putSerializable("lessonIdToScore", lessonIdToScore);
        bundle.putSerializable("sectionIdToNumSets", sectionIdToNumSets);
        bundle.putSerializable("lessonIdToNumSets", lessonIdToNumSets);
        bundle.putSerializable("sectionIdToNumSolvedSets", sectionIdToNumSolvedSets);
        bundle.putSerializable("lessonIdToNumSolvedSets", lessonIdToNumSolvedSets);
        bundle.putSerializable("sectionIdToSolvedQuestions", sectionIdToSolvedQuestions);
        bundle.putSerializable("sourceTypeToSolvedQuestions", sourceTypeToSolvedQuestions);
        bundle.putSerializable("sectionIdToNumCorrectQuestions", sectionIdToNumCorrectQuestions);
        bundle.putSerializable("sectionIdToNumSkippedQuestions", sectionIdToNumSkippedQuestions);
        bundle.putSerializable("conceptIdToNumSolvedQuestions", conceptIdToNumSolvedQuestions);
        bundle.putSerializable("conceptIdToNumCorrectQuestions", conceptIdToNumCorrectQuestions);
        bundle.putSerializable("solvedQuestionSets", solvedQuestionSets);
        bundle.putSerializable("learnedLessons", learnedLessons);
        bundle.putSerializable("sectionIdToMeanDuration", sectionIdToMeanDuration);
        bundle.putSerializable("conceptIdToMeanDuration", conceptIdToMeanDuration);

        // Unset totals are left out; on restore, Bundle.getInt then returns 0 for them.
        if (numSolvedSets != null) {
            bundle.putInt("numSolvedSets", numSolvedSets);
        }
        if (numSets != null) {
            bundle.putInt("numSets", numSets);
        }
        if (diffScore != null) {
            bundle.putInt("diffScore", diffScore);
        }
        if (totalScore != null) {
            bundle.putInt("totalScore", totalScore);
        }
        if (totalMeanDuration != null) {
            bundle.putInt("totalMeanDuration", totalMeanDuration);
        }

        Crashlytics.getInstance().core.log("User Progress saveToBundle");
    }

    /**
     * Restores only when the instance has not been computed, for example after the process was
     * recreated; a live instance keeps its fresher data.
     */
    @SuppressWarnings("unchecked")
    public void restoreFromBundle(Bundle savedInstance) {
        if (numSets == null || numSolvedSets == null || totalScore == null) {
            // Each map is replaced by the deserialized object; a key missing from the bundle
            // yields null here, and the getters would then fail on it.
            categoryIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("categoryIdToScore");
            sectionIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToScore");
            conceptIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToScore");
            lessonIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("lessonIdToScore");
            sectionIdToNumSets = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumSets");
            lessonIdToNumSets = (HashMap<String, Integer>) savedInstance.getSerializable("lessonIdToNumSets");
            sectionIdToNumSolvedSets = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumSolvedSets");
            lessonIdToNumSolvedSets = (HashMap<String, Integer>) savedInstance.getSerializable("lessonIdToNumSolvedSets");
            sectionIdToSolvedQuestions = (HashMap<String, HashMap<String, Integer>>) savedInstance.getSerializable("sectionIdToSolvedQuestions");
            sourceTypeToSolvedQuestions = (HashMap<AttemptSourceType, HashMap<String, Integer>>) savedInstance.getSerializable("sourceTypeToSolvedQuestions");
            sectionIdToNumCorrectQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumCorrectQuestions");
            sectionIdToNumSkippedQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumSkippedQuestions");
            conceptIdToNumSolvedQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToNumSolvedQuestions");
            conceptIdToNumCorrectQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToNumCorrectQuestions");
            solvedQuestionSets = (HashSet<String>) savedInstance.getSerializable("solvedQuestionSets");
            learnedLessons = (HashSet<String>) savedInstance.getSerializable("learnedLessons");
            sectionIdToMeanDuration = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToMeanDuration");
            conceptIdToMeanDuration = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToMeanDuration");

            // Bundle.getInt gives 0 for a missing key, so totals that were null at save time come
            // back as 0.
            numSolvedSets = savedInstance.getInt("numSolvedSets");
            numSets = savedInstance.getInt("numSets");
            diffScore = savedInstance.getInt("diffScore");
            totalScore = savedInstance.getInt("totalScore");
            totalMeanDuration = savedInstance.getInt("totalMeanDuration");

            Crashlytics.getInstance().core.log("User Progress restoreFromBundle");
        }
    }
}
