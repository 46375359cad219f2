package com.EvmeVan.util;

/**
 * Reports the target as reached once the count is at or past it, so overshooting still counts.
 */
public class Counter {
    private int counter = 0;

    /**
     * With the default target 0, every increment of zero or more returns true.
     */
    private int targetNumber = 0;

    /**
     * Default constructor creates a counter with target number = 0
     */
    public Counter(){

    }

    /**
     * Constructs an instance of counter class on the initialization of the target number
     * @param n - the number to initialize the target number
     */
    public Counter(int n){
        this.targetNumber = n;
    }

    /**
     * Increments the counter by 1
     * @return true if the target number is reached; false otherwise
     */
    public boolean increment(){
        return increment(1);
    }

    /**
     * Increments the counter by specific number
     * @param n - the number to increment by
     * @return true if the target number is reached; false otherwise
     */
    public boolean increment(int n){
        counter += n;
        return counter >= targetNumber;
    }

    /**
     * Gets the current count of the counter
     * @return the current count
     */
    public int getCurrentCount(){
        return counter;
    }

    /**
     * Gets the target number of the counter
     * @return the target number
     */
    public int getTargetNumber(){
        return targetNumber;
    }

    /**
     * Initializes the counter
     */
    public void init(){
        // Resets the count only; the target is kept.
        counter = 0;
    }
}
