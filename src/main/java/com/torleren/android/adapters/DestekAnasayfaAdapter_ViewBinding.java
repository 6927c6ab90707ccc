/*
 * Holds the adapter passed in at construction and gives it up on unbind. No views are bound here.
 */
package com.torleren.android.adapters;

import butterknife.Unbinder;
import butterknife.internal.Finder;

// Generated code from Butter Knife. Do not modify!
public class DestekAnasayfaAdapter_ViewBinding<T extends DestekAnasayfaAdapter> implements Unbinder {
  protected T target;

  public DestekAnasayfaAdapter_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;
  }

  @Override
  public void unbind() {
    // The null target marks an earlier unbind, so a second call fails instead of passing silently.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
  }
}
