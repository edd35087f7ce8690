package com.zennolix.antitheft.factory;

import android.content.Context;

/**
 * Each get() builds a new AppNotifier from the context provider.
 */
public final class NotificationHelperFactory implements c.b.d_2<AppNotifier> {
  private final e.a.a_2<Context> contextProvider;

  public NotificationHelperFactory(e.a.a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppNotifier get() {
    return new AppNotifier(contextProvider.get());
  }

  public static NotificationHelperFactory create(e.a.a_2<Context> contextProvider) {
    return new NotificationHelperFactory(contextProvider);
  }
}
