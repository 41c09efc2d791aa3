package unnamed;

/** What is wrong with a typed-in join code; the launcher is told the reason. */
public abstract class CodeProblem {
}
