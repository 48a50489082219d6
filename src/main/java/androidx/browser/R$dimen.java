/*
 * Two constant integer resource identifiers for dimension values, read through resource lookups.
 */
package androidx.browser;

public final class R$dimen {
  public static final int browser_actions_context_menu_max_width = 2131165330;
  
  public static final int browser_actions_context_menu_min_padding = 2131165331;
}
