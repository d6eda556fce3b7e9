/*
 * Wraps a CardConfig and forwards its timeouts, config byte arrays and string entries to the
 * wrapped instance. The two CVM option getters work differently: each builds a new anonymous view
 * whose eight flags call back into the delegate on every read, instead of handing out the
 * delegate's own options object. Because those views fetch the delegate's options again on each
 * query, a flag reflects the delegate's state when it is read, not when the view was created.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.CardConfig;
import com.sylatix.upgrade.profile.data.card.model.ChipCvmOptions;
import com.sylatix.upgrade.profile.data.card.model.MagstripeCvmOptions;

final class CardConfigAdapter implements CardConfig {

    /**
     * Shared by the forwarding getters and both anonymous option views, which capture it, so every
     * view stays tied to this adapter's delegate.
     */
    final CardConfig delegate;

    CardConfigAdapter(CardConfig delegate) {
        this.delegate = delegate;
    }

    /**
     * Both timeouts are passed through as ints with no range check or unit conversion.
     */
    @Override
    public int getCvmResetTimeout() {
        return delegate.getCvmResetTimeout();
    }

    @Override
    public int getDualTapResetTimeout() {
        return delegate.getDualTapResetTimeout();
    }

    @Override
    public byte[] getPrimaryConfigData() {
        return delegate.getPrimaryConfigData();
    }

    @Override
    public byte[] getSecondaryConfigData() {
        return delegate.getSecondaryConfigData();
    }

    @Override
    public byte[] getAdditionalConfigData() {
        return delegate.getAdditionalConfigData();
    }

    @Override
    public String[] getConfigEntries() {
        return delegate.getConfigEntries();
    }

    @Override
    public ChipCvmOptions getChipCvmOptions() {
        // A new object on each call. Each flag calls delegate.getChipCvmOptions() again, so if
        // that returns null the view is still handed out and the NullPointerException appears only
        // when a flag is read.
        return new ChipCvmOptions() {
            @Override
            public boolean isFirstOptionSet() {
                return delegate.getChipCvmOptions().isFirstOptionSet();
            }

            @Override
            public boolean isSecondOptionSet() {
                return delegate.getChipCvmOptions().isSecondOptionSet();
            }

            @Override
            public boolean isThirdOptionSet() {
                return delegate.getChipCvmOptions().isThirdOptionSet();
            }

            @Override
            public boolean isFourthOptionSet() {
                return delegate.getChipCvmOptions().isFourthOptionSet();
            }

            @Override
            public boolean isFifthOptionSet() {
                return delegate.getChipCvmOptions().isFifthOptionSet();
            }

            @Override
            public boolean isSixthOptionSet() {
                return delegate.getChipCvmOptions().isSixthOptionSet();
            }

            @Override
            public boolean isSeventhOptionSet() {
                return delegate.getChipCvmOptions().isSeventhOptionSet();
            }

            @Override
            public boolean isEighthOptionSet() {
                return delegate.getChipCvmOptions().isEighthOptionSet();
            }
        };
    }

    @Override
    public MagstripeCvmOptions getMagstripeCvmOptions() {
        // Built the same way as the chip view: nothing is read until a flag is queried, and each
        // query fetches the magstripe options from the delegate again.
        return new MagstripeCvmOptions() {
            @Override
            public boolean isFirstOptionSet() {
                return delegate.getMagstripeCvmOptions().isFirstOptionSet();
            }

            @Override
            public boolean isSecondOptionSet() {
                return delegate.getMagstripeCvmOptions().isSecondOptionSet();
            }

            @Override
            public boolean isThirdOptionSet() {
                return delegate.getMagstripeCvmOptions().isThirdOptionSet();
            }

            @Override
            public boolean isFourthOptionSet() {
                return delegate.getMagstripeCvmOptions().isFourthOptionSet();
            }

            @Override
            public boolean isFifthOptionSet() {
                return delegate.getMagstripeCvmOptions().isFifthOptionSet();
            }

            @Override
            public boolean isSixthOptionSet() {
                return delegate.getMagstripeCvmOptions().isSixthOptionSet();
            }

            @Override
            public boolean isSeventhOptionSet() {
                return delegate.getMagstripeCvmOptions().isSeventhOptionSet();
            }

            @Override
            public boolean isEighthOptionSet() {
                return delegate.getMagstripeCvmOptions().isEighthOptionSet();
            }
        };
    }
}
