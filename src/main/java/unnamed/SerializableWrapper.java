/*
 * Adds Java serialization to Base and declares no members of its own.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableWrapper extends Base implements Serializable {}
