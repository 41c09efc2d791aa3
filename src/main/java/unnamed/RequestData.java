package unnamed;

/** A value shared by reference with a job (the request path, which redirects replace). */
public final class RequestData {
    /**
     * Not synchronized; set it before the job reads it.
     */
    public Object value;
}
