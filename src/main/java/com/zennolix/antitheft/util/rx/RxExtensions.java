/*
 * A static helper that adds Rx subscriptions to a CompositeDisposable; the class can't be
 * instantiated.
 */
package com.zennolix.antitheft.util.rx;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public final class RxExtensions {

    private RxExtensions() {
    }

    /**
     * Kotlin's {@code composite += disposable}: the disposable ends with the composite.
     */
    public static void plusAssign(CompositeDisposable composite, Disposable disposable) {
        // Adding to a composite that is already disposed disposes the new subscription at once.
        composite.add(disposable);
    }
}
