/*
 * Butter Knife uses this binder for DestekAnasayfa2Adapter: bind hands the target, finder and
 * source to a new DestekAnasayfa2Adapter_ViewBinding and returns it as the Unbinder.
 */
package com.torleren.android.adapters;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

// Generated code from Butter Knife. Do not modify!
public final class DestekAnasayfa2Adapter_ViewBinder implements ViewBinder<DestekAnasayfa2Adapter> {
  @Override
  public Unbinder bind(Finder finder, DestekAnasayfa2Adapter target, Object source) {
    return new DestekAnasayfa2Adapter_ViewBinding<>(target, finder, source);
  }
}
