/*
 * Single-method contract for any object that can report the identifier it is known by.
 */
package com.dorviza.util.actors;

/**
 * Something known by an {@link ID}.
 */
public interface HasId {
  ID id();
}
