package unnamed;

/** Carries a join-code problem out of the decoder. */
public final class CodeException extends Exception {
    public final CodeProblem problem;

    public CodeException(CodeProblem problem) {
        // The message is the problem's class name, such as "ChecksumError".
        super(problem.getClass().getSimpleName());
        this.problem = problem;
    }
}
