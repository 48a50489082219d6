/*
 * Declares one constant integer resource identifier for an id resource.
 */
package androidx.lifecycle.runtime;

public final class R$id {
  public static final int view_tree_lifecycle_owner = 2131297040;
}
