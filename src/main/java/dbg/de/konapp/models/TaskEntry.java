package dbg.de.konapp.models;

import android.content.Context;

import java.util.Date;

/**
 * A task in a group feed. Built from a plain entry as MediaFeedEntry is; the type is always TASK.
 */
public class TaskEntry extends FeedEntry {

    private Date taskDate;

    public TaskEntry(Context context, FeedEntry entry) {
        super(context, entry, Type.TASK);
    }

    public Date getTaskDate() {
        return taskDate;
    }

    public void setTaskDate(Date taskDate) {
        this.taskDate = taskDate;
    }
}
