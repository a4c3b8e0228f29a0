package dbg.de.konapp.models;

import android.content.Context;

import java.util.Date;

/**
 * A survey in a group feed. Built from a plain entry as MediaFeedEntry is; the type is always
 * SURVEY.
 */
public class SurveyEntry extends FeedEntry {

    private Date surveyDate;

    public SurveyEntry(Context context, FeedEntry entry) {
        super(context, entry, Type.SURVEY);
    }

    public Date getSurveyDate() {
        return surveyDate;
    }

    public void setSurveyDate(Date surveyDate) {
        this.surveyDate = surveyDate;
    }
}
