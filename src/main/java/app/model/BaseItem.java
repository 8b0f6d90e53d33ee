/*
 * Abstract Serializable base class for items, with no members of its own.
 */
package app.model;

import java.io.Serializable;

public abstract class BaseItem implements Serializable {
}
