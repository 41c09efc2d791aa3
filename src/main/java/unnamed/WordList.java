package unnamed;

/** The join code's words are all known but its checksum does not match; one shared instance. */
public final class WordList extends CodeProblem {
    public static final WordList instance = new WordList();

    private WordList() {
    }
}
