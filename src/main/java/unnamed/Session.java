package unnamed;

/** The address a connection's data belongs to. */
public class Session {}
