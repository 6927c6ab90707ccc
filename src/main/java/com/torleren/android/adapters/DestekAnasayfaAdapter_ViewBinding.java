package com.torleren.android.adapters;

import butterknife.Unbinder;
import butterknife.internal.Finder;

/**
 * Butter Knife binding created by DestekAnasayfaAdapter_ViewBinder. The adapter binds no views,
 * so unbinding only releases the target.
 */
public class DestekAnasayfaAdapter_ViewBinding<T extends DestekAnasayfaAdapter> implements Unbinder {
    protected T target;

    public DestekAnasayfaAdapter_ViewBinding(T target, Finder finder, Object source) {
        this.target = target;
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
    }
}
