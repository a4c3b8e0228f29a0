package dbg.de.konapp.models;

import java.util.Objects;

/**
 * A file attached to an entry. The link is a server URL, the content URI of a file just picked,
 * or the path of a private entry's local copy.
 */
public class Document {

    private String title;
    private String link;

    public Document() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Document document = (Document) o;
        return Objects.equals(title, document.title) &&
                Objects.equals(link, document.link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, link);
    }

    @Override
    public String toString() {
        return "Document{title='" + title + "', link='" + link + "'}";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
