package unnamed;

/** Where a call's routes come from. */
public interface Backend {}
