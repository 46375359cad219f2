package com.EvmeVan.util;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.Attempt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Estimates a score from the latest attempt per question. Questions are grouped into six
 * difficulty bins, and the candidate score whose expected success rates best match the observed
 * ones is chosen.
 */
public class ScoringUtil {
    
    /**
     * This class holds the score information for a single question.
     */
    private static class ScoreQuestion {

        int a = 0; // is answer correct? 1 yes; -1 no
        int s = 0; // estimated difficulty score
        int t = 0; // time spent in s
        int n = 0; // number of attempts
        /**
         * With 0.25, getWCDMod returns 4/3 * 0.75 = 1.0, so wrong answers are not reweighted.
         */
        double wcd = 0.25; // wrong choice difficulty

        // Consider additional features:
        int isPrimary = 1;
        /**
         * With these defaults, getTimeMod compares the time against 90 and 130 seconds.
         */
        int tAvg = 110;
        int tStd = 20;
        
        ScoreQuestion(int a, int s, int t, int n) {
            this.a = a;
            this.s = s;
            this.n = n;
            // A time of 0 is stored as 1.
            this.t = t == 0 ? 1 : t;
        }
    }
    
    /**
     * Maps each multiple of 10 from 200 to 760 to a percentile. getPercentage looks up multiples
     * of 10 in that range, so removing a key makes its unboxing throw.
     */
    private static HashMap<Integer,Double> scoreDict = new HashMap<Integer,Double>();
    static {    
        scoreDict.put(760, 0.99);
        scoreDict.put(750, 0.98);
        scoreDict.put(740, 0.97);
        scoreDict.put(730, 0.96);
        scoreDict.put(720, 0.94);
        scoreDict.put(710, 0.92);
        scoreDict.put(700, 0.89);
        scoreDict.put(690, 0.87);
        scoreDict.put(680, 0.85);
        scoreDict.put(670, 0.83);
        scoreDict.put(660, 0.80);
        scoreDict.put(650, 0.77);
        scoreDict.put(640, 0.73);
        scoreDict.put(630, 0.71);
        scoreDict.put(620, 0.68);
        scoreDict.put(610, 0.65);
        scoreDict.put(600, 0.62);
        scoreDict.put(590, 0.58);
        scoreDict.put(580, 0.55);
        scoreDict.put(570, 0.52);
        scoreDict.put(560, 0.49);
        scoreDict.put(550, 0.46);
        scoreDict.put(540, 0.43);
        scoreDict.put(530, 0.39);
        scoreDict.put(520, 0.37);
        scoreDict.put(510, 0.35);
        scoreDict.put(500, 0.32);
        scoreDict.put(490, 0.30);
        scoreDict.put(480, 0.27);
        scoreDict.put(470, 0.25);
        scoreDict.put(460, 0.22);
        scoreDict.put(450, 0.20);
        scoreDict.put(440, 0.18);
        scoreDict.put(430, 0.17);
        scoreDict.put(420, 0.15);
        scoreDict.put(410, 0.14);
        scoreDict.put(400, 0.12);
        scoreDict.put(390, 0.11);
        scoreDict.put(380, 0.10);
        scoreDict.put(370, 0.09);
        scoreDict.put(360, 0.08);
        scoreDict.put(350, 0.06);
        scoreDict.put(340, 0.06);
        scoreDict.put(330, 0.05);
        scoreDict.put(320, 0.04);
        scoreDict.put(310, 0.04);
        scoreDict.put(300, 0.03);
        scoreDict.put(290, 0.03);
        scoreDict.put(280, 0.03);
        scoreDict.put(270, 0.02);
        scoreDict.put(260, 0.02);
        scoreDict.put(250, 0.02);
        scoreDict.put(240, 0.01);
        scoreDict.put(230, 0.01);
        scoreDict.put(220, 0.01);
        scoreDict.put(210, 0.00);
        scoreDict.put(200, 0.00);
    }
    
    /**
     * Calculates the score based on the attempts
     * @param attempts - The attempts to be used
     * @return - The score
     */
    public static int calculateScore(ArrayList<Attempt> attempts) {

        if(attempts.isEmpty())
            return 0;

        // Build attempt map and score map
        HashMap<String, Attempt> attemptDict = new HashMap<>();
        // This local map shadows the static percentile table of the same name within this method.
        HashMap<String, ScoreQuestion> scoreDict = new HashMap<>();
        for (Attempt attempt : attempts) {

            // Exclude Question of the day attempts
            if(attempt.source_type.getValue() != Attempt.AttemptSourceType.QuestionOfTheDay.ordinal() &&
               attempt.is_correct.getValue() != null) {

                String attemptQuestionId = (String) attempt.question.getId();
                Attempt finalAttemptOfQuestion = attemptDict.get(attemptQuestionId);
                ScoreQuestion scoreQuestion = scoreDict.get(attemptQuestionId);

                boolean isLatestAttempt = true;

                if (finalAttemptOfQuestion != null) {
                    Date newAttemptCreationTime = LtgUtilities.convertToDate(attempt.client_creation_date.getValue());
                    Date finalAttemptCreationTime = LtgUtilities.convertToDate(finalAttemptOfQuestion.client_creation_date.getValue());
                    // Equal creation times count as older, so the first attempt seen is kept.
                    isLatestAttempt = newAttemptCreationTime.after(finalAttemptCreationTime);
                }

                if (isLatestAttempt) {
                    attemptDict.put(attemptQuestionId, attempt);

                    // Write scoreDict
                    int d = attempt.is_correct.getValue() ? 1 : -1;
                    if (scoreQuestion == null) {
                        ScoreQuestion sq = new ScoreQuestion(d, attempt.estimated_difficulty.getValue(), attempt.duration.getValue(), 1);
                        scoreDict.put(attemptQuestionId, sq);
                    } else {
                        // n starts at 1 and grows by one each time a newer attempt replaces a
                        // wrong one.
                        int n = scoreQuestion.n;
                        if(scoreQuestion.a == -1) { // Record the number of incorrect attempts
                            n += 1;
                        }
                        ScoreQuestion sq = new ScoreQuestion(d, attempt.estimated_difficulty.getValue(), attempt.duration.getValue(), n);

                        scoreDict.put(attemptQuestionId, sq);
                    }
                } else {
                    // scoreQuestion is never null here because both maps gain a key together. An
                    // older attempt still increments n when the kept latest attempt is wrong.
                    if(scoreQuestion.a == -1)
                        scoreQuestion.n += 1;
                }
            }
        }

        // Reached when every attempt was a question of the day or had no correctness value.
        if(attemptDict.size() == 0)
            return 0;

        // Both maps gain keys together, so their sizes match.
        ScoreQuestion[] scoreQuestions = new ScoreQuestion[attemptDict.size()];
        scoreDict.values().toArray(scoreQuestions);
        int score = getScore(scoreQuestions);

        // Normalize the score within the range set in ltg_properties
        int minScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_min);
        int maxScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);
        int offsetScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_offset);
        // Maps the 200..800 result linearly onto the configured range. With min 0 and max 100, a
        // score of 500 gives 50.
        score = (int) (minScore + ((score - 200) / 600.0 * (maxScore - minScore)));

        // Normalize the score to the given offset
        int rest = score % offsetScore;

        // Rounds to the nearest multiple of offsetScore, with halves going up. With offset 10, 534
        // becomes 530 and 535 becomes 540. Only positive remainders are rounded.
        if(rest > 0) {
            if(rest < (offsetScore / 2))
                score -= rest;
            else
                score += offsetScore - rest;
        }

        return score;
    }

    /**
     * Calculates score based on the scoreQuestion array
     * @param scoreQuestions - An array of scoreQuestion object
     * @return - The calculated score value
     */
    private static int getScore(ScoreQuestion[] scoreQuestions) {
        
        int numBins = 6;
        int binStep = 100;

        // bins
        ArrayList<ArrayList<ScoreQuestion>> scoreBins = new ArrayList<>();
        Double[] xBins = new Double[] { null, null, null, null, null, null };
        Integer[] qBinNums = new Integer[] { null, null, null, null, null, null };
        
        Double lowestSigma = Double.MAX_VALUE;
        ArrayList<Integer> lowestSigmaScores = new ArrayList<Integer>();
        
        for (int j = 0; j < numBins; j++) {
            ArrayList<ScoreQuestion> scoreContainer = new ArrayList<ScoreQuestion>();
            scoreBins.add(scoreContainer);
        }
        
        // Step1: put question in scoreBins
        for (int i = 0; i < scoreQuestions.length; i++) {
            int s_i = scoreQuestions[i].s - 200;
            // A difficulty up to 300 goes to bin 0, 301..400 to bin 1, up to 701..800 in bin 5.
            // A difficulty above 800 indexes past the six bins.
            int binIndex = (int) Math.max(0, Math.ceil(s_i / (double) binStep) - 1);
            scoreBins.get(binIndex).add(scoreQuestions[i]);
        }
        
        // Step2: populate the xBins
        for (int i = 0; i < numBins; i++) {
            
            if (scoreBins.get(i).size() == 0) {
                xBins[i] = null;
                qBinNums[i] = null;
            }
            else {
                
                double correctWeight = 0;
                double incorrectWeight = 0;
                
                for (int j = 0; j < scoreBins.get(i).size(); j++) {

                    ArrayList<ScoreQuestion> scoreBinsArray = scoreBins.get(i);
                    ScoreQuestion scoreQuestion = scoreBinsArray.get(j);

                    int qA = scoreQuestion.a;
                    int qT = scoreQuestion.t;
                    int qN = scoreQuestion.n;
                    double qWCD = scoreQuestion.wcd;
                    int tAvg = scoreQuestion.tAvg; // average time spent on questions by others
                    int tStd = scoreQuestion.tStd; // standard deviation of time spent on questions by others

                    int qIsPrimary = scoreQuestion.isPrimary;

                    double tMod = getTimeMod(qA, qT, tAvg, tStd);
                    double nMod = getAttemptMod(qN, qA);
                    double primaryMod = getPrimaryConceptMod(qIsPrimary);
                    double wcdMod = getWCDMod(qWCD);

                    // Correct answers count more when fast and on few attempts; wrong ones weigh
                    // more after many attempts or long times.
                    if (qA == 1) {
                        correctWeight += tMod * nMod * primaryMod;
                    }
                    else {
                        incorrectWeight += tMod * nMod * primaryMod * wcdMod;
                    }

                    // Ends up as the bin's question count, which weights that bin's error below.
                    qBinNums[i] = scoreBinsArray.size();
                }
                
                // Weighted share of correct answers in the bin, between 0 and 1.
                xBins[i] = Math.min(1, correctWeight / (correctWeight + incorrectWeight) );
            }
        }
        
        ArrayList<Integer> possibleScore = new ArrayList<>();
        // 121 candidate scores, from 200 to 800 in steps of 5.
        for (int scoreAdded = 200; scoreAdded <= 800; scoreAdded += 5) {
            possibleScore.add(scoreAdded);
        }
        
        // finds the lowest value across different possible score
        for (int i = 0; i < possibleScore.size(); i++)  {
            
            double theta = getPercentage(possibleScore.get(i));
            
            double sigma = 0;
            
            for (int j = 0; j < numBins; j++) {
                if(xBins[j] == null) continue;
                // Expected success on a bin at its centre score of 250, 350, ... 750, against the
                // candidate percentile theta.
                double probability = getProbability(getPercentage((int)(200 + (0.5 + j) * binStep)), theta, -5.0);
                double probabilityMinusXBins = probability - xBins[j];
                double diff = qBinNums[j] * Math.abs(probabilityMinusXBins);
                sigma += diff;
            }
            
            // Keeps every candidate that ties for the lowest error; a sum of exactly 0 is never
            // counted.
            if (((Double) sigma).equals(lowestSigma) && sigma > 0.0) {
                lowestSigmaScores.add(possibleScore.get(i));
            }
            else if (sigma < lowestSigma && sigma > 0.0) {
                lowestSigma = sigma;
                lowestSigmaScores = new ArrayList<Integer>();
                lowestSigmaScores.add(possibleScore.get(i));
            }
        }

        double st = 0.0;
        for (int i = 0; i < lowestSigmaScores.size(); i++) {
            st += lowestSigmaScores.get(i);
        }
        // Returns the rounded mean of the tied candidates, or 200 when no candidate had a positive
        // sum.
        return ((Double) st).equals(0.0) ? 200 : (int) Math.round((st / lowestSigmaScores.size()));
    }
    
    /**
     * This method returns the percentile based on the score
     * @param score - the score to convert
     * @return a percentage within 0 to 1
     */
    private static double getPercentage(int score) {

        if (score <= 200) {
            return 0.00;
        }
        
        else if (score >= 760) {

            // Integer division: 760..799 give 0.99 and 800 gives 1.00.
            double dif = (score - 760) / 40 * 0.01;
            return 0.99 + dif;
        }

        else {
            int upperBound = (int) (10.0 * Math.ceil(score / 10.0));
            double upperScore = scoreDict.get(upperBound);
            int lowerBound = (int) (10.0 * Math.floor(score / 10.0));
            double lowerScore = scoreDict.get(lowerBound);
            int scale = score - lowerBound;
            double range = upperScore - lowerScore;
            return lowerScore + (scale / 10.0) * range;
        }
    }


    /**
     * Gets the time modifier
     * @param a - is answer correct? 1 yes; -1 no
     * @param t - time spent in s
     * @param tAvg - average time spent on questions by others
     * @param tStd - standard deviation of time spent on questions by others
     * @return - a modification ratio according to the time parameters
     */
    private static double getTimeMod(int a, int t, int tAvg, int tStd) {
        // With tAvg 110 and tStd 20, a correct answer under 90 s doubles and one over 130 s
        // halves. A wrong answer under 90 s halves and one over 130 s doubles.
        double ratio = 1.0;
        if (a == 1) {
            if (t < (tAvg - tStd)) {
                ratio = 2;
            }
            else if (t > (tAvg + tStd)) {
                ratio = 0.5;
            }
        }
        else {
            if (t < (tAvg - tStd)) {
                ratio = 0.5;
            }
            else if (t <= (tAvg + tStd)) {
                ratio = 1;
            }
            else {
                ratio = 2;
            }
        }
        return ratio;
    }

    /**
     * Gets the primary concept modifier
     * @param isPrimary - whether it's a primary concept
     * @return - 1 if it's a primary concept, 0.5 if it's not primary
     */
    private static double getPrimaryConceptMod(int isPrimary) {
        return isPrimary == 1 ? 1 : 0.5;
    }

    /**
     * Gets the wrong choice difficulty modifier
     * @param wcd - wrong choice difficulty
     * @return - a modifier ratio according to the wcd
     */
    private static double getWCDMod(double wcd) {
        return 4.0 / 3.0 * (1.0 - wcd);
    }

    /**
     * Gets the probability
     * @param b - percentile of the bin's score
     * @param theta - percentile of the candidate score
     * @param gain - gain factor
     * @return - probability on success based on the parameters
     */
    private static double getProbability(double b, double theta, double gain) {
        // Logistic curve between 0.2 and 1.0. At theta equal to b it gives 0.6, and with a
        // negative gain it rises as theta exceeds b.
        return 0.2 + 0.8 / (1 + Math.pow(Math.E, (theta - b) * gain));
    }

    /**
     * Gets the attempt modifier
     * @param n - attempt number
     * @param a - is answer correct? 1 yes; -1 no
     * @return - a modification ratio according to the attempt parameters
     */
    private static double getAttemptMod(int n, int a) {
        // For n = 2, a correct answer weighs 0.25 and a wrong one weighs 4.
        return (a == 1) ? 1.0 / (n * n) : (n * n);
    }
}
