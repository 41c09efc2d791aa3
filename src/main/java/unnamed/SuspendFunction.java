package unnamed;

import kotlin.jvm.functions.Function2;

/** A job started with (scope, completion), as a launch block is. */
public interface SuspendFunction extends Function2<Object, Object, Object> {}
