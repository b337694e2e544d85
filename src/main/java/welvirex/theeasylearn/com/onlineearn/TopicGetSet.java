/*
 * Immutable holder that Dashboard builds from each topic object of the server's reply; the three
 * values are set once in the constructor and then only read through the getters.
 */
package welvirex.theeasylearn.com.onlineearn;

/** One topic of the backend's list. */
public class TopicGetSet {
    private String title, pageurl;
    private int topicno;

    public TopicGetSet(int topicno, String title, String pageurl) {
        this.topicno = topicno;
        this.title = title;
        this.pageurl = pageurl;
    }

    public String getTitle() {
        return title;
    }

    public int getTopicno() {
        return topicno;
    }

    public String getPageurl() {
        return pageurl;
    }
}
