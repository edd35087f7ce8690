/*
 * Dagger factory that turns a context provider into NotificationHelper instances.
 */
package com.zennolix.antitheft.factory;

import android.content.Context;

import com.zennolix.antitheft.antitheft.NotificationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new NotificationHelper from the context provider.
 */
public final class NotificationHelperFactory implements Factory<NotificationHelper> {
  private final Provider<Context> contextProvider;

  public NotificationHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationHelper get() {
    // The helper's constructor registers the notification channel, so each call registers it
    // again.
    return new NotificationHelper(contextProvider.get());
  }

  /**
   * Static entry point that does the same as calling the constructor.
   */
  public static NotificationHelperFactory create(Provider<Context> contextProvider) {
    return new NotificationHelperFactory(contextProvider);
  }
}
