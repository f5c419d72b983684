package de.brarivik.common.widget;

/**
 * One crumb of a BreadcrumbNavigationBar: the ID of the folder it stands for and the title shown.
 */
public class Breadcrumb {

    private final long id;
    private String title;

    public Breadcrumb(String title, long id) {
        this.title = title;
        this.id = id;
    }

    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
