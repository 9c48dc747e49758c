package b.ed.study.bed.bedstudy;

/** A document found in the download folder: its file name and its absolute path. */
public class PDFDoc {
    private String name;
    private String path;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the path as given; nothing checks that it exists.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
