/*
 * Holds a survey's options and the votedByMe flag, and totals the votes over all options. Options
 * stay null until setOptions is called, so getVotesSum needs that call first.
 */
package dbg.de.konapp.models;

import java.util.ArrayList;

public class Survey {

    private int id;
    private ArrayList<Option> options;
    private boolean votedByMe;

    public Survey(int id) {
        this.id = id;
        this.votedByMe = false;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public boolean isVotedByMe() {
        return votedByMe;
    }

    public void setVotedByMe(boolean votedByMe) {
        this.votedByMe = votedByMe;
    }

    /**
     * Adds each option's vote count, e.g. counts of 3, 0 and 5 give 8; an empty list gives 0, and
     * a null list throws NullPointerException.
     */
    public int getVotesSum() {
        int sum = 0;
        for (Option option : options) {
            sum += option.getVoteCount();
        }
        return sum;
    }

}
