/*
 * Marks the types that carry a JDWP value tag, such as Value.
 */
package jdwp;

public interface Tag {
}
