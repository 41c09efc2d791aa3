package unnamed;

/** A word of the join code is not in the word list; position is 1-based. */
public final class WordError extends CodeProblem {
    /**
     * 1-based: the first word is 1, while WordIndex counts from 0.
     */
    public final int position;
    public final String word;

    public WordError(int position, String word) {
        this.position = position;
        this.word = word;
    }
}
