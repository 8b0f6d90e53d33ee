/*
 * Plain holder of public fields with no behavior or checks.
 */
package app.model;

public class AppInfo {

    public String path;

    public String title;

    public String summary;

    public String url;

    public int count;

    public String version;

    public String author;
}
