/*
 * Butter Knife uses this binder for DestekAnasayfaAdapter: bind hands the target, finder and
 * source to a new DestekAnasayfaAdapter_ViewBinding and returns it as the Unbinder.
 */
package com.torleren.android.adapters;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

// Generated code from Butter Knife. Do not modify!
public final class DestekAnasayfaAdapter_ViewBinder implements ViewBinder<DestekAnasayfaAdapter> {
  @Override
  public Unbinder bind(Finder finder, DestekAnasayfaAdapter target, Object source) {
    return new DestekAnasayfaAdapter_ViewBinding<>(target, finder, source);
  }
}
