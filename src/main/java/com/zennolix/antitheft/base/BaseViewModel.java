/*
 * Ties Rx subscriptions to the ViewModel's lifetime, so none outlive it.
 */
package com.zennolix.antitheft.base;

import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Subscriptions added to the disposable end when the ViewModel is cleared.
 */
public abstract class BaseViewModel extends ViewModel {

    private final CompositeDisposable disposable = new CompositeDisposable();

    protected CompositeDisposable getDisposable() {
        return disposable;
    }

    @Override
    protected void onCleared() {
        // Disposing cancels every added subscription, and the composite disposes anything added to
        // it afterwards straight away.
        disposable.dispose();
        super.onCleared();
    }
}
