/*
 * Wraps an IccKeyMaterial and returns its five components in the same slots, first to fifth, so no
 * component is reordered or altered.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.IccKeyMaterial;

final class IccKeyMaterialAdapter implements IccKeyMaterial {

    /**
     * Not null-checked; ContactlessDataAdapter may pass null here, and that surfaces only when a
     * component getter runs.
     */
    final IccKeyMaterial delegate;


    IccKeyMaterialAdapter(IccKeyMaterial delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] getFirstComponent() {
        return delegate.getFirstComponent();
    }

    @Override
    public byte[] getSecondComponent() {
        return delegate.getSecondComponent();
    }

    @Override
    public byte[] getThirdComponent() {
        return delegate.getThirdComponent();
    }

    @Override
    public byte[] getFourthComponent() {
        return delegate.getFourthComponent();
    }

    @Override
    public byte[] getFifthComponent() {
        return delegate.getFifthComponent();
    }
}
