package dbg.de.konapp.models;

/**
 * One answer of a survey with the number of votes it has received.
 */
public class Option {

    private int id;
    private String text;
    private int voteCount;

    public Option(int id, String text, int voteCount) {
        this.id = id;
        this.text = text;
        this.voteCount = voteCount;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getVoteCount() {
        return voteCount;
    }
}
